/*
 * A clickable Division that carries a link target. initView resolves the href and removes the link
 * when it is empty and marked removable, or when it closes a window that cannot go back. It marks
 * the link selected when it points at the current page. onClick opens http and root-relative
 * addresses as new activities, and passes anything else as a script to the enclosing Form or to
 * the page.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.StringUtils;

import org.json.JSONObject;

public class Link extends Division {
    private String href;

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public Link(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		setSupportTouchActions(TOUCH_ACTION_CLICK); //支持点击
		RecordList recordList = (RecordList)findParentView(RecordList.class, false); //查找所在的记录列表
		// Outside a record list, the page instance serves as the record data.
		JSONObject recordData = recordList==null ? getActivity().getPage().getPageInstance() : recordList.getRecordData();
		// An href set through setHref before initView is kept. Otherwise the record list's
		// onGetLinkHref is asked first, then the element instance.
		if(href==null) {
			href = recordList==null ? null : recordList.getRecordList().onGetLinkHref(recordData, JSONUtils.getString(getElementDefinition(), "linkName"), this);
			if(href==null) { //如果没有onGetLinkHref事件，或者未返回，则再到getElementInstance中获取
				JSONObject elementInstance = getActivity().getElementInstance(this, recordData);
        		href = JSONUtils.getString(elementInstance, "href");
			}
		}
		if((href==null || href.isEmpty()) && JSONUtils.getBoolean(getElementDefinition(), "removeEmptyLink")) { //没有链接，并且设置了移除空链接
			removeFromParentView(); //移除
			return;
		}
		if(href!=null) {
			if(href.startsWith("javascript")) {
				if((href.startsWith("javascript:window.close()") || //关闭窗口的链接，当前界面不能返回时移除
					href.startsWith("javascript:DialogUtils.closeDialog()")) && !getActivity().canBack()) {
					removeFromParentView(); //移除
				}
			}
			else {
				String url = StringUtils.removeQueryParameters(getActivity().getPage().getUrl(), "seq,mobile.launch,mobile.pilot"); //去掉多余的参数
				// Both sides lose seq, and the page URL also loses the two mobile parameters,
				// before they are compared.
				if(url.equals(StringUtils.removeQueryParameters(href, "seq"))) { //比较地址
					setSelected(true); //选中
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onClick(android.view.MotionEvent)
	 */
	public boolean onClick(MotionEvent point) throws Exception {
		if(!super.onClick(point)) {
			String script = null; //执行的脚本
			if(href!=null) {
				boolean javascript = href.startsWith("javascript:");
				if(!javascript && ((href.indexOf("://")!=-1 && href.toLowerCase().startsWith("http")) || href.startsWith("/"))) {
					String openMode = JSONUtils.getString(getElementDefinition(), "openMode"); //取打开方式
					// The default mode skips reopening the current page; dialog and any other mode
					// open the link with the same flags.
					if(openMode==null || openMode.equals("") || "currentWindow".equals(openMode)) {
						if(!href.equals(getActivity().getPage().getUrl())) { //不是打开当前页
							getActivity().startActivity(href, true, true, false, null, null);
						}
					}
					else if("dialog".equals(openMode)) { //打开弹出窗口
						getActivity().startActivity(href, false, false, false, null, null); //打开链接
					}
					else { //子窗口
						getActivity().startActivity(href, false, false, false, null, null); //打开链接
					}
					return true;
				}
				// The script is the text after "javascript:", so "javascript:save()" gives
				// "save()". Any other href is passed unchanged, and a null href passes null.
				script = javascript ? href.substring("javascript:".length()) : href;
			}
			Form form = (Form)findParentView(Form.class, false); //表单中的按钮交给表单处理器
			if(form!=null) form.getForm().onClickButton(form, this, script);
			else getActivity().getPage().onClick(this, script);
		}
		// The click is always reported as handled.
		return true;
	}
	
	public String getHref() {
		return href;
	}
	
	public void setHref(String href) {
		this.href = href;
	}
}
