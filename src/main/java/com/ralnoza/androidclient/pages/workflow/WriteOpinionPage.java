/*
 * Handles a form where the user writes a handling opinion. While views are created, it finds the
 * opinionPackage.opinionType field. If the page instance sets singleOpinionType, that field is
 * swapped for read-only text showing its value; otherwise a change listener calls
 * onOpinionTypeChanged. onClick sends two buttons, told apart by buttonName, to form scripts that
 * delete or add a frequently used opinion. When opinionRequired is set, it stops any saveOpinion
 * click that has an empty opinion before the click reaches the inherited handler.
 */
package com.ralnoza.androidclient.pages.workflow;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.pages.ActionPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Form;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

/**
 * 填写意见
 *
 */
public class WriteOpinionPage extends ActionPage {

	public WriteOpinionPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}
	
	public void init(Activity activity, PageView pageView) throws Exception{
		super.init(activity, pageView);
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			public boolean onChildViewCreated(View childView) throws Exception {
				if(childView instanceof FormField && "opinionPackage.opinionType".equals(((FormField)childView).getFieldName())) {
					// Final so the anonymous change listener below can capture it.
					final Form form = (Form)childView.findParentView(Form.class, false);
					if(JSONUtils.getBoolean(getPageInstance(), "singleOpinionType")) { //单个意见项
						JSONObject element = new JSONObject();
						JSONUtils.setString(element, "type", "textView");
						JSONUtils.setString(element, "text", form.getFieldStringValue("opinionPackage.opinionType"));
						// The replacement is built from a small JSON element of type textView
						// whose text is the field's current value, so the single type is shown but
						// cannot be changed.
						childView.replaceView(new TextView(childView.getContext(), element, childView.getParentView()));
					}
					else {
						childView.setViewEventListener(new FormField.FormFieldEventListener(null) {
							public void onContentChanged() throws Exception {
								onOpinionTypeChanged(form);
							}
						});
					}
				}
				return super.onChildViewCreated(childView);
			}
		});
	}
	
	public void onClick(View srcView, String execute) throws Exception {
		// Buttons are distinguished by the buttonName in their element definition rather than by
		// execute, so these names must equal the page definition's exactly.
		String buttonName = JSONUtils.getString(srcView.getElementDefinition(), "buttonName");
		if("删除常用意见".equals(buttonName)) {
			final Form form = (Form)srcView.findParentView(Form.class, false);
			String selectedOftenUseOpinion = form.getFieldStringValue("opinionPackage.selectedOftenUseOpinion");
			// Null and empty both count as no selection, and nothing is sent.
			if(selectedOftenUseOpinion==null || selectedOftenUseOpinion.equals("")) {
				getActivity().getAndroidClient().showToast("请选择需要删除的常用意见");
				return;
			}
			// The request repeats the form's workflowAction value and adds
			// opinionAction=deleteOftenUseOpinion, run against the form's current action.
			ServiceFactory.getScriptService().executeScript("FormUtils.doAction(\"" + form.getFieldStringValue("workflowRun.currentAction") + "\", \"workflowAction=" + form.getFieldStringValue("workflowAction") + "&opinionPackage.opinionAction=deleteOftenUseOpinion\")", form);	
		}
		else if("加为常用意见".equals(buttonName)) {
			final Form form = (Form)srcView.findParentView(Form.class, false);
			String opinion = form.getFieldStringValue("opinionPackage.opinion");
			if(opinion==null || opinion.equals("")) {
				getActivity().getAndroidClient().showToast("请输入办理意见");
				return;
			}
			// Same request as deleting except that opinionAction is appendOftenUseOpinion, and it
			// requires non-empty opinion text instead of a selection.
			ServiceFactory.getScriptService().executeScript("FormUtils.doAction(\"" + form.getFieldStringValue("workflowRun.currentAction") + "\", \"workflowAction=" + form.getFieldStringValue("workflowAction") + "&opinionPackage.opinionAction=appendOftenUseOpinion\")", form);	
		}
		else {
			//检查意见是否必填
			if(execute!=null && execute.indexOf("saveOpinion")!=-1) {	
				// The check applies only to clicks whose execute contains saveOpinion, and only
				// when opinionRequired is set; an empty opinion then returns before super.onClick.
				if(JSONUtils.getBoolean(getPageInstance(), "opinionRequired")) { //意见必填
					Form form = (Form)srcView.findParentView(Form.class, false);
					String opinion = form.getFieldStringValue("opinionPackage.opinion");
					if(opinion==null || opinion.equals("")) {
						getActivity().getAndroidClient().showToast("办理意见不能为空");
						return;
					}
				}
			}
			// All other clicks, and saves that pass the check, go to the inherited handling.
			super.onClick(srcView, execute);
		}
	}
	
	
	
	/**
	 * 意见项目改变,改变意见内容
	 * @param form
	 * @throws Exception
	 */
	public void onOpinionTypeChanged(Form form) throws Exception {
		// opinionId may carry an id and text joined by #: 12#Agreed sets the opinion to Agreed and
		// opinionId to 12. The split is at the first #, so later # characters stay in the text;
		// without any # nothing changes.
		String opinionId = form.getFieldStringValue("opinionPackage.opinionId");
		int index = opinionId.indexOf('#');
		if(index!=-1) {
			form.setFieldValue("opinionPackage.opinion", opinionId.substring(index + 1));
			form.setFieldValue("opinionPackage.opinionId", opinionId.substring(0, index));
		}
	}
}
