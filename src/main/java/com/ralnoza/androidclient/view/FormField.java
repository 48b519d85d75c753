/*
 * Renders one form field from a JSON element definition plus per-field instance data, and switches
 * its behaviour on the inputMode string: text boxes, dropdown lists, select pages, date/time
 * pickers, radio or multibox item groups, a checkbox drawn as a Switch, attachment upload lists,
 * and display-only modes. initView reads the definition, instance and mode, rewrites the child
 * element definitions so they carry the current value, and only then lets the superclass build
 * child views. Taps go through onClick to onButtonClick, which opens dialogs or pages, or starts
 * upload, download and delete requests; their results come back through the parent Form or
 * setFieldTextValue. getFieldValue and setFieldValue convert between child views and lists of
 * strings, and getFieldValue(true) validates by calling setHint, which throws when it shows a
 * warning. Much of the code reaches child views by fixed index, so the element layout and these
 * indexes must stay in step.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.Page;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.FileSystemService;
import com.ralnoza.androidclient.services.FileUploadService;
import com.ralnoza.androidclient.services.PageService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;
import com.ralnoza.androidclient.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表单字段
 */
public class FormField extends Division {
	
	/**
	 * Callback hooks that FormField calls only when its installed view event listener is of this
	 * type: onContentChanged after the parent Form has been told of an edit, and onFieldLostFocus
	 * when the field is deselected. Both default to doing nothing.
	 */
	public static class FormFieldEventListener extends ViewEventListener {

		public FormFieldEventListener(ViewEventListener parentListener) {
			super(parentListener);
		}
		
		/**
		 * 输入域内容发生变化
		 * @throws Exception
		 */
		public void onContentChanged() throws Exception {
			
		}
		
		/**
		 * 输入域失去焦点
		 * @param isChanged
		 * @throws Exception
		 */
		public void onFieldLostFocus(boolean isChanged) throws Exception {
		
		}
	}
	
	/**
	 * The "field" object inside the element definition, holding name, title, required, type and
	 * validation settings; initView adds selectOnly=true to it for time, date and datetime modes.
	 */
	private JSONObject fieldDefinition; //字段定义
	/**
	 * Per-field runtime data from the activity: value, title, items, attachments, selectedIndex,
	 * editorURL, selectUrl. Attachment, upload and dropdown code write back into it.
	 */
	private JSONObject fieldInstance; //字段实例
	/**
	 * Used as the EditText hint and also as the prefix of every hint message composed by setHint.
	 */
	private String placeholder; //占位符提示
	/**
	 * Hint view attached through setFormFieldHint; while it is null, setHint updates nothing on
	 * screen but still throws for warnings.
	 */
	private FormFieldHint formFieldHint = null;
	/**
	 * Drives nearly every branch in this class; it is null until initView runs, and several
	 * methods treat null as a display-only field.
	 */
	private String inputMode; //输入方式
	/**
	 * Set true only at the end of initView, so setText or setChecked calls made while the views
	 * are built never reach the Form as edits.
	 */
	private boolean created = false; //是否已创建完毕，自定义text组件输入时会触发onContentChanged事件，创建时不需要处理defaultValue事件
	/**
	 * Read by the upload callback to decide whether the upload continues, and by
	 * showUploadProgress to choose which children are visible; clearing it is how cancel and
	 * detach stop an upload.
	 */
	private boolean uploading = false; //文件是否正在上传
	/**
	 * Set by onContentChanged and reported, then reset, when the field loses selection, so each
	 * focus session reports its own change state.
	 */
	private boolean changed = false; //内容是否发生改变
	private StyleSheet textViewStyleSheet;
	/**
	 * For a checkbox field, filled and resized by retrieveSwitchStyleSheet and then used by
	 * createSwitch to build the thumb drawable.
	 */
	private StyleSheet buttonStyleSheet;
	private StyleSheet itemStyleSheet;

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public FormField(Context context, JSONObject elementDefinition, View parentView) {
		// The field data is not read here; all fields stay unset until initView runs.
		super(context, elementDefinition, parentView);
	}
	
	/**
	 * The order matters: inputMode and fieldInstance must be read before resetElementDefinition
	 * and super.initView, because both shape the element definitions from which the child views
	 * are built.
	 */
	public void initView(int viewIndex) throws Exception {
		//初始化实例数据
		fieldDefinition = JSONUtils.getJSONObject(getElementDefinition(), "field"); //FormField
		fieldInstance = getActivity().getElementInstance(this);
		placeholder = JSONUtils.getString(getElementDefinition(), "placeholder");
		inputMode = JSONUtils.getString(fieldDefinition, "inputMode");
		if("attachment".equals(inputMode)) {
			// For attachment fields, detaching the view clears uploading, so the next onUploading
			// callback returns false and the upload stops.
			setViewEventListener(new ViewEventListener(null) {

				public void onDetachedFromWindow() throws Exception {
					super.onDetachedFromWindow();
					uploading = false; //中断上传线程
				}
			});
		}
		
		//设置触屏事件监听
		if(",text,textarea,htmleditor,dropdown,select,date,datetime,".indexOf("," + inputMode + ",")!=-1) { //支持触屏
			setSupportTouchActions(TOUCH_ACTION_CLICK);
		}
		// Marking these modes select-only makes onClick go on to locate a button instead of
		// returning after it focuses the text box.
		if(",time,date,datetime,".indexOf("," + inputMode + ",")!=-1) { //只能选择
			JSONUtils.setBoolean(fieldDefinition, "selectOnly", true);
		}
		
		//根据字段类型重置元素定义
		try {
			// Errors here, such as a time value without a colon, are logged and the view is still
			// built, just without the prefilled values.
			resetElementDefinition();
		}
		catch(Throwable e) {
			Log.e("FormField", "resetElementDefinition", e);
		}
		// Builds the child views from the elements array as rewritten above, so child indexes used
		// later follow that array.
		super.initView(viewIndex);
		
		//设置提示占位符
		if(placeholder!=null) {
			((EditText)getChildViews().get(0).getInnerView()).setHint(placeholder);
		}
		
		//必填字段，设置为激活状态
		if(JSONUtils.getBoolean(fieldDefinition, "required")) {
			setActivated(true);
		}
		if("attachment".equals(inputMode)) { //附件
			// Called directly rather than through writeAttachments, since the children have just
			// been created on this thread.
			doWriteAttachments();
		}
		// From here on, edits are reported through onContentChanged.
		created = true;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#onClick(android.view.MotionEvent)
	 */
	public boolean onClick(MotionEvent e) throws Exception {
		// A child view that handles the tap takes precedence over the field's own handling.
		if(super.onClick(e)) { //组件处理了单击
			return true;
		}
		//文本框获取焦点
		List<View> fieldChildViews = ListUtils.getSubListByType(getChildViews(), FormFieldEditText.class, false);
		boolean isFocused = false;
		for(int i=0; i<(fieldChildViews==null ? 0 : fieldChildViews.size()); i++) {
			isFocused |= fieldChildViews.get(i).getInnerView().isFocused();
			if(isFocused) {
				break;
			}
		}
		if(!isFocused) {
			fieldChildViews.get(0).getInnerView().requestFocus();
		}
		// Editable fields stop here and let the tap go to the text box; only select-only and
		// attachment fields go on to find a button.
		if(!JSONUtils.getBoolean(fieldDefinition, "selectOnly") && !"attachment".equals(inputMode)) { //不仅仅是选择
			return false;
		}
		//定位按钮
		FormFieldButton buttonView = null;
		int[] location = new int[2];
		// Scans buttons from last to first and keeps the leftmost one whose right edge is at or
		// past the touch x. For example, with buttons spanning 100–140 and 140–180, a touch at 150
		// keeps the second button and then stops at the first; a touch at 120 ends on the first. A
		// touch right of every button finds none and returns false. Only x is compared.
		for(int i=getChildViews().size()-1; i>=0; i--) {
			if(!(getChildViews().get(i) instanceof FormFieldButton)) {
				continue;
			}
			getChildViews().get(i).getView().getLocationOnScreen(location);
			if(e.getRawX()<=location[0] + getChildViews().get(i).getView().getWidth()) {
				buttonView = (FormFieldButton)getChildViews().get(i);
				continue;
			}
			if(buttonView!=null) {
				break;
			}
		}
		if(buttonView!=null) {
			onButtonClick(buttonView);
			return true;
		}
		return false;
	}
	
	/**
	 * 单击了按钮
	 * @param buttonView
	 * @throws Exception
	 */
	public void onButtonClick(FormFieldButton buttonView) throws Exception {
		// Keeps the text after the last underscore, so "base_name" becomes "name"; a title without
		// an underscore stays whole, because lastIndexOf returns -1.
		String title = JSONUtils.getString(fieldDefinition, "title");
		if(title!=null) {
			title = title.substring(title.lastIndexOf('_') + 1);
		}
		// An explicit buttonType on the button wins; only buttons without one fall through to the
		// inputMode-based actions.
		String buttonType = JSONUtils.getString(buttonView.getElementDefinition(), "buttonType");
		if("upload".equals(buttonType)) {
			selectFilesToUpload(); //上传文件
		}
		else if("cancelUpload".equals(buttonType)) {
			uploading = false;
			showUploadProgress(0, 0, 0);
		}
		else if("download".equals(buttonType)) {
			downloadAttachment();
		}
		else if("delete".equals(buttonType)) {
			deleteAttachment(false);
		}
		else if("deleteAll".equals(buttonType)) {
			deleteAttachment(true);
		}
		else if(buttonType==null && "attachment".equals(inputMode)) {
			openAttachmentListDialog(title); //打开附件列表
		}
		else if("dropdown".equals(inputMode)) { //打开列表
			openListDialog(title);
		}
		else if("select".equals(inputMode)) { //打开选择页面
			openSelectPage();
		}
		else if("date".equals(inputMode)) { //打开日历
			openCalendarDialog(title);
		}
		else if("time".equals(inputMode)) { //打开时钟
			// For a time field, the dialog reads and writes child boxes starting at 0, and shows
			// seconds only when the definition enables them.
			openTimeDialog(title, 0, JSONUtils.getBoolean(fieldDefinition, "secondEnabled"));
		}
		else if("datetime".equals(inputMode)) { //打开日历
			// In datetime layout, child 1 is the date button; the other button edits the time
			// boxes, which start at child 2 and always include seconds.
			if(getChildViews().indexOf(buttonView)==1) { //日期按钮
				openCalendarDialog(title);
			}
			else { //时间按钮
				openTimeDialog(title, 2, true);
			}
		}
	}
	
	/**
	 * 选择文件并上传
	 * @throws Exception
	 */
	private void selectFilesToUpload() throws Exception {
		// An "image" type field opens the image picker; any other type opens the file picker,
		// filtered by the instance's fileExtension.
		String type = JSONUtils.getString(fieldDefinition, "type");
		FileSystemService.FileSelectListener fileSelectorListener = new FileSystemService.FileSelectListener() {

			public void onSelect(String filePaths) throws Exception {
				// The picker passes the selected paths as one string, which goes unchanged to the
				// upload service.
				uploadFile(filePaths);
			}
			
		};
		if("image".equals(type)) { //图片
			ServiceFactory.getFileSystemService().selectImage(getActivity(), null, true, fileSelectorListener);
		}
		else { //文件
			String fileExtension = JSONUtils.getString(fieldInstance, "fileExtension");
			ServiceFactory.getFileSystemService().selectFile(getActivity(), null, true, fileExtension, fileSelectorListener);
		}
	}

	/**
	 * 上传文件
	 * @param filePaths
	 * @throws Exception
	 */
	private void uploadFile(String filePaths) throws Exception {
		// Must be true before the upload starts, or the first onUploading callback would return
		// false and end it.
		uploading = true;
		final String attachmentEditorURL = getAttachmentEditorURL();
		// Adds the passport action with '&' when the URL already has a query and with '?'
		// otherwise, so "edit?id=0" becomes "edit?id=0&attachmentSelector.action=passport".
		String attachmentFieldURL = attachmentEditorURL + (attachmentEditorURL.indexOf('?')!=-1 ? '&' : '?') + "attachmentSelector.action=passport";
		ServiceFactory.getFileUploadService().uploadFiles(attachmentFieldURL, filePaths, new FileUploadService.FileUploadCallback() {
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.FileUploadService.FileUploadCallback#onGetPassport(long, java.lang.String)
			 */
			public void onGetPassport(long applicationId, String passport) throws Exception {
				// A positive id that differs from the form's "id" field is copied into the form,
				// and the stored editorURL is rebuilt from the original URL with "id=0" replaced,
				// for example "...?id=0" becoming "...?id=57". Later requests read the updated URL
				// through getAttachmentEditorURL.
				if(applicationId>0) { //第一次上传，重新获取的附件编辑器id
					Form form = (Form)findParentView(Form.class, false);
					if(applicationId!=Long.parseLong(form.getFieldStringValue("id"))) {
						form.setFieldValue("id", applicationId + "");
						//重新设置参数中的ID值
						JSONUtils.setString(fieldInstance, "editorURL", attachmentEditorURL.replace("id=0", "id=" + applicationId));
					}
				}
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.FileUploadService.FileUploadCallback#onError(java.lang.String)
			 */
			public void onError(String errorDescription) throws Exception {
				// Clearing the flag before showUploadProgress makes it hide the progress views and
				// show the file name and button again.
				getAndroidClient().showToast(errorDescription);
				uploading = false;
				showUploadProgress(0, 0, 0);
			}

			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.FileUploadService.FileUploadCallback#onUploading(int, long, long)
			 */
			public boolean onUploading(int speed, long uploaded, long fileSize) throws Exception {
				// The return value tells the upload service whether to go on; once cancel or
				// detach clears the flag, the next call returns false.
				if(uploading) {
					showUploadProgress(speed, uploaded, fileSize);
				}
				return uploading; //线程是否要继续
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.FileUploadService.FileUploadCallback#onUploaded(java.util.List)
			 */
			public void onUploaded(List<String> remoteFileNames) throws Exception {
				// The flag is cleared first so the progress display resets before the server is
				// asked to merge the new files.
				uploading = false;
				showUploadProgress(0, 0, 0);
				onFileUploaded(remoteFileNames);
			}
		});
	}
	
	/**
	 * 文件上传结束，合并到记录
	 * @param remoteFileNames
	 */
	private void onFileUploaded(List<String> remoteFileNames) throws Exception {
		// Sends the uploaded remote names joined with '*', for example "a.png*b.pdf", with the
		// processUploadFiles action; the response is taken as the new full attachment list.
		List<NameValuePair> dataParameters = new ArrayList<NameValuePair>();
		dataParameters.add(new NameValuePair("attachmentSelector.lastUploadFiles", ListUtils.join(remoteFileNames, "*")));
		dataParameters.add(new NameValuePair("attachmentSelector.action", "processUploadFiles"));
		//重新请求附件编辑列表
		ServiceFactory.getDataService().submit(getAttachmentEditorURL(), "POST", false, dataParameters, new DataService.DataServiceCallback() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				JSONUtils.setJSONArray(fieldInstance, "attachments", (JSONArray)data);
				// Goes through writeAttachments, which posts to Environment.handler, instead of
				// updating views directly from the data callback.
				writeAttachments();
			}
		});
	}
	
	/**
	 * 删除附件
	 * @param deleteAll
	 * @throws Exception
	 */
	private void deleteAttachment(final boolean deleteAll) throws Exception {
		// Nothing is sent until the user confirms. A single delete sends the name of the currently
		// selected attachment, deleteAll sends no name, and both send the action value written
		// below.
		ServiceFactory.getDialogService().openConfirmDialog(getActivity(), 
				"删除",
				"删除后不可恢复，是否确定删除？",
				null, new Dialog.DialogListener() {
					
					/* (non-Javadoc)
					 * @see com.ralnoza.androidclient.dialog.Dialog.DialogListener#onOk(java.util.Map)
					 */
					public void onOk(Map<String, Object> parameters) throws Exception {
						super.onOk(parameters);
						List<NameValuePair> dataParameters = new ArrayList<NameValuePair>();
						if(!deleteAll) {
							JSONObject attachment = getSelectedAttachment();
							dataParameters.add(new NameValuePair("attachmentSelector.selectedNames", JSONUtils.getString(attachment, "name")));
						}
						dataParameters.add(new NameValuePair("attachmentSelector.action", deleteAll ? "deletaAll" : "delete"));
						//重新请求附件编辑列表
						ServiceFactory.getDataService().submit(getAttachmentEditorURL(), "POST", false, dataParameters, new DataService.DataServiceCallback() {
							
							/* (non-Javadoc)
							 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
							 */
							public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
								super.onDataDownloaded(url, data, owner, isCached);
								JSONUtils.setJSONArray(fieldInstance, "attachments", (JSONArray)data);
								writeAttachments();
							}
						});
					}
		});
	}
	
	/**
	 * 下载附件
	 * @throws Exception
	 */
	private void downloadAttachment() throws Exception {
		JSONObject attachment = getSelectedAttachment();
		// Opens the selected attachment's url in a new activity.
		getActivity().startActivity(JSONUtils.getString(attachment, "url"), false, false, false, null, null);
	}
	
	/**
	 * 获取当前选中的附件
	 * @return
	 */
	private JSONObject getSelectedAttachment() {
		JSONArray attachments = JSONUtils.getJSONArray(fieldInstance, "attachments");
		// The index defaults to 0 when absent; doWriteAttachments and the attachment list dialog
		// keep it current, and set it to -1 when the list is empty.
		return JSONUtils.getJSONObject(attachments, JSONUtils.getInt(fieldInstance, "selectedIndex", 0));
	}
	
	/**
	 * 写入附件列表
	 * @throws Exception
	 */
	private void writeAttachments() throws Exception {
		// Posts the display update to Environment.handler; failures are logged rather than thrown
		// to the caller.
		Environment.handler.post(new Runnable() {

			public void run() {
				try {
					doWriteAttachments();
				}
				catch (Throwable e) {
					Log.e("FormField", "writeAttachments", e);
				}
			}
		});
	}
	
	/**
	 * 写入附件列表
	 * @throws Exception
	 */
	private void doWriteAttachments() throws Exception {
		JSONArray attachments = JSONUtils.getJSONArray(fieldInstance, "attachments");
		@SuppressWarnings("unchecked")
		EditText attachmentTitle = (EditText)getChildViews().get(0).getInnerView();
		if(attachments==null || attachments.length()==0) { //没有附件
			JSONUtils.setInt(fieldInstance, "selectedIndex", -1);
			attachmentTitle.setText(null);
		}
		else {
			// Selects the first attachment flagged selected="true", or the first one. With three
			// attachments and only the second flagged, index is 1 and the box shows that file's
			// name and size.
			int index = JSONUtils.indexObjectByProperty(attachments, "selected", "true");
			if(index==-1) {
				index = 0;
			}
			JSONUtils.setInt(fieldInstance, "selectedIndex", index);
			JSONObject attachment = JSONUtils.getJSONObject(attachments, index);
			attachmentTitle.setText(getAttachmentTitle(attachment));
		}
		TextView attachmentNumber = (TextView)getChildViews().get(2);
		// Shows the number of attachments, "0" when the list is missing.
		attachmentNumber.setText((attachments==null ? 0 : attachments.length()) + "", true);
		showAttachmentFieldChildViews();
		// oldHintCheck=true keeps an existing warning on screen instead of replacing it with the
		// placeholder.
		setHint(null, false, true);
	}
	
	/**
	 * 获取附件标题
	 * @param attachment
	 * @return
	 */
	private String getAttachmentTitle(JSONObject attachment) {
		// Name followed by the formatted size in parentheses; a missing size counts as 0.
		return JSONUtils.getString(attachment, "name") + "(" + StringUtils.getFileSize(JSONUtils.getLong(attachment, "size", 0)) + ")";
	}
	
	/**
	 * 获取附件编辑器地址
	 * @return
	 */
	private String getAttachmentEditorURL() {
		// May change after the first upload, once onGetPassport has rewritten it with the
		// server-assigned id.
		return JSONUtils.getString(fieldInstance, "editorURL");
	}
	
	/**
	 * 显示上传进度
	 * @param speed
	 * @param uploaded
	 * @param fileSize
	 * @throws Exception
	 */
	private void showUploadProgress(final int speed, final long uploaded, final long fileSize) throws Exception {
		// Posted to Environment.handler. The progress bar is the second-to-last child and its last
		// child shows speed and byte counts; while uploading, the bar fraction is
		// uploaded/fileSize, so 512 of 2048 gives 0.25. With uploading false, the bar resets to 0
		// and the text clears.
		Environment.handler.post(new Runnable() {

			public void run() {
				try {
					// Visibility is refreshed first, so the progress views appear or hide
					// according to the current uploading flag.
					showAttachmentFieldChildViews();
					@SuppressWarnings("unchecked")
					Progress progress = (Progress)getChildViews().get(getChildViews().size() - 2);
					progress.setProgress(uploading ? (float)((0.0 + uploaded) / fileSize) : 0f, false);
					@SuppressWarnings("unchecked")
					TextView uploadInfo = (TextView)progress.getChildViews().get(progress.getChildViews().size() - 1);
					uploadInfo.setText(uploading ? StringUtils.getFileSize(speed) + "/S " + StringUtils.getFileSize(uploaded) + "/" + StringUtils.getFileSize(fileSize) : null, true);
				}
				catch (Throwable e) {
					Log.e("FormField", "showUploadProgress", e);
				}
			}
		});
	}
	
	/**
	 * 显示附件字段的子视图
	 * @throws Exception
	 */
	private void showAttachmentFieldChildViews() throws Exception {
		JSONArray attachments = JSONUtils.getJSONArray(fieldInstance, "attachments");
		// For example, with one attachment and no upload running, children 0 and 3 show, 1 and 2
		// hide, children from 4 up to the third-from-last show, and the last two hide.
		for(int i=0; i<getChildViews().size(); i++) {
			// The last two children show only while uploading.
			// Children 0 and 3 show only when not uploading. Children 1 and 2 need more than one
			// attachment. The rest need at least one.
			if(i>=getChildViews().size() - 2) { //进度视图:0&0,进度条
				getChildViews().get(i).setVisibility(uploading ? android.view.View.VISIBLE : android.view.View.GONE);
				continue;
			}
			if(i==0 || i==3) { //文件名文本框，下拉按钮
				getChildViews().get(i).setVisibility(uploading ? android.view.View.GONE : android.view.View.VISIBLE);
				continue;
			}
			if(i == 1 || i == 2) { //附件列表按钮、附件个数
				getChildViews().get(i).setVisibility(!uploading && (attachments!=null && attachments.length()>1) ? android.view.View.VISIBLE : android.view.View.GONE);
				continue;
			}
			getChildViews().get(i).setVisibility(!uploading && (attachments!=null && attachments.length()!=0) ? android.view.View.VISIBLE : android.view.View.GONE);
		}
	}
	
	/**
	 * 打开日历对话框
	 * @param title
	 * @throws Exception
	 */
	private void openCalendarDialog(String title) throws Exception {
		// The starting date is read without validation, so bad text opens the calendar with a null
		// date instead of raising a warning; on OK the chosen date text goes into child 0.
		ServiceFactory.getDialogService().openCalendarDialog(getActivity(), title, getFieldDateValue(false), new Dialog.DialogListener() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.dialog.Dialog.DialogListener#onOk(java.util.Map)
			 */
			public void onOk(Map<String, Object> parameters) throws Exception {
				setFieldTextValue(0, (String)parameters.get("dateText"));
			}
		});
	}
	
	/**
	 * 打开时间对话框
	 * @param title
	 * @param editTextIndex 从第几个元素读取时间值，0 或 2
	 * @param secondEnabled
	 * @throws Exception
	 */
	private void openTimeDialog(String title, final int editTextIndex, final boolean secondEnabled) throws Exception {
		// Reads the current hours, minutes and optional seconds from the boxes starting at
		// editTextIndex without validation, then writes the chosen time back into the same boxes.
		ServiceFactory.getDialogService().openTimeDialog(getActivity(), title, getFieldTimeValue(editTextIndex, secondEnabled, false), secondEnabled, new Dialog.DialogListener() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.dialog.Dialog.DialogListener#onOk(java.util.Map)
			 */
			public void onOk(Map<String, Object> parameters) throws Exception {
				setFieldTimeValue(editTextIndex, secondEnabled, (String)parameters.get("time"));
			}
		});
	}
	
	/**
	 * 打开附件列表对话框
	 * @param title
	 * @throws Exception
	 */
	private void openAttachmentListDialog(String title) throws Exception {
		final JSONArray attachments = JSONUtils.getJSONArray(fieldInstance, "attachments");
		JSONArray items = new JSONArray();
		// Each list item shows an attachment name and uses its array index as the value, so the
		// dialog result maps straight back to the attachment.
		for(int i=0; i<attachments.length(); i++) {
			JSONObject attachment = new JSONObject();
			JSONUtils.setString(attachment, "title", JSONUtils.getString(JSONUtils.getJSONObject(attachments, i), "name"));
			JSONUtils.setString(attachment, "value", "" + i);
			items.put(attachment);
		}
		// The current selectedIndex is passed as text, so it matches an item value such as "1".
		ServiceFactory.getDialogService().openListDialog(getActivity(), title, items, JSONUtils.getString(fieldInstance, "selectedIndex"), new Dialog.DialogListener() {

			@SuppressWarnings("unchecked")
			public void onOk(Map<String, Object> parameters) throws Exception {
				JSONObject item = (JSONObject)parameters.get("selectedItem");
				String fieldName = JSONUtils.getString(fieldDefinition, "name");
				Form form = (Form)findParentView(Form.class, false);
				// The chosen index is both written to the form as the attachment title and stored
				// as selectedIndex, which download and delete then use.
				int index = Integer.parseInt(JSONUtils.getString(item, "value"));
				form.setFieldValue(fieldName, getAttachmentTitle(JSONUtils.getJSONObject(attachments, index)));
				JSONUtils.setInt(fieldInstance, "selectedIndex", index);
				setHint(null, false, true);
			}
		});
	}
	
	/**
	 * 打开列表对话框
	 * @param fieldTitle
	 * @throws Exception
	 */
	private void openListDialog(String fieldTitle) throws Exception {
		// Items come from the instance; the current value is read without validation and passed as
		// the initial selection.
		ServiceFactory.getDialogService().openListDialog(getActivity(), 
				fieldTitle,
				JSONUtils.getJSONArray(fieldInstance, "items"),
				getFieldStringValue(false), new Dialog.DialogListener() {
					
					/* (non-Javadoc)
					 * @see com.ralnoza.androidclient.dialog.Dialog.DialogListener#onOk(java.util.Map)
					 */
					@SuppressWarnings("unchecked")
					public void onOk(Map<String, Object> parameters) throws Exception {
						JSONObject item = (JSONObject)parameters.get("selectedItem");
						String value = JSONUtils.getString(item, "value");
						String title = JSONUtils.getString(item, "title");
						String fieldName = JSONUtils.getString(fieldDefinition, "name");
						String valueField = JSONUtils.getString(fieldDefinition, "valueField");
						String titleField = JSONUtils.getString(fieldDefinition, "titleField");
						boolean selectOnly = JSONUtils.getBoolean(fieldDefinition, "selectOnly");
						Form form = (Form)findParentView(Form.class, false);
						// A select-only dropdown with no separate value and title fields gets only
						// the value written, or the title when the item has no value.
						// setFieldValue has a dropdown branch that looks up the title for a value
						// to show in the box.
						if(selectOnly && valueField==null && titleField==null) { //只能选择，没有标题字段，输入框显示标题
							form.setFieldValue(fieldName, value==null ? title : value);
						}
						else { //不仅仅是选择
							// Otherwise the value goes to valueField and the title goes to
							// titleField, each defaulting to this field's name. When both default,
							// the title write comes second, so the box ends up showing the title.
							form.setFieldValue(valueField==null ? fieldName : valueField, value==null ? title : value);
							form.setFieldValue(titleField==null ? fieldName : titleField, title);
						}
						setHint(null, false, true);
					}
		});
	}
	
	/**
	 * 打开选择页面
	 * @throws Exception
	 */
	private void openSelectPage() throws Exception {
		String selectUrl = JSONUtils.getString(fieldInstance, "selectUrl"); //选择页面URL
		// Without a select URL, the tap is handed to the page's onClick with the instance's
		// "execute" string.
		if(selectUrl==null) {
			getActivity().getPage().onClick(this, JSONUtils.getString(fieldInstance, "execute"));
			return;
		}
		// Progress moves from 0.05 to 0.2 when the response starts, and is reset on failure or
		// when the server returns only a prompt instead of a page.
		getActivity().updatePageLoadProgress(0.05f, true, false, 0); //更新进度
		PageService pageService = ServiceFactory.getPageService();
		pageService.openSelectPage(selectUrl, new PageService.PageServiceCallback() {
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.PageService.PageServiceCallback#onResponseStart(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, int)
			 */
			public void onResponseStart(HttpUtils.HttpResponse httpResponse, int length) throws Exception {
				super.onResponseStart(httpResponse, length);
				getActivity().updatePageLoadProgress(0.2f, false, false, 0); //更新进度
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.PageService.PageServiceCallback#onFailed(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, java.lang.String)
			 */
			public boolean onFailed(HttpUtils.HttpResponse httpResponse, String errorDescription) throws Exception {
				getActivity().updatePageLoadProgress(0, false, true, 0); //更新进度
				return super.onFailed(httpResponse, errorDescription);
			}
			
			/*
			 * (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.PageService.PageServiceCallback#onPageDownload(com.ralnoza.androidclient.pages.Page)
			 */
			public void onPageDownload(Page page) throws Exception {
				super.onPageDownload(page);
				if(page==null) { //只有提示(systemPrompt)
					getActivity().updatePageLoadProgress(0, false, true, 0); //更新进度
					return;
				}
				// The enclosing Form and this field are handed to the opened page as parameters
				// before it starts.
				page.setParameter("form", findParentView(Form.class, false));
				page.setParameter("formField", FormField.this);
				getActivity().startActivity(page, false, true, false, null); //打开选择页面
			}
		});
	}
	
	/**
	 * 根据字段类型重置元素定义
	 * @throws Exception
	 */
	private void resetElementDefinition() throws Exception {
		// Item groups get their child elements generated from the instance items; every other mode
		// instead writes the current value into child elements that are already defined, by fixed
		// index.
		if("radio".equals(inputMode) || "multibox".equals(inputMode)) {
			resetFieldItems(); //选项
			return;
		}
		JSONArray elements = JSONUtils.getJSONArray(getElementDefinition(), "elements");
		//文本值
		String value = JSONUtils.getString(fieldInstance, "value");
		// Display-only modes show the value as static text.
		if(",hidden,readonly,none,".indexOf("," + inputMode + ",")!=-1) { //不可编辑的字段
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 0), "text", value);
			return;
		}
		if(",text,textarea,date,htmleditor,".indexOf("," + inputMode + ",")!=-1) { //输入文本
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 0), "value", value);
			return;
		}
		if("dropdown".equals(inputMode)) { //单选框和下拉框
			// Shows the stored title only for a select-only dropdown without value and title
			// fields; otherwise the box shows the raw value.
			String title = (JSONUtils.getBoolean(fieldDefinition, "selectOnly") && JSONUtils.getString(fieldDefinition, "valueField")==null && JSONUtils.getString(fieldDefinition, "titleField")==null) ? JSONUtils.getString(fieldInstance, "title") : null;
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 0), "value", title==null ? value : title);
			return;
		}
		if("select".equals(inputMode)) { //选择框
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 0), "value", JSONUtils.getString(fieldInstance, "value"));
			return;
		}
		// Splits "HH:mm" or "HH:mm:ss" into elements 0, 2 and 4; "09:30:15" gives "09", "30" and
		// "15". A value without a colon throws here, and initView catches and logs it.
		if("time".equals(inputMode)) { //时间
			if(value==null || value.equals("")) {
				return;
			}
			String[] time = value.split(":");
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 0), "value", time[0]);
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 2), "value", time[1]);
			if(time.length>2) {
				JSONUtils.setString(JSONUtils.getJSONObject(elements, 4), "value", time[2]);
			}
			return;
		}
		// Splits on the first space into a date part for element 0 and a time part with three
		// colon-separated numbers for elements 2, 4 and 6; a time part with fewer parts throws,
		// which initView logs.
		if("datetime".equals(inputMode)) { //日期时间
			if(value==null || value.equals("")) {
				return;
			}
			String[] datetime = value.split(" ");
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 0), "value", datetime[0]);
			String[] time = datetime[1].split(":");
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 2), "value", time[0]);
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 4), "value", time[1]);
			JSONUtils.setString(JSONUtils.getJSONObject(elements, 6), "value", time[2]);
			return;
		}
	}
	
	/**
	 * 获取字段名称
	 * @return
	 */
	public String getFieldName() {
		return JSONUtils.getString(fieldDefinition, "name");
	}
	
	/**
	 * 设置焦点
	 */
	public void requestFocus() {
		// Only text-like modes and an editable dropdown take focus; select-only dropdowns, item
		// groups and switches ignore the request.
		if(",time,date,datetime,text,password,textarea,htmleditor,".indexOf("," + inputMode + ",")!=-1 || ("dropdown".equals(inputMode) && !JSONUtils.getBoolean(fieldDefinition, "selectOnly"))) {
			EditText editText = (EditText)getChildViews().get(0).getInnerView();
			editText.requestFocus();
		}
	}
	
	/**
	 * 输入域内容发生变化
	 * @throws Exception
	 */
	public void onContentChanged() throws Exception {
		// Edits made while the views are being built are ignored here.
		if(!created) { //未创建完成
			return;
		}
		changed = true;
		Form form = (Form)findParentView(Form.class, false);
		if(form!=null) {
			// The Form hears of the change before any custom listener does.
			form.onFieldValueChanged(getFieldName()); //通知表单内容发生变化
		}
		if(getViewEventListener() instanceof FormFieldEventListener) {
			((FormFieldEventListener)getViewEventListener()).onContentChanged();
		}
	}
	
	/**
	 * 设置选中状态，选中时将焦点集中到输入区域
	 */
	public void setSelected(boolean selected) {
		// Leaving early on an unchanged state stops repeated lost-focus notifications and
		// validation for the same blur.
		if(getView().isSelected()==selected) { //状态没有发生改变
			return;
		}
		super.setSelected(selected);
		try {
			//显示提示
			setHint(null, false, true);
			// On deselect, the Form and any listener get the changed flag, which is then reset for
			// the next session. Exceptions, including warnings thrown by setHint, are logged here
			// rather than passed up.
			if(!selected) { //失去焦点，开始检查字段
				Form form = (Form)findParentView(Form.class, false);
				form.onFieldLostFocus(getFieldName(), changed); //通知表当字段失去焦点
				if(getViewEventListener() instanceof FormFieldEventListener) {
					((FormFieldEventListener)getViewEventListener()).onFieldLostFocus(changed);
				}
				changed = false;
			}
		}
		catch (Throwable e) {
			Log.e("FormField", "setSelected", e);
		}
	}
	
	/**
	 * 获取字段的第一个值，没有值时返回null
	 * @return
	 * @throws Exception
	 */
	public String getFieldStringValue(boolean check) throws Exception {
		List<String> values = getFieldValue(check);
		// Returns null both for modes that produce no values and for an empty list.
		return values==null || values.isEmpty() ? null : values.get(0);
	}
	
	/**
	 * 获取字段值列表，隐藏、只读、不需要输出的字段返回null
	 * @return
	 * @throws Exception
	 */
	public List<String> getFieldValue(boolean check) throws Exception {
		// Modes treated as output-free produce null, not an empty list.
		if(inputMode==null || ",hidden,readonly,none,".indexOf(inputMode)!=-1) { //隐藏、只读、不需要输出字段
			return null;
		}
		List<String> values = new ArrayList<String>();
		//获取域文本值，支持多选
		String value = "";
		boolean multibox = "multibox".equals(inputMode); //复选框按钮组
		boolean radio = "radio".equals(inputMode); //单选框按钮组
		// A checked switch yields the instance's stored value; an unchecked one yields "".
		if("checkbox".equals(inputMode)) {
			Switch checkBox = (Switch)getInnerView();
			if(checkBox.isChecked()) {
				value = JSONUtils.getString(fieldInstance, "value");
			}
		}
		else if(radio || multibox) { //单选、复选
			JSONArray items = JSONUtils.getJSONArray(fieldInstance, "items");
			// Child i corresponds to item i, because resetFieldItems builds one child element per
			// item in order. A radio group takes the first selected item and stops; a multibox
			// collects every selected one. Each uses the item's value, or its title when the value
			// is missing.
			for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
				FormFieldItem item = (FormFieldItem)getChildViews().get(i);
				if(item.getView().isSelected()) {
					JSONObject itemObject = JSONUtils.getJSONObject(items, i);
					String itemValue = JSONUtils.getString(itemObject, "value");
					if(!multibox) {
						value = itemValue==null ? JSONUtils.getString(itemObject, "title") : itemValue;
						break;
					}
					values.add(itemValue==null ? JSONUtils.getString(itemObject, "title") : itemValue);
				}
			}
		}
		else if("date".equals(inputMode)) { //日期
			// An empty date gives "", and an unparseable one also gives "" unless check is on, in
			// which case getFieldDateValue throws.
			Date date = getFieldDateValue(check);
			if(date==null) {
				value = "";
			}
			else {
				value = StringUtils.formatDate(date, null);
			}
		}
		else if("time".equals(inputMode)) { //时间
			value = getFieldTimeValue(0, JSONUtils.getBoolean(fieldDefinition, "secondEnabled"), check);
		}
		else if("datetime".equals(inputMode)) { //日期时间
			Date date = getFieldDateValue(check);
			if(date!=null) {
				// The time part always includes seconds; when the date is empty, value stays "".
				value = StringUtils.formatDate(date, null) + ' ' + getFieldTimeValue(2, true, check);
			}
		}
		else {
			value = getFieldTextValue(0);
		}
		// A select-only dropdown shows a title but returns the hidden value from the instance;
		// with an item valued "1" and titled "Yes", the box shows "Yes" and this returns "1".
		if("dropdown".equals(inputMode) && JSONUtils.getBoolean(fieldDefinition, "selectOnly") && JSONUtils.getString(fieldDefinition, "valueField")==null && JSONUtils.getString(fieldDefinition, "titleField")==null) {
			value = JSONUtils.getString(fieldInstance, "value"); //单选框和下拉框包含隐藏值
		}
		if(!multibox || values.equals("")) { //不是复选框按钮组
			values.add(value);
		}
		// Without check, the raw values come back and no hint is touched.
		if(!check) {
			return values;
		}
		//检查值是否合规
		if(JSONUtils.getBoolean(fieldDefinition, "required") && ((multibox && values.isEmpty()) || (!multibox && (value==null || value.equals(""))))) { //字段不能为空
			setHint(radio || multibox ? "未选择" : "不能为空", true, false);
		}
		if(value!=null && !value.equals("")) {
			String type = JSONUtils.getString(fieldDefinition, "type");
			if("number".equals(type)) { //数字
				validateNumber(value);
			}
			else { //文本
				// A maxCharacters of 0 or less means no limit; with a limit of 10, a 12-character
				// value raises a warning.
				int maxCharacters = JSONUtils.getInt(fieldDefinition, "maxCharacters", 0);
				if(maxCharacters>0 && value.length()>maxCharacters) {
					setHint("不能超过" + maxCharacters + "个字", true, false);
				}
			}
			// The default patterns apply only when no explicit validateRule is set, and
			// String.matches needs the whole value to match: the email rule wants one '@' and no
			// whitespace, and the phone rule wants 5 to 20 digits, underscores or hyphens.
			String validateRule = JSONUtils.getString(fieldDefinition, "validateRule");
			if(validateRule==null) {
				if("email".equals(type)) { //电子邮件
					validateRule = "[^ \t\r\n@]*@[^ \t\r\n@]*";
				}
				else if("phone".equals(type)) { //电话
					validateRule = "[0-9_-]{5,20}$";
				}
			}
			if(validateRule!=null && !value.matches(validateRule)) {
				setHint("格式无效", true, false);
			}
			if("fileName".equals(type) || "folderName".equals(type)) {
				try {
					// The validator's exception message becomes the hint text.
					FileUtils.validateFileName(value);
				}
				catch (Throwable e) {
					setHint(e.getMessage(), true, false);
				}
			}
			// Reached only when every check passed; it clears any earlier warning and shows the
			// placeholder state again.
			setHint(null, false, false);
		}
		else { //字段值为空
			setHint(null, false, false);
		}
		return values;
	}
	
	/**
	 * 设置字段的值
	 * @param values
	 */
	public void setFieldValue(List<String> values) {
		if(inputMode==null || ",hidden,readonly,none,".indexOf(inputMode)!=-1) { //隐藏、只读、不需要输出字段
			return;
		}
		boolean multibox = "multibox".equals(inputMode); //复选框按钮组
		boolean radio = "radio".equals(inputMode); //单选框按钮组
		String value = "";
		// An empty or missing list, or an empty first entry, all become "".
		if(values!=null && !values.isEmpty() && !values.get(0).equals("")) {
			value = values.get(0);
		}
		//value为字段值
		if("checkbox".equals(inputMode)) {
			Switch checkBox = (Switch)getInnerView();
			// The switch is on only when the value equals the instance's stored value.
			checkBox.setChecked(value.equals(JSONUtils.getString(fieldInstance, "value")));
		}
		else if(radio || multibox) { //单选、复选
			JSONArray items = JSONUtils.getJSONArray(fieldInstance, "items");
			for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
				FormFieldItem item = (FormFieldItem)getChildViews().get(i);
				String itemValue = JSONUtils.getString(JSONUtils.getJSONObject(items, i), "value");
				// Each item is selected when its value appears anywhere in the list, so a multibox
				// can get several selections from one call.
				item.setSelected(values!=null && values.contains(itemValue));
			}
		}
		else if("time".equals(inputMode)) { //时间
			setFieldTimeValue(0, JSONUtils.getBoolean(fieldDefinition, "secondEnabled"), value);
		}
		else if("datetime".equals(inputMode)) { //日期时间
			// Splits on the first space; without a time part, the time boxes are cleared. "D
			// 08:15:00" puts "D" in child 0 and 08, 15, 00 in children 2, 4 and 6.
			String[] datetime = value.split(" ");
			setFieldTextValue(0, datetime[0]);
			setFieldTimeValue(2, true, datetime.length>1 ? datetime[1] : "");
		}
		else {
			setFieldTextValue(0, value);
		}
		// For a select-only dropdown, this overrides the text set above: the value and its
		// matching item title are stored in the instance and the box shows the title, or the value
		// when no item matches.
		if("dropdown".equals(inputMode) && JSONUtils.getBoolean(fieldDefinition, "selectOnly") && JSONUtils.getString(fieldDefinition, "valueField")==null && JSONUtils.getString(fieldDefinition, "titleField")==null) {
			//单选框和下拉框包含隐藏值
			JSONObject item = JSONUtils.findElement(fieldInstance, "items", "value", value);
			String title = JSONUtils.getString(item, "title");
			JSONUtils.setString(fieldInstance, "value", value);
			JSONUtils.setString(fieldInstance, "title", title==null ? value : title);
			setFieldTextValue(0, title==null ? value : title);
		}
	}
	
	/**
	 * 将items转换为元素
	 */
	private void resetFieldItems() {
		// With no items, the existing element definitions stay untouched.
		JSONArray items = JSONUtils.getJSONArray(fieldInstance, "items");
		if(items==null) {
			return;
		}
		JSONArray elements = new JSONArray();
		for(int i=0; i<(items==null ? 0 : items.length()); i++) {
			JSONObject item = JSONUtils.getJSONObject(items, i);
			JSONObject element = new JSONObject();
			// Each item becomes a non-wrapping Item element with a Box child and a TextView child
			// showing the item title; the item's checked flag is copied across.
			JSONUtils.setString(element, "type", "formField.Item");
			JSONUtils.setString(element, "wrap", "no");
			if(JSONUtils.getBoolean(item, "checked")) {
				JSONUtils.setBoolean(element, "checked", true);
			}
	
			JSONArray itemElements = new JSONArray();
			JSONObject itemElement1 = new JSONObject();
			JSONUtils.setString(itemElement1, "type", "formField.Box");
			itemElements.put(itemElement1);
			JSONObject itemElement2 = new JSONObject();
			JSONUtils.setString(itemElement2, "type", "formField.TextView");
			JSONUtils.setString(itemElement2, "text", JSONUtils.getString(item, "title"));
			itemElements.put(itemElement2);
			JSONUtils.setJSONArray(element, "elements", itemElements);
		
			elements.put(element);
		}
		// Replaces the elements array, so super.initView builds one item child per instance item.
		JSONUtils.setJSONArray(getElementDefinition(), "elements", elements);
	}
	
	protected WrapView createView() throws Exception {
		WrapView view = super.createView();
		// A checkbox field gets a Switch as its inner view once the base wrapper exists.
		if("checkbox".equals(inputMode)) { //开关
			setInnerView(createSwitch(view));
		}
		return view;
	}
	
	/**
	 * 创建开关
	 * @return
	 */
	private Switch createSwitch(final ViewGroup viewGroup) {
		// The child element list is removed from the definition when a switch is built.
		getElementDefinition().remove("elements");
		// Index 0 records that a pressed state was just applied, and index 1 records which state.
		// A second call with the same state is skipped and clears the record, so a third identical
		// call applies again.
		final boolean[] setPressedFlag = new boolean[2];
		Switch switchView = new Switch(getContext()) {
			
			/* (non-Javadoc)
			 * @see android.widget.Switch#setChecked(boolean)
			 */
			public void setChecked(boolean checked) {
				// Besides checking, the wrapper is selected to match and the content change is
				// reported; the initial setChecked below happens before created is set, so it is
				// not reported.
				super.setChecked(checked);
				viewGroup.setSelected(checked);
				try {
					FormField.this.onContentChanged();
				}
				catch (Throwable e) {
					Log.e("FormFieldEditText", "onContentChanged", e);
				}
			}
			
			/**
			 * 连续收到相同的按下状态时只处理一次，并同步到字段视图
			 */
			public void setPressed(boolean pressed) {
				if(setPressedFlag[0] && setPressedFlag[1]==pressed) {
					setPressedFlag[0] = false;
					return;
				}
				setPressedFlag[0] = true;
				setPressedFlag[1] = pressed;
				super.setPressed(pressed);
				FormField.this.getView().setPressed(pressed);
			}
		};
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		switchView.setLayoutParams(layoutParams);
		try {
			// When setShowText fails, empty on and off texts are set instead, so the switch still
			// shows no label.
			switchView.setShowText(false); //低版本不支持
		}
		catch (Throwable e) {
			switchView.setTextOn("");
			switchView.setTextOff("");
		}
		// retrieveSwitchStyleSheet rounds width and height to whole-number strings, which is why
		// Integer.parseInt works here.
		int width = DimensionUtils.dp2px(getActivity(), Integer.parseInt(getStyleSheet().getWidth()));
		int height = DimensionUtils.dp2px(getActivity(), Integer.parseInt(getStyleSheet().getHeight()));
		// The track is transparent and sized to the inner area, that is, size minus padding; the
		// padding comes from the button margins copied in retrieveSwitchStyleSheet. Its width is
		// also the switch's minimum width.
		ShapeDrawable trackDrawable = new ShapeDrawable(new RectShape());
		trackDrawable.setIntrinsicWidth(width - getStyleSheet().getPaddingLeft() - getStyleSheet().getPaddingRight());
		trackDrawable.setIntrinsicHeight(height - getStyleSheet().getPaddingTop() - getStyleSheet().getPaddingBottom());
		trackDrawable.getPaint().setColor(Color.TRANSPARENT);
		trackDrawable.getPaint().setStyle(Paint.Style.FILL);
		switchView.setTrackDrawable(trackDrawable);
		switchView.setSwitchMinWidth(trackDrawable.getIntrinsicWidth());
		switchView.setChecked(JSONUtils.getBoolean(fieldInstance, "checked"));

		// The thumb uses the button style sheet at the size computed in retrieveSwitchStyleSheet,
		// converted from dp to pixels.
		StateListDrawable thumbDrawable = getStateListDrawable(buttonStyleSheet, DimensionUtils.dp2px(getActivity(), Integer.parseInt(buttonStyleSheet.getWidth())), DimensionUtils.dp2px(getActivity(), Integer.parseInt(buttonStyleSheet.getHeight())));
		switchView.setThumbDrawable(thumbDrawable);
		return switchView;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// Display-only and unset modes keep the base style sheet unchanged.
		if(inputMode == null || "readonly".equals(inputMode)) {
			return;
		}
		getStyleSheet().setVerticalAlign("middle");
		// Multi-line editors grow with their content, and their line height is reset to 0.
		if(",textarea,htmleditor,".indexOf("," + inputMode + ",")!=-1) { //多行输入
			getStyleSheet().setHeight("auto");
			getStyleSheet().setLineHeight(0);
		}
		else if("checkbox".equals(inputMode)) { //开关
			retrieveSwitchStyleSheet();
		}
		else {
			if("auto".equals(getStyleSheet().getWidth())) { //宽度自适应
				return;
			}
		}
	}
	
	/**
	 * 检索开关的样式表，设置默认宽度和高度，及按钮的大小
	 */
	private void retrieveSwitchStyleSheet() {
		// Sizes are worked out in dp, with the button margins converted from px and used as the
		// switch's padding. With width and height auto and 2dp margins, height becomes 25 and
		// width 25*2+4=54; the button becomes 21x21, and an unset corner radius becomes dp2px(13).
		buttonStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getStyleSheet(), "formFieldButton");
		double width = StringUtils.parseDouble(getStyleSheet().getWidth(), -1);
		double height = StringUtils.parseDouble(getStyleSheet().getHeight(), -1);
		double paddingLeft = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginLeft());
		double paddingTop = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginTop());
		double paddingRight = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginRight());
		double paddingBottom = DimensionUtils.px2dp(getActivity(), buttonStyleSheet.getMarginBottom());
		if(width<=0) { //宽度为自动
			if(height<=0) {
				height = 25;
			}
			width = height * 2 + paddingLeft + paddingRight;
		}
		else if(height<=0) { //高度为自动
			// A fixed width gives a track half as tall as its inner width: width 60 with 2dp side
			// margins gives (60-4)/2=28.
			height = (width - paddingLeft - paddingRight) / 2;
		}
		double buttonWidth = StringUtils.parseDouble(buttonStyleSheet.getWidth(), -1);
		double buttonHeight = StringUtils.parseDouble(buttonStyleSheet.getHeight(), -1);
		// A percentage width is taken of the inner width, so 50% of 50 gives 25; an auto width
		// copies the button height, or the inner height when that is auto as well.
		if(buttonStyleSheet.getWidth().indexOf('%')!=-1) { //百分比
			buttonWidth = (width - paddingLeft - paddingRight) * Float.parseFloat(buttonStyleSheet.getWidth().replace("%", "")) / 100;
		}
		else if(buttonWidth<=0) { //宽度为自动
			buttonWidth = buttonHeight<=0 ? height - paddingTop - paddingBottom : buttonHeight;
		}
		if(buttonStyleSheet.getHeight().indexOf('%')!=-1) { //百分比
			buttonHeight = (height - paddingTop - paddingBottom) * Float.parseFloat(buttonStyleSheet.getHeight().replace("%", "")) / 100;
		}
		else if(buttonHeight<=0) { //高度为自动
			buttonHeight = height - paddingTop - paddingBottom;
		}
		// Clamping keeps the thumb no wider than half the inner track and no taller than the inner
		// height.
		buttonWidth = Math.min(buttonWidth, (width - paddingLeft - paddingRight) / 2);
		buttonHeight = Math.min(buttonHeight, height - paddingTop - paddingBottom);
		
		getStyleSheet().setWidth("" + Math.round(width));
		getStyleSheet().setHeight("" + Math.round(height));
		buttonStyleSheet.setWidth("" + Math.round(buttonWidth));
		buttonStyleSheet.setHeight("" + Math.round(buttonHeight));
		
		if(getStyleSheet().getRoundRectRadius()<=0) {
			getStyleSheet().setRoundRectRadius(DimensionUtils.dp2px(getActivity(), Math.round(height / 2)));
		}
		// The switch padding takes the button margins in their stored units, truncated to int.
		getStyleSheet().setPaddingLeft((int)buttonStyleSheet.getMarginLeft());
		getStyleSheet().setPaddingTop((int)buttonStyleSheet.getMarginTop());
		getStyleSheet().setPaddingRight((int)buttonStyleSheet.getMarginRight());
		getStyleSheet().setPaddingBottom((int)buttonStyleSheet.getMarginBottom());
	}
	
	/**
	 * Maps modes to style class names: text modes and a null mode give "textbox", checkbox gives
	 * "switch", date and time give "datetime", and display-only modes give "textView"; others such
	 * as "dropdown" keep their own name.
	 */
	public String getStyleClassName() {
		String styleClassName = inputMode;
		if(styleClassName != null && ",text,textarea,htmleditor,".indexOf(styleClassName)==-1) {
			if("checkbox".equals(styleClassName)) {
				styleClassName = "switch";
			}
			else if(",date,time,".indexOf(styleClassName)!=-1) {
				styleClassName = "datetime";
			}
			else if(",hidden,readonly,none,".indexOf(styleClassName)!=-1) {
				styleClassName = "textView";
			}
		}
		else {
			styleClassName = "textbox";
		}
		return styleClassName;
	}
	
	/**
	 * 检查数字
	 * @param value
	 * @throws Exception
	 */
	private void validateNumber(String value) throws Exception {
		// Number validation: unparseable text, length limits and min/max bounds each end with a
		// throwing warning from setHint.
		double number;
		try {
			number = Double.parseDouble(value);
		}
		catch (Throwable e) {
			setHint("格式错误", true, false);
			return;
		}
		String length = JSONUtils.getString(fieldDefinition, "length");
		if(length!=null) {
			// The format keeps up to 28 decimals and drops trailing zeros, so "5.0" becomes "5"
			// and passes the whole-number rule; the counts below use this text, so a minus sign
			// counts as a character.
			DecimalFormat decimalFormat = new DecimalFormat("#.############################");
			String numberText = decimalFormat.format(number);
			int pointIndex = numberText.indexOf('.');
			String[] length1 = length.split(",");
			// A single length n allows only whole numbers of at most n characters.
			if(length1.length==1) { //整数位有限制
				if(pointIndex!=-1) {
					setHint("必须是整数", true, false);
				}
				else { //没有小数部分
					if(numberText.length()>Integer.parseInt(length1[0])) {
						setHint("不能超过" + length + "位数", true, false);
					}
				}
			}
			else { //长度格式为xx,yy
				// For "p,s", the integer part may have at most p-s digits and the fraction at most
				// s. With "8,2", 123456.789 passes the integer check (6 ≤ 6) but fails on 3
				// decimals.
				int integerCount = pointIndex==-1 ? numberText.length() : pointIndex;
				if(integerCount > Integer.parseInt(length1[0]) - Integer.parseInt(length1[1])) {
					setHint("整数部分不能超过" + (Integer.parseInt(length1[0]) - Integer.parseInt(length1[1])) + "位数", true, false);
				}
				else if(pointIndex!=-1 && numberText.length() - pointIndex - 1 > Integer.parseInt(length1[1])) { //小数部分
					setHint("小数部分不能超过" + length1[1] + "位数", true, false);
				}
			}
		}
		String min = JSONUtils.getString(fieldDefinition, "minValue");
		String max = JSONUtils.getString(fieldDefinition, "maxValue");
		if(min==null && max==null) {
			return;
		}
		// The bounds are inclusive; each is checked only when it is present.
		if(min!=null && max!=null) {
			if(number<Double.parseDouble(min) || number>Double.parseDouble(max)) {
				setHint("必须介于" + min + "和" + max + "之间", true, false);
			}
		}
		else if(min!=null){
			if(number<Double.parseDouble(min)) {
				setHint("必须大等于" + min, true, false);
			}
		}
		else {
			if(number>Double.parseDouble(max)) {
				setHint("必须小等于" + max, true, false);
			}
		}
	}
	
	/**
	 * 获取域整数数值
	 * @param elementIndex
	 * @param defaultValue
	 * @param check
	 * @return
	 * @throws Exception
	 */
	private int getFieldIntValue(int elementIndex, int defaultValue, boolean check) throws Exception {
		// Empty text keeps the default; unparseable text returns the default without check, and
		// with check it throws through setHint.
		String fieldIntValue = getFieldTextValue(elementIndex);
		if(!fieldIntValue.equals("")) {
			try {
				defaultValue = Integer.parseInt(fieldIntValue);
			}
			catch (Throwable e) {
				if(!check) {
					return defaultValue;
				}
				setHint("格式错误", true, false);
			}
		}
		return defaultValue;
	}
	
	/**
	 * 获取日期域的日期值
	 * @param check 是否验证
	 * @return
	 * @throws Exception
	 */
	private Date getFieldDateValue(boolean check) throws Exception {
		// Empty text gives null; text that StringUtils cannot parse gives null without check, and
		// with check it throws.
		String dateText = getFieldTextValue(0);
		if(dateText.equals("")) {
			return null;
		}
		Date date = StringUtils.parseDate(dateText, null);
		if(date == null) {
			if(!check) {
				return null;
			}
			setHint("格式错误", true, false);
		}
		return date;
	}
	
	/**
	 * 获取时间域的值
	 * @param elementIndex
	 * @param secondEnabled
	 * @param check
	 * @return
	 * @throws Exception
	 */
	private String getFieldTimeValue(int elementIndex, boolean secondEnabled, boolean check) throws Exception {
		// Minutes and seconds sit two and four children after the hour box. Empty boxes read as 0,
		// so a blank field gives "00:00"; 9 and 5 give "09:05". An out-of-range part gives ""
		// without check and throws with it.
		int hour = getFieldIntValue(elementIndex, 0, check);
		int minute = getFieldIntValue(elementIndex + 2, 0, check);
		if(hour<0 || hour>23 || minute<0 || minute>59) {
			if(!check) {
				return "";
			}
			setHint("格式错误", true, false);
		}
		String time = StringUtils.formatNumber(hour, 2, true) + ":" + StringUtils.formatNumber(minute, 2, true);
		if(secondEnabled) {
			int second = getFieldIntValue(elementIndex + 4, 0, check);
			if(second<0 || second>59) {
				if(!check) {
					return "";
				}
				setHint("格式错误", true, false);
			}
			time +=  ":" + StringUtils.formatNumber(second, 2, true);
		}
		return time;
	}
	
	/**
	 * 设置时间域的值
	 * @param elementIndex
	 * @param secondEnabled
	 * @param time HH:mm
	 */
	private void setFieldTimeValue(int elementIndex, boolean secondEnabled, String time) {
		// Missing parts clear their boxes: "14:30" with seconds enabled fills 14, 30 and "". A
		// null time clears every box.
		String[] strings = time==null ? null : time.split(":");
		setFieldTextValue(elementIndex, strings==null ? "" : strings[0]);
		setFieldTextValue(elementIndex + 2, strings==null || strings.length<2 ? "" : strings[1]);
		if(secondEnabled) {
			setFieldTextValue(elementIndex + 4, strings==null || strings.length<3 ? "" : strings[2]);
		}
	}
	
	/**
	 * 获取输入域的文本内容
	 * @param elementIndex
	 * @return
	 */
	private String getFieldTextValue(int elementIndex) {
		// The child at that index must wrap an EditText, or the cast fails.
		EditText fieldEditText = (EditText)getChildViews().get(elementIndex).getInnerView();
		return fieldEditText.getText().toString();
	}
	
	/**
	 * 设置输入域的文本内容
	 * @param elementIndex
	 * @param value
	 */
	private void setFieldTextValue(int elementIndex, String value) {
		EditText fieldEditText = (EditText)getChildViews().get(elementIndex).getInnerView();
		// The hint is refreshed while keeping any active warning, and errors from that refresh are
		// ignored, so setting text never fails on a hint problem.
		fieldEditText.setText(value);
		try {
			setHint(null, false, true);
		}
		catch (Throwable e) {}
	}
	
	/**
	 * 设置字段提示区域
	 * @param formFieldHint
	 * @throws Exception 
	 */
	public void setFormFieldHint(FormFieldHint formFieldHint) throws Exception {
		// Attaching a new hint view shows the current default hint state at once.
		if(this.formFieldHint==formFieldHint) { //没有改变
			return;
		}
		this.formFieldHint = formFieldHint;
		setHint(null, false, false);
	}
	
	/**
	 * 设置字段提示
	 * @param hint
	 * @param warn
	 * @param oldHintCheck
	 * @throws Exception
	 */
	private void setHint(String hint, boolean warn, boolean oldHintCheck) throws Exception {
		// With no message, the placeholder shows only when the field is selected or child 0 has
		// text; otherwise the hint hides. A message is prefixed by the placeholder when it equals
		// the title or title plus "*"; otherwise it is joined after a comma unless the placeholder
		// already contains it. With no placeholder it follows the title, so "Age" and "X" give
		// "AgeX".
		if(hint==null) {
			if(placeholder==null || (!getView().isSelected() && getFieldTextValue(0).equals(""))) { //没有指定占位符，或者没有焦点且没有值
				hint = null;
			}
			else {
				hint = placeholder;
			}
		}
		else if(placeholder!=null && (placeholder.equals(JSONUtils.getString(fieldDefinition, "title")) || placeholder.equals(JSONUtils.getString(fieldDefinition, "title") + "*"))) { //占位符与字段标题相同
			hint = placeholder + hint;
		}
		else if(placeholder!=null) {
			hint = placeholder + (placeholder.indexOf(hint)!=-1 ? "" : "," + hint);
		}
		else {
			hint = JSONUtils.getString(fieldDefinition, "title") + hint;
		}
		if(formFieldHint!=null) {
			// A non-warning refresh with oldHintCheck set leaves an active warning in place.
			if(!warn && oldHintCheck && formFieldHint.getView().isActivated()) { //已经存在警告提示，不再覆盖
				return;
			}
			formFieldHint.setText(hint, true);
			formFieldHint.setActivated(warn);
			formFieldHint.getView().setVisibility(hint==null ? android.view.View.GONE : android.view.View.VISIBLE);
		}
		if(warn) {
			// Throwing is how a warning stops getFieldValue(true); callers such as setSelected
			// catch and log it.
			throw new Exception(hint);
		}
	}
	
	public StyleSheet getTextViewStyleSheet() {
		return textViewStyleSheet;
	}

	public void setTextViewStyleSheet(StyleSheet textViewStyleSheet) {
		this.textViewStyleSheet = textViewStyleSheet;
	}

	public StyleSheet getButtonStyleSheet() {
		return buttonStyleSheet;
	}

	public void setButtonStyleSheet(StyleSheet buttonStyleSheet) {
		this.buttonStyleSheet = buttonStyleSheet;
	}

	public StyleSheet getItemStyleSheet() {
		return itemStyleSheet;
	}

	public void setItemStyleSheet(StyleSheet itemStyleSheet) {
		this.itemStyleSheet = itemStyleSheet;
	}

	public JSONObject getFieldDefinition() {
		return fieldDefinition;
	}

	public String getInputMode() {
		return inputMode;
	}

	/**
	 * Null until initView has run; attachment and dropdown code change this object in place.
	 */
	public JSONObject getFieldInstance() {
		return fieldInstance;
	}
}
