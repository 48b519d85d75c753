/*
 * Hosts an in-app browser built from child views that are picked out by the "fieldName" in their
 * element definition. init installs a listener that captures the title text, the progress bar and
 * the web view as each one is initialised. When the web view appears, it is pointed at the page's
 * "url" parameter, and browser and activity listeners are attached to it. Load progress drives the
 * progress bar, received titles fill the title text, and the back key is passed to the web view's
 * history.
 */
package com.ralnoza.androidclient.pages;

import android.view.KeyEvent;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.view.PageView;
import com.ralnoza.androidclient.view.Progress;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;
import com.ralnoza.androidclient.view.WebView;

import org.json.JSONObject;

/**
 * 内置浏览器
 */
public class WebBrowserPage extends Page {
	/**
	 * Set only when a child with fieldName "browser" is initialised; the listeners added in
	 * addWebViewEventListeners read it, so they are attached only after this assignment.
	 */
	private WebView webView;
	/**
	 * May stay null if the page definition has no matching child; the browser callbacks check for
	 * null before using it.
	 */
	private TextView pageTitle;
	/**
	 * Like pageTitle, may stay null; onProgressChanged checks before touching it.
	 */
	private Progress pageLoadProgress;
	
	/**
	 * @param pageDefinition
	 */
	public WebBrowserPage(int id, String url, JSONObject pageDefinition, JSONObject pageInstance) {
		super(id, url, pageDefinition, pageInstance);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.pages.Page#init(com.ralnoza.androidclient.Activity, com.ralnoza.androidclient.view.PageView)
	 */
	public void init(Activity activity, PageView pageView) throws Exception {
		super.init(activity, pageView);
		pageView.setViewEventListener(new View.ViewEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.View.ViewEventListener#onInitChildView(com.ralnoza.androidclient.view.View)
			 */
			public boolean onInitChildView(View childView) throws Exception {
				super.onInitChildView(childView);
				String fieldName = JSONUtils.getString(childView.getElementDefinition(), "fieldName");
				if("pageTitle".equals(fieldName)) {
					pageTitle = (TextView) childView;
				}
				else if("pageLoadProgress".equals(fieldName)) {
					pageLoadProgress = (Progress) childView;
				}
				else if("browser".equals(fieldName)) {
					webView = (WebView) childView;
					// The page content is the "url" parameter placed after a "#URL#" prefix, and
					// the listeners are added only now because they use webView.
					webView.setHtml("#URL#" + getParameters().get("url"));
					addWebViewEventListeners();
				}
				// Returns true for every child, whether or not its fieldName matched.
				return true;
			}
		});
	}
	
	private void addWebViewEventListeners() {
		webView.setViewEventListener(new WebView.BrowserEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.WebView.BrowserEventListener#onProgressChanged(int)
			 */
			public void onProgressChanged(int progress) throws Exception {
				super.onProgressChanged(progress);
				if(pageLoadProgress!=null) {
					// The bar is hidden at exactly 100 and shown below that.
					pageLoadProgress.getView().setVisibility(progress==100 ? android.view.View.GONE : android.view.View.VISIBLE);
					if(progress<100) {
						// Progress is scaled to a 0 to 1 fraction, so 45 becomes 0.45f; at 100 the
						// bar is already hidden and its value is left as it was.
						pageLoadProgress.setProgress(progress/100f, false);
					}
				}
			}

			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.view.WebView.BrowserEventListener#onReceivedTitle(java.lang.String)
			 */
			public void onReceivedTitle(String title) throws Exception {
				super.onReceivedTitle(title);
				if(pageTitle!=null) {
					pageTitle.setText(title, true);
				}
			}
		});
		// Registered on the whole activity: any key other than back returns false, and for back
		// the result is whatever webView.goBack() reports.
		getActivity().addActivityEventListener(new Activity.ActivityEventListener() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.Activity.ActivityEventListener#onKeyDown(int, android.view.KeyEvent)
			 */
			public boolean onKeyDown(int keyCode, KeyEvent event) throws Exception {
				return keyCode!=KeyEvent.KEYCODE_BACK ? false : webView.goBack();
			}
		});
	}
}
