/*
 * A table cell that takes its borders and width from the nearest enclosing Table.
 * retrieveStyleSheet, onMeasure and doWrap each look that Table up. The column width from
 * getColWidths is used once the Table has measured; while it is null, the cell falls back to its
 * own measured width or the given wrap width.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.model.Size;

import org.json.JSONObject;

/**
 * 表格单元格
 */
public class TableCell extends Division {

	public TableCell(Context context, JSONObject elementDefinition, com.ralnoza.androidclient.view.View parentView) {
		super(context, elementDefinition, parentView);
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		Table table = (Table)findParentView(Table.class, false);
		// When the table has a border, the cell keeps only its right and bottom edges, in the
		// table's left border width and color. Adjacent cells therefore share one line, and the
		// table supplies the top and left edges.
		if(table.getStyleSheet().getBorderLeftWidth()!=0) { //表格有border样式
			getStyleSheet().setShape("rect"); //单元格设置为矩形绘制背景
			getStyleSheet().setBorderLeftColor(null);
			getStyleSheet().setBorderLeftWidth(0);
			getStyleSheet().setBorderTopColor(null);
			getStyleSheet().setBorderTopWidth(0);
			getStyleSheet().setBorderRightColor(table.getStyleSheet().getBorderLeftColor());
			getStyleSheet().setBorderRightWidth(table.getStyleSheet().getBorderLeftWidth());
			getStyleSheet().setBorderBottomColor(table.getStyleSheet().getBorderLeftColor());
			getStyleSheet().setBorderBottomWidth(table.getStyleSheet().getBorderLeftWidth());
		}
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onMeasure(int, int)
	 */
	protected Size onMeasure(int parentWidth, int parentHeight) {
		Size actualSize = super.onMeasure(parentWidth, parentHeight);
		Table table = (Table)findParentView(Table.class, false);
		// A percent-width cell reports its column's resolved pixel width and keeps its measured
		// height.
		if(getStyleSheet().getWidth().indexOf("%")!=-1 && table.getColWidths()!=null) { //宽度是百分比宽度
			actualSize = new Size(table.getColWidths()[getColIndex()], actualSize.getHeight());
		}
		return actualSize;
	}

	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doWrap(int)
	 */
	protected Wrap doWrap(int maxWidth) {
		Table table = (Table)findParentView(Table.class, false);
		// Wrapping uses the column width, so content breaks inside its column rather than at the
		// parent's width.
		return super.doWrap(table.getColWidths()==null ? maxWidth : table.getColWidths()[getColIndex()]);
	}

	/**
	 * 获取当前单元格列索引，索引从0开始
	 * @return
	 */
	private int getColIndex() {
		// The column index is this cell's position in its row's child list; indexOf gives -1 if
		// the cell is not in that list.
		return getParentView().getChildViews().indexOf(this);
	}
}
