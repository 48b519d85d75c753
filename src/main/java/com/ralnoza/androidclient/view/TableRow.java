/*
 * A Table row that never wraps and places its cells side by side, using the column widths and row
 * height computed by the parent Table's measurement.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;

import org.json.JSONObject;

public class TableRow extends Division {

	/**
	 * @param context
	 */
	public TableRow(Context context, JSONObject elementDefinition, com.ralnoza.androidclient.view.View parentView) {
		super(context, elementDefinition, parentView);
		setWrap("no"); //单元格始终不折行
	}
	
	/* (non-Javadoc)
	 * @see com.ralnoza.androidclient.view.Division#doLayout(boolean, int, int, int, int)
	 */
	protected void doLayout(boolean changed, int l, int t, int r, int b) {
		Table table = (Table)getParentView();
		// r is reused to hold this row's height, found by the row's position in the table. Cells
		// are placed from x=0 in row coordinates, each spanning its column width and the full
		// height. For example, widths [100, 50] give cells at 0–100 and 100–150.
		r = table.getRowHeights()[table.getChildViews().indexOf(this)]; //行高
		l = 0;
		for(int i=0; i<(getChildViews()==null ? 0 : getChildViews().size()); i++) {
			int right = l + table.getColWidths()[i];
			com.ralnoza.androidclient.view.View cell = getChildViews().get(i);
			cell.layout(l, 0, right, r);
			l = right;
		}
	}
}
