/*
 * Stand-in for the Android host's media store (the system's MediaStore provider, authority "media"): it indexes the
 * images, audio and video files on the shared external storage and answers their paths (_data), newest first; rows
 * an app inserts (e.g. where a camera is to write a photo) are kept and answered by their item URI.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStoreProvider extends ContentProvider {
	private static final String IMAGES = ",jpg,jpeg,jpe,png,gif,bmp,", AUDIO = ",mp3,wav,aac,amr,", VIDEO = ",mp4,3gp,avi,mov,mkv,";
	private final Map<Long, String> inserted = new ConcurrentHashMap<>(); //id→_data

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
		String path = uri.getPath();
		if(path.matches(".*/media/\\d+")) { //一项: 插入时的路径
			cursor.addRow(new Object[]{inserted.get(ContentUris.parseId(uri))});
			return cursor;
		}
		String types = path.contains("/images/") ? IMAGES : path.contains("/audio/") ? AUDIO : path.contains("/video/") ? VIDEO : "";
		List<File> files = new ArrayList<>();
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile(), types, files);
		files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		for(File file : files) cursor.addRow(new Object[]{file.getPath()});
		return cursor;
	}

	private static void collect(File dir, String types, List<File> files) {
		File[] children = dir.listFiles();
		for(File child : children==null ? new File[0] : children) {
			String name = child.getName().toLowerCase();
			if(child.isDirectory()) collect(child, types, files);
			else if(types.contains("," + name.substring(name.lastIndexOf('.') + 1) + ",")) files.add(child);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = inserted.size() + 1;
		inserted.put(id, values.getAsString(MediaStore.MediaColumns.DATA));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
