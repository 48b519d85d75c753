// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which is not in the allowed dependencies:
// only the members the app calls. Pages are rendered with android.graphics.pdf.PdfRenderer into ImageViews stacked
// in a vertical ScrollView (all pages at load time, fit to width, no zoom: getZoom() is always 1). Under Robolectric
// PdfRenderer cannot open the file, so load() ends in the onError listener (the plain behaviour there).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * PDF视图
 */
public class PDFView extends RelativeLayout {
	private ScrollView scrollView; //滚动容器
	private LinearLayout pagesLayout; //页面列表
	private float currentXOffset = 0;
	private float currentYOffset = 0;
	private OnPageScrollListener onPageScrollListener;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrollView = new ScrollView(context) {
			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				moveTo(-l, -t, true);
			}
		};
		pagesLayout = new LinearLayout(context);
		pagesLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(pagesLayout, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public Configurator fromStream(InputStream inputStream) {
		return new Configurator(inputStream);
	}

	/**
	 * @return 缩放比例,不支持缩放,总是1
	 */
	public float getZoom() {
		return 1;
	}

	public float getCurrentXOffset() {
		return currentXOffset;
	}

	/**
	 * 滚动到文档的相对位置
	 * @param progress 0..1
	 */
	public void setPositionOffset(float progress) {
		moveTo(0, -progress * getScrollRange(), true);
	}

	/**
	 * 移动到指定偏移(偏移为负数),每次滚动时调用
	 */
	public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
		currentXOffset = offsetX;
		currentYOffset = offsetY;
		int scrollY = (int)-offsetY;
		if(scrollView.getScrollY()!=scrollY) {
			scrollView.scrollTo(0, scrollY);
		}
		if(onPageScrollListener==null) return;
		int page = 0;
		while(page<pagesLayout.getChildCount()-1 && pagesLayout.getChildAt(page).getBottom()<=scrollY) {
			page++;
		}
		int range = getScrollRange();
		onPageScrollListener.onPageScrolled(page, range<=0 ? 0 : Math.min(1, scrollY / (float)range));
	}

	private int getScrollRange() {
		return Math.max(0, pagesLayout.getHeight() - scrollView.getHeight());
	}

	/**
	 * 加载配置
	 */
	public class Configurator {
		private InputStream inputStream;
		private int spacing = 0; //页面间距(dp)
		private OnErrorListener onErrorListener;
		private OnLoadCompleteListener onLoadCompleteListener;
		private OnPageScrollListener onPageScrollListener;

		private Configurator(InputStream inputStream) {
			this.inputStream = inputStream;
		}

		public Configurator spacing(int spacing) {
			this.spacing = spacing;
			return this;
		}

		public Configurator onPageScroll(OnPageScrollListener onPageScrollListener) {
			this.onPageScrollListener = onPageScrollListener;
			return this;
		}

		public Configurator onError(OnErrorListener onErrorListener) {
			this.onErrorListener = onErrorListener;
			return this;
		}

		public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
			this.onLoadCompleteListener = onLoadCompleteListener;
			return this;
		}

		/**
		 * 复制到临时文件,逐页渲染,完成后调用onLoad,失败时调用onError
		 */
		public void load() {
			PDFView.this.onPageScrollListener = onPageScrollListener;
			pagesLayout.removeAllViews();
			File file = null;
			int pageCount;
			try {
				//PdfRenderer需要可定位的文件
				file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for(int n = inputStream.read(buffer); n!=-1; n = inputStream.read(buffer)) {
						out.write(buffer, 0, n);
					}
				}
				finally {
					out.close();
				}
				ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				PdfRenderer renderer = new PdfRenderer(fd);
				try {
					int width = getWidth()>0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
					int spacingPx = (int)(spacing * getResources().getDisplayMetrics().density);
					pageCount = renderer.getPageCount();
					for(int i=0; i<pageCount; i++) {
						PdfRenderer.Page page = renderer.openPage(i); //同时只能打开一页
						Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()), Bitmap.Config.ARGB_8888);
						bitmap.eraseColor(Color.WHITE);
						page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
						page.close();
						ImageView imageView = new ImageView(getContext());
						imageView.setAdjustViewBounds(true);
						imageView.setImageBitmap(bitmap);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
						lp.topMargin = i==0 ? 0 : spacingPx;
						pagesLayout.addView(imageView, lp);
					}
				}
				finally {
					renderer.close();
					fd.close();
				}
			}
			catch(Throwable t) {
				if(file!=null) file.delete();
				if(onErrorListener!=null) {
					onErrorListener.onError(t);
				}
				else {
					Log.e("PDFView", "load", t);
				}
				return;
			}
			file.delete();
			if(onLoadCompleteListener!=null) {
				onLoadCompleteListener.loadComplete(pageCount);
			}
		}
	}
}
