// Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no package registry serves:
// only the members the app calls. It is plain and renders nothing: load() reads the page count and each page's size
// (its /MediaBox, or its /Pages parent's) by plain parsing of the PDF's `/Type /Page` objects (none in compressed
// object streams), lays out one plain white page per PDF page at that page's aspect ratio, fit to width with the
// given spacing, in a vertical ScrollView (nested scrolling; no zoom: getZoom() is always 1), and calls
// loadComplete(pageCount). A file in which no page is found ends in the onError listener.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PDF视图
 */
public class PDFView extends RelativeLayout {
	private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL); //间接对象
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
	private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[([^\\]]*)\\]");
	private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+\\d+\\s+R");
	private ScrollView scrollView; //滚动容器
	private LinearLayout pagesLayout; //页面列表
	private float currentXOffset = 0;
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
		scrollView.setBackgroundColor(Color.LTGRAY); //页面间隙的颜色
		scrollView.setNestedScrollingEnabled(true); //拖动时外层滚动视图不截获, 到头后由它接着滚动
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
		// Fixed at 1 in this stub, unlike the library's PDFView, which zooms by double tap and
		// pinch and returns its current zoom here.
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
	 * 读出每页的大小(宽,高), 页面没有MediaBox时取其上级(/Pages)的
	 */
	private static float[][] readPageSizes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for(int n = inputStream.read(buffer); n!=-1; n = inputStream.read(buffer)) {
			out.write(buffer, 0, n);
		}
		Map<String, String> objects = new LinkedHashMap<>(); //对象号→字典, 增量更新时后面的替换前面的
		for(Matcher m = OBJECT.matcher(out.toString("ISO-8859-1")); m.find();) {
			objects.put(m.group(1), m.group(2));
		}
		List<float[]> sizes = new ArrayList<>();
		for(String object : objects.values()) {
			if(!PAGE.matcher(object).find()) continue;
			float[] size = {612, 792}; //都没有MediaBox时按Letter
			for(String node = object; node!=null;) {
				Matcher box = MEDIA_BOX.matcher(node), parent = PARENT.matcher(node);
				if(box.find()) {
					String[] v = box.group(1).trim().split("\\s+");
					size = new float[]{Math.abs(Float.parseFloat(v[2]) - Float.parseFloat(v[0])), Math.abs(Float.parseFloat(v[3]) - Float.parseFloat(v[1]))};
					break;
				}
				node = parent.find() ? objects.get(parent.group(1)) : null;
			}
			sizes.add(size);
		}
		return sizes.toArray(new float[0][]);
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
		 * 读出页数和页面大小,每页一个白色页面,完成后调用onLoad,没有页面或读取失败时调用onError
		 */
		public void load() {
			PDFView.this.onPageScrollListener = null; //回到文档开头, 不报告滚动
			pagesLayout.removeAllViews();
			scrollView.scrollTo(0, 0);
			PDFView.this.onPageScrollListener = onPageScrollListener;
			float[][] sizes;
			try {
				// Here the document is parsed on the calling thread, and a listener is called
				// before load returns. The library instead decodes the document in a background
				// task and calls its listeners later.
				sizes = readPageSizes(inputStream);
				if(sizes.length==0) throw new IOException("no page found");
			}
			catch(IOException | RuntimeException e) {
				onErrorListener.onError(e);
				return;
			}
			int spacingPx = (int)(spacing * getResources().getDisplayMetrics().density);
			for(int i=0; i<sizes.length; i++) {
				final float ratio = sizes[i][1] / sizes[i][0]; //高宽比
				android.view.View page = new android.view.View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						int width = MeasureSpec.getSize(widthMeasureSpec);
						setMeasuredDimension(width, Math.round(width * ratio));
					}
				};
				// Each page is a plain white view with nothing drawn on it, whereas the library
				// renders the page's content into bitmaps through Pdfium.
				page.setBackgroundColor(Color.WHITE);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				lp.topMargin = i==0 ? 0 : spacingPx;
				pagesLayout.addView(page, lp);
			}
			//上级视图不一定再次度量本视图, 页面列表按现在的大小自己度量、布局
			scrollView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
			scrollView.layout(0, 0, getWidth(), getHeight());
			onLoadCompleteListener.loadComplete(sizes.length);
		}
	}
}
