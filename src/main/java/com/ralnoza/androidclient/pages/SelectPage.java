/*
 * Lets the user pick one or several values for a form field from one of three sources: a tree
 * whose children are fetched on demand, paged records of a server data view, or a fixed delimited
 * list. init reads the selection definition, chooses the mode, seeds earlier selections from the
 * form and registers back-key and child-view listeners. When the selectItems and selectedItems
 * record lists are created, data hooks are installed and the first rows are written. Every mode
 * fills selectItems through resetSelectItems and writeItems, whose records hold only an itemIndex
 * that the field hooks resolve through getItem. Clicks change selectedItemsJson, and the OK link
 * writes it back into the form and closes the activity.
 */
package com.ralnoza.androidclient.pages;

import android.util.Log;
import android.view.KeyEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;
import com.ralnoza.androidclient.view.Form;
import com.ralnoza.androidclient.view.FormField;
import com.ralnoza.androidclient.view.Link;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.RecordField;
import com.ralnoza.androidclient.view.RecordList;
import com.ralnoza.androidclient.view.ScrollView;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectPage extends Page {
	
	/**
	 * Index of the next record writeItems will emit. resetSelectItems sets it to 0, and each batch
	 * raises it by the batch size, so it can end up past the record count.
	 */
	private int itemOffset = 0; 	//写入项目的偏移量
	
	private final int SELECT_TYPE_TREE = 0; //树选择
	private final int SELECT_TYPE_VIEW = 1; //数据视图选择
	private final int SELECT_TYPE_LIST = 2; //列表选择
	
	/**
	 * Holds at most one item in single-select mode, because onClickItem and resetSelectItems
	 * remove entry 0 first. In multi-select mode it is seeded by initSelectedItemsJson, grows
	 * through appendSelectedItem and shrinks through onClickSelectedItem. The itemIndex of each
	 * selectedItems record indexes this array.
	 */
	private JSONArray selectedItemsJson = new JSONArray(); //当前选择项目JSON对象列表
	private int selectType; //选择类型:0-树选择，1-数据视图选择，2-列表选择
	private JSONObject selectDefinition; //选择定义
	/**
	 * Null means the root's children are listed. Each segment is a zero-based child index, while
	 * list row i shows child i-1 because row 0 is reserved. Example: clicking row 3 under path "1"
	 * gives "1/2".
	 */
	private String treeNodePath; //树选择路径，以“/”分隔的indexPath，如0/1/2/3
	private boolean multiSelect; //是否多选
	/**
	 * Number of the next server page to request. It starts at 1 and is raised after each page is
	 * written.
	 */
	private int dataViewCurrentPage = 1; //数据视图当前页码
	/**
	 * Read only from the response for page 1.
	 */
	private int dataViewPageCount; //数据视图总页数
	
	/**
	 * Row highlighted in selectItems. It is cleared on every rewrite so an old row is not
	 * un-highlighted later.
	 */
	private View currentView; //当前选中视图
	private View currentSelectedView; //当前选中的已选项视图
	private RecordList selectItems; //选择项列表
	private RecordList selectedItems;	//选定项列表
	
	public SelectPage(int pageId, String pageUrl, JSONObject definition, JSONObject initData) {
		super(pageId, pageUrl, definition, initData);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	public void init(final Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		selectDefinition = (JSONObject) getParameter("selectDefinition");
		multiSelect = JSONUtils.getBoolean(selectDefinition, "multiSelect");
		String tempSelectType = JSONUtils.getString(selectDefinition, "type");
		// Any type other than "view" or "list", including a missing one, falls back to tree
		// selection.
		selectType = SELECT_TYPE_TREE;
		if("view".equals(tempSelectType)) {
			//数据视图选择
			selectType = SELECT_TYPE_VIEW;
		}
		else if("list".equals(tempSelectType)) {
			//列表选择
			selectType = SELECT_TYPE_LIST;
		}
		if(selectType==SELECT_TYPE_TREE) {
			//树选择
			JSONObject rootNode = JSONUtils.getJSONObject(selectDefinition, "rootNode");
			JSONUtils.setBoolean(rootNode, "root", true);
		}
		// Runs after multiSelect is read, because initSelectedItemsJson does nothing unless
		// multi-select is on.
		initSelectedItemsJson(); //初始化当前已选选项列表
		//添加活动事件监听者
		activity.addActivityEventListener(new Activity.ActivityEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.ActivityEventListener#onKeyDown(int, android.view.KeyEvent)
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
				boolean success = false;
				// In tree mode below the root, Back moves up one level and the key is consumed.
				// Example: "0/2" becomes "0", and "0" becomes null. At the root, success stays
				// false, so the key goes to the default handling.
				if(keyCode==KeyEvent.KEYCODE_BACK) { 
					if(selectType==SELECT_TYPE_TREE && treeNodePath!=null) {
						//返回上级
						int last = treeNodePath.lastIndexOf('/');
						writeTree(last==-1 ? null : treeNodePath.substring(0, last));
						
						success = true;
					}
				}
				return success;
			}
		});
		//添加视图事件监听者
		pageView.setViewEventListener(new View.ViewEventListener(null) {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onChildViewCreated(com.ralnoza.androidclient.view.View)
			 */
			public boolean onChildViewCreated(View childView) throws Exception {
				// The title text view gets the definition's title rather than its own text.
				if(childView instanceof com.ralnoza.androidclient.view.TextView && "title".equals(JSONUtils.getString(childView.getElementDefinition(), "fieldName"))) { //选择标题视图
					((com.ralnoza.androidclient.view.TextView)childView).setText(JSONUtils.getString(selectDefinition, "title"), true);
				}
				else if(childView instanceof RecordList && "selectItems".equals(((RecordList)childView).getRecordListName())) { //选择项列表
					onSelectItemsCreated((RecordList)childView);
				}
				else if(childView instanceof RecordList && "selectedItems".equals(((RecordList)childView).getRecordListName())) { //已选项列表
					onSelectedItemsCreated((RecordList)childView);
				}
				else if(childView instanceof Link && "展开下级列表".equals(JSONUtils.getString(childView.getElementDefinition(), "linkName"))) { //“..”项
					// itemIndex is read from selectItems.getRecordData() while the link's row is
					// being created.
					int itemIndex = JSONUtils.getInt(selectItems.getRecordData(), "itemIndex", 0);
					// The expand link is removed on row 0 at the top level and on any child row
					// whose node reports no child nodes.
					if((itemIndex==0 && treeNodePath==null) || //顶级
					   (itemIndex!=0 && !JSONUtils.getBoolean(getItem(itemIndex), "hasChildNodes"))) { //无下级节点
						//隐藏
						childView.removeFromParentView();
					}
				}
				// Delegating keeps the default handling for every child view, including those
				// handled above.
				return super.onChildViewCreated(childView);
			}
		});
	}
	
	/**
	 * 选择项列表创建完毕
	 * @param selectItems
	 * @throws Exception
	 */
	private void onSelectItemsCreated(RecordList selectItems) throws Exception {
		// Stored before anything else, because the field hooks, writeItems and the navigation
		// methods all read this field.
		this.selectItems = selectItems;
		if(selectType!=SELECT_TYPE_VIEW) {
			//树选择、列表选择
			this.selectItems.setUnlazyLoadRecordCount(JSONUtils.getInt(this.selectItems.getElementDefinition(), "recordCount", 15));
		}
		if(this.selectItems.getParentView() instanceof ScrollView) {
			ScrollView scrollView = (ScrollView)this.selectItems.getParentView();
			// Tree and list rows are written in one batch of up to 1000, so both pull gestures are
			// turned off. Data-view mode keeps load-more so it can fetch the next server page.
			if(selectType!=SELECT_TYPE_VIEW) {
				//树选择、列表选择
				scrollView.setPullToRefresh(false);
				scrollView.setPullToLoadMore(false);
			}
			scrollView.setScrollEventListener(new ScrollView.ScrollEventListener() {
				/* (non-Javadoc)
				 * @see com.ralnoza.androidclient.view.ScrollView.ScrollEventListener#onLoadMore()
				 */
				public boolean onLoadMore() throws Exception {
					// Scrolling loads another server page only in data-view mode. Returning false
					// lets the scroll view close its load-more bar, so the next page can be pulled.
					if(selectType==SELECT_TYPE_VIEW) {
						//数据视图选择加载更多
						writeDataView();
					}
					return false;
				}
			});
		}
		//选择项列表数据扩展
		this.selectItems.setRecordList(new com.ralnoza.androidclient.recordlists.RecordList(selectItems) {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetFieldValue(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.RecordField)
			 */
			public Object onGetFieldValue(JSONObject record, String fieldName, RecordField recordField) throws Exception {
				// A record carries only its itemIndex. Each field value is looked up through
				// getItem, so the same index means a different item after the path or the data
				// changes.
				int itemIndex = JSONUtils.getInt(record, "itemIndex", 0);
				// Below the root, row 0 leads upward and its name is forced to "..". At the root,
				// the same row shows the root node itself.
				if(itemIndex==0 && treeNodePath!=null && "name".equals(fieldName)) { //“..”项的名称
					return "..";
				}
				JSONObject item = getItem(itemIndex);
				if(selectType==SELECT_TYPE_VIEW && "name".equals(fieldName)) { //数据视图选择项标题
					return getDataViewItemName(item);
				}
				if("icon".equals(fieldName)) {
					JSONObject icon = new JSONObject();
					// In tree mode the icon comes from the node's own icon field. Other modes use
					// the definition's shared recordIcon. The value is wrapped as an object with a
					// src key.
					JSONUtils.setString(icon, "src", selectType==SELECT_TYPE_TREE ? JSONUtils.getString(item, fieldName) : JSONUtils.getString(selectDefinition, "recordIcon"));
					return icon;
				}
				// writeList stores each label under "title", so in list mode "name" is mapped to
				// that key. Every other field is read under its own name.
				return JSONUtils.getString(item, selectType==SELECT_TYPE_LIST && "name".equals(fieldName) ? "title" : fieldName);
			}
			
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetLinkHref(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.Link)
			 */
			public String onGetLinkHref(JSONObject record, String linkName, Link link) throws Exception {
				if("选中选项".equals(linkName)) {
					// The select link's href is the row's itemIndex as text. onClick turns it back
					// into an index.
					return JSONUtils.getString(record, "itemIndex");
				}
				return super.onGetLinkHref(record, linkName, link);
			}
		});
		// The first rows are written as soon as the list exists. Tree mode starts from the current
		// path, which is null on entry, meaning the root.
		if(selectType==SELECT_TYPE_TREE) {
			//树选择
			writeTree(treeNodePath);
		}
		else if(selectType==SELECT_TYPE_VIEW) {
			//数据视图选择
			writeDataView();
		}
		else if(selectType==SELECT_TYPE_LIST) {
			writeList();
		}
	}
	
	/**
	 * 获取数据视图选择项标题
	 * @param item
	 * @return
	 */
	private String getDataViewItemName(JSONObject item) {
		// The label joins the item's values for each parameter field whose form field is visible.
		// In multi-select mode, parameter 0 is skipped.
		JSONArray parameters = JSONUtils.getJSONArray(selectDefinition, "parameters");
		List<String> selectedValues = new ArrayList<String>();
		for(int j = (multiSelect ? 1 : 0); j<parameters.length(); j++) { //第一个参数为多选被选对象
			JSONObject parameter = JSONUtils.getJSONObject(parameters, j);
			String fieldName = JSONUtils.getString(parameter, "field");
			if(fieldName==null || fieldName.equals("")) continue;
			// In hiddenField, 0 means not yet checked, 1 means hidden and -1 means shown.
			int hiddenField = JSONUtils.getInt(parameter, "hiddenField", 0);
			if(hiddenField==0) {
				//没有判断_隐藏字段_状态
				Form form = (Form)getParameter("form");
				String name = JSONUtils.getString(parameter, "name");
				// A parameter counts as hidden when it has no name or when the form has no
				// FormField under that name. The result is cached in the parameter object, so the
				// form is asked only once per parameter.
				hiddenField = (name==null || name.equals("") || !(form.getField(name) instanceof FormField)) ? 1 : -1;
				JSONUtils.setInt(parameter, "hiddenField", hiddenField);
			}
			if(hiddenField!=1) {
				String value = JSONUtils.getString(item, fieldName);
				if(value!=null && !value.equals("")) {
					selectedValues.add(value);
				}
			}
		}
		// Example: the values A, B and C give "A [B, C]". A single value gives "A", and no values
		// give an empty string.
		if(selectedValues.isEmpty()) {
			return "";
		}
		if(selectedValues.size()==1) {
			return selectedValues.get(0);
		}
		String itemName = selectedValues.get(0) + " [";
		for(int j = 1; j<selectedValues.size(); j++) {
			itemName += (j==1 ? "" : ", ") + selectedValues.get(j);
		}
		return itemName + "]";
	}
	
	/**
	 * 已选项列表创建完毕
	 * @param selectedItems
	 * @throws Exception
	 */
	private void onSelectedItemsCreated(RecordList selectedItems) throws Exception {
		this.selectedItems = selectedItems;
		// The list's container is hidden while nothing is selected. appendSelectedItem shows it
		// again on the first addition.
		if(selectedItemsJson.length()==0) {
			//没有已选项
			this.selectedItems.getParentView().setVisibility(android.view.View.GONE);
		}
		//已选项列表数据扩展
		this.selectedItems.setRecordList(new com.ralnoza.androidclient.recordlists.RecordList(selectedItems) {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.recordlists.RecordList#onGetFieldValue(org.json.JSONObject, java.lang.String, com.ralnoza.androidclient.view.RecordField)
			 */
			public Object onGetFieldValue(JSONObject record, String fieldName, RecordField recordField) {
				int itemIndex = JSONUtils.getInt(record, "itemIndex", 0);
				// Unlike selectItems, itemIndex here points straight into selectedItemsJson.
				JSONObject item = JSONUtils.getJSONObject(selectedItemsJson, itemIndex);
				if(selectType==SELECT_TYPE_VIEW && "name".equals(fieldName)) { //数据视图选择项标题
					return getDataViewItemName(item);
				}
				return JSONUtils.getString(item, selectType==SELECT_TYPE_LIST && "name".equals(fieldName) ? "title" : fieldName);
			}
		});
		// Starting at 0 writes every selection that initSelectedItemsJson restored.
		writeSelectedItems(0); //写入已选列表
	}
	
	/**
	 * 写入树选择路径
	 * @param itemIndex
	 * @throws Exception
	 */
	private void writeTree(int itemIndex) throws Exception {
		// At the root, row 0 has no level above it, so the click does nothing.
		if(itemIndex==0 && treeNodePath==null) {
			//顶级，不能返回
			return;
		}
		// Row 0 moves up by dropping the last path segment. Any other row descends into child
		// itemIndex-1.
		if(itemIndex==0) {
			//返回上级
			int last = treeNodePath.lastIndexOf('/');
			treeNodePath = last==-1 ? null : treeNodePath.substring(0, last);
		}
		else {
			//进入下级
			String nodePath = (treeNodePath==null ? "" : treeNodePath + "/") + (itemIndex - 1);
			JSONObject node = getItem(itemIndex);
			JSONArray childNodes = JSONUtils.getJSONArray(node, "childNodes");
			// Children not yet fetched are requested, and the method returns without changing
			// treeNodePath. The load callback calls writeTree(nodePath) once the data arrives.
			if(childNodes==null) {
				//下级列表未加载
				loadChildTreeNodes(nodePath, node);
				return;
			}
			treeNodePath = nodePath;
		}
		// The String overload re-renders the list for the updated path.
		writeTree(treeNodePath);
	}

	/**
	 * 写入树选择
	 * @param treeNodePath
	 */
	private void writeTree(String treeNodePath) {
		// The field is set first, because getTreeNode below walks this path.
		this.treeNodePath = treeNodePath;
		resetSelectItems();
		JSONArray childNodes = JSONUtils.getJSONArray(getTreeNode(false), "childNodes");
		// Row count is the child count plus one for row 0. Example: a node with 4 children gives 5
		// rows, indexes 0 to 4.
		selectItems.setRecordCount((childNodes==null ? 0 : childNodes.length()) + 1); //第一项“..”
		try {
			// A batch of 1000 writes every row of a level in one call, for up to 999 children.
			// Errors are logged rather than thrown, because this method is also reached from
			// posted Runnables and the back key.
			writeItems(1000); //写入项目
		} catch (Throwable e) {
			Log.e("SelectPage", "writeItems", e);
		}
	}
	
	/**
	 * 写入数据视图列表
	 * @throws Exception
	 */
	private void writeDataView() throws Exception {
		// Stops once every page has been written. Example: with a pageCount of 3, the counter
		// reaches 4 after page 3 and later load-more calls return here. Page 1 always passes,
		// because the page count is not known before it is loaded.
		if(dataViewCurrentPage!=1 && dataViewCurrentPage>dataViewPageCount) {
			return;
		}
		String viewDataUrl = JSONUtils.getString(selectDefinition, "viewDataUrl");
		// Placeholders are filled from the form and the activity. Then '?' or '&' is appended,
		// depending on whether the URL already has a query, so the paging parameters can follow.
		viewDataUrl = StringUtils.fillParameters(viewDataUrl, true, (Form)getParameter("form"), getActivity(), null) + (viewDataUrl.indexOf('?')==-1 ? '?' : '&');
		viewDataUrl += "pageRows=" + JSONUtils.getInt(selectItems.getElementDefinition(), "recordCount", 15);
		// For later pages, the record and page counts already known are sent back. Page 1 omits
		// them.
		viewDataUrl += (dataViewCurrentPage==1 ? "" : "&viewPackage.recordCount=" + (selectItems.getRecordCount()));
		viewDataUrl += (dataViewCurrentPage==1 ? "" : "&viewPackage.pageCount=" + (dataViewPageCount));
		viewDataUrl += "&viewPackage.curPage=" + dataViewCurrentPage;
		// Progress is reported as 0.05 now, 0.2 when the response starts and 0.99 when data
		// arrives, and it is completed in onEnd.
		getActivity().updatePageLoadProgress(0.05F, true, false, 0); //进度0.05
		ServiceFactory.getDataService().openRequest(viewDataUrl, DataService.ResponseDataType.JSON, true, false, dataViewCurrentPage==1, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, final Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				getActivity().updatePageLoadProgress(0.99F, false, false, 0); //进度0.99
				Environment.handler.post(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						// Downloaded data is written as the next page. onDataUpdated below instead
						// restarts from page 1.
						writeDataView((JSONObject)data, false);
					}
				});
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataUpdated(java.lang.String, java.lang.Object, java.lang.String)
			 */
			public void onDataUpdated(String url, final Object data, String owner) throws Exception {
				super.onDataUpdated(url, data, owner);
				Environment.handler.post(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						writeDataView((JSONObject)data, true);
					}
				});
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onResponseStart(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, int)
			 */
			public void onResponseStart(HttpUtils.HttpResponse response, int total) throws Exception {
				super.onResponseStart(response, total);
				getActivity().updatePageLoadProgress(0.2F, false, false, 0); //进度0.2
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onEnd(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, boolean, boolean, boolean)
			 */
			public void onEnd(HttpUtils.HttpResponse response, boolean redirected, boolean failed, boolean canceled) throws Exception {
				super.onEnd(response, redirected, failed, canceled);
				getActivity().updatePageLoadProgress(0.0F, false, true, 500); //完成
			}
		});
	}
	
	/**
	 * 写入数据视图列表
	 * @param data
	 * @param updated
	 */
	private void writeDataView(JSONObject data, boolean updated) {
		// Refreshed data sets the page back to 1 and clears the rows, so the branch below replaces
		// the cached records instead of appending to them.
		if(updated) {
			//数据已更新，从第一页重新写入
			dataViewCurrentPage = 1;
			resetSelectItems();
		}
		if(dataViewCurrentPage==1) {
			// Page 1 sets the page and record totals and replaces viewRecords.
			dataViewPageCount = JSONUtils.getInt(data, "pageCount", 1);
			selectItems.setRecordCount(JSONUtils.getInt(data, "recordCount", 0));
			JSONUtils.setJSONArray(selectDefinition, "viewRecords", JSONUtils.getJSONArray(data, "records"));
		}
		else {
			// Later pages are appended to the same array, so getItem indexes stay continuous.
			// Example: with 15 rows per page, page 2 fills indexes 15 to 29.
			JSONArray allRecords = JSONUtils.getJSONArray(selectDefinition, "viewRecords");
			JSONUtils.concatJSONArray(allRecords, JSONUtils.getJSONArray(data, "records"));
		}
		try {
			// Writes at most one page's worth of rows, starting at itemOffset.
			writeItems(JSONUtils.getInt(selectItems.getElementDefinition(), "recordCount", 15)); //写入视图列表
		} catch (Throwable e) {
			Log.e("SelectPage", "writeItems", e);
		}
		// Raised only after writing, so the counter always names the page to request next.
		dataViewCurrentPage++;
	}
	
	/**
	 * 写入列表
	 */
	private void writeList() {
		String itemsText = JSONUtils.getString(selectDefinition, "itemsText");
		// Items come from the definition's itemsText, then from the field instance's itemsText,
		// then from the value of the form field named by source. A failure while reading that last
		// source leaves the text null.
		if(itemsText==null) { //字段列表
			itemsText = JSONUtils.getString(((FormField)getParameter("formField")).getFieldInstance(), "itemsText");
			if(itemsText==null) {
				//数据源字段列表
				String fieldName = JSONUtils.getString(selectDefinition, "source");
				try {
					itemsText = ((Form)getParameter("form")).getFieldStringValue(fieldName);
				}
				catch(Throwable e) {}
			}
		}
		if(itemsText==null || "".equals(itemsText)) {
			//没有选择项
			return;
		}
		// NUL characters count as commas. Each entry is "title|value" or a single word. Example:
		// "Red|r,Green" gives a title of Red with value r, and Green with value Green. For
		// "A|B|C", the title is A and the value is C.
		String[] items = itemsText.replaceAll("\0", ",").split(",");
		JSONArray listItems = new JSONArray();
		for(int i = 0; i<items.length; i++) {
			String[] values = items[i].split("\\|");
			JSONObject item = new JSONObject();
			JSONUtils.setString(item, "value", values[values.length-1]);
			JSONUtils.setString(item, "title", values[0]);
			listItems.put(item);
		}
		// The count is set before writeItems, which stops at it.
		selectItems.setRecordCount(items.length);
		JSONUtils.setJSONArray(selectDefinition, "listItems", listItems);
		try {
			writeItems(1000); //写入选项列表
		} catch (Throwable e) {
			Log.e("SelectPage", "writeItems", e);
		}
	}
	
	/**
	 * 加载下级树节点
	 * @param nodePath
	 * @param treeNode
	 * @throws Exception
	 */
	private void loadChildTreeNodes(final String nodePath, final JSONObject treeNode) throws Exception {
		String listChildNodesUrl = JSONUtils.getString(selectDefinition, "listChildNodesUrl");
		String selectNodeTypes = JSONUtils.getString(selectDefinition, "selectNodeTypes");
		// parentNodeId comes from the node's id, and selectNodeTypes is added only when the
		// definition has it. The first parameter is joined with '?' or '&', depending on whether
		// the URL already contains a '?'.
		listChildNodesUrl += (listChildNodesUrl.lastIndexOf("?")==-1 ? "?" : "&") + "parentNodeId=" + JSONUtils.getString(treeNode, "id") + (selectNodeTypes==null ? "" : "&selectNodeTypes=" +selectNodeTypes);
		getActivity().updatePageLoadProgress(0.05F, true, false, 0); //进度0.05
		ServiceFactory.getDataService().openRequest(listChildNodesUrl, DataService.ResponseDataType.JSON, true, false, true, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataDownloaded(java.lang.String, java.lang.Object, java.lang.String, boolean)
			 */
			public void onDataDownloaded(String url, Object data, String owner, boolean isCached) throws Exception {
				super.onDataDownloaded(url, data, owner, isCached);
				getActivity().updatePageLoadProgress(0.99F, false, false, 0); //进度0.99
				// Children are stored on the node object inside the definition's tree. Later
				// visits find them there, so writeTree(int) does not fetch them again.
				JSONUtils.setJSONArray(treeNode, "childNodes", (JSONArray)data);
				Environment.handler.post(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						//写入路径
						writeTree(nodePath);
					}
				});
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onDataUpdated(java.lang.String, java.lang.Object, java.lang.String)
			 */
			public void onDataUpdated(String url, Object data, String owner) throws Exception {
				super.onDataUpdated(url, data, owner);
				// Refreshed children overwrite the stored array and the level is drawn again.
				JSONUtils.setJSONArray(treeNode, "childNodes", (JSONArray)data);
				Environment.handler.post(new Runnable() {
					/* (non-Javadoc)
					 * @see java.lang.Runnable#run()
					 */
					public void run() {
						//写入路径
						writeTree(nodePath);
					}
				});
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onResponseStart(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, int)
			 */
			public void onResponseStart(HttpUtils.HttpResponse response, int total) throws Exception {
				super.onResponseStart(response, total);
				getActivity().updatePageLoadProgress(0.2F, false, false, 0); //进度0.2
			}
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onEnd(com.ralnoza.androidclient.util.HttpUtils.HttpResponse, boolean, boolean, boolean)
			 */
			public void onEnd(HttpUtils.HttpResponse response, boolean redirected, boolean failed, boolean canceled) throws Exception {
				super.onEnd(response, redirected, failed, canceled);
				getActivity().updatePageLoadProgress(0.0F, false, true, 500); //完成
			}
		});
	}
	
	/**
	 * 重置选择项列表
	 */
	private void resetSelectItems() {
		//清除当前已选项
		if(!multiSelect && selectedItemsJson.length()>0) {
			// In single-select mode, the selection is dropped whenever the list is rewritten.
			// Multi-select keeps its selections.
			selectedItemsJson.remove(0);
		}
		currentView = null;
		// Offset, records and scroll position all go back to the start, so the next writeItems
		// begins at index 0.
		itemOffset = 0; //写入项目的偏移量
		selectItems.setRecordCount(0);
		selectItems.clearRecordData();
		if(selectItems.getParentView() instanceof ScrollView) {
			ScrollView scrollView = (ScrollView)selectItems.getParentView();
			scrollView.setScrollX(0, 0);
			scrollView.setScrollY(0, 0);
		}
	}
	
	/**
	 * 写入项目
	 * @param maxCount
	 * @throws Exception
	 */
	private void writeItems(int maxCount) throws Exception {
		// Nothing is left to write once the offset reaches the record count.
		if(itemOffset >= selectItems.getRecordCount()) {
			return;
		}
		JSONObject recordListData = selectItems.getRecordList().generateRecordListData(selectItems.getRecordCount());
		// Example: with a count of 40, an offset of 15 and a batch size of 15, records 15 to 29
		// are added and the offset becomes 30.
		for(int i = itemOffset; i<Math.min(selectItems.getRecordCount(), itemOffset + maxCount); i++) {
			JSONObject record = selectItems.getRecordList().addRecordData(recordListData); //生成并添加项目数据
			JSONUtils.setInt(record, "itemIndex", i);
		}
		//加载项目数据
		selectItems.loadMore(recordListData, false);
		// The offset rises by the batch size, not by the rows written, so after the last batch it
		// can pass the count. The guard above then treats the list as complete.
		itemOffset += maxCount;
	}
	
	/**
	 * 写入已选项目
	 * @param startIndex
	 * @throws Exception
	 */
	private void writeSelectedItems(int startIndex) throws Exception {
		// appendSelectedItem passes the newest index, so only that row is added. Passing 0 writes
		// all of them.
		if(startIndex >= selectedItemsJson.length()) {
			return;
		}
		// The count always reflects the full selection, even when only the newest row is appended.
		selectedItems.setRecordCount(selectedItemsJson.length());
		JSONObject recordListData = selectedItems.getRecordList().generateRecordListData(selectedItemsJson.length());
		for(int i = startIndex; i<selectedItemsJson.length(); i++) {
			JSONObject record = selectedItems.getRecordList().addRecordData(recordListData); //生成并添加项目数据
			JSONUtils.setInt(record, "itemIndex", i);
		}
		//加载项目数据
		selectedItems.loadMore(recordListData, false);
	}
	
	/**
	 * 获取项目
	 * @param itemIndex
	 * @return
	 */
	private JSONObject getItem(int itemIndex) {
		if(selectType==SELECT_TYPE_TREE) {
			// In tree mode, index 0 is the parent of the current level, or the root at the top,
			// and index i is child i-1. Data-view and list modes index their cached arrays
			// directly.
			return itemIndex==0 ? getTreeNode(true) : JSONUtils.getJSONObject(JSONUtils.getJSONArray(getTreeNode(false), "childNodes"), itemIndex - 1);
		}
		else if(selectType==SELECT_TYPE_VIEW) {
			return JSONUtils.getJSONObject(JSONUtils.getJSONArray(selectDefinition, "viewRecords"), itemIndex);
		}
		else if(selectType==SELECT_TYPE_LIST) {
			return JSONUtils.getJSONObject(JSONUtils.getJSONArray(selectDefinition, "listItems"), itemIndex);
		}
		return null;
	}
	
	/**
	 * 获取树节点
	 * @param getParentNode
	 * @return
	 */
	private JSONObject getTreeNode(boolean getParentNode) {
		// Walks from the root through each segment's childNodes entry. With getParentNode set, it
		// stops one level short. Example: for the path "0/2", false gives root child 0's child 2,
		// and true gives root child 0. A null path returns the root either way.
		JSONObject node = JSONUtils.getJSONObject(selectDefinition, "rootNode");
		if(treeNodePath==null) {
			return node;
		}
		String[] nodesIndex = treeNodePath.split("/"); //分解路径
		for(int i = 0; i<nodesIndex.length - (getParentNode ? 1 : 0); i++) {
			node = JSONUtils.getJSONObject(JSONUtils.getJSONArray(node, "childNodes"), Integer.parseInt(nodesIndex[i]));
		}
		return node;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#onClick(com.ralnoza.androidclient.view.View, java.lang.String)
	 */
	public void onClick(View view, String execute) throws Exception {
		String linkName = JSONUtils.getString(view.getElementDefinition(), "linkName");
		if("确定".equals(linkName)) {
			//确定
			doOk();
		}
		else if("展开下级列表".equals(linkName)) {
			//展开下级列表
			writeTree(Integer.parseInt(((Link)view.findParentView(Link.class, false)).getHref()));
		}
		else if("选中选项".equals(linkName)) {
			RecordList rl = (RecordList)view.findParentView(RecordList.class, false);
			// The list the click came from decides the action: selecting an item in selectItems,
			// or removing an entry from selectedItems.
			if(rl==selectItems) {
				//选中选项
				int itemIndex = Integer.parseInt(execute);
				onClickItem(view, itemIndex);
			}
			else {
				//删除已选项
				onClickSelectedItem(view);
			}
		}
		else {
			super.onClick(view, execute);
		}
	}
	
	/**
	 * 确定
	 * @throws Exception 
	 */
	private void doOk() throws Exception {
		Form form = (Form)getParameter("form");
		// Separator defaults to a comma. It must match the one initSelectedItemsJson splits on, so
		// values can round-trip.
		String separator = JSONUtils.getString(selectDefinition, "separator");
		if(separator==null) separator = ",";
		JSONArray parameters = JSONUtils.getJSONArray(selectDefinition, "parameters");
		for(int i = 0; i<parameters.length(); i++) {
			JSONObject parameter = JSONUtils.getJSONObject(parameters, i);
			String name = JSONUtils.getString(parameter, "name");
			if(name==null || name.equals("")) continue;
			String field = JSONUtils.getString(parameter, "field");
			String value = "";
			for(int j = 0; j<selectedItemsJson.length(); j++) {
				// Each named parameter gets one value per selected item, joined by the separator.
				// Example: items with ids 3 and 7 and field "id" give "3,7". A parameter with no
				// field repeats its defaultValue for each item. With nothing selected, the form
				// field is set to an empty string.
				String v = field==null ? JSONUtils.getString(parameter, "defaultValue") : JSONUtils.getString(JSONUtils.getJSONObject(selectedItemsJson, j), field);
				value += (j==0 ? "" : separator) + (v==null ? "" : v);
			}
			form.setFieldValue(name, value);
		}
		// The activity closes only after every form field has been set.
		getActivity().finish();
	}
	
	/**
	 * 根据定义中的字段获取字段的值初始化已选项列表
	 * @throws Exception 
	 */
	private void initSelectedItemsJson() throws Exception {
		if(!multiSelect) return;
		Form form = (Form)getParameter("form");
		String separator = JSONUtils.getString(selectDefinition, "separator");
		if(separator==null) separator = ",";
		JSONArray selectedItems = new JSONArray();
		JSONArray parameters = JSONUtils.getJSONArray(selectDefinition, "parameters");
		// The loop with index 0 creates one object per value, and later parameters fill the same
		// positions. Example: "3,7" for id and "A,B" for name give two items, {id 3, name A} and
		// {id 7, name B}. Because the array is assigned only at the end, any early return leaves
		// the selection empty.
		for(int i = 0; i<parameters.length(); i++) {
			JSONObject parameter = JSONUtils.getJSONObject(parameters, i);
			String name = JSONUtils.getString(parameter, "name");
			if(name==null || name.equals("")) continue;
			String field = JSONUtils.getString(parameter, "field");
			if(field==null || field.equals("")) continue;
			String tempValue = form.getFieldStringValue(name);
			if(tempValue==null || tempValue.equals("")) return;
			// The separator is taken literally, as doOk joins the values with it.
			String[] values = tempValue.split(java.util.regex.Pattern.quote(separator));
			for(int j = 0; j<values.length; j++) {
				JSONObject selectedItem;
				if(i==0) {
					selectedItem = new JSONObject();
					selectedItems.put(selectedItem);
				}
				else {
					selectedItem = JSONUtils.getJSONObject(selectedItems, j);
					if(selectedItem==null) return;
				}
				JSONUtils.setString(selectedItem, field, values[j]);
			}
		}
		selectedItemsJson = selectedItems;
	}
	
	/**
	 * 点选项目
	 * @param itemView
	 * @param itemIndex
	 * @throws Exception
	 */
	private void onClickItem(View itemView, int itemIndex) throws Exception {
		JSONObject item = getItem(itemIndex);
		// In tree mode, row 0 below the root, or a node that fails isNodeSelectable, navigates
		// instead of being selected. At the root, row 0 is the root node itself and goes through
		// the selectability check.
		if(selectType==SELECT_TYPE_TREE && ((itemIndex==0 && treeNodePath!=null) || !isNodeSelectable(item))) { //节点不能选择
			writeTree(itemIndex);
		}
		else {
			if(multiSelect) {
				//多选
				appendSelectedItem(item);
			}
			else {
				//单选
				if(selectedItemsJson.length()>0) {
					//清除当前已选项
					selectedItemsJson.remove(0);
				}
				selectedItemsJson.put(item); //添加新选项
			}
			// The highlight moves to the clicked row, and the previous row is cleared.
			if(currentView!=itemView) {
				if(currentView!=null) currentView.setSelected(false); //清除当前选项的选定状态
				currentView = itemView;
				itemView.setSelected(true); //设置当前选项选定状态
			}
		}
	}
	
	/**
	 * 添加已选选项
	 * @param selectedItem
	 * @throws Exception 
	 */
	private void appendSelectedItem(JSONObject selectedItem) throws Exception {
		//判断该选项是否存在
		JSONArray parameters = JSONUtils.getJSONArray(selectDefinition, "parameters");
		// Duplicates are found by comparing the field of parameter 0. index is the position of the
		// existing entry, or -1 when the item is new.
		final String keyFieldName = JSONUtils.getString(JSONUtils.getJSONObject(parameters, 0),"field");
		final int index = JSONUtils.indexObjectByProperty(selectedItemsJson, keyFieldName, JSONUtils.getString(selectedItem, keyFieldName));
		if(index==-1) { //选项不存在
			//添加到已选列表
			selectedItemsJson.put(selectedItem);
			selectedItems.getParentView().setVisibility(android.view.View.VISIBLE);
			// Only the newly appended entry is written to the list.
			writeSelectedItems(selectedItemsJson.length() - 1);
		}
		//确保新加选项可见
		Environment.handler.postDelayed(new Runnable() {
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			public void run() {
				//设置当前已选选项视图
				List<View> selectedViews = selectedItems.getChildViewsByType(Link.class, false);
				if(selectedViews==null) return;
				View selectedView = selectedViews.get(index==-1 ? selectedViews.size()-1 : index);
				if(selectedItems.getParentView() instanceof ScrollView) {
					((ScrollView)selectedItems.getParentView()).scrollTo(selectedView);
				}
				if(selectedView!=currentSelectedView) {
					if(currentSelectedView!=null) currentSelectedView.setSelected(false); //清除当前已选选项视图的选定状态
					currentSelectedView = selectedView;
					currentSelectedView.setSelected(true); //设置当前已选选项视图选定状态
				}
			}
		}, index!=-1 ? 1 : 100);
	}

	/**
	 * 判断节点是否可以选择
	 * @param treeNode
	 * @return
	 */
	private boolean isNodeSelectable(JSONObject treeNode) {
		// With leafNodeOnly set, nodes that report children cannot be chosen.
		if(JSONUtils.getBoolean(selectDefinition, "leafNodeOnly") &&  //只能选择叶子节点
		   JSONUtils.getBoolean(treeNode, "hasChildNodes")) { //有下级节点
			return false;
		}
		//检查节点类型
		String selectNodeTypes = JSONUtils.getString(selectDefinition, "selectNodeTypes");
		if(selectNodeTypes==null || selectNodeTypes.equals("") || selectNodeTypes.equals("all")) {
			return true;
		}
		String nodeType = JSONUtils.getString(treeNode, "nodeType");
		// Types are matched as whole comma-separated tokens by wrapping both sides in commas.
		// Example: "a,bc" matches "bc" but not "b".
		return ("," + selectNodeTypes + ",").indexOf("," + nodeType + ",")!=-1;
	}
	
	/**
	 * 单击选定列表选项
	 * @param view
	 * @throws Exception 
	 */
	private void onClickSelectedItem(View view) throws Exception {
		List<View> selectedViews = selectedItems.getChildViewsByType(Link.class, false);
		// The view's position among the selected list's links is used as the index into
		// selectedItemsJson, so the rows must stay in array order. The data entry and the view are
		// both removed.
		int itemIndex = selectedViews.indexOf(view);
		selectedItemsJson.remove(itemIndex); //删除数据
		view.removeFromParentView(); //删除视图
	}
}
