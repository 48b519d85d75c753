/*
 * Marks one page of the pilot pager: the page may be dragged along the pager's direction, and
 * letting go after a long enough onward drag on the last page opens the page returned by the page
 * service's onPiloted. The parent must be a ViewPager, because both methods cast it.
 */
package com.ralnoza.androidclient.view;

import android.content.Context;
import android.view.MotionEvent;

import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DimensionUtils;

import org.json.JSONObject;

/**
 * 启动向导页面
 */
public class PilotPage extends ViewPagerFlagment {
	
	public PilotPage(Context context, JSONObject elementDefinition, View parentView) {
		super(context, elementDefinition, parentView);
	}

	@Override
	protected WrapView createView() throws Exception {
		WrapView viewGroup = super.createView();
		// Vertical pagers get vertical moves and all others get horizontal moves.
		setSupportTouchActions(((ViewPager) getParentView()).isVertical() ? TOUCH_ACTION_VERTICAL_MOVE : TOUCH_ACTION_HORIZONTAL_MOVE); //按翻页方向支持上下或左右移动
		return viewGroup;
	}
	
	@Override
	public void onTouchesEnded(MotionEvent event, boolean clicked, boolean cancelled, float touchesBeganX, float touchesBeganY) throws Exception {
		super.onTouchesEnded(event, clicked, cancelled, touchesBeganX, touchesBeganY);
		ViewPager viewPager = (ViewPager) getParentView();
		// Only on the last page: a drag onward (left, or up when vertical) of more than 50 dp opens
		// the page that onPiloted returns.
		if(viewPager.getCurrentPageIndex()==viewPager.getChildViews().size()-1) {
			// Positive when the finger moved toward the start: a touch that began at x 500 and
			// ended at 300 gives 200 px, which is compared with 50 dp converted to px.
			double move = viewPager.isVertical() ? touchesBeganY - event.getRawY() : touchesBeganX - event.getRawX(); 
			if(move>DimensionUtils.dp2px(getActivity(), 50)) {
				getActivity().startActivity(ServiceFactory.getPageService().onPiloted(), true, false, false, null);
			}
		}
	}

}
