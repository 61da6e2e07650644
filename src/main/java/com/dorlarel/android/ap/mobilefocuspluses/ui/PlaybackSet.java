/*
 * Lets the user pick a date and time to start playback and returns it to the calling activity as a
 * "startTime" string extra with RESULT_OK, or RESULT_CANCELED from the cancel button or back key.
 * For EPRONVR and VANGUARDS models a MaterialCalendarView replaces the DatePicker: each shown
 * month goes as a what==0 year and month message to the MultiView handler. PlaybackSetHandler,
 * registered with AppController in onCreate, turns a what==0 message carrying a day bit mask into
 * enable and disable decorators. currentYear, currentMonth and currentDate are shared by the
 * listeners, the handler and the play button, and the pickers start ten minutes before
 * diskEndTime.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineBackgroundSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

public class PlaybackSet extends Activity {
	/**
	 * Class object passed as the log tag to LogUtils.d.
	 */
	private static final Class<PlaybackSet> TAG = PlaybackSet.class;

	// View
	private TextView mPlaybackTimeTitleView = null;
	private TextView mDiskStartTxtView = null;
	private TextView mDiskEndTxtView = null;
	private TextView mDiskStartTimeTxtView = null;
	private TextView mDiskEndTimeTxtView = null;
	private Button cancelBtn = null;
	private Button playbackBtn = null;
	private DatePicker mDatePicker = null;
	private TimePicker mTimePicker = null;

	/**
	 * Both come from the launching intent's extras; diskEndTime seeds the pickers, and both are
	 * shown as text only for models that use the DatePicker.
	 */
	private String diskStartTime = "";
	private String diskEndTime = "";
	/**
	 * Model id from the extras; it decides between calendar and DatePicker in onCreate, setupView
	 * and the play button.
	 */
	private int mModel_ID1 = 0;

	PlaybackSetHandler playbackSetHandler;
	MaterialCalendarView calendarView = null;
	/**
	 * Decorators for the month on screen, kept in fields so onMonthChanged can remove them before
	 * the next month is requested.
	 */
	DayEnableDecorator dayEnableDecorator = null;
	DayDisableDecorator dayDisableDecorator = null;
	/**
	 * Tile size in pixels, set during layout; CircleBackGroundSpan sizes its circle from the
	 * smaller of the two.
	 */
	int calendarTileWidth;
	int calendarTileHeight;
	/**
	 * Shown year and 1-based month; PlaybackSetHandler subtracts 1 again when it builds
	 * CalendarDay values.
	 */
	int currentYear = 0;
	int currentMonth = 0;
	/**
	 * Day chosen on the calendar; the play button reads it for calendar models.
	 */
	CalendarDay currentDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback_set);

		// Without extras both disk times stay empty strings and the model id stays 0.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			diskStartTime = bundle.getString("diskStartTime");
			diskEndTime = bundle.getString("diskEndTime");
			mModel_ID1 = bundle.getInt("model");
		}

		AppController appController = (AppController) getApplication();

		// Registered before the first month request below is sent.
		playbackSetHandler = new PlaybackSetHandler();
		appController.setPlaybackSetHandler(playbackSetHandler);

		// Must run before the calendar is configured, because everything below uses calendarView.
		findView();

		if (DVRModelList.isEPRONVR(mModel_ID1)||DVRModelList.isVANGUARDS(mModel_ID1)) {
			calendarView.state().edit().setFirstDayOfWeek(Calendar.MONDAY)
					.setCalendarDisplayMode(CalendarMode.MONTHS)
					.commit();
			calendarView.setOnMonthChangedListener(new OnMonthChangedListener() {
				@Override
				public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
					// Drop the previous month's decorators; the new month stays undecorated until
					// PlaybackSetHandler adds a fresh pair.
					calendarView.removeDecorator(dayEnableDecorator);
					dayEnableDecorator = null;
					calendarView.removeDecorator(dayDisableDecorator);
					dayDisableDecorator = null;
					currentYear = date.getYear();
					// CalendarDay months are 0-based here, so 1 is added for the request; March is
					// sent as 3.
					currentMonth = (date.getMonth() + 1);
					MultiView.LocalHandler handler = ((AppController) getApplication()).getMultiViewLocalHandler();
					if (handler != null) {
						Message msg = new Message();
						// request the days with recordings for the shown month
						msg.what = 0;
						msg.arg1 = currentYear;
						msg.arg2 = currentMonth;
						handler.sendMessage(msg);
						Log.i("PlaybackSet", "onMonthChanged: year:" + msg.arg1 + " month:" + msg.arg2);
					}
				}
			});
			calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
				@Override
				public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
					currentDate = date;
					widget.setDateSelected(currentDate, selected);
				}
			});
			// Start on today so currentDate is set before the play button can read it.
			Calendar calendar = Calendar.getInstance();
			currentDate = CalendarDay.from(calendar);
			calendarView.setDateSelected(calendar, true);
			currentYear = calendar.get(Calendar.YEAR);
			currentMonth = calendar.get(Calendar.MONTH)+1;
			final LinearLayout view = (LinearLayout)this.findViewById(R.id.layout_playback_up_left);
			DisplayMetrics dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			final int tempWidth = dm.widthPixels;
			if(view != null) {
				// Size the date area once the window has been laid out, then remove the listener
				// so this runs a single time.
				view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						RelativeLayout rl = (RelativeLayout) PlaybackSet.this.findViewById(R.id.datetime_layout);
						FrameLayout layout = (FrameLayout) PlaybackSet.this.findViewById(R.id.layout_date_picker);
						RelativeLayout.LayoutParams paramsType = new RelativeLayout.LayoutParams(rl.getLayoutParams());
						int height = PlaybackSet.this.getWindowManager().getDefaultDisplay().getHeight();
						int width = PlaybackSet.this.getWindowManager().getDefaultDisplay().getWidth();
						// Everything scales from the display height h: the date frame is h/2 tall
						// and twice as wide, so h=720 gives 720x360.
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((height/2)*2,height/2);
						layout.setLayoutParams(params);
						TimePicker picker = (TimePicker) PlaybackSet.this.findViewById(R.id.time_picker);
						RelativeLayout.LayoutParams paramsPicker = new RelativeLayout.LayoutParams(picker.getLayoutParams());
						paramsPicker.height = height/4;
						paramsPicker.width = (height/4)*2;
						// The time picker sits just below the date frame, h/4 tall and twice as
						// wide.
						paramsPicker.topMargin = height/2;
						picker.setLayoutParams(paramsPicker);
						// Frame width is split into eight and its height into seven: h=720 gives
						// tiles 90 wide and 360/7 = 51 high.
						calendarTileWidth = ((height/2)*2)/8;
						calendarTileHeight = (height/2)/7;
						calendarView.setTileWidth(calendarTileWidth);
						calendarView.setTileHeight(calendarTileHeight);
						view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			}else{
				// Without that layout the tile fields come from the display width; 1080 px gives
				// 72 and 120.
				calendarTileWidth = tempWidth/15;
				calendarTileHeight = tempWidth/9;
				calendarView.setTileHeight(calendarTileWidth);
				calendarView.setTileWidth(calendarTileHeight);
			}
			// Request the starting month's days now; later months are requested from
			// onMonthChanged.
			MultiView.LocalHandler handler = ((AppController) getApplication()).getMultiViewLocalHandler();
			if (handler != null) {
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = currentYear;
				msg.arg2 = currentMonth;
				handler.sendMessage(msg);
				Log.i("PlaybackSet", "OnCreate MSG_PLAYBACK_GET_AVAILABLE_DAYS: year:" + msg.arg1 + " month:" + msg.arg2);
			}
		}
		setupView();
	}
@Override
	public void onBackPressed() {
		// Back reports a cancel, the same result as the cancel button.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	private void findView() {
		calendarView = (MaterialCalendarView)findViewById(R.id.calendarView);
		mPlaybackTimeTitleView = (TextView) findViewById(R.id.playback_time_title);
		mDiskStartTxtView = (TextView) findViewById(R.id.disk_start_txt);
		mDiskEndTxtView = (TextView) findViewById(R.id.disk_end_txt);
		mDiskStartTimeTxtView = (TextView) findViewById(R.id.disk_start_time_txt);
		mDiskEndTimeTxtView = (TextView) findViewById(R.id.disk_end_time_txt);
		mDatePicker = (DatePicker) findViewById(R.id.date_picker);
		mTimePicker = (TimePicker) findViewById(R.id.time_picker);
		// Stops the time picker's state from being saved and restored along with the activity, so
		// the time set in setupView is what appears.
		mTimePicker.setSaveFromParentEnabled(false);
		cancelBtn = (Button) findViewById(R.id.cancel_palyback);
		playbackBtn = (Button) findViewById(R.id.set_palyback);
	}

	private void setupView() {
		// Calendar models hide the disk time labels and the DatePicker; other models show the
		// DatePicker and the disk start and end times.
		if (DVRModelList.isEPRONVR(mModel_ID1)||DVRModelList.isVANGUARDS(mModel_ID1)) {
			mPlaybackTimeTitleView.setVisibility(View.GONE);
			mDiskStartTimeTxtView.setVisibility(View.GONE);
			mDiskEndTimeTxtView.setVisibility(View.GONE);
			mDiskStartTxtView.setVisibility(View.GONE);
			mDiskEndTxtView.setVisibility(View.GONE);
			mDatePicker.setVisibility(View.GONE);
			calendarView.setVisibility(View.VISIBLE);
		}else{
			calendarView.setVisibility(View.GONE);
			mDatePicker.setVisibility(View.VISIBLE);
			mDiskStartTimeTxtView.setText(diskStartTime);
			mDiskEndTimeTxtView.setText(diskEndTime);
		}

		Date PlayDate;

		// diskEndTime is read as epoch seconds in the device's default time zone.
		long times = EFTimeZone.systemTimeStringToSec(diskEndTime, TimeZone.getDefault());

		// start ten minutes before the end of the recording
		times = times - 10*60;

		// Date takes milliseconds; getYear counts from 1900, hence +1900, and getMonth is 0-based
		// as DatePicker expects. An end time of 12:05 seeds the pickers with 11:55.
		PlayDate = new Date(times*1000);
		mDatePicker.init(PlayDate.getYear()+1900, PlayDate.getMonth(),PlayDate.getDate(),null);
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(PlayDate.getHours());
		mTimePicker.setCurrentMinute(PlayDate.getMinutes());

		playbackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg) {
				// Clearing focus lets a value still being typed into a picker field be taken in
				// before the pickers are read.
				mDatePicker.clearFocus();
				mTimePicker.clearFocus();
				long utime = 0;
				// Calendar models take the date from currentDate, others from the DatePicker; hour
				// and minute come from the TimePicker either way.
				if (DVRModelList.isEPRONVR(mModel_ID1)||DVRModelList.isVANGUARDS(mModel_ID1)) {
					utime = EFTimeZone.componentTimeToTimestamp(
							currentDate.getYear(),
							currentDate.getMonth(),
							currentDate.getDay(),
							mTimePicker.getCurrentHour(),
							mTimePicker.getCurrentMinute());
				}else {
					utime = EFTimeZone.componentTimeToTimestamp(
							mDatePicker.getYear(),
							mDatePicker.getMonth(),
							mDatePicker.getDayOfMonth(),
							mTimePicker.getCurrentHour(),
							mTimePicker.getCurrentMinute());
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				LogUtils.d(TAG, "utime = "+utime);
				// The chosen time goes back as a formatted string under "startTime" in the result
				// intent.
				bundle.putString("startTime", EFTimeZone.systemTimeSecToString(utime));
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Created with no Looper argument in onCreate, so it runs on the main thread and may touch
	 * calendarView directly.
	 */
	public final class PlaybackSetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// arg1 is a bit mask of the days of the month that have recordings
				int days = msg.arg1;
				Log.i("PlaybackSet", "handleMessage: days=" + days);
				ArrayList<CalendarDay> list = new ArrayList<>();
				ArrayList<CalendarDay> listDisable = new ArrayList<>();
				// Bit i stands for day i+1: a mask of 5 (bits 0 and 2) enables days 1 and 3 and
				// disables days 2 and 4 to 31.
				for(int i = 0;i < 31;i++){
					if(((days>>i)&0x01) != 0){
						list.add(CalendarDay.from(currentYear,currentMonth-1, i+1));
					}else{
						listDisable.add(CalendarDay.from(currentYear,currentMonth-1, i+1));
					}
				}
				dayEnableDecorator = new DayEnableDecorator(list);
				dayDisableDecorator = new DayDisableDecorator(listDisable);
				calendarView.addDecorator(dayEnableDecorator);
				calendarView.addDecorator(dayDisableDecorator);
			}
		}
	}

	/**
	 * Draws a filled grey circle centred in the span's box, with radius half the smaller tile side
	 * minus 4 px: tiles 90x51 give 51/2 - 4 = 21.
	 */
	public class CircleBackGroundSpan implements LineBackgroundSpan {

		@Override
		public void drawBackground(
				Canvas canvas,
				Paint paint,
				int left,
				int right,
				int top,
				int baseline,
				int bottom,
				CharSequence text,
				int start,
				int end,
				int lineNumber
		) {
			Paint circlePaint = new Paint();
			circlePaint.setColor(Color.parseColor("#666666"));
			canvas.drawCircle((right - left)/2, (bottom - top)/2, ((calendarTileWidth/2>calendarTileHeight/2)?calendarTileHeight:calendarTileWidth)/2 - 4, circlePaint);
		}
	}

	/**
	 * Highlights every day with a background color in the calendar.
	 */

	public class AllDatesDecorator implements DayViewDecorator {
		private int color = Color.parseColor("#228BC34A");
		private Drawable bgDrawable = new ColorDrawable(color);

		@Override
		public boolean shouldDecorate(CalendarDay day) {
			return true;
		}

		@Override
		public void decorate(DayViewFacade view) {
			view.setBackgroundDrawable(bgDrawable);
		}
	}

	/**
	 * Marks days that have recordings: keeps them selectable, tints the label and adds the circle
	 * background.
	 */
	public class DayEnableDecorator implements DayViewDecorator{

		private HashSet<CalendarDay> dates;
		public DayEnableDecorator(Collection<CalendarDay> dates){
			// Copied into a HashSet so shouldDecorate, called for each shown day, is a hash
			// lookup.
			this.dates = new HashSet<>(dates);
		}
		@Override
		public boolean shouldDecorate(CalendarDay day) {
			return dates.contains(day);
		}

		@Override
		public void decorate(DayViewFacade view) {
			view.setDaysDisabled(false);
			view.addSpan(new ForegroundColorSpan(Color.parseColor("#fd755c")));
			view.addSpan(new CircleBackGroundSpan());
		}
	}
	/**
	 * Disables days whose bit was clear so they cannot be picked.
	 */
	public class DayDisableDecorator implements DayViewDecorator{

		private HashSet<CalendarDay> dates;
		public DayDisableDecorator(Collection<CalendarDay> dates){
			this.dates = new HashSet<>(dates);
		}
		@Override
		public boolean shouldDecorate(CalendarDay day) {
			return dates.contains(day);
		}

		@Override
		public void decorate(DayViewFacade view) {
			view.setDaysDisabled(true);
		}
	}
}
