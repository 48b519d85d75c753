/*
 * Lets the user choose workflow participants, a handling mode and reminder settings, then submits
 * them. The listener set in init captures the form and the relevant fields as child views are
 * created. It hides or replaces some of those fields according to page instance flags, and routes
 * field changes to onFieldValueChanged. Clicking a candidate adds its id to selectedParticipantIds
 * and appends a record to the selectedParticipants list, whose links call unselectParticipant; the
 * id list and the list's Link views are kept in the same order. getTransactMode gives the mode
 * name and vote count, which selection and doOK use to enforce the single-person and minimum-vote
 * rules before the ids are written to the form and a FormUtils.doAction script runs.
 */
package com.ralnoza.androidclient.pages.workflow;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.pages.ActionPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.ListUtils;
import com.ralnoza.androidclient.view.Form;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.FormFieldLabel;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.RecordField;
import com.ralnoza.androidclient.view.RecordList;
import com.ralnoza.androidclient.view.ScrollView;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 选择办理人
 */
public class SelectParticipantPage extends ActionPage {
	private Form form;
	/**
	 * The mode read when the transactMode field is created; if it is non-empty, the field is
	 * replaced by read-only text, and getTransactMode prefers this value over the form's.
	 */
	private String transactMode;
	private FormField urgeHoursField;
	private FormFieldLabel urgeHoursFieldLabel;
	/**
	 * Set only when the selected-participants list is created while autoSend is off; while it is
	 * null, selectParticipant does nothing and doOK skips the participant checks.
	 */
	private RecordList selectedParticipants;
	/**
	 * Created on the first selection; index i matches the i-th Link in selectedParticipants, which
	 * unselectParticipant and single-mode trimming depend on.
	 */
	private List<String> selectedParticipantIds;
	/**
	 * The Link highlighted after the last selection, kept so that its highlight can be cleared
	 * when another entry is highlighted.
	 */
	private View currentSelectedView;
	
	/**
	 * @param pageDefinition
	 */
	public SelectParticipantPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		final boolean autoSend = JSONUtils.getBoolean(getPageInstance(), "autoSend");
		final boolean urgeHoursAdjustable = JSONUtils.getBoolean(getPageInstance(), "urgeHoursAdjustable");
		// A one-element array so the listener can carry the urgeEnabled field's initial value over
		// to the urgeHours field and label created after it; it stays false when hours are not
		// adjustable, which hides both.
		final boolean[] urgeEnabled = new boolean[1];
		pageView.setViewEventListener(new View.ViewEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
			 */
			public boolean onInitChildView(View childView) throws Exception {
				//参与者对象选择列表,需要展开更多
				if(childView instanceof RecordList) {
					if("workflowRun.currentExit.participants".equals(((RecordList) childView).getRecordListName())) {
						((RecordList) childView).setUnlazyLoadRecordCount(10);
					}
				}
				return super.onInitChildView(childView);
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onChildViewCreated(com.ralnoza.androidclient.view.View)
			 */
			public boolean onChildViewCreated(View childView) throws Exception {
				if(childView instanceof Form) {
					form = (Form) childView;
					form.setViewEventListener(new Form.FormEventListener() {
						/* (non-Javadoc)
						 * @see com.ralnoza.androidclient.view.Form.FormEventListener#onFieldValueChanged(java.lang.String)
						 */
						public void onFieldValueChanged(String fieldName) throws Exception {
							super.onFieldValueChanged(fieldName);
							SelectParticipantPage.this.onFieldValueChanged(form, fieldName);
						}
					});
				}
				else if(childView instanceof FormField) {
					FormField formField = (FormField) childView;
					if("workflowRun.transactMode".equals(formField.getFieldName())) { //办理方式
						transactMode = formField.getFieldStringValue(false);
						// Only a preset, non-empty mode is replaced by a TextView showing the
						// field instance's "title"; an empty mode leaves the editable field in
						// place.
						if(transactMode!=null && !transactMode.equals("")) {
							//将办理方式以文本显示
							JSONObject textViewDefinition = new JSONObject();
							JSONUtils.setString(textViewDefinition, "type", "textView");
							JSONUtils.setString(textViewDefinition, "text", JSONUtils.getString(formField.getFieldInstance(), "title"));
							formField.replaceView(new TextView(formField.getContext(), textViewDefinition, formField.getParentView()));
							return true;
						}
					}
					else if("workflowRun.urgeEnabled".equals(formField.getFieldName())) { //启用催办
						if(!urgeHoursAdjustable) { //催办时间不可调整,隐藏督办设置
							formField.getParentView().setVisibility(android.view.View.GONE);
						}
						else {
							//获取启用初始状态
							urgeEnabled[0] = "true".equals(formField.getFieldStringValue(false));
						}
					}
					else if("workflowRun.urgeHours".equals(formField.getFieldName())) { //催办时间
						urgeHoursField = formField;
						// This depends on the urgeEnabled field being created first; if it is not,
						// the flag is still false and the hours field starts hidden.
						if(!urgeEnabled[0]) { //没有启用催办
							formField.setVisibility(android.view.View.GONE);
						}
					}
					// Every FormField returns true here and so skips the superclass handling at
					// the end of this method.
					return true;
				}
				else if(childView instanceof FormFieldLabel && "workflowRun.urgeHours".equals(JSONUtils.getString(childView.getElementDefinition(), "fieldName"))) {
					urgeHoursFieldLabel = (FormFieldLabel) childView;
					if(!urgeEnabled[0]) { //没有启用督办
						urgeHoursFieldLabel.setVisibility(android.view.View.GONE);
					}
				}
				else if(childView instanceof RecordList) {
					if("workflowRun.currentExit.selectedParticipants".equals(((RecordList) childView).getRecordListName())) { //已选择的办理人列表
						// With autoSend the list is hidden and never registered, so
						// selectedParticipants stays null for the whole page.
						if(autoSend) { //自动发送
							childView.setVisibility(android.view.View.GONE);
						}
						else {
							onSelectedParticipantsListCreated((RecordList) childView); //选好的办理人列表已创建
						}
					}
				}
				return super.onChildViewCreated(childView);
			}
		});
	}
	
	/**
	 * 表单字段值变化
	 * @param form
	 * @param fieldName
	 */
	private void onFieldValueChanged(Form form, String fieldName) throws Exception {
		String value = form.getFieldStringValue(fieldName);
		if("workflowRun.urgeEnabled".equals(fieldName)) { //启用催办
			boolean urgeEnabled = "true".equals(value);
			// Uses the fields captured in init; they must exist before the urgeEnabled value can
			// change.
			urgeHoursField.setVisibility(urgeEnabled ? android.view.View.VISIBLE : android.view.View.GONE);
			urgeHoursFieldLabel.setVisibility(urgeEnabled ? android.view.View.VISIBLE : android.view.View.GONE);
			if(!urgeEnabled) { //不启用催办,将小时设为0
				// When reminders are switched off, the hours are reset to "0", passed as a
				// one-element list.
				urgeHoursField.setFieldValue(ListUtils.generateList("0"));
			}
		}
		else if("workflowRun.transactMode".equals(fieldName) && "single".equals(getTransactMode()[0]) && selectedParticipantIds!=null && selectedParticipantIds.size()>1) {  //单人办理
			@SuppressWarnings("unchecked")
			List<View> selectedParticipantViews = selectedParticipants.getChildViewsByType(Link.class, false);
			// Switching to single mode keeps only the first choice: ids [a,b,c] are trimmed at i=2
			// and then i=1 to [a]; going backwards keeps the remaining indexes valid for both
			// lists.
			for(int i = selectedParticipantIds.size() - 1; i > 0; i--) {
				selectedParticipantIds.remove(i);
				selectedParticipantViews.get(i).removeFromParentView();
			}
		}
	}
	
	/**
	 * 已选择的办理人列表已创建
	 * @param selectedParticipants
	 */
	private void onSelectedParticipantsListCreated(RecordList selectedParticipants) throws Exception {
		this.selectedParticipants = selectedParticipants;
		//显示列表数据区
		this.selectedParticipants.showRecordData();
		// Fields are read straight from each record's JSON by name, and every entry's link gets
		// the href "javascript:unselectParticipant()", so a tap goes through onClick to
		// unselectParticipant.
		this.selectedParticipants.setRecordList(new com.ralnoza.androidclient.recordlists.RecordList(this.selectedParticipants) {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetFieldValue(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.RecordField)
			 */
			public Object onGetFieldValue(JSONObject recordData, String fieldName,	RecordField recordField) throws Exception {
				return JSONUtils.getString(recordData, fieldName);
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetLinkHref(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.Link)
			 */
			public String onGetLinkHref(JSONObject recordData, String linkName, Link link) throws Exception {
				return "javascript:unselectParticipant()";
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onClick(com.ralnoza.androidclient.view.View, java.lang.String)
	 */
	public void onClick(View srcView, String execute) throws Exception {
		if(execute!=null && execute.startsWith("selectParticipant(")) { //选择参与者
			selectParticipant(srcView, execute);
		}
		else if(execute!=null && execute.startsWith("unselectParticipant(")) { //取消选择参与者
			unselectParticipant(srcView);
		}
		else if(execute!=null && execute.startsWith("doOk()")) { //确定
			doOK();
		}
		else {
			super.onClick(srcView, execute);
		}
	}
	
	/**
	 * 选择参与者
	 * @param participantView
	 * @param execute
	 */
	private void selectParticipant(View participantView, String execute) throws Exception {
		if(selectedParticipants==null) return;
		// The id lies between the "selectParticipant('" prefix and the last apostrophe; for
		// example, "selectParticipant('u7')" gives "u7".
		final String participantId = execute.substring("selectParticipant('".length(), execute.lastIndexOf('\''));
		if(selectedParticipantIds==null) {
			selectedParticipantIds = new ArrayList<String>();
		}
		// -1 means the id is new; an id already chosen is not added again and is only scrolled to
		// and highlighted.
		final int index = selectedParticipantIds.indexOf(participantId);
		if(index==-1) {
			// In single mode a new pick replaces the old one: the ids are cleared, and every child
			// of the first Link's parent is removed.
			if("single".equals(getTransactMode()[0]) && selectedParticipantIds.size()>0) { //单人办理,已经选择
				selectedParticipantIds.clear();
				@SuppressWarnings("unchecked")
				List<View> selectedParticipantViews = selectedParticipants.getChildViewsByType(Link.class, false);
				selectedParticipantViews.get(0).getParentView().removeAllViews();
			}
			selectedParticipantIds.add(participantId);
			// The record count is raised before new data is generated for that size.
			selectedParticipants.setRecordCount(selectedParticipantIds.size());
			//创建一条数据
			final JSONObject recordListData = selectedParticipants.getRecordList().generateRecordListData(selectedParticipantIds.size());
			final JSONObject record = selectedParticipants.getRecordList().addRecordData(recordListData);
			//获取参与者名称
			participantView.traversalChildView(new View.TraversalViewCallback() { //遍历所有子视图
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.View.TraversalViewCallback#processView(com.ralnoza.androidclient.view.View)
				 */
				public boolean processView(View view) throws Exception {
					if(!(view instanceof TextView)) return false; //不是文本型视图
					if(!"name".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) return false; //不是成员名称
					String name = ((TextView) view).getText();
					if(name==null) return false;
					JSONUtils.setString(record, "name", name);
					return true; //遍历结束
				}
			});
			selectedParticipants.loadMore(recordListData, false);
		}
		//延迟滚动
		Environment.handler.postDelayed(new Runnable() {
			public void run() {
				@SuppressWarnings("unchecked")
				List<View> selectedParticipantViews = selectedParticipants.getChildViewsByType(Link.class, false);
				if(selectedParticipantViews==null) return;
				View selectedView = selectedParticipantViews.get(index==-1 ? selectedParticipantViews.size()-1 : index);
				if(selectedParticipants.getParentView() instanceof ScrollView) {
					((ScrollView) selectedParticipants.getParentView()).scrollTo(selectedView);
				}
				// The highlight moves only when a different entry is chosen.
				if(selectedView!=currentSelectedView) {
					if(currentSelectedView!=null) {
						currentSelectedView.setSelected(false);
					}
					currentSelectedView = selectedView;
					currentSelectedView.setSelected(true);
				}
			}
		}, index!=-1 ? 1 : 100);
	}
	
	/**
	 * 取消选择参与者
	 * @param participantView
	 */
	private void unselectParticipant(View participantView) throws Exception {
		@SuppressWarnings("unchecked")
		List<View> selectedParticipantViews = selectedParticipants.getChildViewsByType(Link.class, false);
		// The clicked link's position in the list is the position of its id, which keeps both
		// lists in step after removal.
		int index = selectedParticipantViews.indexOf(participantView);
		selectedParticipantIds.remove(index);
		participantView.removeFromParentView();
	}

	/**
	 * 获取办理方式
	 * @return
	 * @throws Exception
	 */
	private Object[] getTransactMode() throws Exception {
		String transactMode = this.transactMode;
		// An empty cached mode falls back to the form's current value.
		if(transactMode==null || transactMode.equals("")) { //办理方式不由表单设置,或者数据没有同步到表单
			transactMode = form.getFieldStringValue("workflowRun.transactMode");
		}
		// With no mode, {null, 0} is returned, which doOK reports to the user.
		if(transactMode==null || transactMode.equals("")) return new Object[] {null, 0};
		// "vote/3" gives {"vote", 3} and "single" gives {"single", 0}; a suffix after the slash
		// that is not a number makes Integer.parseInt throw.
		int index = transactMode.indexOf('/');
		return new Object[] { index == -1 ? transactMode : transactMode.substring(0, index),
				index==-1 ? 0 : Integer.parseInt(transactMode.substring(index+1)) };
	}
					
	private void doOK() throws Exception {
		Object[] transactModeObject = getTransactMode();
		if(transactModeObject[0]==null) { //办理方式未选择
			getActivity().getAndroidClient().showToast("办理方式未选择");
			return;
		}
		if(selectedParticipants!=null) {
			if(selectedParticipantIds==null || selectedParticipantIds.isEmpty()) { //没有选择办理人
				getActivity().getAndroidClient().showToast("办理人不能为空");
				return;
			}
			// A count of 0 means no minimum; for example, "vote/3" with two people chosen shows a
			// toast and returns.
			int voteNumber = ((Number) transactModeObject[1]).intValue();
			//验证是否选择了足够的参与人
			if("vote".equals(transactModeObject[0]) && voteNumber>0 && selectedParticipantIds.size()<voteNumber) { //投票,需要达到最少人数
				getActivity().getAndroidClient().showToast("办理人不能少于" + voteNumber);
				return;
			}
			// The ids are joined with commas in selection order, so [a,b] becomes "a,b".
			form.setFieldValue("workflowParticipantIds", ListUtils.join(selectedParticipantIds, ","));
		}
		// When selectedParticipants is null (autoSend), this script still runs after only the mode
		// check.
		ServiceFactory.getScriptService().executeScript(
	    		"FormUtils.doAction" +
	    		"(\"" + form.getFieldStringValue("workflowRun.currentAction") + "\"" +
	    		", \"workflowAction=afterSelectParticipant\")", form);
	}
}
