/*
 * Lets the user pick a workflow exit and submit it. Exit links are classified by the name of the
 * record list that holds them. Single-choice exits act like radio buttons tracked in selectedExit,
 * while each parallel exit toggles on its own. When the views are created, every parallel link and
 * the first single-choice link are preselected. doOK combines the chosen exit's id with the ids of
 * selected parallel links in the view after it, and runs a FormUtils.doAction script on the
 * enclosing form with them as selectedExitIds.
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
 * 选择出口
 */
public class SelectExitPage extends ActionPage {
	private View selectedExit; //已选中的出口,包括单选或非选中的并行出口

	/**
	 * @param pageDefinition
	 */
	public SelectExitPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		pageView.setViewEventListener(new View.ViewEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onChildViewCreated(com.ralnoza.androidclient.view.View)
			 */
			public boolean onChildViewCreated(View childView) throws Exception {
				if(childView instanceof Link) {
					// Type 1 is a link in the parallel exits list and 0 is one in the
					// single-choice list; -1 links, and single-choice links after the first, fall
					// through to the default handling.
					int type = getWorkflowExitType(childView);
					if(type==1) { //并行出口列表
						childView.setSelected(true);
						return true;
					}
					else if(type==0 && selectedExit==null) { //单选出口列表,只自动选一个
						selectedExit = childView;
						childView.setSelected(true);
						return true;
					}
				}
				// Returning true above skips this superclass handling for the auto-selected links.
				return super.onChildViewCreated(childView);
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onClick(com.ralnoza.androidclient.view.View, java.lang.String)
	 */
	public void onClick(View srcView, String execute) throws Exception {
		// The execute string is matched by prefix: "selectExit(" and "doOK()" are handled here,
		// and anything else, including null, goes to ActionPage.
		if(execute!=null && execute.startsWith("selectExit(")) { //点击出口
			selectExit(srcView);
		}
		else if(execute!=null && execute.startsWith("doOK()")) { //确定
			doOK();
		}
		else {
			super.onClick(srcView, execute);
		}
	}

	/**
	 * 选择出口
	 * @param srcView
	 */
	private void selectExit(View srcView) {
		if(getWorkflowExitType(srcView)==1) { //并行分支出口
			// A parallel exit flips from the Android view's current selected state, independent of
			// selectedExit.
			srcView.setSelected(!srcView.getView().isSelected());
		}
		else if(srcView!=selectedExit) { //普通出口
			selectedExit.setSelected(false);
			selectedExit = srcView;
			selectedExit.setSelected(true);
		}
	}
	
	private void doOK() throws Exception {
		String exitId = getExitId(selectedExit);
		// Parallel exits belonging to the chosen exit are looked for in the view that follows it, if any.
		View siblingView = selectedExit.getNextSibling();
		// One-element arrays let the anonymous callback pass results back: split records that the
		// sibling contains a link, and exitIds gathers ",id" for each selected one.
		final boolean[] split = new boolean[1];
		final String[] exitIds = new String[] {""};
		if(siblingView!=null) siblingView.traversalChildView(new View.TraversalViewCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.TraversalViewCallback#processView(com.ralnoza.androidclient.view.View)
			 */
			public boolean processView(View view) throws Exception {
				if(view instanceof Link) {
					split[0] = true;
					if(view.getView().isSelected()) {
						exitIds[0] += "," + getExitId(view);
						return true;
					}
				}
				return false;
			}
		});
		// The sibling has parallel links but none is selected, so a toast is shown and nothing is
		// submitted.
		if(split[0] && exitIds[0].equals("")) {
			getActivity().getAndroidClient().showToast("尚未选择并行出口");
			return;
		}
		if(split[0]) {
			// For example, chosen exit "e1" with parallel "p1" selected gives "e1,p1".
			exitId += exitIds[0];
		}
		// The nearest Form above the chosen exit supplies workflowRun.currentAction and is passed
		// to the script service together with the script.
		Form form = (Form) selectedExit.findParentView(Form.class, true);
		ServiceFactory.getScriptService().executeScript(
				"FormUtils.doAction" +
				"(\"" + form.getFieldStringValue("workflowRun.currentAction") + "\"" +
				", \"workflowAction=afterSelectExit&workflowRun.selectedExitIds=" + exitId + "\")", form);
	}
	
	private String getExitId(View link) {
		String href = ((Link) link).getHref();
		// Takes the text between the first and last apostrophe of the href; for example,
		// "selectExit('e1')" gives "e1", so each href must carry its id in single quotes.
		return href.substring(href.indexOf('\'')+1, href.lastIndexOf('\''));
	}
	
	/**
	 * 返回当前的列表是单选出口的列表还是并行出口的列表
	 * @param link
	 * @return 0:单选出口的列表 1:并行出口的列表 -1:未知列表
	 */
	private int getWorkflowExitType(View link) {
		// Only the name of the RecordList above the link decides its type; a link with no such
		// ancestor, or one under another list, is -1.
		RecordList recordList = (RecordList) link.findParentView(RecordList.class, false);
		if(recordList!=null) {
			String recordListName = recordList.getRecordListName();
  	    if("workflowRun.workflowExit.exits".equals(recordListName)) return 0;
  	    if("splitWorkflowExit.exits".equals(recordListName)) return 1;
		}
		return -1;
	}
}
