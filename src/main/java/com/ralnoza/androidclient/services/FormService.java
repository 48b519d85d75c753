/*
 * Supplies the form behaviour of the client: it picks a Form handler class for each form view,
 * collects field and hidden-field values for submission, and drives editing of a server document.
 * Handler classes are looked up by "application_formName" in a map filled from built-in entries
 * and a JSON resource. doAction gathers values from FormField children and the form instance's
 * hidden fields, resolves the action URL, lets the handler veto or change the submission and hands
 * it to the activity. For remote documents the file is fetched via doAction, opened in an external
 * app, checked on resume for changes and uploaded through FileUploadService, after which a hidden
 * field is set and a script runs.
 */
package com.ralnoza.androidclient.services;

import android.os.Bundle;
import android.util.Log;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.apps.j2oa.forms.DispatchForm;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.forms.ActionForm;
import com.ralnoza.androidclient.forms.Form;
import com.ralnoza.androidclient.forms.LoginForm;
import com.ralnoza.androidclient.pages.ActionPage;
import com.ralnoza.androidclient.util.DesUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.FileUtils;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.View;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 表单服务
 *
 */
public class FormService {
	private AndroidClient androidClient;
	/**
	 * Keys are "applicationName_formName" and values are fully qualified Form subclass names.
	 */
	private Map<String, String> formClassMapping = new HashMap<String, String>();
	
	public FormService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
		initFormClassMapping();
	}
	
	/**
	 * 初始化表单类列表
	 */
	private void initFormClassMapping() {
		formClassMapping.put("jeaf/usermanage_loginForm", LoginForm.class.getName());
		formClassMapping.put("j2oa/dispatch_dispatch", DispatchForm.class.getName()); //发文办理
		// The resource is a JSON array of objects with a comma-separated "form" list and a "class"
		// name; e.g. {"form":"a_x, b_y","class":"C"} maps both "a_x" and "b_y" to C. These entries
		// are added after the built-in ones, so a resource entry with the same key replaces a
		// built-in one.
		JSONArray formClassMappingArray = JSONUtils.parseJSONArray(androidClient.getResourceString("formClassMapping"));
		// A missing or unparsable resource gives a null array, treated as zero entries.
		for(int i=0; i<(formClassMappingArray==null ? 0 : formClassMappingArray.length()); i++) {
			JSONObject formClassMapping = JSONUtils.getJSONObject(formClassMappingArray, i);
			String formNames = JSONUtils.getString(formClassMapping, "form");
			String[] forms = formNames.split(",");
			for(int j=0; j<forms.length; j++) {
				this.formClassMapping.put(forms[j].trim(), JSONUtils.getString(formClassMapping, "class"));
			}
		}
	}
	
	/**
	 * 获取表单
	 * @param form
	 * @return
	 * @throws Exception
	 */
	private Form getForm(com.ralnoza.androidclient.view.Form form) throws Exception {
		String applicationName = JSONUtils.getString(form.getElementDefinition(), "applicationName");
		String formName = JSONUtils.getString(form.getElementDefinition(), "formName");
		String formClass = formClassMapping.get(applicationName + "_" + formName);
		if(formClass!=null) {
			// The mapped class is created by reflection, so it needs an accessible no-argument
			// constructor.
			return (Form)Class.forName(formClass).newInstance();
		}
		// With no mapping, pages of type ActionPage get an ActionForm and all others a plain Form.
		return (form.getActivity().getPage() instanceof ActionPage ? new ActionForm() : new Form());
	}
	
	/**
	 * 初始化form
	 * @param form
	 * @throws Exception
	 */
	public void init(com.ralnoza.androidclient.view.Form form) throws Exception {
		Form formHandler = getForm(form);
		// The handler is attached before onFormCreated runs, so the callback already sees the form
		// wired to it.
		form.setForm(formHandler);
		formHandler.onFormCreated(form);
	}
	
	/**
	 * 保存表单中的隐藏字段值
	 * @param activitySrcView
	 * @param fieldName
	 * @param fieldValue
	 * @param createIfNotExist
	 * @throws Exception
	 */
	public void setHiddenFieldValue(View activitySrcView, String fieldName, String fieldValue, boolean createIfNotExist) throws Exception {
		com.ralnoza.androidclient.view.Form form;
		// Accepts the form itself or any view inside it, whose nearest Form ancestor is then used.
		if(activitySrcView instanceof com.ralnoza.androidclient.view.Form) {
			form = (com.ralnoza.androidclient.view.Form)activitySrcView;
		}
		else {
			form = (com.ralnoza.androidclient.view.Form)activitySrcView.findParentView(com.ralnoza.androidclient.view.Form.class, false);
		}
		JSONObject formInstance =form.getActivity().getElementInstance(form);
		// Hidden fields are stored as an array of single-entry objects, each mapping a field name
		// to its value.
		JSONArray hiddenFields = JSONUtils.getJSONArray(formInstance, "hiddenFields");
		for(int i=0; i<(hiddenFields==null ? 0 : hiddenFields.length()); i++) {
			JSONObject hiddenField = JSONUtils.getJSONObject(hiddenFields, i);
			// The first entry holding the name is updated in place; no duplicate entry is added.
			if(hiddenField.has(fieldName)) {
				JSONUtils.setString(hiddenField, fieldName, fieldValue);
				return;
			}
		}
		if(!createIfNotExist) {
			return;
		}
		// The array is created only when a field must be added and none exists yet.
		if(hiddenFields==null) {
			hiddenFields = new JSONArray();
			JSONUtils.setJSONArray(formInstance, "hiddenFields", hiddenFields);
		}
		JSONObject hiddenField = new JSONObject();
		JSONUtils.setString(hiddenField, fieldName, fieldValue);
		hiddenFields.put(hiddenField);
	}
	
	/**
	 * 提交表单
	 * @throws Exception
	 */
	public void submit(boolean responseFile, View activitySrcView, final DataService.DataServiceCallback callback) throws Exception {
		doAction(null, null, responseFile, activitySrcView, callback);
	}
	
	/**
	 * 提交表单
	 * @param actionPath
	 * @param actionParameters
	 * @param callback
	 * @throws Exception
	 */
	public void doAction(String actionPath, final String actionParameters, boolean responseFile, View activitySrcView, final DataService.DataServiceCallback callback) throws Exception {
		com.ralnoza.androidclient.view.Form form;
		if(activitySrcView instanceof com.ralnoza.androidclient.view.Form) {
			form = (com.ralnoza.androidclient.view.Form)activitySrcView;
		}
		else {
			form = (com.ralnoza.androidclient.view.Form)activitySrcView.findParentView(com.ralnoza.androidclient.view.Form.class, false);
		}
		JSONObject formDefinition = form.getElementDefinition(); //表单描述
		JSONObject formInstance = form.getActivity().getElementInstance(form); //form实例数据
		final List<NameValuePair> values = new ArrayList<NameValuePair>();
		// A one-element array lets the anonymous traversal callback record an error for the code
		// after it.
		final String[] errors = new String[1];
		form.traversalChildView(new View.TraversalViewCallback() {
			public boolean processView(View view) throws Exception {
				if(!(view instanceof FormField)) {
					return false;
				}
				try {
					FormField field = (FormField)view;
					// A null value list leaves the field out; a field with several values yields
					// one name/value pair per value.
					List<String> fieldValues = field.getFieldValue(true);
					if(fieldValues==null) {
						return true;
					}
					String fieldName = field.getFieldName();
					for(String fieldValue : fieldValues) {
						values.add(new NameValuePair(fieldName, fieldValue));
					}
				}
				catch (Throwable e) {
					// Exceptions with no message are only logged; of those with a message, only
					// the first is kept and later shown.
					if(e.getMessage()==null) {
						Log.e("FormService", "getFieldValue", e);
					}
					else if(errors[0]==null) {
						errors[0] = e.getMessage();
					}
				}
				return true;
			}
		});
		// When any field reported an error, a toast shows it and nothing is submitted.
		if(errors[0]!=null) {
			activitySrcView.getAndroidClient().showToast(errors[0]);
			return;
		}
		JSONArray hiddenFields = JSONUtils.getJSONArray(formInstance, "hiddenFields");
		for(int i=0; i<(hiddenFields==null ? 0 : hiddenFields.length()); i++) {
			JSONObject hiddenField = JSONUtils.getJSONObject(hiddenFields, i);
			// Only the first key of each hidden-field object is read, matching the single-entry
			// shape written by setHiddenFieldValue.
			String fieldName = hiddenField.keys().next();
			values.add(new NameValuePair(fieldName, JSONUtils.getString(hiddenField, fieldName)));
		}
		// Held in an array so onBeforeSubmit can replace the URL.
		String[] action = new String[]{JSONUtils.getString(formInstance, "action")};
		// An absolute actionPath replaces the action; a relative one replaces the last segment,
		// e.g. action "/app/doc/save.shtml?id=1" with "send" becomes "/app/doc/send.shtml",
		// dropping the old query. Without ".shtml" or a "/" before it the method returns without
		// submitting.
		if(actionPath!=null && actionPath.startsWith("/")) {
			action[0] = actionPath;
		}
		else if(actionPath!=null){
			int pos = action[0].lastIndexOf(".shtml");
			if(pos==-1) return;
			pos = action[0].lastIndexOf("/", pos);
			if(pos==-1) return;
			action[0] = action[0].substring(0, (pos + 1)) + actionPath + ".shtml";
		}
		if(actionParameters!=null) {
			// Extra parameters are joined with '?' or '&' depending on whether the URL already has
			// a query.
			action[0] += (action[0].indexOf('?')==-1 ? '?' : '&') + actionParameters;
		}
		String method = JSONUtils.getString(formInstance, "method");
		Form formHandler = getForm(form);
		// A handler may edit the action and values, or return false to cancel the submission.
		if(formHandler!=null && !formHandler.onBeforeSubmit(form, formDefinition, formInstance, action, values)) {
			return;
		}
		boolean isGet = "GET".equalsIgnoreCase(method);
		if(isGet) { //get提交方式
			// For GET every pair is moved into the query string, UTF-8 encoded, with a null value
			// sent as empty; the list is then cleared so submit receives no body values.
			for(Iterator<NameValuePair> iterator = values==null ? null : values.iterator(); iterator!=null && iterator.hasNext();) {
				NameValuePair value = iterator.next();
				action[0] += (action[0].indexOf('?')==-1 ? '?' : '&') + value.getName() + "=" + (value.getValue()==null ? "" : URLEncoder.encode(value.getValue(), "utf-8"));
			}
			values.clear();
		}
		form.getActivity().submit(action[0], method, responseFile, formInstance, values, callback);
	}
	
	/**
	 * 打开远程文档文件,如doc、docx
	 * @param actionPath
	 * @param actionParameters
	 * @param scriptOnUploaded 上传完成后的回调脚本
	 * @param activitySrcView
	 * @throws Exception
	 */
	public void openRemoteDocument(String actionPath, String actionParameters, final String scriptOnUploaded, final View activitySrcView) throws Exception {
		// responseFile is true, so the reply is delivered through onExternalFileDownloaded as a
		// saved file.
		ServiceFactory.getFormService().doAction(actionPath, actionParameters, true, activitySrcView, new DataService.DataServiceCallback(null) {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onExternalFileDownloaded(java.lang.String, java.lang.String, java.lang.String, com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
			 */
			public void onExternalFileDownloaded(String url, final String filePath, String owner, final HttpUtils.HttpResponse response) throws Exception {
				super.onExternalFileDownloaded(url, filePath, owner, response);
				// The rest of the work is posted to Environment.handler, and errors there are only
				// logged.
				Environment.handler.post(new Runnable() {
					public void run() {
						try {
							// The upload passport URL arrives in a response header, decrypted with
							// the DataService DES key.
							String uploadPassportURL = DesUtils.desDecrypt(response.getResponseHeaders().get("mobile.uploadPassportURL"), ServiceFactory.getDataService().getDesKey(), "utf-8", "DES"); //上传通行证地址
							editRemoteDocument(filePath, response.getContentType(), uploadPassportURL, scriptOnUploaded, activitySrcView); //编辑远程文件
						}
						catch (Throwable e) {
							Log.e("ScriptService", "openRemoteDocument", e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * 编辑远程文件
	 * @param documentFilePath
	 * @param uploadPassportURL 
	 * @param scriptOnUploaded 上传完成后的回调脚本
	 * @param activitySrcView
	 * @throws Exception
	 */
	private void editRemoteDocument(final String documentFilePath, String mime, final String uploadPassportURL, final String scriptOnUploaded, final View activitySrcView) throws Exception {
		// The timestamp taken before the file is opened is the baseline for detecting edits.
		final long lastModified = new File(documentFilePath).lastModified();
		activitySrcView.getActivity().addActivityEventListener(new Activity.ActivityEventListener() {
			public void onResume() throws Exception {
				super.onResume();
				// The listener removes itself on the first resume, so the change check runs once
				// per opened document.
				activitySrcView.getActivity().removeActivityEventListener(this);
				File file = new File(documentFilePath);
				// A missing file or an unchanged modification time means nothing was edited, so no
				// upload is offered.
				if(!file.exists() || file.lastModified()==lastModified) { //文件没有变化
					return;
				}
				ServiceFactory.getDialogService().openConfirmDialog(activitySrcView.getActivity(), "上传", "正文已经修改，是否上传？", null, new Dialog.DialogListener() {
					/* (non-Javadoc)
					 * @see com.ralnoza.androidclient.dialog.Dialog.DialogListener#onOk(java.util.Map)
					 */
					public void onOk(Map<String, Object> parameters) throws Exception {
						super.onOk(parameters);
						uploadRemoteDocument(documentFilePath, uploadPassportURL, scriptOnUploaded, activitySrcView); //上传远程文档
					}

					/* (non-Javadoc)
					 * @see com.ralnoza.androidclient.dialog.Dialog.DialogListener#onClose(int, java.lang.String, java.util.Map)
					 */
					public void onClose(int resultCode, String buttonName, Map<String, Object> parameters) throws Exception {
						super.onClose(resultCode, buttonName, parameters);
						// The local copy is deleted when the dialog closes.
						FileUtils.deleteFile(documentFilePath); //删除文件
					}
				});
			}
		});
		// These option flags are passed through to FileSystemService.openFile together with the
		// file's MIME type.
		Bundle options = new Bundle();
		options.putBoolean("ClearBuffer", true);
		options.putBoolean("ClearTrace", true);
		ServiceFactory.getFileSystemService().openFile(activitySrcView.getActivity(), documentFilePath, mime, options);
	}
	
	/**
	 * 上传远程文档
	 * @param documentFilePath
	 * @param uploadPassportURL
	 * @param scriptOnUploaded 上传完成后的回调脚本
	 * @param activitySrcView
	 * @throws Exception
	 */
	private void uploadRemoteDocument(final String documentFilePath, final String uploadPassportURL, final String scriptOnUploaded, final View activitySrcView) throws Exception {
		ServiceFactory.getFileUploadService().uploadFiles(uploadPassportURL, documentFilePath, new FileUploadService.FileUploadCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.FileUploadService.FileUploadCallback#onUploaded(java.util.List)
			 */
			public void onUploaded(List<String> remoteFileNames) throws Exception {
				super.onUploaded(remoteFileNames);
				// The local copy is deleted once the server has confirmed the upload.
				FileUtils.deleteFile(documentFilePath); //删除文件
				// The taskId query parameter of the passport URL is stored as a hidden field,
				// created if absent, so the next form submission carries it.
				setHiddenFieldValue(activitySrcView, "mobile.remoteDocumentTask", StringUtils.getQueryParameter(uploadPassportURL, "taskId"), true);
				Environment.handler.post(new Runnable() {
					
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						try {
							// The caller's script runs on Environment.handler after the upload
							// succeeds; failures are only logged.
							ServiceFactory.getScriptService().executeScript(scriptOnUploaded, activitySrcView);
						}
						catch (Throwable e) {
							Log.e("FormService", "executeScript", e);
						}
					}
				});
			}
		});
	}
	
	/**
	 * 要提取关键字的字段名称
	 * @param form
	 * @param srcFieldName
	 * @param targetFieldName
	 * @throws Exception
	 */
	public void parseKeywords(final com.ralnoza.androidclient.view.Form form, String srcFieldName, final String targetFieldName) throws Exception {
		String text = form.getFieldStringValue(srcFieldName);
		// Null or empty source text sends no request.
		if(text==null || text.isEmpty()) {
			return;
		}
		// The text goes in the query string, URL-encoded as UTF-8.
		String url = Environment.contextPath + "/j2oa/document/parseKeyword.shtml?text=" + URLEncoder.encode(text, "utf-8");
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.JSON, true, true, false, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				final String keywords = JSONUtils.getString((JSONObject)data, "keywords");
				// An empty or missing keywords value leaves the target field unchanged.
				if(keywords==null || keywords.isEmpty()) { //关键字没有提取到
					return;
				}
				Environment.handler.post(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						try {
							// The field is set from a Runnable posted to Environment.handler
							// rather than inside the request callback itself.
							form.setFieldValue(targetFieldName, keywords); //保存关键字
						}
						catch (Throwable e) {
							Log.e("FormService", "setFieldValue", e);
						}
					}
				});
			}
		});
	}
}
