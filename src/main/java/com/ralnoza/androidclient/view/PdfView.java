/*
 * Shows a downloaded PDF inside the element's wrapper view, with a watermark carrying the
 * signed-in user's name. createView starts a binary download of pdfUrl and builds a PDFView
 * subclass; the shared fields pdfFile and attached make loadPdf run as soon as both the file has
 * arrived and the view is on a window, whichever of the two happens last. loadPdf opens a fresh
 * stream, applies pageSpacing from the element definition and, after loading, restores the last
 * page scroll offset. Touch overrides decide when the wrapper may intercept gestures, so zooming
 * and panning stay with the PDF.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.ralnoza.androidclient.services.DataService;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.AssetFile;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.HttpUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.WatermarkUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * PDF文档
 */
public class PdfView extends View {
	
	private PDFView pdfView; //PDF视图
	/**
	 * Last positionOffset reported by the page scroll listener; it outlives a reload, so loading
	 * again after a reattach resumes at the same place.
	 */
	private float offset = 0; //偏移量
	/**
	 * Tracks window attachment; together with pdfFile it decides whether the download callback or
	 * onAttachedToWindow calls loadPdf.
	 */
	private boolean attached = false;
	private AssetFile pdfFile = null; //PDF文件
	private String pdfUrl; //PDF文件路径
	
	public PdfView(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#createView()
	 */
	@Override
	protected WrapView createView() throws Exception {
		// Without a URL there is no download and no PDFView, only the plain wrapper.
		if(pdfUrl==null || pdfUrl.isEmpty()) { //pdf地址为空
			return super.createView();
		}
		//下载pdf文件
		ServiceFactory.getDataService().openRequest(pdfUrl, DataService.ResponseDataType.BINARY, true, false, true, 0, 0, new DataService.DataServiceCallback() {
			/* (non-Javadoc)
			 * @see com.ralnoza.androidclient.services.DataService.DataServiceCallback#onFileDownloaded(java.lang.String, com.ralnoza.androidclient.util.AssetFile, java.lang.String, boolean, com.ralnoza.androidclient.util.HttpUtils.HttpResponse)
			 */
			@Override
			public void onFileDownloaded(String url, AssetFile file, String owner, boolean isCached, HttpUtils.HttpResponse response) throws Exception {
				super.onFileDownloaded(url, file, owner, isCached, response);
				// If the view is already attached the PDF loads now; otherwise onAttachedToWindow
				// loads it once the view is attached.
				pdfFile = file;
				if(attached) {
					loadPdf();
				}
			}
		});
		//生成pdf视图
		final WrapView wrapView = super.createView();
		// Clips the PDF pages and the watermark to the wrapper's bounds.
		wrapView.setClipChildren(true);
		pdfView = new PDFView(getContext(), null) {
			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				attached = true;
				if(pdfFile!=null) { //pdf文件已下载完成
					loadPdf();
				}
			}
			
			/* (non-Javadoc)
			 * @see android.view.View#onDetachedFromWindow()
			 */
			@Override
			protected void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				// A download that completes while the view is detached waits for the next attach
				// before loading.
				attached = false;
			}

			/* (non-Javadoc)
			 * @see com.github.barteksc.pdfviewer.PDFView#onInterceptTouchEvent(android.view.MotionEvent)
			 */
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// The flag is true only on ACTION_DOWN with two or more pointers or zoom above
				// 1.1; every other action passes false, so the wrapper can intercept again, e.g. a
				// one-finger down at zoom 1.0.
				wrapView.requestDisallowInterceptTouchEvent(ev.getAction()==MotionEvent.ACTION_DOWN && (ev.getPointerCount()>1 || getZoom()>1.1));
				return super.onInterceptTouchEvent(ev);
			}

			/* (non-Javadoc)
			 * @see com.github.barteksc.pdfviewer.PDFView#moveTo(float, float, boolean)
			 */
			@Override
			public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
				super.moveTo(offsetX, offsetY, moveHandle);
				// The wrapper is told not to intercept when the offset actually applied stays
				// within 30 px of the requested one.
				if(Math.abs(getCurrentXOffset() - offsetX)<30) { //到达边界
				    wrapView.requestDisallowInterceptTouchEvent(true);
				}
			}
			
		};
		//设置布局
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		pdfView.setLayoutParams(lp);
		// The watermark is added as a full-size child of the PDF view, on top of the pages; it is
		// null when no user name is known.
		android.view.View watermarkView = generatePdfWatermarkView();
		if(watermarkView!=null) {
			pdfView.addView(watermarkView);
		}
		setInnerView(pdfView);
		return wrapView;
	}
	
	/**
	 * 加载pdf
	 */
	private void loadPdf() {
		// Posted to Environment.handler, so the load goes through that handler even when it is
		// triggered from the download callback.
		Environment.handler.post(new Runnable() {
			@Override
			public void run() {
			try{
				// Each load opens its own stream, which is closed in onError or in loadComplete.
				final InputStream inputStream = pdfFile.getInputStream();
				pdfView.fromStream(inputStream)
			       .spacing(JSONUtils.getInt(getElementDefinition(), "pageSpacing", 0))
			       .onPageScroll(new OnPageScrollListener() {
						@Override
						public void onPageScrolled(int page, float positionOffset) {
							offset = positionOffset;
						}
					})
					.onError(new OnErrorListener(){
						@Override
						public void onError(Throwable t) {
							Log.e("PdfView", "load pdf", t);
							try {
								inputStream.close();
							} catch (IOException e) {
								Log.e("PdfView", "close input stream", e);
							}
						}
					})
					.onLoad(new OnLoadCompleteListener() {
					  @Override
					  public void loadComplete(int nbPages) {
						  try {
							  inputStream.close();
						  } catch (IOException e) {
							  Log.e("PdfView", "close input stream", e);
						  }
						  // Restores only a real saved position: not 0, not NaN, and only when the
						  // document has pages; it is posted again so setPositionOffset runs after
						  // this callback returns.
						  if(offset!=0 && !Float.isNaN(offset) && nbPages!=0) {
							  // Copied, because later scroll events overwrite offset before the
							  // posted runnable runs.
							  final float position = offset;
							  Environment.handler.post(new Runnable() {
								@Override
								public void run() {
									pdfView.setPositionOffset(position);
								}
							  });
						  }
					  }
					}).load();
			} catch(Throwable e) {
				// Any failure while opening or configuring is only logged, and the PDF view stays
				// empty.
				Log.e("PdfView", "loadPdf", e);
			}
			}
		});
	}
	
	/**
	 * 生成pdf的水印视图
	 * @return
	 */
	private android.view.View generatePdfWatermarkView() {
		// Without a user name there is no watermark.
		String userName = ServiceFactory.getSessionService().getUserName();
		if(userName==null || userName.isEmpty()) {
			return null;
		}
		android.widget.TextView textView = new android.widget.TextView(getContext());
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The user name is drawn as a white text drawable, and the other numeric arguments are
		// passed to WatermarkUtils unchanged; the drawable becomes the full-size background of the
		// TextView.
		BitmapDrawable watermark = WatermarkUtils.generateTextWatermarkDrawable(getContext(), userName, Color.WHITE, 40, 70, 350, 350);
		textView.setBackground(watermark);
		return textView;
	}
	
	/**
	 * @return the pdfUrl
	 */
	public String getPdfUrl() {
		return pdfUrl;
	}
	
	/**
	 * @param pdfUrl the pdfUrl to set
	 */
	public void setPdfUrl(String pdfUrl) {
		this.pdfUrl = pdfUrl;
	}

}
