/*
 * Shows a month calendar as three side-by-side date pickers (previous, current and next month)
 * inside a horizontally scrolled container, with lunar text under each day number. The constructor
 * fixes the current and selected year and month. initDialogBody describes the page,
 * onInitChildView and onPageElementCreated capture and style the views, and the first layout fills
 * the pickers through writeDatePicker and writeDays. A swipe ends in onScrollEnd, which animates
 * and then calls update; the middle year and month pickers call update directly; a tap on a day
 * goes through onClick. doOk returns the chosen date through the shared parameters map.
 */
package com.ralnoza.androidclient.dialog;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ralnoza.androidclient.Activity;
import com.ralnoza.androidclient.model.StyleSheet;
import com.ralnoza.androidclient.pages.DialogPage;
import com.ralnoza.androidclient.services.ServiceFactory;
import com.ralnoza.androidclient.util.DateTimeUtils;
import com.ralnoza.androidclient.util.DimensionUtils;
import com.ralnoza.androidclient.util.Environment;
import com.ralnoza.androidclient.util.JSONUtils;
import com.ralnoza.androidclient.util.LunarUtils;
import com.ralnoza.androidclient.view.TextView;
import com.ralnoza.androidclient.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 日历
 *
 */
public class CalendarDialog extends Dialog {
	/**
	 * Picker divisions by index (0 previous month, 1 current, 2 next), stored in
	 * onPageElementCreated and used by writeDatePicker.
	 */
	private View[] datePickerViews = new View[3];
	/**
	 * Day cells per picker index, in the order onInitChildView saw them; writeDays assumes list
	 * position i is cell i of the 6x7 grid.
	 */
	private Map<Integer, List<View>> dayPickers = new HashMap<>();
	private View calendarScrollView;
	private View calendarBody;
	/**
	 * Only index 1 gets a listener, so only the middle year and month pickers can change the month
	 * directly.
	 */
	private ListPicker yearPickers[] = new ListPicker[3];
	private ListPicker monthPickers[] = new ListPicker[3];
	/**
	 * Fetched on the first day cell and reused for every later one.
	 */
	private StyleSheet todayStyleSheet;
	
	/**
	 * Month shown in the middle picker; months are 0-based throughout (0 to 11).
	 */
	private int currentYear;
	private int currentMonth;
	
	/**
	 * These stay 0 when the dialog opened without a date, which doOk reads as nothing selected.
	 */
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	/**
	 * Cell currently drawn as selected, kept so the next tap can clear it; update resets it before
	 * the days are rewritten.
	 */
	private View selectedDayView;
	
	public CalendarDialog(Map<String, Object> parameters) {
		super(parameters);
		// The date comes from the "date" parameter, else from the text of the "editText"
		// parameter, else today; only the first two set a selection.
		Date date = (Date)parameters.get("date");
		if(date==null) {
			EditText editText = (EditText)getParameters().get("editText");
			if(editText!=null) {
				date = DateTimeUtils.parseDate(editText.getText().toString(), null);
			}
		}
		if(date==null) {
			date = DateTimeUtils.date();
		}
		else {
			this.selectedYear = DateTimeUtils.getYear(date);
			this.selectedMonth = DateTimeUtils.getMonth(date);
			this.selectedDay = DateTimeUtils.getDay(date);
		}
		this.currentYear = DateTimeUtils.getYear(date);
		this.currentMonth = DateTimeUtils.getMonth(date);
		String[][] yearItems = generateYearItems();
		String[][] monthItems = generateMonthItems();
		for(int i = 0; i<this.yearPickers.length; i++) {
			// The middle year list runs from ten years back to ten ahead, so position 10 is the
			// current year.
			this.yearPickers[i] = new ListPicker(yearItems[i], 3, "yearPicker", true, i==1 ? 10 : 1);
			// Position currentMonth + 1 is chosen because position 0 of the middle month list is a
			// padding slot (see generateMonthItems).
			this.monthPickers[i] = new ListPicker(monthItems[i], 3, "monthPicker", true, i==1 ? this.currentMonth + 1 : 1);
		}
		this.yearPickers[1].setListPickerListener(new ListPicker.ListPickerListener() {
			public void onChanged(int position) {
				// Position p maps back to year currentYear - 10 + p, e.g. position 12 is two years
				// ahead.
				update(currentYear - 10 + position, currentMonth);
			}
		});
		this.monthPickers[1].setListPickerListener(new ListPicker.ListPickerListener() {
			public void onChanged(int position) {
				// Positions 0 and 13 are the padding slots: 0 goes to December of the previous
				// year, 13 to January of the next, and any other position p to month p - 1.
				update(currentYear + (position==0 ? -1 : (position==13 ? 1 : 0)), position==0 ? 11 : (position==13 ? 0 : position - 1));
			}
		});
	}
	
	/**
	 * The middle list holds 21 years centred on currentYear. Each side list holds three years
	 * whose middle entry is the year of the previous (index 0) or next (index 2) month: in January
	 * index 0 starts at currentYear - 2, so its middle is last year, and in December index 2
	 * starts at currentYear, so its middle is next year.
	 */
	private String[][] generateYearItems() {
		String[][] items = new String[3][];
		for(int i=0; i<3; i++) {
			int year = this.currentYear - (i==1 ? 10 : (i==0 ? (this.currentMonth==0 ? 2 : 1) : (this.currentMonth==11 ? 0 : 1)));
			items[i] = new String[i==1 ? 21 : 3];
			for(int j=0; j<items[i].length; j++) {
				items[i][j] = year++ + "年";
			}
		}
		return items;
	}
	
	/**
	 * The middle list has 14 slots: slots 0 and 13 null, slots 1 to 12 labelled "1月" to "12月".
	 * Each side list holds three labels whose middle is the previous or next month; e.g. for
	 * currentMonth 5, index 0 gives 4月, 5月, 6月 and index 2 gives 6月, 7月, 8月, while for
	 * currentMonth 0, index 0 gives 11月, 12月, null.
	 */
	private String[][] generateMonthItems() {
		String[][] items = new String[3][];
		for(int i=0; i<3; i++) {
			int month = i==1 ? -1 : (i==0 ? (this.currentMonth==0 ? 10 : this.currentMonth - 2) : (this.currentMonth==11 ? -1 : this.currentMonth));
			items[i] = new String[i==1 ? 14 : 3];
			for(int j=0; j<items[i].length; j++) {
				++month;
				// Values outside 1 to 12 become null entries; these are the wrap-around padding
				// slots.
				items[i][j] = month>=1 && month<=12 ? month + "月" : null;
			}
		}
		return items;
	}
	
	@Override
	protected String getDialogStyleClassName() {
		return "calendarDialog";
	}
	
	@Override
    protected void doOk(Activity activity, View okButtonView) throws Exception {
		// selectedYear is 0 only when nothing was preset or tapped; the dialog then closes without
		// RESULT_OK.
		if(this.selectedYear!=0) {
			// The month is stored 0-based, so 1 is added, with no zero padding; e.g. selectedMonth
			// 2 and selectedDay 5 end in "-3-5".
			String dateText = this.selectedYear + "-" + (this.selectedMonth + 1) + "-" + this.selectedDay;
			getParameters().put("date", DateTimeUtils.parseDate(dateText, null));
			getParameters().put("dateText", dateText);
			activity.setResult(Activity.RESULT_OK);
		}
		activity.finish();
	}
	
	@Override
	protected void initDialogBody(JSONObject body) {
		//加载日期选择器
		JSONObject calendarScrollView = ServiceFactory.getPageService().generatePageElement(body, "division");
		JSONUtils.setBoolean(calendarScrollView, "calendarScrollView", true);
		JSONObject calendarBody = ServiceFactory.getPageService().generatePageElement(calendarScrollView, "division");
		JSONUtils.setBoolean(calendarBody, "calendarBody", true);
		JSONUtils.setString(calendarBody, "wrap", "no");
		// Three picker divisions are made, but only the middle one gets its content here;
		// writeDatePicker loads the two side ones after the first layout.
		for(int i=0; i<3; i++) {
			JSONObject datePicker = ServiceFactory.getPageService().generatePageElement(calendarBody, "division");
			JSONUtils.setString(datePicker, "wrap", "auto");
			JSONUtils.setInt(datePicker, "datePickerIndex", i);
			if(i==1) {
				loadDatePickerDefinition(datePicker, i);
			}
		}
	}
	
	/**
	 * 加载日期选择器定义
	 * @param datePicker
	 * @param index
	 */
	private void loadDatePickerDefinition(JSONObject datePicker, int index) {
		JSONObject yearMonthBar = ServiceFactory.getPageService().generatePageElement(datePicker, "division");
		JSONUtils.setString(yearMonthBar, "styleClassName", "yearMonthBar");
		this.yearPickers[index].init(yearMonthBar);
		this.monthPickers[index].init(yearMonthBar);
		String[] weeks = new String[] {"日", "一", "二", "三", "四", "五", "六"};
		for(int i=0; i<weeks.length; i++) {
			//初始化星期标题
			JSONObject week = ServiceFactory.getPageService().generatePageElement(datePicker, "textView");
			// Columns 0 and 6 are the weekend columns, matching the header order in weeks.
			JSONUtils.setString(week, "styleClassName", i==0 || i==6 ? "weekend" : "week");
			JSONUtils.setInt(week, "week", i);
			JSONUtils.setString(week, "text", weeks[i]);
		}
		//初始化日期
		for(int i=0; i<6; i++) {
			for(int j=0; j<weeks.length; j++) {
				JSONObject day = ServiceFactory.getPageService().generatePageElement(datePicker, "division");
				JSONUtils.setString(day, "styleClassName", j==0 || j==6 ? "weekendDay" : "day");
				JSONUtils.setString(day, "wrap", "always");
				JSONUtils.setInt(day, "day", i * 7 + j);
				JSONUtils.setBoolean(ServiceFactory.getPageService().generatePageElement(day, "textView"), "dayNumber", true);
				JSONUtils.setBoolean(ServiceFactory.getPageService().generatePageElement(day, "textView"), "lunar", true);
			}
		}
	}
	
	@Override
	public void onInitChildView(Activity activity, DialogPage dialogPage, View childView, StyleSheet styleSheet) throws Exception {
		super.onInitChildView(activity, dialogPage, childView, styleSheet);
		if(JSONUtils.getBoolean(childView.getElementDefinition(), "calendarScrollView")) { //日期选择左右滚动DIV
			this.calendarScrollView = childView; //保存滚动DIV
			styleSheet.setWidth("100%");
		}
		else if(JSONUtils.getBoolean(childView.getElementDefinition(), "calendarBody")) { //日历内容DIV
			this.calendarBody = childView; //保存内容DIV
			// The body is three times the visible width and each picker a third of the body, so
			// exactly one month fills the scroll view.
			styleSheet.setWidth("300%");
		}
		else {
			int i = JSONUtils.getInt(childView.getElementDefinition(), "datePickerIndex", -1);
			if(i!=-1) { //日期选择器
				styleSheet.setWidth("33.333334%");
				styleSheet.setMarginLeft(DimensionUtils.dp2px(activity, 3.0));
			}
			else if(JSONUtils.getInt(childView.getElementDefinition(), "week", -1) > 0) { //上方星期标题
				styleSheet.setBorderLeftWidth(0);
			}
			else {
				i = JSONUtils.getInt(childView.getElementDefinition(), "day", -1);
				if(i>=0) { //日期格子
					if(i % 7 > 0) { //去掉左方边框,除了每行第一个日期格子
						styleSheet.setBorderLeftWidth(0);
					}
					styleSheet.setBorderTopWidth(0); //去掉上方边框
					// Today's colours and image are copied under "activated_normal", the state
					// that writeDays switches on with setActivated for today's cell.
					if(this.todayStyleSheet==null) {
						this.todayStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getDialogStyleSheet(), "today");
					}
					styleSheet.getFontColor().put("activated_normal", this.todayStyleSheet.getFontColor().get(null));
					styleSheet.getBackgroundColor().put("activated_normal", this.todayStyleSheet.getBackgroundColor(null));
					styleSheet.getBackgroundImage().put("activated_normal", this.todayStyleSheet.getBackgroundImage().get(null));
					// The cell's parent is its picker division, whose datePickerIndex chooses the
					// list the cell joins.
					i = JSONUtils.getInt(childView.getParentView().getElementDefinition(), "datePickerIndex", -1);
					List<View> dayPicker = this.dayPickers.get(i);
					if(dayPicker==null) {
						dayPicker = new ArrayList<>();
						this.dayPickers.put(i, dayPicker);
					}
					dayPicker.add(childView);
					// Only cells of the middle picker take clicks, which is why onClick records
					// currentYear and currentMonth.
					if(i==1) {
						childView.setSupportTouchActions(View.TOUCH_ACTION_CLICK); //支持触屏事件
						childView.setViewEventListener(new View.ViewEventListener(null) {

							@Override
							public boolean onClick(MotionEvent motionEvent) throws Exception {
								super.onClick(motionEvent);
								CalendarDialog.this.onClick(childView);
								return true;
							}
						});
					}
				}
				else if(JSONUtils.getBoolean(childView.getElementDefinition(), "dayNumber")) { //日期数字
					ServiceFactory.getStyleService().inheritFontStyle(styleSheet, childView.getParentView().getStyleSheet());
				}
				else if(JSONUtils.getBoolean(childView.getElementDefinition(), "lunar")) { //农历日期
					ServiceFactory.getStyleService().inheritFontStyle(styleSheet, childView.getParentView().getStyleSheet());
					StyleSheet lunarStyleSheet = ServiceFactory.getStyleService().getChildStyleSheet(getDialogStyleSheet(), "lunar");
					styleSheet.setFontSize(lunarStyleSheet.getFontSize());
				}
				else {
					// Views not matched above belong to the year and month pickers, and each
					// picker is given the chance to restyle them.
					for(int j=0; j<this.yearPickers.length; j++) {
						this.yearPickers[j].onResetStyleSheet(childView, styleSheet);
						this.monthPickers[j].onResetStyleSheet(childView, styleSheet);
					}
				}
			}
		}
	}
	
	@Override
	public void onPageElementCreated(Activity activity, DialogPage dialogPage, View childView) throws Exception {
		super.onPageElementCreated(activity, dialogPage, childView);
		int i = JSONUtils.getInt(childView.getElementDefinition(), "datePickerIndex", -1);
		if(i!=-1) {
			this.datePickerViews[i] = childView;
			this.yearPickers[i].onPageElementCreated(childView);
			this.monthPickers[i].onPageElementCreated(childView);
		}
		else if(this.calendarScrollView==childView) { //日期选择左右滚动DIV
			childView.getView().setClipChildren(true);
			childView.getView().addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
				private boolean first = true;

				/* (non-Javadoc)
				 * @see android.view.View.OnLayoutChangeListener#onLayoutChange(android.view.View, int, int, int, int, int, int, int, int)
				 */
				@Override
				public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// On every layout the body is scrolled by one visible width, so the middle
					// picker stays in view.
					CalendarDialog.this.calendarBody.getView().setScrollX(CalendarDialog.this.calendarScrollView.getView().getWidth());
					if(this.first) {
						this.first = false;
						// The picker loads are staggered: the middle at 0 ms, the previous at 200
						// ms and the next at 400 ms, so the visible month is written first.
						for(int i = 0; i<3; i++) {
							int j = i==0 ? 1 : (i==1 ? 0 : 2);
							Environment.handler.postDelayed(new Runnable(){

								/* (non-Javadoc)
								 * @see java.lang.Runnable#run()
								 */
								@Override
								public void run() {
									writeDatePicker(j);
								}
							}, i * 200);
						}
					}
				}
			});
			// While dragging, the body scrolls by the change in raw X since the last event; on
			// release, onScrollEnd decides which month to show.
			childView.setSupportTouchActions(View.TOUCH_ACTION_HORIZONTAL_MOVE);
			childView.setViewEventListener(new View.ViewEventListener(null) {
				
				private float startX;

				@Override
				public void onTouchesBegan(MotionEvent motionEvent) throws Exception {
					super.onTouchesBegan(motionEvent);
					this.startX = motionEvent.getRawX();
				}
				
				@Override
				public boolean onTouchesMoved(MotionEvent motionEvent, boolean isHorizontalMove, boolean isVerticalMove, float startX, float startY) throws Exception {
					CalendarDialog.this.calendarBody.getView().scrollBy((int)(this.startX - motionEvent.getRawX()), 0);
					this.startX = motionEvent.getRawX();
					return super.onTouchesMoved(motionEvent, isHorizontalMove, isVerticalMove, startX, startY);
				}

				@Override
				public void onTouchesEnded(MotionEvent motionEvent, boolean clicked, boolean cancelled, float startX, float startY) throws Exception {
					super.onTouchesEnded(motionEvent, clicked, cancelled, startX, startY);
					CalendarDialog.this.onScrollEnd();
				}
			});
		}
	}
	
	private void writeDatePicker(int datePickerIndex) {
		try {
			// The middle picker's content already exists from initDialogBody; the side pickers get
			// their definition and child views here, before writeDays reads their cells. A failure
			// is logged and leaves that picker as it was.
			if(datePickerIndex!=1) //日期选择器索引,1为当月,即第二个日期选择器
				loadDatePickerDefinition(this.datePickerViews[datePickerIndex].getElementDefinition(), datePickerIndex);
			if(datePickerIndex!=1) //日期选择器索引,1为当月,即第二个日期选择器
				this.datePickerViews[datePickerIndex].loadChildViews(-1);
			writeDays(datePickerIndex);
		}
		catch(Throwable e) {
			Log.e("CalendarDialog", "loadDatePickerDefinition", e);
		}
	}
	
	/**
	 * Picks the picker's month (previous, current or next, wrapping the year) and finds its length
	 * as the first of the next month minus one day. It then fills each cell with a day number and
	 * lunar text and flags today and the selection.
	 */
	private void writeDays(int datePickerIndex) throws Exception {
		int year = this.currentYear;
		int month = this.currentMonth;
		if(datePickerIndex==0) {
			month--;
			if(month==-1) {
				year--;
				month = 11;
			}
		}
		else if(datePickerIndex==2) {
			month++;
			if(month==12) {
				year++;
				month = 0;
			}
		}
		Date firstDay = DateTimeUtils.parseDate(year + "-" + (month + 1) + "-1", null);
		Date lastDay = DateTimeUtils.add(firstDay, Calendar.MONTH, 1); //加一个月
		lastDay = DateTimeUtils.add(lastDay, Calendar.DATE, -1); //减一天
		int lastDateOfMonth = DateTimeUtils.getDay(lastDay); //本月最后一天
		Date today = DateTimeUtils.date();
		int todayYear = DateTimeUtils.getYear(today);
		int todayMonth = DateTimeUtils.getMonth(today);
		int todayDay = DateTimeUtils.getDay(today);
		List<View> dayViews = this.dayPickers.get(datePickerIndex);
		// Cell i ends up showing 2 - getWeek(firstDay) + i, so day 1 falls in column getWeek - 1;
		// e.g. getWeek 4 puts day 1 in cell 3 and leaves cells 0 to 2 blank.
		int day = 1 - DateTimeUtils.getWeek(firstDay);
		for(int i=0; i<dayViews.size(); i++) {
			// Before the increment, day + 1 is this cell's day number. Blank cells get values
			// outside 1..lastDateOfMonth, so they never match today or the selection.
			View dayView = dayViews.get(i);
			//设置当天
			dayView.setActivated(todayYear==year && todayMonth==month && todayDay==(day + 1));
			//设置已选日期
			if(this.selectedYear==year && this.selectedMonth==month && this.selectedDay==(day + 1)) {
				dayView.setSelected(true);
				this.selectedDayView = dayView;
			}
			else {
				dayView.setSelected(false);
			}
			boolean empty = ((++day)<=0 || day>lastDateOfMonth); //是否为空(不属于当月的日期框)
			TextView dateNumberView = (TextView)dayView.getChildViews().get(0);
			dateNumberView.setText(empty ? "" : day+"", false);
			TextView lunarView = (TextView)dayView.getChildViews().get(1);
			if(empty) {
				lunarView.setText("", false);
				continue;
			}
			Date date = DateTimeUtils.add(firstDay, Calendar.DATE, day - 1);
			try {
				// A solar term wins; otherwise the lunar day is shown, replaced by the lunar month
				// name on the first lunar day. Any exception leaves the text blank.
				String lunarText = LunarUtils.getSolarTerm(date);
				if(lunarText == null || lunarText.equals("")){
					lunarText = LunarUtils.getLunarDay(date);
					if("初一".equals(lunarText)){ //农历初一时显示农历月
						lunarText = LunarUtils.getLunarMonth(date);
					}
				}
				lunarView.setText(lunarText, false);
			}
			catch(Throwable e) {
				lunarView.setText("", false);
			}
			// Only cells with text reach this point, because blank cells continue earlier in the
			// loop.
			dayView.setNeedRemeasure(true);
		}
	}
	
	/**
	 * 日期选择器滚动完后调用,置正,除回滚,还要处理日期变换
	 */
	private void onScrollEnd() {
		int year = this.currentYear;
		int month = this.currentMonth;
		int x = this.calendarBody.getView().getScrollX();
		// Snaps by how far the body is scrolled against the visible width w: below 0.8w goes to
		// the previous month, above 1.2w to the next, otherwise it springs back; e.g. w 1000 and
		// scroll 750 gives page 0.
		int page = x < this.calendarScrollView.getView().getWidth() * 0.8 ? 0 : (x > this.calendarScrollView.getView().getWidth() * 1.2 ? 2 : 1);
		if(page==0) {
			//回退到上一月
			month--;
			if(month==-1) {
				year--;
				month = 11;
			}
		}
		else if(page==2) {
			//前进到下一月
			month++;
			if(month == 12){
				year++;
				month = 0;
			}
	    }
		// The animation ends at page * w, and only then does update run, jumping the body back to
		// the middle and rewriting it for the new month.
		ObjectAnimator animator = ObjectAnimator.ofInt(this.calendarBody.getView(), "scrollX", new int[] {this.calendarScrollView.getView().getWidth() * page});
		animator.setDuration(300);
		final int newYear = year;
		final int newMonth = month;
		animator.addListener(new Animator.AnimatorListener(){

			/* (non-Javadoc)
			 * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
			 */
			@Override
			public void onAnimationEnd(Animator animation) {
				update(newYear, newMonth);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}

			@Override
			public void onAnimationStart(Animator animation) {
				
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
		});
		animator.start();
	}
	
	private void update(int newYear, int newMonth) {
		try {
			// The body is the scroll view's first child. Resetting it to one width first keeps the
			// middle picker in view even when the month is unchanged, as after a spring-back.
			this.calendarScrollView.getChildViews().get(0).getView().setScrollX(this.calendarScrollView.getView().getWidth());
			if(newYear==this.currentYear && newMonth==this.currentMonth) { //年月未变
				return;
			}
			this.currentYear = newYear;
			this.currentMonth = newMonth;
			String[][] yearItems = generateYearItems();
			String[][] monthItems = generateMonthItems();
			for(int i=0; i<this.yearPickers.length; i++) {
				// The lists are rebuilt around the new month with the same centre positions as in
				// the constructor.
				this.yearPickers[i].setItems(yearItems[i], i==1 ? 10 : 1);
				this.monthPickers[i].setItems(monthItems[i], i==1 ? this.currentMonth + 1 : 1);
			}
			// Cleared so that writeDays can set it again if the selected date lies in one of the
			// three months now shown.
			this.selectedDayView = null;
			for(int i=0; i<3; i++) {
				writeDays(i);
			}
		}
		catch(Throwable e) {
			Log.e("CalendarDialog", "writeDatePicker", e);
		}
	}
	
	/**
	 * 日期选择,记录选择的日期,设置选择日期CSS
	 * @param dayView
	 */
	private void onClick(final View dayView) {
		// The work is posted to the handler. The tapped cell's number text gives the day, and
		// blank cells outside the month are ignored.
		Environment.handler.post(new Runnable() {

			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				String dateNumber = ((android.widget.TextView)dayView.getChildViews().get(0).getInnerView()).getText().toString(); //日期数字
				if(dateNumber==null || dateNumber.equals("")) { //非法的点击
					return;
				}
				if(CalendarDialog.this.selectedDayView!=null) {
					CalendarDialog.this.selectedDayView.setSelected(false);
				}
				CalendarDialog.this.selectedYear = CalendarDialog.this.currentYear;
				CalendarDialog.this.selectedMonth = CalendarDialog.this.currentMonth;
				// Only middle-picker cells are clickable, so the selection takes the current
				// month.
				CalendarDialog.this.selectedDay = Integer.parseInt(dateNumber);
				CalendarDialog.this.selectedDayView = dayView;
				dayView.setSelected(true);
			}
		});
	}
}
