/*
 * Turns the short JavaScript snippets attached to view events into native actions. executeScript
 * matches the start of the script against a fixed set of known calls and hands it to one private
 * handler. That handler parses the arguments with JsUtils and then does one of three things: it
 * navigates the view's activity, it calls the form, dialog, menu or IM service from
 * ServiceFactory, or it fires an Android dial or SMS intent. The confirm and workflow handlers
 * defer their work to a dialog or menu callback, and the confirm callback feeds its inner script
 * back into executeScript. Scripts that match no prefix are only logged.
 */
package com.ralnoza.androidclient.services;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ralnoza.androidclient.AndroidClient;
import com.ralnoza.androidclient.dialog.Dialog;
import com.ralnoza.androidclient.model.MenuItem;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.JsUtils;
import com.ralnoza.androidclient.util.ListUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.View;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 脚本执行服务
 * 
 */
public class ScriptService {
	protected AndroidClient androidClient; //应用

	/**
	 * 构造方法
	 * @param androidClient
	 */
	public ScriptService(AndroidClient androidClient) {
		super();
		this.androidClient = androidClient;
	}

	/**
	 * 执行动作,onclick、onfocus等事件时执行
	 * @param script
	 * @param srcView 触发动作的视图
	 * @throws Exception
	 */
	public void executeScript(final String script, final View srcView) throws Exception {
		// A null script is ignored. Any other script must match a prefix exactly at its start, so
		// leading spaces make it unrecognised.
		if(script==null) {
			return;
		}
		//关闭窗口
		if(script.startsWith("window.close()") || script.startsWith("DialogUtils.closeDialog()")) {
			srcView.getActivity().back();
			return;
		}
		//提交表单
		if(script.startsWith("FormUtils.submitForm(")) {
			executeSubmitForm(script, srcView);
			return;
		}
		//表单动作
		if(script.startsWith("FormUtils.doAction(")) {
			executeDoAction(script, srcView);
			return;
		}
		//确认框
		if(script.startsWith("if(confirm(")) {
			executeConfirmScript(script, srcView);
			return;
		}
		//转向链接
		if(script.startsWith("window.location =") || script.startsWith("window.location=")) {
			executeLocationScript(script, srcView);
			return;
		}
		//打开远程文档
		if(script.startsWith("DocumentUtils.openRemoteDocument(")) {
			executeOpenRemoteDocumentScript(script, srcView);
			return;
		}
		//创建工作流程
		if(script.startsWith("PageUtils.createWorkflowInstnace(")) {
			executeCreateWorkflowInstnaceScript(script, srcView);
			return;
		}
		//打开新建记录
		if(script.startsWith("PageUtils.newrecord(")) {
			executeNewRecordScript(script, srcView);
			return;
		}
		//打开编辑记录
		if(script.startsWith("PageUtils.editrecord(")) {
			executeEditRecordScript(script, srcView);
			return;
		}
		//打开链接
		if(script.startsWith("PageUtils.openurl(")) {
			executeOpenUrlScript(script, srcView);
			return;
		}
		//打开系统消息
		if(script.startsWith("PageUtils.openSystemMessage(")) {
			executeOpenSystemMessageScript(script, srcView);
			return;
		}
		//拨打电话
		if(script.startsWith("makePhoneCall(")) {
			executeMakePhoneCallScript(script, srcView);
			return;
		}
		//发送短信
		if(script.startsWith("sendSms(")) {
			executeSendSmsScript(script, srcView);
			return;
		}
		Log.i("ScriptService", "unexecuted script " + script);
	}
	
	/**
	 * 执行提交表单动作,例如: FormUtils.submitForm(mainForm, 'save', 'saveComplete')
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeSubmitForm(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		// Of the parsed arguments, only the third reaches doAction, and only when present. It goes
		// in as doAction's second argument, with a null first argument.
		ServiceFactory.getFormService().doAction(null, jsFunction.getParameters().size()<3 ? null : jsFunction.getParameters().get(2), false, srcView, null);
	}
	
	/**
	 * 执行表单动作,例如: FormUtils.doAction('submitComplete', 'hide')
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeDoAction(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		// The first argument is passed as is. The second becomes null when fewer than two
		// arguments were given.
		ServiceFactory.getFormService().doAction(jsFunction.getParameters().get(0), jsFunction.getParameters().size()<2 ? null : jsFunction.getParameters().get(1), false, srcView, null);
	}
	
	/**
	 * 执行确认框动作, 例如: if(confirm('您确认要提交所填表单？等付提交之后您的表单就不能再修改。')) {....}
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeConfirmScript(final String script, final View srcView) throws Exception {
		// Expects the form if(confirm('msg')) body. The message ends one character before the
		// first "))", which drops its closing quote. For example, if(confirm('Sure?')) {
		// window.close() } gives index 18, and substring(12, 17) is "Sure?".
		final int index = script.indexOf("))"); //第一个))
		String message = script.substring(("if(confirm('").length(), index-1); //提示语
		ServiceFactory.getDialogService().openConfirmDialog(srcView.getActivity(), "提示", message, null, new Dialog.DialogListener() {
			@Override
			public void onOk(Map<String, Object> parameters) throws Exception {
				// Everything after the "))" is the body. In the example above the body is "{
				// window.close() }", and stripping the outer braces leaves "window.close()". That
				// runs only when the user confirms.
				String ifScript = script.substring(index + 2).trim(); //获取执行脚本
				if(ifScript.startsWith("{")) {
					ifScript = ifScript.substring(1, ifScript.length() - 1).trim();
				}
				executeScript(ifScript, srcView);
			}
		});
	}
	
	/**
	 * 执行转向链接脚本,例如: window.location = '/test/test.jsp'
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeLocationScript(String script, View srcView) throws Exception {
		// The first '=' is the assignment, so any '=' inside the URL's query survives.
		String url = script.substring(script.indexOf('=') + 1).trim(); //链接地址
		// The first remaining character is taken as the quote, and the URL runs up to the last
		// occurrence of that character. So " '/a.jsp?x=1'" becomes "/a.jsp?x=1".
		url = url.substring(1, url.lastIndexOf(url.charAt(0)));
		srcView.getActivity().startActivity(url, true, false, false, null, null);
	}
	
	/**
	 * 执行打开远程文档动作, 例如: DocumentUtils.openRemoteDocument('test', 'postSendTabURL', true, 'index', '', 'topMenu=$topMenu,selectedCategoryId=$id', 'loginName=$LONGINNAME,password=$password')
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeOpenRemoteDocumentScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		// Arguments by position: 0 is the document command, 1 is the command parameter, 2 and 3
		// are passed on to openRemoteDocument, and 4 holds optional login parameters.
		String documentCommandParameter = jsFunction.getParameters().get(1);
		String loginParameters = jsFunction.getParameters().size() < 5 ? null : jsFunction.getParameters().get(4);
		// Take a call with no fifth argument, command 'test' and parameter 'postSendTabURL'. It
		// gives documentCommand=test&documentCommandParameter=postSendTabURL. An empty command
		// parameter is left out, and a non-empty one is URL-encoded as UTF-8.
		loginParameters = (loginParameters==null ? "" : loginParameters + "&") + "documentCommand=" + jsFunction.getParameters().get(0) + (documentCommandParameter.isEmpty() ? "" : "&documentCommandParameter=" + URLEncoder.encode(documentCommandParameter, "utf-8")); //设置文档命令
		// Argument 3 goes first in this call and argument 2 goes last.
		ServiceFactory.getFormService().openRemoteDocument(jsFunction.getParameters().get(3), loginParameters, jsFunction.getParameters().get(2), srcView);
	}
	
	/**
	 * 执行创建工作流程动作,例如: PageUtils.createWorkflowInstnace('[{"workflowId":"30","workflowName":"创建1 ... 0168d1a6","activityEntries":[{"id":"test","name":"起草"},{"id":"test2","name":"统计"}]}]', "/test/test.shtml?act=create")
	 * @param script
	 * @param srcView
	 * @throws Exception
	 */
	private void executeCreateWorkflowInstnaceScript(String script, final View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		// The first argument is a JSON array of workflows, each with workflowId, workflowName and
		// an activityEntries array of {id, name}. The second argument is the record URL to open.
		JSONArray workflowEntries = JSONUtils.parseJSONArray(jsFunction.getParameters().get(0));
		final String recordUrl = jsFunction.getParameters().get(1);
		//只有一个流程且只有一个环节时直接创建
		if(workflowEntries.length()==1) {
			JSONObject workflowEntry = JSONUtils.getJSONObject(workflowEntries, 0);
			JSONArray activityEntries = JSONUtils.getJSONArray(workflowEntry, "activityEntries");
			if(activityEntries.length()==1) {
				createWorkflowInstnace(recordUrl, JSONUtils.getString(workflowEntry, "workflowId"), JSONUtils.getString(JSONUtils.getJSONObject(activityEntries, 0), "id"), srcView);
				return;
			}
		}
		// Otherwise a menu is built. A workflow with one activity becomes a leaf carrying both
		// ids, and a workflow with several activities gets a submenu with one leaf per activity.
		// So a single workflow with several activities still shows a menu, and an empty array
		// shows an empty one.
		List<MenuItem> workflowMenuItems = new ArrayList<MenuItem>(); //流程菜单项目
		for(int i = 0; i < workflowEntries.length(); i++) {
			JSONObject workflowEntry = JSONUtils.getJSONObject(workflowEntries, i);
			MenuItem workflowMenuItem = new MenuItem(JSONUtils.getString(workflowEntry, "workflowName"), null);
			workflowMenuItems.add(workflowMenuItem);
			JSONArray activityEntries = JSONUtils.getJSONArray(workflowEntry, "activityEntries");
			if(activityEntries.length()==1) {
				workflowMenuItem.setParameter("workflowId", JSONUtils.getString(workflowEntry, "workflowId"));
				workflowMenuItem.setParameter("activityId", JSONUtils.getString(JSONUtils.getJSONObject(activityEntries, 0), "id"));
			}
			else {
				List<MenuItem> activityMenuItems = new ArrayList<MenuItem>(); //环节菜单项目
				workflowMenuItem.setSubmenuItems(activityMenuItems);
				for(int j = 0; j < activityEntries.length(); j++) {
					JSONObject activityEntry = JSONUtils.getJSONObject(activityEntries, j);
					MenuItem activityMenuItem = new MenuItem(JSONUtils.getString(activityEntry, "name"), null);
					activityMenuItems.add(activityMenuItem);
					activityMenuItem.setParameter("workflowId", JSONUtils.getString(workflowEntry, "workflowId"));
					activityMenuItem.setParameter("activityId", JSONUtils.getString(activityEntry, "id"));
				}
			}
		}
		//显示菜单框
		ServiceFactory.getMenuService().showMenu(srcView, workflowMenuItems,new MenuService.MenuServiceCallback() {
			@Override
			public void onClickMenuItem(MenuItem clickedMenuItem) throws Exception {
				createWorkflowInstnace(recordUrl, (String)clickedMenuItem.getParameter("workflowId"), (String)clickedMenuItem.getParameter("activityId"), srcView);
			}
		});
	}
	
	/**
	 * 创建工作流程
	 * @param recordUrl
	 * @param workflowId
	 * @param activityId
	 * @param srcView
	 * @throws Exception
	 */
	private void createWorkflowInstnace(String recordUrl, String workflowId, String activityId, View srcView) throws Exception {
		// Joins with '?' or '&' depending on whether the URL already has a query. For example,
		// "/test/test.shtml?act=create" with workflow "30" and activity "test" gives
		// "/test/test.shtml?act=create&workflowId=30&activityId=test".
		String url = recordUrl + (recordUrl.indexOf('?')==-1 ? '?' : '&') + "workflowId=" + workflowId + "&activityId=" + activityId; //设置流程参数
		srcView.getActivity().startActivity(url, false, false, false, null, null);
	}
	
	/**
	 * 执行新建记录脚本,例如: PageUtils.newrecord('dsform', 'index', '', {subject: 'test', tags: ['aa', 'bb']})
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeNewRecordScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		String parameters = jsFunction.getParameters().size() > 3 ? jsFunction.getParameters().get(3) : null;
		// Arguments 'dsform' and 'index' with a fourth argument p give contextPath +
		// "/dsform/index.shtml?act=create&" + p. The fourth argument is appended as is, without
		// encoding.
		String url = Environment.contextPath + "/" + jsFunction.getParameters().get(0) + "/" + jsFunction.getParameters().get(1) + ".shtml" + "?act=create" + (parameters==null ? "" : "&" + parameters);
		srcView.getActivity().startActivity(url, false, false, false, null, null);
	}
	
	/**
	 * 执行编辑记录, 例如: PageUtils.editrecord('cms/portalPage', 'portalPage', 'open', '5b8e7afe-1339-4afc-86dd-ee0cea8e0902', '', '')
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeEditRecordScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		// Argument 4 is the work item id and argument 5 holds extra query parameters; both are
		// optional.
		String workitemId = jsFunction.getParameters().size() > 4 ? jsFunction.getParameters().get(4) : null;
		String parameters = jsFunction.getParameters().size() > 5 ? jsFunction.getParameters().get(5) : null;
		// The extra parameters come before "&id=" plus argument 3. workItemId is added only when
		// StringUtils.parseInt with fallback 0 gives a value above 0. So the example's empty work
		// item id is left out.
		String url = Environment.contextPath + "/" + jsFunction.getParameters().get(0) + "/" + jsFunction.getParameters().get(1) + ".shtml" + "?act=edit" + (parameters==null ? "" : "&" + parameters) + "&id=" + jsFunction.getParameters().get(3) + (workitemId==null || StringUtils.parseInt(workitemId, 0)<=0 ? "" : "&workItemId=" + workitemId);
		srcView.getActivity().startActivity(url, false, false, false, null, null);
	}
	
	/**
	 * 执行打开链接动作, 例如: PageUtils.openurl('/dsform/index.shtml')
	 * @param script
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeOpenUrlScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		// The first argument goes to the activity unchanged, with no context path prepended.
		srcView.getActivity().startActivity(jsFunction.getParameters().get(0), false, false, false, null, null);
	}
	
	/**
	 * 执行打开系统消息, 例如: PageUtils.openSystemMessage('7:Q60b4ZwQxxAALsk49+AYxw==', '/dsform/index.shtml')
	 * @param script	
	 * @param srcView 当前使用的视图
	 * @throws Exception
	 */
	private void executeOpenSystemMessageScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		String messageId = jsFunction.getParameters().get(0);
		// The message id is fed back to the IM service before the view is marked visited and the
		// second argument is opened. If the feedback call throws, those later steps do not run.
		ServiceFactory.getIMService().feedbackSystemMessages(ListUtils.generateList(messageId)); //消息反馈
		srcView.setVisited(true); //设置为已访问
		srcView.getActivity().startActivity(jsFunction.getParameters().get(1), false, false, false, null, null);
	}
	
	/**
	 * 执行拨打电话, 例如: makePhoneCall('12345678912')
	 * @param script
	 * @param srcView
	 * @throws Exception
	 */
	private void executeMakePhoneCallScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		String mobile = jsFunction.getParameters().isEmpty() ? null : jsFunction.getParameters().get(0);
		// A missing or empty number is rejected with a toast instead of an intent. So is any
		// number for which StringUtils.parseLong with fallback 0 gives 0.
		if(mobile==null || mobile.isEmpty() || StringUtils.parseLong(mobile, 0)==0) {
			srcView.getAndroidClient().showToast("手机号码不正确");
		}
		else {
			Uri uri = Uri.parse("tel:" + mobile);
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			srcView.getActivity().startActivity(intent);
		}
	}
	
	/**
	 * 执行发送短信, 例如: sendSms('12345678912')
	 * @param script
	 * @param srcView
	 * @throws Exception
	 */
	private void executeSendSmsScript(String script, View srcView) throws Exception {
		JsUtils.JsFunction jsFunction = JsUtils.parseJsFunction(script);
		String mobile = jsFunction.getParameters().isEmpty() ? null : jsFunction.getParameters().get(0);
		// Uses the same number check as the phone-call handler.
		if(mobile==null || mobile.isEmpty() || StringUtils.parseLong(mobile, 0)==0) {
			srcView.getAndroidClient().showToast("手机号码不正确");
		}
		else {
			Uri uri = Uri.parse("smsto:" + mobile);
			// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number.
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			srcView.getActivity().startActivity(intent);
		}
	}
}
