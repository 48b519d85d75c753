/*
 * Wraps an Android WebView inside the scroll-view framework, either as an in-view browser when the
 * html value starts with "#URL#" or as an embedded HTML fragment that resizes itself to its
 * content. Embedded fragments get a stylesheet built from the view's style sheet. After loading, a
 * JavaScript bridge named "webView" reports the body's scroll size, so the layout can grow and be
 * remeasured; the same bridge places native video players. Requests under the server URL go
 * through the data service, and a blocking stream lets the WebView read a download while it is
 * still arriving. setHtml must run before createView, because an empty value means no WebView is
 * created.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.BufferUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpStatus;
import org.json.JSONObject;

public class WebView extends ScrollView {
	
	/**
	 * Either an HTML fragment or "#URL#" followed by an address; null or empty skips the WebView
	 * entirely. After initHtmlView runs, it holds the full wrapped document instead of the
	 * fragment.
	 */
	private String html; //HTML文档

	/**
	 * @param context
	 * @param viewDefinition
	 * @param parentView
	 */
	public WebView(Context context, JSONObject viewDefinition, View parentView) {
		super(context, viewDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	protected WrapView createView() throws Exception {
		// The parent wrapper is built first, so it is returned even when there is no HTML to show.
		WrapView wrapView = super.createView();
		if(this.html==null || this.html.equals("")) { //没有设置HTML文档
			return wrapView; //不需要创建浏览器组件
		}
		final android.webkit.WebView webView = new android.webkit.WebView(getContext()); 
		// This is a static platform call that may be unavailable on some platform levels; the
		// catch keeps view creation from failing because of it.
		try {
			android.webkit.WebView.setWebContentsDebuggingEnabled(true); //启动调试支持
		}
		catch(Throwable e) {
			
		}
		// The transparent background and hidden scrollbars let the page blend into the surrounding
		// scroll view, which does the scrolling.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setFocusable(false);
		WebSettings webSettings = webView.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); //禁用缓存
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSaveFormData(false); //不保存表单数据
        webSettings.setJavaScriptEnabled(true); //支持JavaScript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  //允许JavaScript自动打开窗口
        webSettings.setSupportZoom(false); //不支持缩放
        webSettings.setBuiltInZoomControls(true); //显示缩放控件
        webSettings.setDomStorageEnabled(true); //启用DOM Storage API
        //初始状态,嵌入HTML文档时先使用较小的高度
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.html!=null && this.html.startsWith("#URL#") ? ViewGroup.LayoutParams.MATCH_PARENT : 10);
        // A browser fills its parent, while embedded HTML starts 10 px tall and is enlarged by
        // onContentSizeChanged once the real content size is reported.
        webView.setLayoutParams(layoutParams);
        // Installing the WebView as the inner view is what later lets goBack and onMeasure reach
        // it through getInnerView.
        setInnerView(webView);
        if(this.html.startsWith("#URL#")) { //浏览器
        	initBrowser(webView);
		}
        else { //嵌入HTML文档
        	initHtmlView(webView);
        }
		return wrapView;
	}
	
	private void initHtmlView(final android.webkit.WebView webView) {
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);
				// When the page finishes loading, the bridge is called with the body's scroll
				// width and height, which starts the resize.
				webView.loadUrl("javascript:window.webView.onContentSizeChanged(document.body.scrollWidth, document.body.scrollHeight);");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// javascript: URLs keep the default handling. Any other link is opened through the
				// activity, and returning true stops the embedded page from navigating away.
				if(url.startsWith("javascript:")) { //javascript调用
					return super.shouldOverrideUrlLoading(view, url);
				}
				//打开链接
				try {
					getActivity().startActivity(url, false, false, false, null, null);
				}
				catch(Throwable e) {
					Log.e("WebView", "openLink", e);
				}
				return true;
			}
		
	        @Override
	        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
	        	WebResourceResponse webResourceResponse = null;
	        	try {
	        		String requestURL = request.getUrl().toString();
	        		// Only URLs starting with the server URL plus "/" are intercepted; a request
	        		// to any other host falls through to normal loading.
	        		if(!requestURL.startsWith(Environment.serverURL + "/")) { //不是服务器的请求
	        			return super.shouldInterceptRequest(view, request);
	        		}
	        		// A null result from this path, including after a logged exception, makes the
	        		// WebView load the request itself.
	        		webResourceResponse = WebView.this.shouldInterceptRequest(view, request, requestURL);
	        	}
	        	catch(Throwable e) {
	        		Log.e("WebView", "shouldInterceptRequest", e);
	        	}
	            return webResourceResponse;
	        }
		});
		// Page scripts reach this object as window.webView. Its methods are called off the UI
		// thread, so all view work is posted through Environment.handler.
		webView.addJavascriptInterface(new Object() {
			
			@JavascriptInterface
			public void onContentSizeChanged(final int scrollWidth, final int scrollHeight) {
				final ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
				// A width of 5 or less is treated as a page that has not been laid out yet, and
				// the report is ignored.
				if(scrollWidth <= 5) { //还没有加载完成
					return;
				}
				Environment.handler.post(new Runnable() {
					@Override
					public void run() {
						// The width never shrinks below the current layout width. The initial
						// width is MATCH_PARENT (-1), so Math.max picks the converted width, which
						// replaces MATCH_PARENT on the first report.
						int width = Math.max(layoutParams.width, DimensionUtils.dp2px(getActivity(), scrollWidth));
						int height = DimensionUtils.dp2px(getActivity(), scrollHeight);
						// The layout is changed and a remeasure requested only when the size
						// really changed, so repeated identical reports cost nothing.
						if(layoutParams.width!=width || layoutParams.height!=height) {
							layoutParams.width = width;
							layoutParams.height = height;
							webView.setLayoutParams(layoutParams);
							setNeedRemeasure(true);
						}
					}
				});
			}
			
			@JavascriptInterface
			public void createVideoPlayer(final String videoURL, final String previewImageURL, final String videoWidthHeight, final double videoDuration, final String videoFileSize, final int left, final int top, final int width, final int height, final boolean showMobileStop, final boolean showLightPrompt) {
				Environment.handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							// The player is a child of this view, positioned absolutely at the
							// page-supplied left and top offsets converted with dp2px.
							VideoPlayer videoPlayer = new VideoPlayer(getActivity(), null, WebView.this);
							videoPlayer.setViewEventListener(new ViewEventListener(null) {
								
								@Override
								public void onResetStyleSheet(StyleSheet styleSheet) throws Exception {
									styleSheet.setPosition("absolute");
									styleSheet.setMarginLeft(DimensionUtils.dp2px(WebView.this.getActivity(), left));
									styleSheet.setMarginTop(DimensionUtils.dp2px(WebView.this.getActivity(), top));
								}
							});
							// videoWidthHeight must look like "640x360", giving 640 and 360. A
							// duration of 12.5 seconds becomes 12500 ms, and the file size is
							// parsed as a long. Malformed input throws and is only logged.
							String[] ws = videoWidthHeight.split("x");
							videoPlayer.initPlayer(videoURL, previewImageURL, Integer.parseInt(ws[0]), Integer.parseInt(ws[1]), (int)(videoDuration*1000), Long.parseLong(videoFileSize), width, height, showMobileStop, showLightPrompt);
							videoPlayer.setNeedRemeasure(true);
						}
						catch(Throwable e) {
							Log.e("WebView", "createVideoPlayer", e);
						}
					}
				});
			}
		}, "webView");
		//设置样式
		boolean containVideo = html.indexOf("createVideoPlayer")!=-1; //包含视频时延迟加载
		// The base rules remove margins and hide overflow, so the body's scroll size equals the
		// content size. Text rules are added only for values that are set: a font size of 14 adds
		// "font-size: 14px;", while 0 adds nothing.
		String style = "html, body {" +
				"	margin: 0px;" +
				"	overflow: hidden;" +
				"	border-style: none;" +
				"	padding: 0px;" +
				"}" +
				"p {" +
				"	margin: 0px;" +
				"}" +
				"body, td, th, input, textarea, button, div, p {" +
				(getStyleSheet().getFontFamily()==null ? "" : "font-family:" + getStyleSheet().getFontFamily() + ";") +
				(getStyleSheet().getFontSize()<=0 ? "" :  "font-size: " + getStyleSheet().getFontSize() + "px;") +
				(getStyleSheet().getLineHeight()<=0 ? "" :  "line-height: " + getStyleSheet().getLineHeight() + "em;") +
				(getStyleSheet().getFontColor().get(null)==null ? "" : "color: " + getStyleSheet().getFontColorText().get(null) + ";") +
				(!getStyleSheet().isFontBold() ? "" : "font-weight: bold;") +
				(!getStyleSheet().isFontItalic() ? "" : "font-style: italic;") +
				"text-align: justify;" +
				"}";
		// The field is overwritten with the full document. containVideo was computed beforehand,
		// from the fragment alone.
		html = "<html>" +
				"	<head>" +
				"		<style>" + style + "</style>" +
				"	</head>" +
				"	<body onresize1=\"window.webView.onContentSizeChanged(document.body.scrollWidth, document.body.scrollHeight);\">" + html + "	</body>" +
				"</html>";
		// Pages that mention createVideoPlayer load 100 ms later instead of at once. The base URL
		// is the server URL plus "/", so relative resource paths resolve under the server and are
		// intercepted above.
		if(!containVideo) {
			webView.loadDataWithBaseURL(Environment.serverURL + "/", html, "text/html; charset=UTF-8", "utf-8", null);
		}
		else {
			Environment.handler.postDelayed(new Runnable() { //延迟处理
				public void run() {
					webView.loadDataWithBaseURL(Environment.serverURL + "/", html, "text/html; charset=UTF-8", "utf-8", null);
				}
			}, 100);
		}
	}
	
	/**
	 * The browser mode forwards to this listener type. Both hooks are empty, so subclasses
	 * override only the ones they need.
	 */
	public static class BrowserEventListener extends ViewEventListener {
		public BrowserEventListener() { this(null); }

		public BrowserEventListener(ViewEventListener parentViewEventListener) {
			super(parentViewEventListener);
		}
		
		public void onProgressChanged(int progress) throws Exception {
			
		}
		
		public void onReceivedTitle(String title) throws Exception {
			
		}
	}
	
	private void initBrowser(android.webkit.WebView webView) {
		// Removing the "#URL#" prefix leaves the address to load.
		webView.loadUrl(html.substring("#URL#".length()));
		webView.setWebViewClient(new WebViewClient() {
			@Override
	        public boolean shouldOverrideUrlLoading(android.webkit.WebView webView, String url) {
				// Links open inside the same WebView, which builds the history that goBack walks.
				webView.loadUrl(url); //在当前组件中打开链接
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				try {
					// Progress and titles are forwarded only when the view's listener is a
					// BrowserEventListener. A listener exception is logged instead of reaching the
					// WebView callback.
					if(getViewEventListener() instanceof BrowserEventListener) {
						((BrowserEventListener)getViewEventListener()).onProgressChanged(newProgress);
					}
				}
				catch(Throwable e) {
					Log.e("WebView", "onProgressChanged", e);
				}
			}
			@Override
			public void onReceivedTitle(android.webkit.WebView view, String title) {
				super.onReceivedTitle(view, title);
				try {
					if(getViewEventListener() instanceof BrowserEventListener) {
						((BrowserEventListener)getViewEventListener()).onReceivedTitle(title);
					}
				}
				catch(Throwable e) {
					Log.e("WebView", "onProgressChanged", e);
				}
			}
		});
	}
	
	/**
	 * 返回历史
	 * @return
	 */
	public boolean goBack() {
		// This relies on createView having installed a WebView as the inner view. It returns false
		// when there is no history, leaving the back action to the caller.
		android.webkit.WebView webView = (android.webkit.WebView)getInnerView();
        if(!webView.canGoBack()) {
        	return false;
        }   
        webView.goBack();
        return true;
	}
	
	/**
	 * @param html the html to set
	 */
	public void setHtml(String html) {
		this.html = html;
	}
	
	/**
	 * 计算组件尺寸
	 * @param parentWidth
	 * @param parentHeight
	 * @return
	 */
    protected Size onMeasure(int parentWidth, int parentHeight) {
    	// With width "auto" and a MATCH_PARENT inner view (the browser case), the width becomes
    	// "100%" only during the parent's measurement and is then restored.
    	String width = getStyleSheet().getWidth();
    	if(getInnerView()!=null &&
    			"auto".equals(getStyleSheet().getWidth())) { //宽度自适应
    		if(getInnerView().getLayoutParams().width==ViewGroup.LayoutParams.MATCH_PARENT) { //填满
    			getStyleSheet().setWidth("100%");
    		}
    	}
    	Size size = super.onMeasure(parentWidth, parentHeight);
    	getStyleSheet().setWidth(width);
    	return size;
    }

	/**
	 * 加载资源
	 * @param webView
	 * @param request
	 * @param requestURL
	 * @return
	 * @throws Exception
	 */
	private WebResourceResponse shouldInterceptRequest(android.webkit.WebView webView, WebResourceRequest request, String requestURL) throws Exception {
		// The one-element array is both the shared result slot and the monitor that the callbacks
		// notify while this thread waits.
		final WebResourceResponse[] webResourceResponse = new WebResourceResponse[1];
		synchronized(webResourceResponse) {
			// The path starts at the first slash after the scheme, so a server URL followed by
			// "/a/b.css?x=1" gives "/a/b.css?x=1".
			String path = requestURL.substring(requestURL.indexOf('/', requestURL.indexOf("://")+3));
			if(path.equals("/favicon.ico")) { //系统调用，不进行处理
				return null;
			}
			DataService dataService = ServiceFactory.getDataService();
			dataService.openRequest(path, DataService.ResponseDataType.BINARY, true, true, true, 0, 0, new DataService.DataServiceCallback() { //下载文件

				@Override
				public boolean onFailed(HttpUtils.HttpResponse httpResponse, String errorMessage) throws Exception {
					synchronized(webResourceResponse) {
						if(httpResponse!=null) {
							// A failure that has a response yields a bodiless response with the
							// same status and headers. Without a response, the slot stays null.
							webResourceResponse[0] = new WebResourceResponse(httpResponse.getContentType(), "utf-8", httpResponse.getStatusCode(), HttpStatus.getStatusText(httpResponse.getStatusCode()), httpResponse.getResponseHeaders(), null);
						}
						webResourceResponse.notifyAll(); //唤起
					}
					// A 404 is reported as handled, while other failures go to the default failure
					// handling.
					return httpResponse!=null && httpResponse.getStatusCode()==HttpStatus.SC_NOT_FOUND ? true : super.onFailed(httpResponse, errorMessage);
				}

				@Override
				public void onFileDownloaded(String cachedURL, AssetFile assetFile, String mimeType, boolean cached, HttpUtils.HttpResponse httpResponse) throws Exception {
					// If onResponseStart already handed the WebView a streaming response, the
					// finished file is not used.
					if(!cached && webResourceResponse[0]!=null) { //已经在下载过程中输出
						return;
					}
					// Cached files, and downloads too large to stream, are served whole from the
					// asset file.
					webResourceResponse[0] = new WebResourceResponse(assetFile.getMimeType(), "utf-8", HttpStatus.SC_OK, HttpStatus.getStatusText(HttpStatus.SC_OK), null, assetFile.getInputStream());
					if(!cached) {
						synchronized(webResourceResponse) {
							webResourceResponse.notifyAll(); //唤起
						}
					}
				}

				@Override
				public void onResponseStart(HttpUtils.HttpResponse httpResponse, int downloadingFileSize) throws Exception {
					super.onResponseStart(httpResponse, downloadingFileSize);
					// 524288 bytes is 512 KiB. Larger downloads are not streamed, leaving the slot
					// for onFileDownloaded.
					if(downloadingFileSize>524288) { //文件长度大于0.5M
						return; //放弃处理
					}
					synchronized(webResourceResponse) {
						// Answering as soon as the headers arrive lets the WebView start reading
						// while onResponsing appends the remaining chunks.
						webResourceResponse[0] = new WebResourceResponse(httpResponse.getContentType(), "utf-8", httpResponse.getStatusCode(), HttpStatus.getStatusText(httpResponse.getStatusCode()), httpResponse.getResponseHeaders(), new BytesInputStream(downloadingFileSize));
						webResourceResponse.notifyAll(); //唤起
					}
				}

				@Override
				public boolean onResponsing(HttpUtils.HttpResponse httpResponse, byte[] buffer, int bufferReadLength, int downloadingFileSize, int downloadedFileSize, int downloadingSpeed) throws Exception {
					if(!super.onResponsing(httpResponse, buffer, bufferReadLength, downloadingFileSize, downloadedFileSize, downloadingSpeed)) {
						return false;
					}
					if(webResourceResponse[0]==null) { //响应超时，放弃处理
						return true;
					}
					BytesInputStream bytesInputStream = (BytesInputStream)webResourceResponse[0].getData();
					if(bytesInputStream!=null) { //在内存中缓存下载的数据
						// copyOf trims each chunk to the bytes actually read, so no stale buffer
						// bytes are appended.
						bytesInputStream.appendData(java.util.Arrays.copyOf(buffer, bufferReadLength));
					}
					return true;
				}
			});
			// Callbacks can fill the slot before openRequest returns, in which case no wait is
			// needed.
			if(webResourceResponse[0]!=null) { //已下载完成
				return webResourceResponse[0];
			}
			// The wait lasts at most 20 seconds. If no callback fills the slot in time, null is
			// returned and the WebView loads the URL itself.
			webResourceResponse.wait(20000);
		}
		return webResourceResponse[0];
	}
	
	/**
	 * 获取CSS样式名称
	 * @return
	 */
	public String getStyleClassName() {
		// This name is the CSS class used to look up this view's style rules.
		return "webView";
	}

	/**
	 * A blocking stream between the download thread, which calls appendData, and the WebView
	 * reader. count is the declared total length, pos is the number of bytes read so far, and
	 * unread bytes are buf from bufPos onward.
	 */
	private class BytesInputStream extends InputStream {
		/**
		 * The producer blocks while more than 512000 unread bytes are buffered.
		 */
		private final int BUFFER_LIMIT = 1024 * 500;
		private byte[] buf = null;
		private int pos = 0;
		private int mark = 0;
		private int count = 0;
		private int bufPos = 0;
	
		public BytesInputStream(int downloadingFileSize) {
			this.count = downloadingFileSize;
		}
		
		/**
		 * 添加数据
		 * @param newData
		 * @throws Exception
		 */
		public synchronized void appendData(byte[] newData) throws Exception {
			int waits = 0;
			// Each wait lasts up to 10 s and is ended early by read's notifyAll. The Error is
			// thrown on the 31st wait, so after about 310 s without consumption.
			while(this.buf!=null && this.buf.length-bufPos > BUFFER_LIMIT) { //缓冲区过大,等待小于BUFFER_LIMIT
				wait(10000); //等待进程
				if(waits==30 && this.buf.length-bufPos > BUFFER_LIMIT) { //超过最大等待时间
					throw new Error("consume timeout");
				}
				waits++;
			}
			// Unread bytes are kept, already-read bytes are dropped, and the new data is appended;
			// bufPos then restarts at 0.
			this.buf = BufferUtils.concat(this.buf, bufPos, this.buf!=null ? this.buf.length - this.bufPos : 0, newData, 0, newData.length);
			bufPos = 0;
			notifyAll(); //唤起等待数据的读取
		}
	
		public synchronized int available() {
			// This is the declared remaining length, not the buffered amount, so a read may still
			// block.
			return count - pos;
		}
		
		public void close() throws IOException {
			
		}
	
		public boolean markSupported() {
			// Read bytes are dropped on the next appendData, so reset could not go back to them.
			return false;
		}
	
		public synchronized void mark(int readlimit) {
			mark = pos;
		}
	
		public synchronized void reset() {
			pos = mark;
		}
	
		public synchronized int read() throws IOException {
            // A single byte is read through the bulk read, and masking with 255 maps it to 0–255.
            byte[] b = new byte[] { (byte) -1 };
            int read = read(b, 0, 1);
            return read > 0 ? b[0] & 255 : -1;
		}
	
		public synchronized int read(byte[] bbuf, int off, int len) throws IOException {
			// End of stream only once the declared length is consumed; with nothing buffered yet
			// it waits for the next chunk, up to 20000 ms.
			if (pos >= count)
				return -1;
			if(len==0) {
				return 0;
			}
			// The loop waits until unread bytes exist, bounded to 20 seconds in total. An
			// interrupt surfaces as InterruptedIOException.
			for(long end = System.currentTimeMillis() + 20000; buf==null || bufPos>=buf.length; ) { //等待下载的数据
				if(System.currentTimeMillis() >= end) throw new IOException("produce timeout");
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				}
				catch(InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
			}
			int copylen = Math.min(buf.length - bufPos, len);
			System.arraycopy(buf, bufPos, bbuf, off, copylen); // 复制数组
			bufPos += copylen;
			pos += copylen; // 将pos向前移动copylen位。
			// This wakes a producer blocked in appendData now that space has been freed.
			notifyAll();
			return copylen;
		}
	
		public synchronized long skip(long n) {
			// Only already-buffered bytes are skipped and it never waits, so it may skip fewer
			// than n.
			if (n <= 0 || buf==null)
				return 0;
			long res = Math.min(n, buf.length - bufPos);
			bufPos += res; // 将buf的cur向前移动res位。
			pos += res; // 将pos向前移动res位。
			return res;
		}
	}
}
