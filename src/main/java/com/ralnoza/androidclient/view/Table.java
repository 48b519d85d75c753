/*
 * Lays out TableRow children, each holding TableCell children, as a grid. initView makes cell
 * widths consistent and moves the table's padding into the cells. retrieveStyleSheet leaves only
 * the top and left border on the table, because the cells draw the right and bottom edges.
 * onMeasure calls measureTable, which fills colWidths, rowHeights, tableWidth and tableHeight.
 * TableRow and TableCell read those values later, so measurement must run before rows are laid out
 * and before cells wrap to a column width. doLayout then stacks the rows vertically.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import com.ralnoza.androidclient.model.Size;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.PropertyUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * 表格
 */
public class Table extends Division {
	/**
	 * Pixel width of each column. While measureTable runs, -1 marks a percent column until its
	 * second pass resolves the width. It stays null until the first measurement.
	 */
	private int[] colWidths;
	/**
	 * Height of the tallest visible cell in each row. It stays 0 for rows whose visibility is
	 * gone, and the last visible row may get extra height when the table has an explicit height.
	 */
	private int[] rowHeights;
	private int tableWidth; //表格实际宽度
	private int tableHeight; //表格实际高度
	
	public Table(Context context, JSONObject elementDefinition, com.ralnoza.androidclient.view.View parentView) {
		super(context, elementDefinition, parentView);
		setWrap("always"); //表格始终折行
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.View#initView(int)
	 */
	public void initView(int index) throws Exception {
		super.initView(index);
		// With no positive "rows" and "cols" count, the method returns early, so no width
		// normalization or padding migration happens.
		if(JSONUtils.getInt(getElementDefinition(), "rows", 0)<=0 || JSONUtils.getInt(getElementDefinition(), "cols", 0)<=0) {
			return;
		}
		//处理单元格宽度未定义，或者是百分比的情况
		boolean widthIsAuto = getStyleSheet().getWidth().equals("auto"); //表格宽度是否未指定
		// The first row's cells act as column templates for every other row, so at least one row
		// must exist.
		List<com.ralnoza.androidclient.view.View> cols = getChildViews().get(0).getChildViews();
		boolean cellWidthPercent = false;
		for(int i=0; i<cols.size(); i++) {
			// The loop stops at the first percent width, so the flag is true if any cell in the
			// first row uses a percent.
			cellWidthPercent = cols.get(i).getStyleSheet().getWidth().indexOf("%")!=-1;
			if(cellWidthPercent) {
				break; 
			}
		}
		if(cellWidthPercent && getChildViews().get(0).getChildViews().size()>0) {
			//单元格宽度采用了百分比，表格宽度未指定，使用100%宽度
			if(widthIsAuto) {
				getStyleSheet().setWidth("100%");
			}
		}
		else if(!cellWidthPercent && !widthIsAuto) {
			//没有定义任何单元格宽度，并且表格指定了宽度，将最后一列宽度设置为100%，将单元格宽度填满表格预设宽度
			cols.get(cols.size()-1).getStyleSheet().setWidth("100%");
		}
		String[] paddingStyleName = new String[]{"paddingLeft", "paddingTop", "paddingRight", "paddingBottom"};
		for(int i=0; i<getChildViews().size(); i++){
			TableRow row = (TableRow)getChildViews().get(i);
			for(int j=0; j<row.getChildViews().size(); j++){
				TableCell cell = (TableCell)row.getChildViews().get(j);
				if(i>0) {
					// Rows after the first copy the width of the first-row cell in the same
					// column, so the first row decides each column's width.
					cell.getStyleSheet().setWidth(cols.get(j).getStyleSheet().getWidth());
				}
				//迁移Padding属性
				for(int k=0; k<paddingStyleName.length; k++) {
					// A cell side inherits the table's padding only when that side is 0. For
					// example, with table paddingLeft 8, a cell with paddingLeft 0 gets 8, while a
					// cell with paddingLeft 4 keeps 4.
					if(((Number)PropertyUtils.getProperty(cell.getStyleSheet(), paddingStyleName[k])).intValue()==0) {
						PropertyUtils.setProperty(cell.getStyleSheet(), paddingStyleName[k], int.class, PropertyUtils.getProperty(getStyleSheet(), paddingStyleName[k]));
					}
				}
			}
		}
		//清除表格Padding属性
		for(int k=0; k<paddingStyleName.length; k++) {
			// The table's padding is zeroed after being moved into the cells, so it is not applied
			// twice.
			PropertyUtils.setProperty(getStyleSheet(), paddingStyleName[k], int.class, 0);
		}
 	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#retrieveStyleSheet()
	 */
	protected void retrieveStyleSheet() {
		super.retrieveStyleSheet();
		// Only the left border width decides whether the table has a border. The table then draws
		// its top edge in the left border's width and color, and the cells draw the right and
		// bottom edges.
		if(getStyleSheet().getBorderLeftWidth()!=0) { //有border样式
			getStyleSheet().setShape("rect"); //表格设置了边框时,使用矩形区域绘制背景
			//迁移表格左侧border框样式到顶部
			getStyleSheet().setBorderTopColor(getStyleSheet().getBorderLeftColor());
			getStyleSheet().setBorderTopWidth(getStyleSheet().getBorderLeftWidth());
			getStyleSheet().setBorderRightColor(null);
			getStyleSheet().setBorderRightWidth(0);
			getStyleSheet().setBorderBottomColor(null);
			getStyleSheet().setBorderBottomWidth(0);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#onMeasure(int, int)
	 */
	protected Size onMeasure(int parentWidth, int parentHeight) {
		// Any "auto" dimension is replaced by the grid totals from measureTable, while explicit
		// dimensions keep the size measured by the superclass.
		Size actualSize = super.onMeasure(parentWidth, parentHeight);
		measureTable(actualSize.getWidth(), actualSize.getHeight());
		if("auto".equals(getStyleSheet().getWidth())) {
			actualSize = new Size(tableWidth, actualSize.getHeight());
		}
		if("auto".equals(getStyleSheet().getHeight())) {
			actualSize = new Size(actualSize.getWidth(), tableHeight);
		}
		return actualSize;
	}
	
	/**
	 * 测算表格大小(tableWidth/tableHeight/rowHeights/colWidths)
	 * @param pageWidth
	 * @param measuredHeight
	 */
	private void measureTable(int pageWidth, int measuredHeight) {
		int rowCount = JSONUtils.getInt(getElementDefinition(), "rows", 0);
		int colCount = JSONUtils.getInt(getElementDefinition(), "cols", 0);
		colWidths = new int[colCount];
		for(int i=0; i<rowCount; i++) {
			TableRow row = (TableRow)getChildViews().get(i);
			if("gone".equals(row.getStyleSheet().getVisibility())) {
				continue;
			}
			for(int j=0; j<colCount; j++) {
				TableCell cell = (TableCell)row.getChildViews().get(j);
				if("gone".equals(cell.getStyleSheet().getVisibility())) {
					continue;
				}
				String cellWidth = cell.getStyleSheet().getWidth(); //单元格宽度
				// "50%" marks the column -1, "auto" keeps the widest measured cell, and any other
				// value is parsed as dp and converted to px. A fixed width replaces earlier values
				// for that column instead of taking the maximum.
				if(cellWidth.indexOf("%")!=-1) { //宽度是百分比宽度
					colWidths[j] = -1;
				}
				else if(cellWidth.equals("auto")) { //宽度未指定
					colWidths[j] = Math.max(colWidths[j], cell.getMeasuredWidth());
				}
				else { //宽度是固定宽度
					colWidths[j] = DimensionUtils.dp2px(getActivity(), Double.parseDouble(cellWidth));
				}
			}
		}
		double widthPercentTotal = 0; //百分比宽度列的宽度百分比总和
		int fixedWidthTotal = 0; //固定宽度总和
		for(int i=0; i<colCount; i++) {
			// The percent total is read from the first row's cell in each -1 column.
			if(colWidths[i]==-1) { //宽度是百分比宽度
				View cell = getChildViews().get(0).getChildViews().get(i);
				widthPercentTotal += Double.parseDouble(cell.getStyleSheet().getWidth().replace("%", ""));
			}
			else { //宽度是固定宽度
				fixedWidthTotal += colWidths[i];
			}
		}

		//计算表格宽度和高度
		tableHeight = 0;
		rowHeights = new int[rowCount]; //计算每行高度
		int lastVisibleRowIndex = 0; //最后一个显示行
		for(int i=0; i<rowCount; i++) {
			TableRow row = (TableRow)getChildViews().get(i);
			if("gone".equals(row.getStyleSheet().getVisibility())) {
				continue;
			}
			boolean rowHidden = true; //标记行是否隐藏
			for(int j=0; j<colCount; j++) {
				TableCell cell = (TableCell)row.getChildViews().get(j);
				if("gone".equals(cell.getStyleSheet().getVisibility())) {
					continue;
				}
				rowHidden = false;
				if(colWidths[j]==-1) { //宽度是百分比宽度,需要重新计算
					//计算宽度
					//(clientWidth - 左边线宽度 - 已知宽度总和) * 本列宽度百分比 / 百分比总和
					String cellWidth = cell.getStyleSheet().getWidth();
					// Example: pageWidth 400, border 2, fixed total 100, this column 30% out of a
					// 60% total gives (400-2-100)*30/60 = 149 px. The result is clamped at 0.
					colWidths[j] = (int)Math.max(0, (pageWidth - getStyleSheet().getBorderLeftWidth() - fixedWidthTotal) * Double.parseDouble(cellWidth.replace("%", "")) / widthPercentTotal);
				}
				rowHeights[i] = Math.max(rowHeights[i], cell.getMeasuredHeight());
			}
			if(!rowHidden) {
				lastVisibleRowIndex = i;
			}
			// A row whose cells are all gone adds 0 height and does not move lastVisibleRowIndex.
			tableHeight += rowHeights[i];
		}
		//表格宽度需要累加列宽获得
		tableWidth = getStyleSheet().getBorderLeftWidth();
		for(int i=0; i<colCount; i++) {
			tableWidth += colWidths[i];
		}
		// When an explicit height exceeds the summed row heights, the remainder goes to the last
		// visible row. For example, height 300 with rows totalling 250 adds 50 to that row. The
		// index defaults to 0.
		if(!"auto".equals(getStyleSheet().getHeight()) && tableHeight<measuredHeight) {
			rowHeights[lastVisibleRowIndex] += (measuredHeight - tableHeight);
		}
		// The top border is added after the stretch check, so it is not part of the comparison
		// with measuredHeight.
		tableHeight += getStyleSheet().getBorderTopWidth();
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		// Rows start inside the top and left border, span tableWidth, and each row begins at the
		// previous row's bottom, using its rowHeights entry.
		int top = getStyleSheet().getBorderTopWidth();
		int left = getStyleSheet().getBorderLeftWidth();
		r = tableWidth; //表格宽度已包含左边线宽度
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			int bottom = top + rowHeights[i];
			com.ralnoza.androidclient.view.View row = getChildViews().get(i);
			row.layout(left, top, r, bottom);
			top = bottom;
		}
	}

	public int getTableWidth() {
		return tableWidth;
	}

	public int getTableHeight() {
		return tableHeight;
	}

	public int[] getColWidths() {
		return colWidths;
	}

	public int[] getRowHeights() {
		return rowHeights;
	}

}
