/*
 * Lays out child views in rows, the way inline text flows. doWrap groups the visible, non-absolute
 * children into rows according to the wrap style. onMeasure sizes the view from that result and
 * keeps it in wrapResult for the content size getters. doLayout wraps again for the width it
 * actually has, places each row and child by the alignments, and then hands over to ScrollView.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.model.StyleSheet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 分区: 按wrap(no:不换行, always:总是换行, 其它:超出宽度时换行)将子视图排成多行, 再按对齐方式布局;
 * 内容超出自身大小且设置了scrollBar时可滚动
 */
public class Division extends ScrollView {
	/**
	 * Null until the first onMeasure; until then getContentWidth and getContentHeight report 0.
	 */
	private Wrap wrapResult; //最后一次计算大小时的换行结果
	
	/**
	 * 换行结果
	 */
	static class Wrap {
		List<Row> rows = new ArrayList<>();
		int width; //最宽一行的宽度
		int height; //各行高度之和
	}
	
	/**
	 * 行
	 */
	static class Row {
		List<View> cells = new ArrayList<>();
		int width; //子视图宽度(含外边距)之和
		int height; //最高子视图的高度(含外边距、阴影)
	}

	/**
	 * @param context
	 * @param elementDefinition
	 * @param parentView
	 */
	public Division(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/**
	 * 子视图换行, 跳过不显示的和绝对定位的子视图
	 * @param maxWidth 可用宽度, -1表示不限制
	 * @return
	 */
	protected Wrap doWrap(int maxWidth) {
		Wrap wrap = new Wrap();
		Row row = null;
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			View childView = getChildViews().get(i);
			StyleSheet styleSheet = childView.getStyleSheet();
			if(childView.isGone() || "absolute".equals(styleSheet.getPosition())) continue;
			int width = childView.getMeasuredWidth() + (int)styleSheet.getMarginLeft() + (int)styleSheet.getMarginRight();
			// Height counts margins and elevation, while width counts margins only.
			int height = childView.getMeasuredHeight() + (int)styleSheet.getMarginTop() + (int)styleSheet.getMarginBottom() + styleSheet.getElevation();
			//新起一行: 第一个子视图、总是换行、自动换行且超出可用宽度
			if(row==null || "always".equals(getWrap()) || (!"no".equals(getWrap()) && maxWidth!=-1 && row.width + width > maxWidth)) {
				row = new Row();
				wrap.rows.add(row);
			}
			row.cells.add(childView);
			row.width += width;
			row.height = Math.max(row.height, height);
			wrap.width = Math.max(wrap.width, row.width);
		}
		// The total height is the plain sum of the row heights, so rows stack with no gap between
		// them.
		for(Row r : wrap.rows) {
			wrap.height += r.height;
		}
		return wrap;
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ScrollView#onMeasure(int, int)
	 */
	protected Size onMeasure(int parentWidth, int parentHeight) {
		Size size = super.onMeasure(parentWidth, parentHeight);
		StyleSheet styleSheet = getStyleSheet();
		int paddingWidth = styleSheet.getPaddingLeft() + styleSheet.getPaddingRight() + styleSheet.getBorderLeftWidth() + styleSheet.getBorderRightWidth();
		int paddingHeight = styleSheet.getPaddingTop() + styleSheet.getPaddingBottom() + styleSheet.getBorderTopWidth() + styleSheet.getBorderBottomWidth();
		boolean autoWidth = "auto".equals(styleSheet.getWidth());
		//宽度自适应时,按父容器可用宽度换行
		int maxWidth = !autoWidth ? size.getWidth() - paddingWidth : (parentWidth==-1 ? -1 : parentWidth - (int)styleSheet.getMarginLeft() - (int)styleSheet.getMarginRight() - paddingWidth);
		wrapResult = doWrap(maxWidth);
		// Only an auto dimension takes the wrap size plus padding and borders; a fixed one keeps
		// the size ScrollView measured.
		return new Size(autoWidth ? wrapResult.width + paddingWidth : size.getWidth(), "auto".equals(styleSheet.getHeight()) ? wrapResult.height + paddingHeight : size.getHeight());
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ScrollView#getContentWidth()
	 */
	protected int getContentWidth() {
		StyleSheet styleSheet = getStyleSheet();
		return wrapResult==null ? 0 : wrapResult.width + styleSheet.getPaddingLeft() + styleSheet.getPaddingRight() + styleSheet.getBorderLeftWidth() + styleSheet.getBorderRightWidth();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ScrollView#getContentHeight()
	 */
	protected int getContentHeight() {
		StyleSheet styleSheet = getStyleSheet();
		return wrapResult==null ? 0 : wrapResult.height + styleSheet.getPaddingTop() + styleSheet.getPaddingBottom() + styleSheet.getBorderTopWidth() + styleSheet.getBorderBottomWidth();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.ScrollView#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		StyleSheet styleSheet = getStyleSheet();
		int left = styleSheet.getPaddingLeft() + styleSheet.getBorderLeftWidth();
		int top = styleSheet.getPaddingTop() + styleSheet.getBorderTopWidth();
		//滚动时,子视图位于内容体视图中
		int width = (contentBodyView==null ? r - l : contentBodyView.getMeasuredWidth()) - left - styleSheet.getPaddingRight() - styleSheet.getBorderRightWidth();
		int height = (contentBodyView==null ? b - t : contentBodyView.getMeasuredHeight()) - top - styleSheet.getPaddingBottom() - styleSheet.getBorderBottomWidth();
		//按当前宽度重新换行(PageView等不经过onMeasure换行)
		Wrap wrap = doWrap(width);
		// Alignment shares out the free space. With a height of 200, rows totalling 120 and
		// "middle", the first row starts 40 below the top padding.
		int y = top + Math.round((height - wrap.height) * align(styleSheet.getVerticalAlign(), "middle", "bottom"));
		for(Row row : wrap.rows) {
			int x = left + Math.round((width - row.width) * align(styleSheet.getHorizontalAlign(), "center", "right"));
			for(View childView : row.cells) {
				StyleSheet childStyleSheet = childView.getStyleSheet();
				int marginTop = (int)childStyleSheet.getMarginTop();
				int cellHeight = childView.getMeasuredHeight() + marginTop + (int)childStyleSheet.getMarginBottom() + childStyleSheet.getElevation();
				//在行内的垂直对齐
				int childTop = y + marginTop + Math.round((row.height - cellHeight) * align(childStyleSheet.getLineVerticalAlign(), "middle", "bottom"));
				x += (int)childStyleSheet.getMarginLeft();
				childView.layout(x, childTop, x + childView.getMeasuredWidth(), childTop + childView.getMeasuredHeight());
				x += childView.getMeasuredWidth() + (int)childStyleSheet.getMarginRight();
			}
			y += row.height;
		}
		super.doLayout(changed, l, t, r, b);
	}
	
	/**
	 * 对齐方式对应的空白比例: 0, 居中0.5, 靠右/靠下1
	 */
	private static float align(String value, String center, String end) {
		// Any other value, including null, counts as start alignment and gives 0.
		return center.equals(value) ? 0.5f : (end.equals(value) ? 1 : 0);
	}

	public Wrap getWrapResult() {
		return wrapResult;
	}
}
