/*
 * Implements a file and folder picker page driven by its "type" parameter: "imageSelect" browses a
 * gallery root, "folderSelect" picks folders, and "fileSave" asks for a file name, while any other
 * value picks files. Directory nodes form a tree whose children are loaded only when a node is
 * first opened, from storage volumes, public folders or MediaStore queries. openDirectory fills
 * the record list with rows that hold only indexes into the current node. onSelectFile and doOk
 * turn those indexes back into paths. The result goes into the "selectedFiles" parameter and
 * RESULT_OK, and the last folder is stored so the next visit reopens there.
 */
package com.ralnoza.androidclient.pages;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.model.MenuItem;
import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.services.HardwareService;
import com.ralnoza.androidclient.services.MenuService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.BitmapUtils;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.util.SystemUtils;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.FormFieldBox;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.RecordField;
import com.ralnoza.androidclient.view.RecordList;
import com.ralnoza.androidclient.view.ScrollView;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 文件选择画面
 *
 */
public class FileSelectPage extends Page {
	
	/**
	 * One node of the browsing tree. A node can be a real folder, a virtual root with a null path,
	 * or a group assembled from MediaStore results. The tree is walked upward through
	 * parentDirectory for history, filters and remembered paths.
	 */
	public class Directory {
		/**
		 * Null for virtual nodes such as the phone root, and for gathered groups until their first
		 * file sets it.
		 */
		public String path;
		public String name;
		public String type; //"disk": 手机磁盘, "sdcard": SD卡, "phone": 我的手机(或我的平板), 以folder开头的则为特殊的文件用户(过滤后的文件)
		public boolean combineFiles; //是否合并下级目录的文件
		public String fileExtension; //打开文件时的过滤器'description|extString1;extString2;...|'
		public Directory parentDirectory;
		/**
		 * Both lists stay null until retrieveDirectory runs; a non-null list marks the node as
		 * loaded, so the lists are filled only once.
		 */
		public List<Directory> subdirectories; //字文件夹,包含files的过滤处理,如合并子文件夹的文件
		public List<String> files; //在此文件夹下的文件列表,包含files的过滤处理,如合并子文件夹的文件
		
		public Directory(String path, String name, String type, boolean combineFiles, String fileExtension, Directory parentDirectory) {
			super();
			this.path = path;
			this.name = name;
			this.type = type;
			this.combineFiles = combineFiles;
			this.fileExtension = fileExtension;
			this.parentDirectory = parentDirectory;
		}
	}
	
	private TextView currentDirectoryName; //当前文件夹名称
	private RecordList fileRecordList; //文件
	private Directory currentDirectory; //当前文件夹
	/**
	 * Row links currently ticked or chosen; openDirectory clears them, and doOk reads them in
	 * order.
	 */
	private List<View> selectedViews = new ArrayList<View>(); //当前选择的View
	/**
	 * Row link most recently clicked; it gets the highlight, as distinct from the checkbox state
	 * in multi-select mode.
	 */
	private View currentView; //当前View
	private FormField saveFileName; //要保存的文件名
	/**
	 * Folder of a row picked in save mode; doOk prefers it over currentDirectory.path, and
	 * openDirectory resets it to null.
	 */
	private String saveFilePath; //保存的位置
	/**
	 * Storage roots; initDirectory replaces a null result with an empty list, so loops over it
	 * never see null.
	 */
	private List<String> volumePaths;
	/**
	 * Directories left via openDirectory(…, true), oldest first; the back key pops the last entry,
	 * and at most 10 are kept.
	 */
	private List<Directory> histories; //历史文件夹,最多保留10级
	
	public FileSelectPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}
	
	@Override
	public void init(Activity activity, PageView pageView) throws Exception {
		// initDirectory must run here, before the child-view listener is installed, because
		// onFileRecordListCreated opens currentDirectory as soon as the record list is reported.
		super.init(activity, pageView);
		initDirectory();
		//监听返回键
		activity.addActivityEventListener(new Activity.ActivityEventListener() {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
				// Back steps to the previous folder while history exists; otherwise it returns
				// false so the key is left to other handlers.
				if(keyCode==KeyEvent.KEYCODE_BACK) {
					if(histories!=null && !histories.isEmpty()) { //有历史文件夹
						// addHistory is false so the folder being left is not pushed back onto the
						// stack it is popped from.
						openDirectory(histories.get(histories.size() - 1), false); //打开前一个文件夹
						histories.remove(histories.size() - 1);
						return true;
					}
				}
				return false;
			}
		});
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			@Override
			public boolean onChildViewCreated(View childView) throws Exception {
				// Keeps the title view so openDirectory can show the current folder name in it.
				if(childView instanceof TextView && "currentDirectory".equals(JSONUtils.getString(childView.getElementDefinition(), "fieldName"))) {
					currentDirectoryName = (TextView)childView;
				}
				else if(childView instanceof RecordList && "files,images".indexOf(((RecordList)childView).getRecordListName())!=-1) {
					onFileRecordListCreated((RecordList)childView);
				}
				else if(childView instanceof Link && "打开文件夹".equals(JSONUtils.getString(childView.getElementDefinition(), "linkName")) && JSONUtils.getInt(fileRecordList.getRecordData(), "fileIndex", -1)!=-1) {
					childView.removeFromParentView();
				}
				else if(childView instanceof FormField && "fileName".equals(JSONUtils.getString(((FormField)childView).getFieldDefinition(), "name"))) {
					// Prefills the save name with the file name of the incoming "path" unless it
					// ends in "/" or names an existing folder.
					saveFileName = (FormField)childView;
					String path = (String)getParameter("path"); //当前已选择文件的路径
					if(path!=null && !path.endsWith("/")) {
						File file = new File(path);
						if(!file.isDirectory()) {
							saveFileName.setFieldValue(ListUtils.generateList(file.getName()));
						}
					}
				}
				return super.onChildViewCreated(childView);
			}
		});
	}
	
	/**
	 * 初始化文件夹
	 */
	private void initDirectory() {
		volumePaths = FileUtils.getVolumePaths(getActivity());
		if(volumePaths==null) {
			volumePaths = new ArrayList<String>();
		}
		Directory rootDirectory;
		// Image mode starts at a gallery node over the public Pictures folder; every other mode
		// starts at a virtual phone node with no path.
		if("imageSelect".equals(getParameter("type"))) { //图片选择
			File pictureDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			rootDirectory = new Directory(pictureDirectory==null ? null : pictureDirectory.getPath(), "图库", "folder_picture", false, null, null);
		}
		else { //文件选择
			rootDirectory = new Directory(null, SystemUtils.isPad(getActivity()) ? "我的平板" : "我的手机", "phone", false, null, null);
		}
		// The root is loaded at once so its subdirectories can be matched against the requested
		// path below.
		retrieveDirectory(rootDirectory);
		currentDirectory = rootDirectory;
		String path = (String)getParameter("path"); //当前选择的路径
		// In save mode a path naming a file is cut to its parent, so the picker opens the folder
		// the file would be saved in.
		if(path!=null && path.startsWith("/") && "fileSave".equals(getParameter("type"))) {
			//将path转换为文件夹路径
			File file = new File(path);
			if(!file.isDirectory()) {
				path = file.getParent();
			}
		}
		// Converts an absolute path into a name path under the root, e.g. volume
		// "/storage/emulated/0" named "内部存储" turns "/storage/emulated/0/DCIM" into "内部存储/DCIM";
		// with no matching volume the path becomes null and the stored one is used.
		if(path!=null && path.startsWith("/")) { //有指定默认路径
			String defaultPath = null;
			for(Directory subdirectory : rootDirectory.subdirectories) {
				if(subdirectory.path!=null && path.startsWith(subdirectory.path)) {
					defaultPath = subdirectory.name + path.substring(subdirectory.path.length());
					break;
				}
			}
			path = defaultPath;
		}
		if(path==null) {
			String fileExtension = (String)getParameter("fileExtension"); //文件过滤器
			// Image mode has one key; other modes add "/" plus the filter's hashCode, so each
			// filter remembers its own folder.
			path = getActivity().getAndroidClient().getPreference(("imageSelect".equals(getParameter("type")) ? "LastOpenedImageDirectory" : "LastOpenedDirectory" + (fileExtension==null ? "" : "/" + fileExtension.hashCode())), null);
		}
		if(path==null) {
			return;
		}
		// Walks the name path from the root, loading each level, and stops at the first missing
		// name, so the deepest existing folder becomes current.
		String[] dirs = path.split("/");
		for(String dir : dirs) {
			Directory directory = ListUtils.findObjectByProperty(currentDirectory.subdirectories, "name", dir);
			if(directory==null) {
				break;
			}
			retrieveDirectory(directory);
			currentDirectory = directory;
		}
	}
	
	/**
	 * 检索文件夹
	 * @param directory
	 */
	private void retrieveDirectory(Directory directory) {
		// Loaded nodes are returned as they are; createNewFolder sets both lists back to null to
		// force a reload.
		if(directory.subdirectories!=null || directory.files!=null) {
			return;
		}
		directory.subdirectories = new ArrayList<Directory>();
		directory.files = new ArrayList<String>();
		if("phone".equals(directory.type)) { //我的手机
			for(String volumePath : volumePaths) {
				// From Lollipop on, a volume that is not emulated is shown as an SD card; on older
				// systems every volume is shown as internal storage.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && !Environment.isExternalStorageEmulated(new File(volumePath))) { //SD存储卡
					addNormalDirectory(volumePath, true, directory, "SD存储卡", "sdcard", false, null);
				}
				else {
					addNormalDirectory(volumePath, true, directory, "内部存储", "disk", false, null);
				}
			}
			// Each category carries a filter in the form 'description|*.ext;*.ext|';
			// retrieveFileExtension later combines it with the caller's filter for this node and
			// its descendants.
			addPublicDirectory(Environment.DIRECTORY_PICTURES, directory, "图片", "folder_picture", false, "所有图片|*.jpg;*.jpeg;*.jpe;*.bmp;*.gif;*.png|");
			addPublicDirectory(Environment.DIRECTORY_MUSIC, directory, "音乐", "folder_music", false, "所有音乐|*.mp3|");
			addPublicDirectory(Environment.DIRECTORY_MOVIES, directory, "视频", "folder_movie", false, "所有视频|*.avi;*.asx;*.asf;*.mpg;*.wmv;*.3gp;*.mp4;*.mov;*.flv;*.wmv9;*.rm;*.rmvb;*.vob|");
			addPublicDirectory(Environment.DIRECTORY_DOCUMENTS, directory, "文档", "folder_document", false, "所有文档|*.doc;*.xls;*.ppt;*.tif;*.txt;*.chm;*.docx;*.xlsx;*.pptx;*.pdf;*.vsd;*.mpp;*.wps;*.dps;*.pmp;*.bdc|");
			addPublicDirectory(Environment.DIRECTORY_DOWNLOADS, directory, "下载", "folder_download", false, null);
			// Relative paths are resolved against each volume in turn and are skipped when no
			// volume contains them.
			addNormalDirectory("/tencent/MicroMsg/Download", false, directory, "微信", "folder_wechat", false, null);
			addNormalDirectory("/tencent/QQfile_recv", false, directory, "QQ", "folder_qq", false, null);
		}
		else if("folder_picture".equals(directory.type)) { //图库
			// Insertion order matters: loadPublicFiles tests the keys in this order, the first key
			// found in a path wins, and groups appear in this order.
			LinkedHashMap<String, String> keys = new LinkedHashMap<String, String>(); //要合并显示的文件夹的关键词:显示名称
			keys.put("/DCIM/Camera/", "相机");
			keys.put("/Screenshots/", "截屏");
			keys.put("/tencent/MicroMsg/WeiXin/", "微信");
			keys.put("/tencent/QQfile_recv/", "QQ");
			keys.put("/DCIM/TmallPic/", "天猫");
			keys.put("/DCIM/jdimage/", "京东");
			keys.put("/MagazineUnlock/", "杂志锁屏");
			keys.put("/Download/", "下载");
			// singleFolder is true only in image mode, so the gallery then also lists every image
			// flat, besides the groups.
			loadPublicFiles(directory, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATE_MODIFIED, true, keys, "imageSelect".equals(getParameter("type")));
		}
		else if("folder_music".equals(directory.type)) { //音乐
			// Music is ordered by display name, so the date re-sort in loadPublicFiles does not
			// apply to it.
			loadPublicFiles(directory, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DISPLAY_NAME, false, null, false);
		}
		else if("folder_movie".equals(directory.type)) { //视频
			loadPublicFiles(directory, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATE_MODIFIED, true, null, false);
		}
		else if("folder_document".equals(directory.type)) { //文档
			// These children pass combineFiles true, which loadNormalFiles forwards to
			// FileUtils.listFiles.
			addPublicDirectory(Environment.DIRECTORY_DOWNLOADS, directory, "下载", "folder", true, null);
			addNormalDirectory("/tencent/MicroMsg/Download", false, directory, "微信", "folder", true, null);
			addNormalDirectory("/tencent/QQfile_recv", false, directory, "QQ", "folder", true, null);
			loadNormalFiles(directory);
		}
		else if("folder_download".equals(directory.type)) { //下载
			addNormalDirectory("/tencent/MicroMsg/Download", false, directory, "微信", "folder", false, null);
			addNormalDirectory("/tencent/QQfile_recv", false, directory, "QQ", "folder", false, null);
			loadNormalFiles(directory);
		}
		else if("folder_wechat".equals(directory.type)) { //微信
			addNormalDirectory("/tencent/MicroMsg/WeiXin", false, directory, "微信图片", "folder", true, null);
			loadNormalFiles(directory);
		}
		else { //普通文件夹
			loadNormalFiles(directory);
		}
	}
	
	/**
	 * 添加公共文件夹
	 * @param fileType Environment.DIRECTORY_*常量
	 * @param parentDirectory
	 * @param name
	 * @param type
	 * @param combineFiles
	 * @param fileExtension
	 */
	@SuppressWarnings("deprecation")
	private void addPublicDirectory(String fileType, Directory parentDirectory, String name, String type, boolean combineFiles, String fileExtension) {
		// Under the root (whose parent is null) the entry is added even if the folder is missing
		// and its path is null; deeper down, a missing folder is skipped.
		File dir = Environment.getExternalStoragePublicDirectory(fileType);
		if(parentDirectory.parentDirectory!=null && !(dir!=null && dir.exists())) {
			return;
		}
		parentDirectory.subdirectories.add(new Directory((dir==null ? null : dir.getPath()), name, type, combineFiles, fileExtension, parentDirectory));
	}
	
	/**
	 * 添加普通目录
	 * @param path 可以是完整路径,或其下级路径
	 * @param isFullPath
	 * @param parentDirectory
	 * @param name
	 * @param type
	 * @param combineFiles 是否需要合并下级目录的文件做为当前目录的文件
	 * @param fileExtension 允许值：类型描述|*.exe，类型描述|*.exe；*.doc
	 */
	private void addNormalDirectory(String path, boolean isFullPath, Directory parentDirectory, String name, String type, boolean combineFiles, String fileExtension) {
		// The first volume under which the relative path exists supplies the full path; with an
		// empty volume list file stays null and nothing is added.
		if(!isFullPath) { //isFullPath为false,说明是相对路径,需要检索是否存在
			File file = null;
			for(String volumePath : volumePaths) {
				file = new File(volumePath + path);
				if(file.exists()) {
					path = file.getPath();
					break;
				}
			}
			if(file==null || !file.exists()) {
				return;
			}
		}
		// Full paths are added without an existence check; a null type becomes "folder".
		Directory directory = new Directory(path, name, (type==null ? "folder" : type), combineFiles, fileExtension, parentDirectory);
		parentDirectory.subdirectories.add(directory);
	}
	
	/**
	 * 加载音频、图片、视频
	 * @param parentFolder 父文件夹
	 * @param uri
	 * @param gatherKeys 需要归集带指定路径中的关键词
	 */
	private void loadPublicFiles(Directory parentFolder, Uri uri, String sortBy, final boolean desc, final Map<String, String> gatherKeys, boolean singleFolder) {
		// Paths come from the MediaStore query in sortBy order; an empty or null result leaves the
		// node with empty lists.
		List<String> files = FileUtils.listFiles(getActivity(), uri, sortBy, desc);
		if(files==null || files.isEmpty()) {
			return;
		}
		String fileExtension = (String)getParameter("fileExtension"); //文件过滤器
		// Combines the caller's filter with the nearest filter found on this node or an ancestor.
		fileExtension = retrieveFileExtension(fileExtension, parentFolder);
		List<File> sortedFiles = new ArrayList<File>();
		for(String path : files) {
			if(FileUtils.isExtensionMatch(path, fileExtension)) {
				File file = new File(path);
				// Entries whose files are no longer on disk are dropped.
				if(file.exists()) { //过滤不存在的文件
					sortedFiles.add(file);
				}
			}
		}
		//重新按最后修改时间排序
		if(sortBy.equals(MediaStore.Images.ImageColumns.DATE_MODIFIED) || sortBy.equals(MediaStore.Images.ImageColumns.DATE_MODIFIED)) {
			Collections.sort(sortedFiles, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					// Sorts oldest first, reversed when desc is set.
					return (lhs.lastModified()==rhs.lastModified() ? 0 : (lhs.lastModified() > rhs.lastModified() ? 1 : -1) * (desc ? -1 : 1));
				}
			});
		}
		// In folder-select mode no file paths are stored, but groups still get their paths, so the
		// folders remain listed.
		boolean foldersOnly = "folderSelect".equals(getParameter("type")); //是否仅选择文件夹
		Map<String, Directory> directories = new LinkedHashMap<String, Directory>(); //keys中所有文件夹
		Directory otherDirectory = null; //那些找不到keys文件夹下的文件
		if(gatherKeys!=null) {
			Iterator<Map.Entry<String, String>> iterator = gatherKeys.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// A group is keyed by its display name and has no path until a file matches it,
				// which is how unused groups are left out later.
				directories.put(entry.getValue(), new Directory(null, entry.getValue(), "folder", false, null, parentFolder));
			}
			//准备"其他"文件夹
			otherDirectory = new Directory(null, "其他", "folder", false, null, parentFolder);
			otherDirectory.files = new ArrayList<String>();
			otherDirectory.subdirectories = new ArrayList<Directory>();
		}
		for(File file : sortedFiles) {
			// Flat listing in the node itself, used in single-folder mode or when there are no
			// gather keys.
			if(!foldersOnly && (singleFolder || gatherKeys==null)) { //加入到单文件夹中
				parentFolder.files.add(file.getPath());
			}
			if(gatherKeys==null) {
				continue;
			}
			//查找文件目录是否包含关键词
			boolean found = false;
			Iterator<Map.Entry<String, String>> iterator = gatherKeys.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry<String, String> entry = iterator.next();
				// Substring test on the full path, e.g. "/storage/emulated/0/DCIM/Camera/a.jpg"
				// contains "/DCIM/Camera/" at index 19.
				int keyStart = file.getPath().indexOf(entry.getKey());
				if(keyStart==-1) {
					continue;
				}
				found = true;
				Directory directory = directories.get(entry.getValue());
				if(directory.path==null) {
					// The group path ends after the key: 19 plus the key length 13 gives
					// "/storage/emulated/0/DCIM/Camera/".
					directory.path = file.getPath().substring(0, keyStart + entry.getKey().length());
					directory.files = new ArrayList<String>();
					directory.subdirectories = new ArrayList<Directory>();
				}
				if(!foldersOnly) {
					directory.files.add(file.getPath());
				}
				break;
			}
			if(found) { //找到了归属文件夹
				continue;
			}
			// In single-folder mode every unmatched file is also listed directly in "其他".
			if(singleFolder && !foldersOnly) { //加入到"其他"中
				otherDirectory.files.add(file.getPath());
			}
			File parentPath = file.getParentFile(); //图片所在路径
			// Files lying directly in a volume root go into "其他" itself (with singleFolder they are
			// already there), not into a subgroup.
			if(volumePaths!=null && volumePaths.indexOf(parentPath.getPath())!=-1) { //保存在存储卡的根目录,加入到"其他"文件夹下 
				if(!foldersOnly && !singleFolder) {
					otherDirectory.files.add(file.getPath());
				}
				continue;
			}
			Directory otherSubDirectory = null;
			// Always non-null here, since gatherKeys is non-null on this path.
			if(otherDirectory!=null) {
				// Subgroups are looked up by folder name alone, so two folders with the same name
				// share one subgroup, which keeps the path of the first.
				otherSubDirectory = ListUtils.findObjectByProperty(otherDirectory.subdirectories, "name", parentPath.getName());
				if(otherSubDirectory==null) { //加入到"其他"的"新类别"中
					otherSubDirectory = new Directory(parentPath.getPath(), parentPath.getName(), "folder", false, null, otherDirectory);
					otherSubDirectory.files = new ArrayList<String>();
					otherSubDirectory.subdirectories = new ArrayList<Directory>();
					otherDirectory.subdirectories.add(otherSubDirectory);
				}
				if(!foldersOnly) {
					otherSubDirectory.files.add(file.getPath()); 
				}
			}
		} 
		//将directories加入到父文件中
		for(Directory directory : directories.values()) {
			// Groups no file matched still have a null path and are skipped.
			if(directory.path!=null) {
				parentFolder.subdirectories.add(directory);
			}
		}
		//将"其他"加入到父文件中
		if(otherDirectory!=null && (!otherDirectory.files.isEmpty() || !otherDirectory.subdirectories.isEmpty())) {
			parentFolder.subdirectories.add(otherDirectory);
		}
	}
	
	/**
	 * 加载一般文件
	 * @param parentDirectory
	 */
	private void loadNormalFiles(Directory parentDirectory) {
		// Virtual nodes have nothing on disk to list.
		if(parentDirectory.path==null) {
			return;
		}
		String fileExtension = (String)getParameter("fileExtension"); //文件过滤器
		fileExtension = retrieveFileExtension(fileExtension, parentDirectory);
		// Arguments pass the folder-select mode, the node's combineFiles flag and the combined
		// filter; entries are used in the order returned.
		List<File> files = FileUtils.listFiles(parentDirectory.path, "folderSelect".equals(getParameter("type")), false, parentDirectory.combineFiles, false, fileExtension, true);
		for(File file : files) {
			if(file.isDirectory()) {
				// Each returned folder becomes a child node whose lists stay null until it is
				// opened.
				addNormalDirectory(file.getPath(), true, parentDirectory, file.getName(), "folder", false, null);
			}
			else {
				parentDirectory.files.add(file.getPath());
			}
		}
	}
	
	/**
	 * 重置记录集定义
	 * @throws Exception
	 */
	private void resetRecordListDefinition() throws Exception {
		// Walks the definition under the first element of the record list's "elements", looking
		// for the row's "selectBox" element.
		JSONUtils.traversalChildElements(JSONUtils.getJSONObject(JSONUtils.getJSONArray(fileRecordList.getElementDefinition(), "elements"), 0), "elements", new JSONUtils.TraversalChildElementCallback() {
			@Override
			public boolean processChildElement(JSONObject elementDefinition, JSONObject parentElementDefinition, int childIndex) throws Exception {
				if(!"selectBox".equals(JSONUtils.getString(elementDefinition, "fieldName"))) {
					return false;
				}
				// Single-select rows have no checkbox: the element is removed from its parent's
				// elements array.
				if(!getParameterBooleanValue("multiSelect")) { //单选
					JSONUtils.getJSONArray(parentElementDefinition, "elements").remove(childIndex);
					return true;
				}
				// In multi-select mode the element becomes a multibox form field; onSelectFile
				// finds it later as a FormFieldBox.
				JSONUtils.setString(elementDefinition, "type", "formField");
				JSONUtils.setString(elementDefinition, "inputMode", "multibox");
				JSONObject fieldDefinition = new JSONObject();
				JSONUtils.setString(fieldDefinition, "inputMode", "multibox");
				JSONUtils.setJSONObject(elementDefinition, "field", fieldDefinition);
				ServiceFactory.getPageService().generatePageElement(elementDefinition, "formField.Box");
				return true;
			}
		});
	}
	
	/**
	 * 文件记录集已创建,加载设置数据
	 * @param fileRecordList
	 * @throws Exception
	 */
	private void onFileRecordListCreated(RecordList fileRecordList) throws Exception {
		this.fileRecordList = fileRecordList;
		// Defaults to 15 when the definition has no "recordCount".
		this.fileRecordList.setUnlazyLoadRecordCount(JSONUtils.getInt(fileRecordList.getElementDefinition(), "recordCount", 15));
		//重置记录定义
		resetRecordListDefinition();
		//设置记录集员据
		fileRecordList.setRecordList(new com.ralnoza.androidclient.recordlists.RecordList(fileRecordList) {
			@Override
			public Object onGetFieldValue(JSONObject recordData, String fieldName, RecordField recordField) throws Exception {
				Object value = null;
				//文件
				int fileIndex = JSONUtils.getInt(recordData, "fileIndex", -1);
				File file = (fileIndex==-1 ? null : new File(currentDirectory.files.get(fileIndex)));
				//文件夹
				int directoryIndex = JSONUtils.getInt(recordData, "directoryIndex", -10);
				Directory directory = null;
				if(directoryIndex>=0) { //子文件夹
					directory = currentDirectory.subdirectories.get(directoryIndex);
				}
				else if(directoryIndex==-1) { //返回上一级
					// A throwaway node for "..", built from the parent's path and type, so the
					// icon follows the parent's type.
					directory = new Directory(currentDirectory.parentDirectory.path, "..", currentDirectory.parentDirectory.type, false, null, null);
				}
				if("name".equals(fieldName)) {
					value = (directory!=null ? directory.name : file.getName());
				}
				else if("modified".equals(fieldName)) {
					long modified = -1;
					if(file!=null) {
						modified = file.lastModified();
					}
					else if(directory.path!=null && !"..".equals(directory.name)) {
						modified = new File(directory.path).lastModified();
					}
					value = (modified==-1 ? null : StringUtils.formatDate(new Date(modified), JSONUtils.getString(recordField.getElementDefinition(), "fieldFormat")));
				}
				else if("length".equals(fieldName)) {
					// Directories show an empty size; files show their length formatted by
					// StringUtils.getFileSize.
					value = (directory!=null ? "" : StringUtils.getFileSize(file.length()));
				}
				else if("icon".equals(fieldName)) {
					String iconUrl;
					// Extensions are tested as ",ext," against the list, so "PHOTO.JPG" gives
					// ",jpg," and is shown as its own image.
					if(file!=null && ",jpg,png,jpeg,jpe,bmp,gif,".indexOf("," + FileUtils.getExtensionName(file.getName()).toLowerCase() + ",")!=-1) { //图片
						iconUrl = "image://" + file.getPath();
					}
					else if(file!=null && ",mp4,avi,asx,asf,mpg,wmv,3gp,,mov,flv,wmv9,rm,rmvb,vob,".indexOf("," + FileUtils.getExtensionName(file.getName()).toLowerCase() + ",")!=-1 && BitmapUtils.hasThumbnail(FileSelectPage.this.getActivity(), file.getPath(), true)) { //视频
						iconUrl = "video://" + file.getPath();
					}
					else { //其他
						iconUrl = (directory!=null ? ServiceFactory.getFileSystemService().getFileIconURL(directory.type, true) : ServiceFactory.getFileSystemService().getFileIconURL(file.getName(), false));
					}
					JSONObject img = new JSONObject();
					JSONUtils.setString(img, "src", iconUrl);
					value = img;
				}
				else if("preview".equals(fieldName)) {
					JSONObject img = new JSONObject();
					JSONUtils.setString(img, "src", (file==null ? null : "image://" + file.getPath()));
					value = img;
				}
				else if("size".equals(fieldName)) { //图片大小
					// Image dimensions as "WIDTHxHEIGHT", or null for directories or when no size
					// is returned.
					Size size = (file==null ? null : BitmapUtils.getBitmapSize(FileSelectPage.this.getActivity(), new AssetFile(file.getPath())));
					value = (size==null ? null : size.getWidth() + "x" +size.getHeight());
				}
				return value;
			}
			@Override
			public String onGetLinkHref(JSONObject recordData, String linkName, Link link) throws Exception {
				if("选择文件".equals(linkName)) {
					int fileIndex = JSONUtils.getInt(recordData, "fileIndex", -1);
					return (fileIndex!=-1 ? "file://" + fileIndex : "directory://" + JSONUtils.getInt(recordData, "directoryIndex", -10));
				}
				return super.onGetLinkHref(recordData, linkName, link);
			}
		});
		// Fills the list for the folder chosen by initDirectory without adding it to the history.
		openDirectory(currentDirectory, false);
	}
	
	/**
	 * 获取Link所代表的文件或文件夹路径
	 * @param link
	 * @return
	 */
	private String getFilePath(Link link) {
		// Resolves a row href to a path through currentDirectory, so it is valid only until the
		// folder changes; the ".." row is never admitted to selectedViews.
		return link.getHref().startsWith("file://") ? currentDirectory.files.get(Integer.parseInt(link.getHref().substring("file://".length()))) : currentDirectory.subdirectories.get(Integer.parseInt(link.getHref().substring("directory://".length()))).path;
	}
	
	@Override
	public void onClick(View srcView, String execute) throws Exception {
		String linkName = JSONUtils.getString(srcView.getElementDefinition(), "linkName");
		if("确定".equals(linkName)) { //确定
			doOk();
		}
		else if("选择文件".equals(linkName)) { //选择文件
			onSelectFile((Link)srcView);
		}
		else if("打开文件夹".equals(linkName)) { //打开文件夹
			// The open-folder link sits inside the row link, whose href carries the directory
			// index; -1 means the parent.
			Link link = (Link)srcView.findParentView(Link.class, false);
			int index = Integer.parseInt(link.getHref().substring("directory://".length()));
			openDirectory((index==-1 ? currentDirectory.parentDirectory : currentDirectory.subdirectories.get(index)), true);
		}
		else if("新建文件夹".equals(linkName)) { //新建文件夹
			createNewFolder();
		}
		else if("选择图集".equals(linkName)) { //选择图集
			selectImageSet(srcView);
		}
		else if("拍照".equals(linkName)) { //拍照
			takePhoto();
		}
		else {
			super.onClick(srcView, execute);
		}
	}
	
	/**
	 * 确定选择
	 * @throws Exception
	 */
	private void doOk() throws Exception {
		String selectedFiles = null;
		// Every mode except saving returns the selected paths joined by "\n", e.g. two picks give
		// "/a/x.jpg\n/a/y.jpg".
		if(!"fileSave".equals(getParameter("type"))) { //选择文件
			for(View selectedView : selectedViews) {
				String selectedPath = getFilePath(((Link)selectedView));
				selectedFiles = (selectedFiles==null ? "" : selectedFiles + "\n") + selectedPath;
			}
			if(selectedFiles==null) {
				getActivity().getAndroidClient().showToast(("folderSelect".equals(getParameter("type")) ? "目录" : "文件") + "未选择");
				return;
			}
		}
		else { //保存文件
			List<String> fileNames = saveFileName.getFieldValue(false);
			// Only the first value of the name field is used.
			if(fileNames==null || "".equals(fileNames.get(0))) {
				getActivity().getAndroidClient().showToast("文件名称不能为空");
				return;
			}
			//检查是否合法的文件名
			try {
				// validateFileName reports a bad name by throwing; the message is shown after
				// "文件名称".
				FileUtils.validateFileName(fileNames.get(0));
			}
			catch (Throwable e) {
				getActivity().getAndroidClient().showToast("文件名称" + e.getMessage());
				return;
			}
			// A row picked in the list overrides the folder being viewed as the target directory.
			String savePath = (saveFilePath==null ? currentDirectory.path : saveFilePath);
			if(savePath==null || !new File(savePath).canWrite()) {
				getActivity().getAndroidClient().showToast("您没有在此位置保存文件的权限");
				return;
			}
			long freeSpace = new File(savePath).getFreeSpace();
			// The "fileSize" parameter is the space the caller needs; the save is refused when the
			// volume has less free space.
			if(freeSpace<getParameterLongValue("fileSize")) {
				getActivity().getAndroidClient().showToast("空间不足,剩余空间" + StringUtils.getFileSize(freeSpace));
				return;
			}
			// addExtensionName is given the filter parameter, so the returned path may gain an
			// extension the user did not type.
			selectedFiles = savePath + "/" + FileUtils.addExtensionName(fileNames.get(0), (String)getParameter("fileExtension"));
			// Overwriting the path the page was opened with needs no confirmation; any other
			// existing file does.
			if(!selectedFiles.equals(getParameter("path")) && FileUtils.isExists(selectedFiles)) { //文件已经存在
				// Stored before the dialog, so the OK handler only has to set the result and
				// finish; cancelling leaves the page open.
				setParameter("selectedFiles", selectedFiles);
				ServiceFactory.getDialogService().openConfirmDialog(getActivity(), "保存", "文件已经存在,是否覆盖？", null, new Dialog.DialogListener() {
					@Override
					public void onOk(Map<String, Object> parameters) throws Exception {
						getActivity().setResult(Activity.RESULT_OK);
						saveLastOpenedDirectory();
						getActivity().finish();
					}
				});
				return;
			}
		}
		setParameter("selectedFiles", selectedFiles);
		getActivity().setResult(Activity.RESULT_OK);
		saveLastOpenedDirectory();
		getActivity().finish();
	}
	
	/**
	 * 保存最后一次打开的文件夹路径
	 */
	private void saveLastOpenedDirectory() {
		Directory directory = currentDirectory;
		String directoryPath = null;
		// Builds the name path below the root, e.g. root → "内部存储" → "DCIM" gives "内部存储/DCIM", the
		// form initDirectory walks; at the root null is stored.
		while(directory.parentDirectory!=null) {
			directoryPath = directory.name + (directoryPath==null ? "" : "/" + directoryPath);
			directory = directory.parentDirectory;
		}
		String fileExtension = (String)getParameter("fileExtension"); //文件过滤器
		getActivity().getAndroidClient().setPreference(("imageSelect".equals(getParameter("type")) ? "LastOpenedImageDirectory" : "LastOpenedDirectory" + (fileExtension==null ? "" : "/" + fileExtension.hashCode())), directoryPath);
	}
	
	/**
	 * 新建文件夹
	 */
	private void createNewFolder() throws Exception {
		boolean writable = false; //当前目录是否可写
		Directory dir = currentDirectory;
		// The folder counts as writable when it or any ancestor has type disk, sdcard or
		// folder_download; the loop stops at the first such node.
		while(!writable && dir!=null) {
			if(",disk,sdcard,folder_download,".indexOf("," + dir.type + ",")!=-1) { //仅手机内容存储器,SD存储卡,下载文件夹可写
				writable = true;
			}
			else {
				writable = false;
			}
			dir = dir.parentDirectory;
		}
		if(writable && currentDirectory.path!=null && new File(currentDirectory.path).canWrite()) {
			ServiceFactory.getDialogService().openInputDialog(getActivity(), "新建文件夹", "文件夹名称", null, "folderName", null, true, new Dialog.DialogListener() {
				@Override
				public void onOk(Map<String, Object> parameters) throws Exception {
					super.onOk(parameters);
					String folderName = ((List<String>)parameters.get("value")).get(0);
					// The name is read back from the path createDirectory returns, so the lookup
					// below uses the folder that was actually created.
					File newDirectory = new File(FileUtils.createDirectory(currentDirectory.path + "/" + folderName));
					folderName = newDirectory.getName();
					// Clearing both lists makes retrieveDirectory list the folder again, so the
					// new folder appears as a child.
					currentDirectory.subdirectories = null;
					currentDirectory.files = null;
					retrieveDirectory(currentDirectory);
					openDirectory(ListUtils.findObjectByProperty(currentDirectory.subdirectories, "name", folderName), true);
				}
			});
		}
		else {
			getActivity().getAndroidClient().showToast("您没有在此位置创建文件夹的权限");
		}
	}
	
	/**
	 * 选择图集
	 * @param srcLink
	 * @throws Exception
	 */
	private void selectImageSet(View srcLink) throws Exception {
		// The menu is built from the level above the current group, or the root itself when
		// already there.
		final Directory directory = (currentDirectory.parentDirectory==null ? currentDirectory : currentDirectory.parentDirectory);
		final List<MenuItem> menuItems = new ArrayList<MenuItem>();
		MenuItem menuItem = new MenuItem(directory.name, ServiceFactory.getFileSystemService().getFileIconURL(directory.type, true));
		menuItems.add(menuItem);
		// Item 0 is that directory; item i+1 is subdirectory i, with the group's first file as its
		// cover image.
		Iterator<Directory> iterator = (directory.subdirectories==null ? null : directory.subdirectories.iterator());
		while(iterator!=null && iterator.hasNext()) {
			Directory subdirectory = iterator.next();
			String coverImage = (subdirectory.files!=null && !subdirectory.files.isEmpty() ? subdirectory.files.get(0) : null);
			menuItem = new MenuItem(subdirectory.name, (coverImage==null ? ServiceFactory.getFileSystemService().getFileIconURL(subdirectory.type, true) : "image://" + coverImage));
			menuItems.add(menuItem);
		}
		ServiceFactory.getMenuService().showMenu(srcLink, menuItems, new MenuService.MenuServiceCallback() {
			@Override
			public void onClickMenuItem(MenuItem menuItem) throws Exception {
				// Maps the clicked item back to a directory by its position in menuItems.
				int index = menuItems.indexOf(menuItem);
				openDirectory((index==0 ? directory : directory.subdirectories.get(index - 1)), true);
			}
		});
	}
	
	/**
	 * 拍照,并保存照片
	 * @throws Exception
	 */
	private void takePhoto() throws Exception {
		if(currentDirectory.path==null || !new File(currentDirectory.path).canWrite()) {
			getActivity().getAndroidClient().showToast("您没有在此位置保存照片的权限");
			return;
		}
		// The name follows the pattern IMG_yyyyMMdd_HHmmss.jpg, so two photos taken in the same
		// second get the same path.
		String filePath = new File(currentDirectory.path, "IMG_" + StringUtils.formatDate(DateTimeUtils.now(), "yyyyMMdd_HHmmss") + ".jpg").getPath();
		ServiceFactory.getHardwareService().takePhoto(getActivity(), filePath, new HardwareService.TakePhotoCallback() {
			@Override
			public void onPhotoCaptured(String filePath) throws Exception {
				FileSelectPage.this.onPhotoCaptured(filePath);
			}
		});
	}
	
	/**
	 * 拍照结束
	 * @param filePath
	 * @throws Exception
	 */
	private void onPhotoCaptured(final String filePath) throws Exception {
		// The new photo goes first in the current list and in the parent's list, so it appears at
		// the top in both flat views.
		currentDirectory.files.add(0, filePath);
		if(currentDirectory.parentDirectory!=null) {
			currentDirectory.parentDirectory.files.add(0, filePath);
		}
		openDirectory(currentDirectory, false);
		// After the list is rebuilt, the row whose link resolves to the new path is selected as if
		// the user clicked it.
		fileRecordList.traversalChildView(new View.TraversalViewCallback() {
			@Override
			public boolean processView(View view) throws Exception {
				if(view instanceof Link && filePath.equals(getFilePath(((Link)view)))) {
					onSelectFile((Link)view);
				}
				return false;
			}
		});
	}
	
	/**
	 * 选择文件或文件夹
	 * @param link
	 * @throws Exception
	 */
	private void onSelectFile(Link link) throws Exception {
		//文件夹序号
		int folderIndex = -10;
		if(link.getHref().startsWith("directory://")) { //目录
			folderIndex = Integer.parseInt(link.getHref().substring("directory://".length()));
		}
		// Files are selected, and so are folders in folder-select mode; ".." and folders in other
		// modes are opened instead.
		if(folderIndex!=-1 && (folderIndex==-10 || "folderSelect".equals(getParameter("type")))) { //非"..",选择文件,或选择文件夹时选择目录
			if(getParameterBooleanValue("multiSelect")) { //多选
				if(currentView!=link && currentView!=null) {
					//先重置后一条记录的状态
					View selectBox = currentView.findChildView(FormFieldBox.class, false);
					boolean selected = selectBox.getView().isSelected();
					currentView.setSelected(false);
					selectBox.setSelected(selected);
				}
				View selectBox = link.findChildView(FormFieldBox.class, false);
				// selected is the state before this click: false means the click ticks the row,
				// true means it unticks it.
				boolean selected = selectBox.getView().isSelected();
				if(currentView==link) { //再次点击,直接将选择框的状态取反
					selectBox.setSelected(!selected);
				}
				else { //单击
					currentView = link; 
					currentView.setSelected(true);
					selectBox.setSelected(!selected);
				}
				if(!selected) { //已选中
					selectedViews.add(link);
				}
				else { //已取消
					selectedViews.remove(link);
				}
			}
			else { //单选
				// Clicking the already chosen row again changes nothing in single-select mode.
				if(currentView!=link) {
					if(currentView!=null) {
						currentView.setSelected(false);
					}
					currentView = link;
					selectedViews.clear();
					selectedViews.add(link);
					link.setSelected(true);
					if("fileSave".equals(getParameter("type"))) { //保存文件时,将名称带入文件名称框
						File file = new File(getFilePath(link));
						saveFileName.setFieldValue(ListUtils.generateList(file.getName()));
						// A row picked here overrides the viewed folder as doOk's target
						// directory.
						saveFilePath = file.getParent();
					}
				}
			}
		}
		else {
			// Opening ".." or a subfolder pushes the current folder onto the history.
			openDirectory((folderIndex==-1 ? currentDirectory.parentDirectory : currentDirectory.subdirectories.get(folderIndex)), true);
		}
	}
	
	/**
	 * 打开文件夹
	 * @param directory
	 * @throws Exception
	 */
	private void openDirectory(Directory directory, boolean addHistory) throws Exception {
		// Every open resets any picked save folder, the highlighted row and the selection, since
		// row indexes refer to the folder being left.
		saveFilePath = null; //清空保存的地址
		if(addHistory) {
			if(histories==null) {
				histories = new ArrayList<FileSelectPage.Directory>(); 
			}
			else if(histories.size()==10) {
				histories.remove(0);
			}
			histories.add(currentDirectory);
		}
		currentView = null; //清空当前View
		selectedViews.clear();
		fileRecordList.setRecordCount(0);
		fileRecordList.clearRecordData();
		if(fileRecordList.getParentView() instanceof ScrollView) { //重置列表滚动滚动
			ScrollView scrollView = (ScrollView)fileRecordList.getParentView();
			scrollView.setScrollX(0,  0);
			scrollView.setScrollY(0, 0);
		}
		currentDirectory = directory;
		retrieveDirectory(directory);
		if(currentDirectoryName!=null) {
			currentDirectoryName.setText(directory.name, true);
		}
		boolean imageSelect = "imageSelect".equals(getParameter("type"));
		// Image mode lists only files; otherwise rows are ".." (when a parent exists) plus
		// subfolders plus files, e.g. 3 folders and 20 files below the root give 24.
		fileRecordList.setRecordCount((imageSelect ? 0 : directory.subdirectories.size()  + (directory.parentDirectory==null ? 0 : 1)) + directory.files.size());
		JSONObject recordListData = fileRecordList.getRecordList().generateRecordListData(fileRecordList.getRecordCount());
		JSONObject recordData;
		// Row order matches that count: the ".." row as directoryIndex -1, then directoryIndex
		// 0..n-1, then fileIndex 0..m-1.
		if(!imageSelect && directory.parentDirectory!=null) {
			recordData = fileRecordList.getRecordList().addRecordData(recordListData);
			JSONUtils.setInt(recordData, "directoryIndex", -1);
		}
		for(int i=0; i<(imageSelect ? 0 : directory.subdirectories.size()); i++) {
			recordData = fileRecordList.getRecordList().addRecordData(recordListData);
			JSONUtils.setInt(recordData, "directoryIndex", i);
		}
		// At most 10000 file rows are added.
		for(int i=0; i<Math.min(directory.files.size(), 10000); i++) { //最多加载10000条文件记录
			recordData = fileRecordList.getRecordList().addRecordData(recordListData);
			JSONUtils.setInt(recordData, "fileIndex", i);
		}
		fileRecordList.loadMore(recordListData, false);
	}
	
	/**
	 * 返回文件夹的文件过滤器(最上层非空)
	 * 
	 * @param fileExtension
	 * @param directory
	 * @return
	 */
	private String retrieveFileExtension(String fileExtension, Directory directory) {
		String directoryExtension = null;
		// Takes the nearest non-null filter found on this node or its ancestors.
		while(directoryExtension==null && directory!=null) {
			directoryExtension = directory.fileExtension;
			directory = directory.parentDirectory;
		}
		if(fileExtension==null) { //没有对文件扩展名进行过滤
			return directoryExtension;
		}
		if(directoryExtension==null) { //父目录没有对文件扩展名进行过滤
			return fileExtension;
		}
		//取出文件夹的文件过虑条件中的有效部份
		int descrEndIndex = fileExtension.indexOf('|');
		// The wildcards lie between the first and last '|', e.g. "图片|*.jpg;*.txt|" gives ["*.jpg",
		// "*.txt"].
		String[] wildCards = fileExtension.substring(descrEndIndex + 1, fileExtension.lastIndexOf('|')).split(";");
		//从父路径的过虑条件中取出与当前路径的过虑条件相交的部分
		String filterValue = fileExtension.substring(0, descrEndIndex + 1);
		String matchedWildCards = null;
		for(String wildCard : wildCards) {
			// A wildcard is kept when the folder filter lists it followed by ';' or '|', so
			// against the Pictures filter only "*.jpg" remains.
			if(directoryExtension.indexOf(wildCard + ";")!=-1 || directoryExtension.indexOf(wildCard + "|")!=-1) {
				matchedWildCards = (matchedWildCards==null ? "" : matchedWildCards + ";") + wildCard;
			}
		}
		// Keeps the caller's description, e.g. "图片|*.jpg|"; with no common wildcard the result is
		// "图片||".
		return filterValue + (matchedWildCards==null ? "" : matchedWildCards) + "|";
	}
}
