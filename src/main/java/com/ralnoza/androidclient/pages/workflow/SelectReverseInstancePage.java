/*
 * Lets the user pick one workflow step to send the work back to, then submits that choice. The
 * candidates are links inside the record list named workflowRun.reverseActivityInstances. While
 * the page's views are built, a listener marks the first such link as selected. Later clicks move
 * the selection. A click whose execute text starts with doOK() reads an id from the selected
 * link's href and runs a form script requesting a doReverse action. The field
 * selectedReverseInstance is the only state these steps share.
 */
package com.ralnoza.androidclient.pages.workflow;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.pages.ActionPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.view.Form;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.RecordList;
import com.ralnoza.androidclient.view.View;

import org.json.JSONObject;

/**
 * 回退环节选择(弹出层)
 *
 */
public class SelectReverseInstancePage extends ActionPage {
	
	/**
	 * Holds the one link currently shown as selected; it stays null when the list produced no
	 * link, which doOK reports with a toast instead of submitting.
	 */
	private View selectedReverseInstance; //用户选中的回退环节

	public SelectReverseInstancePage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}
	
	public void init(Activity activity, PageView pageView) throws Exception{
		super.init(activity, pageView);
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			public boolean onChildViewCreated(View childView) throws Exception {
				// Only the first matching link is auto-selected; once a selection exists, later
				// children return true and skip the inherited listener handling.
				if(selectedReverseInstance==null) { //第一个回退环节选中
					if(childView instanceof Link) {
						RecordList recordList = (RecordList)childView.findParentView(RecordList.class, false);
						// Links in any other record list, or in no record list, are never
						// candidates.
						if(recordList!=null && "workflowRun.reverseActivityInstances".equals(recordList.getRecordListName())){
							selectedReverseInstance = childView;
							selectedReverseInstance.setSelected(true);
						}
					}
					return super.onChildViewCreated(childView);
				}
				return true;
			}
		});
	}
	
	public void onClick(View srcView, String execute) throws Exception {
		// Matching is by prefix, so any arguments after the parenthesis are ignored; the clicked
		// view itself identifies the choice.
		if(execute!=null && execute.startsWith("selectReverseActivityInstance(")) {
			selectReverseActivityInstance(srcView);
		}
		else if(execute!=null && execute.startsWith("doOK()")) {
			doOK();
		}
		else {
			super.onClick(srcView, execute);
		}
	}
	
	/**
	 * 选择回退环节
	 * @param srcView
	 */
	private void selectReverseActivityInstance(View srcView) {
		// Clicking the selected link again does nothing; otherwise the old link is deselected
		// before the new one is marked, so only one stays highlighted.
		if(srcView==selectedReverseInstance) return;
		selectedReverseInstance.setSelected(false);
		selectedReverseInstance = srcView;
		selectedReverseInstance.setSelected(true);
	}
	
	/**
	 * 处理"确定"按钮
	 * @throws Exception 
	 */
	private void doOK() throws Exception {
		if(selectedReverseInstance==null) {
			getActivity().getAndroidClient().showToast("允许回退的环节为空,请联系管理员检查流程配置。"); 
			return;
		}
		String href = ((Link)selectedReverseInstance).getHref();
		Form form = (Form)selectedReverseInstance.findParentView(Form.class, true);
		// The id is the text between the first and last single quote of the href: an href of
		// select('42') yields 42, sent as workflowRun.selectedReverseInstanceId with the form's
		// current action.
		ServiceFactory.getScriptService().executeScript("FormUtils.doAction(\"" + form.getFieldStringValue("workflowRun.currentAction") + "\", \"workflowAction=doReverse&workflowRun.selectedReverseInstanceId=" + href.substring(href.indexOf('\'') + 1, href.lastIndexOf('\'')) + "\")", form);
	}
}
