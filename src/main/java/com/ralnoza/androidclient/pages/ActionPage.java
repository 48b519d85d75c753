/*
 * Builds a form into the page definition during init from the page instance's actionForm data. A
 * single tab becomes one sub-page; several tabs become a tab strip with one bar item and one
 * content pane per tab, each loading its sub-page from the tab's path. When the tab whose tabId is
 * "workflowLog" is selected, the log JSON is downloaded from workflowLogUrl and, after a delay,
 * applied to the diagram image inside that tab. Clicks on the diagram are turned into dp offsets
 * within the image and matched against activity rectangles, and a hit opens a popup table built
 * and styled from that activity.
 */
package com.ralnoza.androidclient.pages;

import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.PopupBarService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.Image;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.TabStripContent;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 业务活动处理页面
 *
 */
public class ActionPage extends Page {

	/**
	 * Parsed workflow log response, null until a download completes. It then stops further
	 * requests, and both writeWorkflowLog and the diagram click handler read the image size, image
	 * URL and activity rectangles from it.
	 */
	private JSONObject workflowLog;
	
	/**
	 * 创建ActionPage实例
	 * @param pageId
	 * @param urlString
	 * @param pageDefinition
	 * @param pageInstance
	 */
	public ActionPage(int pageId, String urlString, JSONObject pageDefinition, JSONObject pageInstance) {
		super(pageId, urlString, pageDefinition, pageInstance);
	}
	
	@Override
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		String formName = JSONUtils.getString(getPageInstance(), "actionForm.formName"); //表单名称
		// Without actionForm.formName the page stays exactly as the base class built it.
		if(formName==null) return;
		//获取页面中的页体
		JSONObject pageBody = JSONUtils.getJSONObject(JSONUtils.getJSONArray(getPageDefinition(), "elements"), 1);
		// The form is appended under entry index 1 of the definition's elements array, so the
		// definition itself is extended here.
		JSONObject pageForm = ServiceFactory.getPageService().generatePageElement(pageBody, "form"); //在页面中加入表单
		JSONUtils.setString(pageForm, "id", "10000"); //设置id
		JSONUtils.setString(pageForm, "wrap", "always"); //设置换行
		JSONUtils.setString(pageForm, "formName", formName); //设置表单名称
		JSONUtils.setString(pageForm, "applicationName", JSONUtils.getString(getPageInstance(), "actionForm.applicationName")); //设置应用名称
		// This flag is how the view listener below recognises the form's view when it is created.
		JSONUtils.setBoolean(pageForm, "actionForm", true);
		JSONArray tabs = JSONUtils.getJSONArray(getPageInstance(), "actionForm.tabs"); //获取标签列表
		// With no tabs array the form element is left empty.
		if(tabs==null) return;
		// With one tab no tab strip is built and the form holds the sub-page directly, showing
		// "{loading}" while it loads.
		if(tabs.length()==1) { //只有一个标签
			JSONObject tab = JSONUtils.getJSONObject(tabs, 0);
			JSONUtils.setString(pageForm, "loadingPageId", "{loading}"); //设置加载中页面
			JSONObject subPage = ServiceFactory.getPageService().generatePageElement(pageForm, "subPage");
			//设置子页面ID
			JSONUtils.setString(subPage, "subPageId", JSONUtils.getString(tab, "path"));
			//设置视图事件监听
			if(JSONUtils.getString(getPageInstance(), "actionForm.innerDialog")==null) { //不是嵌入的对话框
				// Only when the form is not an inner dialog, the lone form gets the padding of the
				// stylesheet chain page body, then tabStrip, then tabStripContent, so it is inset
				// like content inside a tab strip.
				pageView.setViewEventListener(new View.ViewEventListener(null) {

					@Override
					public boolean onChildViewCreated(View childView) throws Exception {
						if(JSONUtils.getBoolean(childView.getElementDefinition(), "actionForm")) {
							StyleSheet tabStripStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(pageView.getPageBody().getStyleSheet(), "tabStrip");
							StyleSheet tabStripContentStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(tabStripStyleSheet, "tabStripContent");
							childView.getStyleSheet().setPaddingLeft(tabStripContentStyleSheet.getPaddingLeft()); //左边距
							childView.getStyleSheet().setPaddingTop(tabStripContentStyleSheet.getPaddingTop()); //上边距
							childView.getStyleSheet().setPaddingRight(tabStripContentStyleSheet.getPaddingRight()); //右边距 
							childView.getStyleSheet().setPaddingBottom(tabStripContentStyleSheet.getPaddingBottom()); //下边距
						}
						// Views other than the form keep the default handling.
						return super.onChildViewCreated(childView);
					}
				});
			}
		}
		else { //有多个标签
			// For several tabs, each loop pass adds one bar item and one content pane, so item i
			// and content i both come from tabs[i].
			JSONObject tabStrip = ServiceFactory.getPageService().generatePageElement(pageForm, "tabStrip");
			JSONUtils.setInt(tabStrip, "tabCount", tabs.length()); //标签页数量
			JSONUtils.setString(tabStrip, "wrap", "always");
			//生成标签栏
			JSONObject tabStripBar = ServiceFactory.getPageService().generatePageElement(tabStrip, "tabStrip.Bar");
			JSONUtils.setString(tabStripBar, "wrap", "no");
			JSONObject tabStripBody = ServiceFactory.getPageService().generatePageElement(tabStrip, "tabStrip.Body");
			for(int i=0; i<tabs.length(); i++) {
				JSONObject tab = JSONUtils.getJSONObject(tabs, i);
				//添加切换标签
				JSONObject tabStripItem = ServiceFactory.getPageService().generatePageElement(tabStripBar, "tabStrip.Item");
				JSONUtils.setString(tabStripItem, "wrap", "no");
				JSONObject tabStripItemText = ServiceFactory.getPageService().generatePageElement(tabStripItem, "textView");
				JSONUtils.setString(tabStripItemText, "text", JSONUtils.getString(tab, "name")); //设置标签标题
				JSONUtils.setBoolean(tabStripItemText, "noWrap", true); //不换行
				//生成标签页
				JSONObject tabStripContent = ServiceFactory.getPageService().generatePageElement(tabStripBody, "tabStrip.Content");
				// onTabSelected compares this tabId against "workflowLog".
				JSONUtils.setString(tabStripContent, "tabId", JSONUtils.getString(tab, "id")); //标签ID
				// Only tabs flagged selected mark their pane; which pane shows when none or
				// several are flagged is left to the tab strip.
				if(JSONUtils.getBoolean(tab, "selected")) { //是默认标签
					JSONUtils.setBoolean(tabStripContent, "selected", true);
				}
				JSONUtils.setString(tabStripContent, "loadingPageId", "{loading}"); //设置加载中页面
				JSONObject subPage = ServiceFactory.getPageService().generatePageElement(tabStripContent, "subPage");
				JSONUtils.setString(subPage, "subPageId", JSONUtils.getString(tab, "path")); //子页面ID
			}
		}
	}
	
	@Override
	public void onTabSelected(TabStripContent tabStripContent, int tabIndex) throws Exception {
		// Base tab handling runs first, and only the workflowLog tab triggers the log load.
		super.onTabSelected(tabStripContent, tabIndex);
		if("workflowLog".equals(JSONUtils.getString(tabStripContent.getElementDefinition(), "tabId"))) {
			loadWorkflowLog(tabStripContent);
		}
	}
	
	/**
	 * 加载流程日志
	 * @param tabStripContent
	 * @throws Exception
	 */
	private void loadWorkflowLog(final TabStripContent tabStripContent) throws Exception {
		// The field is set only in the download callback, so this stops requests only after a
		// response has arrived.
		if(workflowLog!=null) return;
		// The response is requested as JSON, and the callback casts it to JSONObject.
		String url = JSONUtils.getString(getPageInstance(), "workflowLogUrl");
		//发起数据请求
		ServiceFactory.getDataService().openRequest(url, DataService.ResponseDataType.JSON, true, false, true, 0, 0, new DataService.DataServiceCallback() {
			
			@Override
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				// The log is stored before the write is scheduled, so the delayed write and later
				// clicks both see it.
				workflowLog = (JSONObject)data;
				// The write is posted 600 ms later on Environment.handler, and any Throwable is
				// only logged, so a failure never reaches the download callback.
				Environment.handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								try {
									writeWorkflowLog(tabStripContent);
								}
								catch (Throwable e) {
									Log.e("ActionPage", "writeWorkflowLog", e);
								}
							}
						}, 600);
			}
		});
	}
	
	/**
	 * 写入流程日志
	 * @param tabStripContent
	 * @throws Exception
	 */
	private void writeWorkflowLog(TabStripContent tabStripContent) throws Exception {
		//查找流程图视图
		final Image[] workflowInstanceDiagram = new Image[1];
		// The callback returns true once a match is held. The one-element array lets the anonymous
		// class hand back the Image whose fieldName is workflowInstanceDiagram.
		tabStripContent.traversalChildView(new View.TraversalViewCallback() {
			
			@Override
			public boolean processView(View view) throws Exception {
				if(view instanceof Image &&
				   "workflowInstanceDiagram".equals(JSONUtils.getString(view.getElementDefinition(), "fieldName"))) {
					workflowInstanceDiagram[0] = (Image)view;
				}
				return workflowInstanceDiagram[0]!=null;
			}
		});
		// The tab must contain such an image, otherwise the null slot throws here. Width and
		// height default to 320 when the log omits them.
		workflowInstanceDiagram[0].setSize(JSONUtils.getInt(workflowLog, "width", 320), JSONUtils.getInt(workflowLog, "height", 320));
		workflowInstanceDiagram[0].setSrc(JSONUtils.getString(workflowLog, "imageUrl"));
		// The image accepts clicks, and its listener sends each click to
		// onClickWorkflowInstanceDiagram and consumes it by returning true.
		workflowInstanceDiagram[0].setSupportTouchActions(View.TOUCH_ACTION_CLICK);
		workflowInstanceDiagram[0].setViewEventListener(new View.ViewEventListener(null) {
			
					@Override
					public boolean onClick(MotionEvent e) throws Exception {
						onClickWorkflowInstanceDiagram(workflowInstanceDiagram[0], e);
						return true;
					}
				});
	}
	
	/**
	 * 点击流程图
	 * @param workflowInstanceDiagram
	 * @param e
	 * @throws Exception
	 */
	private void onClickWorkflowInstanceDiagram(Image workflowInstanceDiagram, MotionEvent e) throws Exception {
		// The inner view's screen origin is subtracted from the raw touch point, and the result is
		// converted to dp to match the log's rectangles. For example, a raw x of 460 px with the
		// image left edge at 100 px gives 360 px, which is 120 dp at 3 px per dp.
		int[] workflowInstanceDiagramLocation = new int[2];
		workflowInstanceDiagram.getInnerView().getLocationOnScreen(workflowInstanceDiagramLocation);
		float x = (float)DimensionUtils.px2dp(getActivity(), e.getRawX()-workflowInstanceDiagramLocation[0]);
		float y = (float)DimensionUtils.px2dp(getActivity(), e.getRawY()-workflowInstanceDiagramLocation[1]);
		JSONArray activities = JSONUtils.getJSONArray(workflowLog, "activities");
		// A null activities array means no iterations. The first rectangle containing the point
		// wins, edges are inclusive, and missing bounds count as 0.
		for(int i=0; i<(activities==null ? 0 : activities.length()); i++) {
			JSONObject activity = JSONUtils.getJSONObject(activities, i);
			if(x>=JSONUtils.getInt(activity, "left", 0) &&
			   x<=JSONUtils.getInt(activity, "right", 0) &&
			   y>=JSONUtils.getInt(activity, "top", 0) &&
			   y<=JSONUtils.getInt(activity, "bottom", 0)) {
				//显示环节
				showActivity(workflowInstanceDiagram, activity, e);
				return;
			}
		}
	}
	
	/**
	 * 显示环节
	 * @param workflowInstanceDiagram
	 * @param activity
	 * @param e
	 * @throws Exception
	 */
	private void showActivity(Image workflowInstanceDiagram, final JSONObject activity, MotionEvent e) throws Exception {
		// The popup bar is anchored at the raw screen point of the click.
		ServiceFactory.getPopupBarService().showPopupBar(workflowInstanceDiagram, new Point((int)e.getRawX(), (int)e.getRawY()), true, new PopupBarService.PopupBarCallback() {

			@Override
			public StyleSheet onGetChildViewStyleSheet(Page page, View view) throws Exception {
				return null;
			}

			@Override
			public void onInitChildView(Page page, View view, int index) throws Exception {
				if(!JSONUtils.getBoolean(view.getElementDefinition(), "menuItem")) return;
				
			}

			@Override
			public void onGenerateBarContentJSON(Page page, boolean isChildBar, JSONObject body) throws Exception {
				// The bar's body is filled with a table describing the clicked activity.
				generateActivityJSON(activity, body);
			}

			@Override
			public void onChildViewCreated(Page page, View childView) throws Exception {
				retrieveActivityChildViewStyleSheet(childView, childView.getStyleSheet());
			}
			
			@Override
			public void onFinish(Page page) throws Exception {
				
			}
		});
	}
	
	/**
	 * 添加环节信息
	 * @param activity
	 * @param body
	 */
	private void generateActivityJSON(JSONObject activity, JSONObject body) {
		// The activityTable flag is what gives this table its 2 dp padding in
		// retrieveActivityChildViewStyleSheet.
		JSONObject activityTable = ServiceFactory.getPageService().generatePageElement(body, "table");
		JSONUtils.setBoolean(activityTable, "activityTable", true);
		JSONArray instances = JSONUtils.getJSONArray(activity, "instances");
		// An activity with instances gets the per-instance table. Otherwise it gets a 3 by 2 table
		// of name, deadline and participants joined by newlines.
		if(instances!=null) { //环节有明细
			generateActivityInstancesJSON(instances, activityTable);
			return;
		}
		JSONUtils.setInt(activityTable, "rows", 3);
		JSONUtils.setInt(activityTable, "cols", 2);
		JSONArray participants = JSONUtils.getJSONArray(activity, "participants");
		generateActivityTableRowJSON("环节名称", JSONUtils.getString(activity, "name"), activityTable, false, false);
		generateActivityTableRowJSON("办理期限", JSONUtils.getString(activity, "deadline"), activityTable, false, false);
		generateActivityTableRowJSON("办\u2002理\u2002人", JSONUtils.join(participants, null, "\n"), activityTable, false, false);
	}
	
	/**
	 * 为环节添加实例信息
	 * @param instances
	 * @param activityTable
	 */
	private void generateActivityInstancesJSON(JSONArray instances, JSONObject activityTable) {
		// Each instance takes five rows of two cells. Instances are written in reverse array
		// order, so index 0 comes last.
		JSONUtils.setInt(activityTable, "rows", instances.length()*5);
		JSONUtils.setInt(activityTable, "cols", 2);
		for(int i=instances.length()-1; i>=0; i--) {
			JSONObject instance = JSONUtils.getJSONObject(instances, i);
			boolean closed = JSONUtils.getBoolean(instance, "closed");
			String participants = null;
			JSONArray workItems = JSONUtils.getJSONArray(instance, "workItems");
			// Every instance must carry workItems, because unlike transactLogs it is not
			// null-checked.
			for(int j=0; j<workItems.length(); j++) {
				JSONObject workItem = JSONUtils.getJSONObject(workItems, j);
				// The first participant starts the text and every later line is prefixed with a
				// newline. For example, work item A with one log (t1, f1) followed by work item B
				// gives "A\nt1 f1\nB".
				participants = (participants==null ? "" : participants + "\n") + JSONUtils.getString(workItem, "participant");
				JSONArray transactLogs = JSONUtils.getJSONArray(workItem, "transactLogs");
				for(int k=0; k<(transactLogs==null ? 0 : transactLogs.length()); k++) {
					JSONObject transactLog = JSONUtils.getJSONObject(transactLogs, k);
					participants += "\n" + JSONUtils.getString(transactLog, "time") + " " + JSONUtils.getString(transactLog, "forwards");
				}
			}
			// Every row of a closed instance is flagged closed, which later gives its text the
			// closed-row colour.
			generateActivityTableRowJSON("发\u2002送\u2002人", JSONUtils.getString(instance, "previousParticipant"), activityTable, closed, false);
			generateActivityTableRowJSON("送达时间", JSONUtils.getString(instance, "created"), activityTable, closed, false);
			generateActivityTableRowJSON("办理期限", JSONUtils.getString(instance, "deadline"), activityTable, closed, false);
			generateActivityTableRowJSON("办理方式", JSONUtils.getString(instance, "transactMode"), activityTable, closed, false);
			// groupEnd goes on the last row of each instance except index 0, which is written
			// last, so separators fall between instance groups and none follows the final one.
			generateActivityTableRowJSON("办\u2002理\u2002人", participants, activityTable, closed, i!=0);
		}
	}
	
	/**
	 * 为表格添加行
	 * @param label
	 * @param text
	 * @param activityTable
	 * @param closed
	 * @param closeGroup
	 */
	private void generateActivityTableRowJSON(String label, String text, JSONObject activityTable, boolean closed, boolean closeGroup) {
		// Each row holds a label cell with ":" appended and the label flag, then a value cell.
		JSONObject tableRow = ServiceFactory.getPageService().generatePageElement(activityTable, "tableRow");
		if(closed) {
			JSONUtils.setBoolean(tableRow, "closed", true);
		}
		JSONObject tableCell = ServiceFactory.getPageService().generatePageElement(tableRow, "tableCell");
		if(closeGroup) {
			JSONUtils.setBoolean(tableCell, "groupEnd", true);
		}
		JSONObject tableCellText = ServiceFactory.getPageService().generatePageElement(tableCell, "textView");
		JSONUtils.setString(tableCellText, "text", label + ":");
		JSONUtils.setBoolean(tableCellText, "label", true);
		tableCell = ServiceFactory.getPageService().generatePageElement(tableRow, "tableCell");
		if(closeGroup) {
			JSONUtils.setBoolean(tableCell, "groupEnd", true);
		}
		tableCellText = ServiceFactory.getPageService().generatePageElement(tableCell, "textView");
		// Null or empty values show as "-".
		JSONUtils.setString(tableCellText, "text", text==null || text.isEmpty() ? "-" : text);
	}
	
	/**
	 * 检索环节图片子视图样式表
	 * @param childView
	 * @param styleSheet
	 * @throws Exception
	 */
	private void retrieveActivityChildViewStyleSheet(View childView, StyleSheet styleSheet) throws Exception {
		// Every popup TextView gets 11 as font size.
		if(childView instanceof TextView) {
			styleSheet.setFontSize(11);
			// This relies on text views sitting in a cell inside a row, so the grandparent is the
			// row carrying the closed flag.
			View tableRow = childView.getParentView().getParentView();
			if(JSONUtils.getBoolean(tableRow.getElementDefinition(), "closed")) {
				styleSheet.setFontColor(new StyleSheet.StyleMap<>(Color.rgb(0x3F, 0x7F, 0x5F)));
			}
		}
		// The else-if chain applies one rule per view. activityTable gets 2 dp padding, label is
		// bold, and groupEnd cells get 8 dp bottom padding plus a 1 dp bottom border.
		if(JSONUtils.getBoolean(childView.getElementDefinition(), "activityTable")) {
			int p = DimensionUtils.dp2px(getActivity(), 2d);
			styleSheet.setPaddingLeft(p);
			styleSheet.setPaddingTop(p);
			styleSheet.setPaddingRight(p);
			styleSheet.setPaddingBottom(p);
		}
		else if(JSONUtils.getBoolean(childView.getElementDefinition(), "label")) {
			styleSheet.setFontBold(true);
		}
		else if(JSONUtils.getBoolean(childView.getElementDefinition(), "groupEnd")) {
			styleSheet.setPaddingBottom(DimensionUtils.dp2px(getActivity(), 8d));
			styleSheet.setBorderBottomWidth(DimensionUtils.dp2px(getActivity(), 1d));
			styleSheet.setBorderBottomColor(new StyleSheet.StyleMap<>(Color.rgb(0xF8, 0xF8, 0xF8)));
		}
	}
}
