/*
 * File-system and media-store helpers built on java.io.File. Recursive delete works by deleteFile
 * and deleteFilesInDirectory calling each other. The filter helpers parse a "description|*.a;*.b|"
 * string into wildcards. That parsing feeds isExtensionMatch, addExtensionName and the directory
 * listing.
 */
package com.ralnoza.androidclient.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件工具
 *
 */
public class FileUtils {
	
	/**
	 * 创建目录(包括上级目录)
	 * @param path
	 * @return 目录路径, 以"/"结尾
	 */
	public static String createDirectory(String path) {
		new File(path).mkdirs();
		// The slash-terminated path is returned whatever mkdirs reports, e.g. "a/b" gives "a/b/".
		return path.endsWith("/") ? path : path + "/";
	}
	
	/**
	 * 删除文件或目录(包括目录下的文件)
	 * @param path
	 * @return
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		// A directory's contents are cleared first because File.delete removes only empty
		// directories. This recurses through deleteFilesInDirectory.
		if(file.isDirectory()) {
			deleteFilesInDirectory(path);
		}
		return file.delete();
	}
	
	/**
	 * 删除目录下的全部文件和子目录
	 * @param path
	 */
	public static void deleteFilesInDirectory(String path) {
		deleteFilesInDirectory(path, null);
	}
	
	/**
	 * 删除目录下在指定时间之前修改的文件和子目录
	 * @param path
	 * @param before 为null时删除全部
	 */
	public static void deleteFilesInDirectory(String path, Timestamp before) {
		// listFiles gives null for a non-directory or on an I/O error, and both cases delete
		// nothing.
		File[] files = path==null ? null : new File(path).listFiles();
		if(files==null) {
			return;
		}
		for(File file : files) {
			// With a cutoff, a qualifying subdirectory is deleted whole by its own modified time.
			// A newer subdirectory is not descended into.
			if(before==null || file.lastModified()<before.getTime()) {
				deleteFile(file.getPath());
			}
		}
	}
	
	/**
	 * 获取文件扩展名(不含"."), 没有时返回""
	 * @param fileName
	 * @return
	 */
	public static String getExtensionName(String fileName) {
		int index = fileName==null ? -1 : fileName.lastIndexOf('.');
		// A dot before a later '/' belongs to a directory name, so "a.b/c" gives "". "x.tar.gz"
		// gives "gz", and "name." gives "".
		return index==-1 || fileName.indexOf('/', index)!=-1 ? "" : fileName.substring(index + 1);
	}
	
	/**
	 * 获取全部存储卷的根路径
	 * @param context
	 * @return
	 */
	public static List<String> getVolumePaths(Context context) {
		List<String> paths = new ArrayList<String>();
		// Entries can be null for unavailable volumes. Cutting before "/Android/data/" turns
		// "/storage/emulated/0/Android/data/pkg/files" into "/storage/emulated/0".
		for(File dir : context.getExternalFilesDirs(null)) { //.../Android/data/包名/files
			if(dir==null) {
				continue;
			}
			String path = dir.getAbsolutePath();
			int index = path.indexOf("/Android/data/");
			paths.add(index==-1 ? path : path.substring(0, index));
		}
		return paths;
	}
	
	/**
	 * 文件是否存在
	 * @param path
	 * @return
	 */
	public static boolean isExists(String path) {
		return new File(path).exists();
	}
	
	/**
	 * 检查文件扩展名是否和过滤器匹配
	 * @param path
	 * @param fileExtension 过滤器, 格式: 类型描述|*.jpg;*.png|, null匹配全部
	 * @return
	 */
	public static boolean isExtensionMatch(String path, String fileExtension) {
		if(fileExtension==null) {
			return true;
		}
		String extensionName = getExtensionName(path).toLowerCase();
		for(String wildCard : getWildCards(fileExtension)) {
			wildCard = wildCard.trim().toLowerCase();
			// The comparison ignores case. A name with no extension matches only "*", "*.*" or
			// "*.".
			if(wildCard.equals("*") || wildCard.equals("*.*") || wildCard.equals("*." + extensionName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 文件名没有匹配的扩展名时, 加上过滤器的第一个扩展名
	 * @param fileName
	 * @param fileExtension
	 * @return
	 */
	public static String addExtensionName(String fileName, String fileExtension) {
		if(fileExtension==null || isExtensionMatch(fileName, fileExtension)) {
			return fileName;
		}
		// The first wildcard is used, so "Images|*.jpg;*.png|" turns "a" into "a.jpg". A leading
		// "*" adds nothing.
		String wildCard = getWildCards(fileExtension)[0].trim();
		return wildCard.startsWith("*.") ? fileName + wildCard.substring(1) : fileName;
	}
	
	/**
	 * 获取过滤器中的通配符
	 * @param fileExtension
	 * @return
	 */
	private static String[] getWildCards(String fileExtension) {
		int begin = fileExtension.indexOf('|');
		int end = fileExtension.lastIndexOf('|');
		// The text between the first and last '|' is split on ';'. With one '|' the text after it
		// is used, and with none the whole string.
		return (end>begin ? fileExtension.substring(begin + 1, end) : fileExtension.substring(begin + 1)).split(";");
	}
	
	/**
	 * 检查文件名是否合法, 不合法时抛出异常(异常消息可直接显示)
	 * @param fileName
	 * @throws Exception
	 */
	public static void validateFileName(String fileName) throws Exception {
		if(fileName==null || fileName.trim().isEmpty()) {
			throw new Exception("不能为空");
		}
		// The regex rejects the name if any listed character appears anywhere in it.
		if(fileName.matches(".*[\\\\/:*?\"<>|].*")) {
			throw new Exception("不能包含下列字符: \\ / : * ? \" < > |");
		}
	}
	
	/**
	 * 从媒体库获取文件路径列表
	 * @param context
	 * @param uri
	 * @param sortColumn
	 * @param desc
	 * @return
	 */
	public static List<String> listFiles(Context context, Uri uri, String sortColumn, boolean desc) {
		List<String> files = new ArrayList<String>();
		// Only the "_data" column is read. Null paths are skipped, and the cursor is closed in
		// finally even when reading throws.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, sortColumn + (desc ? " DESC" : " ASC"));
		if(cursor==null) {
			return files;
		}
		try {
			while(cursor.moveToNext()) {
				if(cursor.getString(0)!=null) {
					files.add(cursor.getString(0));
				}
			}
		}
		finally {
			cursor.close();
		}
		return files;
	}
	
	/**
	 * 列出目录下的子目录和文件
	 * @param path
	 * @param directoryOnly 只列出子目录
	 * @param includeHidden 是否包括隐藏文件(以"."开头)
	 * @param mergeSubdirectoryFiles 是否合并子目录中的文件
	 * @param listMergedDirectories 合并时是否仍列出子目录
	 * @param fileExtension 文件过滤器
	 * @param sort 是否排序(目录在前, 按名称)
	 * @return
	 */
	public static List<File> listFiles(String path, boolean directoryOnly, boolean includeHidden, boolean mergeSubdirectoryFiles, boolean listMergedDirectories, String fileExtension, boolean sort) {
		List<File> result = new ArrayList<File>();
		File[] files = new File(path).listFiles();
		if(files==null) {
			return result;
		}
		for(File file : files) {
			if(!includeHidden && file.getName().startsWith(".")) {
				continue;
			}
			if(file.isDirectory()) {
				// Without merging, every directory is listed. When merging, a directory is listed
				// only if listMergedDirectories or directoryOnly is set.
				if(!mergeSubdirectoryFiles || listMergedDirectories || directoryOnly) {
					result.add(file);
				}
				if(mergeSubdirectoryFiles && !directoryOnly) {
					// The recursion passes false for listMergedDirectories and sort. Nested
					// directories add only their matching files, and sorting happens once at the
					// top.
					for(File subfile : listFiles(file.getPath(), false, includeHidden, true, false, fileExtension, false)) {
						result.add(subfile);
					}
				}
			}
			else if(!directoryOnly && isExtensionMatch(file.getName(), fileExtension)) {
				result.add(file);
			}
		}
		if(sort) {
			Collections.sort(result, new Comparator<File>() {
				public int compare(File file0, File file1) {
					// Directories come before files, and ties are ordered by name ignoring case.
					if(file0.isDirectory()!=file1.isDirectory()) {
						return file0.isDirectory() ? -1 : 1;
					}
					return file0.getName().compareToIgnoreCase(file1.getName());
				}
			});
		}
		return result;
	}
	
	/**
	 * 获取应用缓存路径
	 * @param context
	 * @return
	 */
	public static String getAppCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}
}
