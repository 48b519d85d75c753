/*
 * Lets the user pick one undoable workflow operation and submits it. Links inside the record list
 * named workflowRun.workflowUndos are the candidates, and the first one created is preselected.
 * Clicks move the selection held in selectedUndo. doOK() takes the quoted id from the chosen
 * link's href and runs a doUndo form action.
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
 * 撤销项选择
 *
 */
public class SelectWorkflowUndoPage extends ActionPage {
	
	/**
	 * Null when the list produced no link, which makes doOK show a toast and submit nothing.
	 */
	private View selectedUndo; //用户选中的撤销项

	public SelectWorkflowUndoPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}
	
	public void init(Activity activity, PageView pageView) throws Exception{
		super.init(activity, pageView);
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			public boolean onChildViewCreated(View childView) throws Exception {
				// After the first selection, later children return true without the inherited
				// handling.
				if(selectedUndo==null) { //第一个撤销项选中
					if(childView instanceof Link) {
						RecordList recordList = (RecordList)childView.findParentView(RecordList.class, false);
						// Only links inside the workflowRun.workflowUndos list qualify.
						if(recordList!=null && "workflowRun.workflowUndos".equals(recordList.getRecordListName())){
							selectedUndo = childView;
							selectedUndo.setSelected(true);
						}
					}
					return super.onChildViewCreated(childView);
				}
				return true;
			}
		});
	}
	
	public void onClick(View srcView, String execute) throws Exception {
		// Prefix match; the clicked view, not the argument text, tells which item was chosen.
		if(execute!=null && execute.startsWith("selectWorkflowUndo(")) {
			selectWorkflowUndo(srcView);
		}
		else if(execute!=null && execute.startsWith("doOK()")) {
			doOK();
		}
		else {
			super.onClick(srcView, execute);
		}
	}
	
	/**
	 * 选择撤销项
	 * @param srcView
	 */
	private void selectWorkflowUndo(View srcView) {
		// A repeat click is ignored; the old item is deselected first so one stays highlighted.
		if(srcView==selectedUndo) return;
		selectedUndo.setSelected(false);
		selectedUndo = srcView;
		selectedUndo.setSelected(true);
	}
	
	/**
	 * 处理"确定"按钮
	 * @throws Exception 
	 */
	private void doOK() throws Exception {
		if(selectedUndo==null) {
			getActivity().getAndroidClient().showToast("没有可撤销的操作");
			return;
		}
		String href = ((Link)selectedUndo).getHref();
		Form form = (Form)selectedUndo.findParentView(Form.class, true);
		// For an href of undo('7'), the text between the first and last quote, 7, becomes
		// workflowRun.selectedWorkflowUndoId.
		ServiceFactory.getScriptService().executeScript("FormUtils.doAction(\"" + form.getFieldStringValue("workflowRun.currentAction") + "\", \"workflowAction=doUndo&workflowRun.selectedWorkflowUndoId=" + href.substring(href.indexOf('\'') + 1, href.lastIndexOf('\'')) + "\")", form);
	}
}
