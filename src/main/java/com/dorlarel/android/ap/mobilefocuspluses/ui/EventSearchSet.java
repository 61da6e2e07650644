/*
 * An Android activity that lets the user choose a start and end date and time plus a set of event
 * types for an event search, then hands them back to the activity that started it. onCreate reads
 * the recording range from the intent, then findView binds the widgets and setupView fills in the
 * labels and installs the listeners. Each end of the window is held twice: as a seconds timestamp
 * and as separate year, month, day, hour and minute fields, which the picker listeners keep in
 * step. Confirming returns formatted times and an event type mask; back or cancel returns
 * RESULT_CANCELED.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.Date;
import java.util.TimeZone;

public class EventSearchSet extends Activity {
    //for debug
    protected final String eventsearchDebug = "eventsearchDebug";

    private View mView1=null;
    private TextView mEventsearchTimeTitleTxtView=null;
    private TextView mDiskStartTxtView=null;
    private TextView mDiskEndTxtView=null;
    private TextView mDiskStartTimeTxtView=null;
    private TextView mDiskEndTimeTxtView=null;
    private Button cancelBtn=null;
    private Button eventsearchBtn=null;
    
    /**
     * Shown as they arrive in the disk range labels; only the end string feeds the default search
     * window.
     */
    private String diskStartTime="";
    private String diskEndTime="";

    //Months are zero-based
    private int st_Year;
    private int st_Month;
    private int st_Day;
    private int st_Hour;
    private int st_Minute;
    private int et_Year;
    private int et_Month;
    private int et_Day;
    private int et_Hour;
    private int et_Minute;

    private CharSequence startdateStr;
    private CharSequence starttimeStr;
    private CharSequence enddateStr;
    private CharSequence endtimeStr;
    private Button selectesstartdateBtn=null;//set StartDate Button
    private Button selectesstarttimeBtn=null;//set StartTime Button
    private Button selectesenddateBtn=null;//set EndDate Button
    private Button selectesendtimeBtn=null;//set EndTime Button

    private CheckBox cb_es_alarm=null;
    private CheckBox cb_es_motion=null;
    private CheckBox cb_es_videoloss=null;

    static final int START_DATEPICKER = 0;
    static final int START_TIMEPICKER = 1;
    static final int END_DATEPICKER = 2;
    static final int END_TIMEPICKER = 3;

    /**
     * Search window bounds in seconds since the epoch. Without intent extras both stay 0, so the
     * labels and pickers start at the epoch in the default time zone.
     */
    private long es_st=0;
    private long es_et=0;
    /**
     * Event type bit mask, rebuilt from the check boxes each time the search is confirmed.
     */
    private int es_type_index=0;
    /**
     * When true, the disk range views are hidden instead of filled.
     */
    private boolean isEPRONVR = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventsearch_set);
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Only the presence of the extra matters; its string value is never read.
            isEPRONVR = extras.getString("EPRONVR")!=null;
            LogUtils.d("#### isEPRONVR=" + isEPRONVR);

            diskStartTime = extras.getString("diskStartTime");
            diskEndTime = extras.getString("diskEndTime");
            // Both bounds come from the disk end time, so the default window is the last 600
            // seconds of recording; an end of 12:30:00 gives 12:20:00 to 12:30:00.
            es_st = EFTimeZone.systemTimeStringToSec(diskEndTime, TimeZone.getDefault()) - 600;
            es_et = EFTimeZone.systemTimeStringToSec(diskEndTime, TimeZone.getDefault());
        }

        findView();
        setupView();
    }
    
    @Override
    public void onBackPressed() {
        // The back key reports a cancel, the same result as the cancel button.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private void findView(){
        mView1 = (View)findViewById(R.id.eventsearch_view_1);
        mEventsearchTimeTitleTxtView = (TextView)findViewById(R.id.eventsearch_time_title);
        mDiskStartTxtView = (TextView)findViewById(R.id.event_disk_start_txt);
        mDiskEndTxtView = (TextView)findViewById(R.id.event_disk_end_txt);
        // Label prefixes that the date and time strings are appended to on the four picker
        // buttons.
        startdateStr = getText(R.string.eventsearch_start_date);
        starttimeStr = getText(R.string.eventsearch_start_time);
        enddateStr = getText(R.string.eventsearch_end_date);
        endtimeStr = getText(R.string.eventsearch_end_time);
        mDiskStartTimeTxtView = (TextView)findViewById(R.id.eventsearch_disk_start_time_txt);
        mDiskEndTimeTxtView = (TextView)findViewById(R.id.eventsearch_disk_end_time_txt);

        selectesstartdateBtn = (Button)findViewById(R.id.select_eventsearch_start_date);
        selectesstarttimeBtn = (Button)findViewById(R.id.select_eventsearch_start_time);
        selectesenddateBtn = (Button)findViewById(R.id.select_eventsearch_end_date);
        selectesendtimeBtn = (Button)findViewById(R.id.select_eventsearch_end_time);
        
        cancelBtn = (Button)findViewById(R.id.cancel_eventsearch);
        eventsearchBtn = (Button)findViewById(R.id.set_eventsearch);

        cb_es_alarm = (CheckBox)findViewById(R.id.es_checkbox_alarm);
        cb_es_motion = (CheckBox)findViewById(R.id.es_checkbox_motion);
        cb_es_videoloss = (CheckBox)findViewById(R.id.es_checkbox_videoloss);
    }

    private void setupView(){
        if(isEPRONVR){
            // INVISIBLE keeps the hidden views' space in the layout, unlike GONE.
            mView1.setVisibility(View.INVISIBLE);
            mEventsearchTimeTitleTxtView.setVisibility(View.INVISIBLE);
            mDiskStartTimeTxtView.setVisibility(View.INVISIBLE);
            mDiskEndTimeTxtView.setVisibility(View.INVISIBLE);
            mDiskStartTxtView.setVisibility(View.INVISIBLE);
            mDiskEndTxtView.setVisibility(View.INVISIBLE);
        }else{
            mDiskStartTimeTxtView.setText(diskStartTime);
            mDiskEndTimeTxtView.setText(diskEndTime);
        }

        //Set the button texts
        selectesstartdateBtn.setText(startdateStr +
                EFTimeZone.GetsystemTimeDateToString(es_st,TimeZone.getDefault()));
        selectesstarttimeBtn.setText(starttimeStr +
                EFTimeZone.GetsystemTimeTimeToString(es_st,TimeZone.getDefault()));
        selectesenddateBtn.setText(enddateStr +
                EFTimeZone.GetsystemTimeDateToString(es_et,TimeZone.getDefault()));
        selectesendtimeBtn.setText(endtimeStr +
                EFTimeZone.GetsystemTimeTimeToString(es_et,TimeZone.getDefault()));
        
        cb_es_alarm.setChecked(true);
        cb_es_motion.setChecked(false);
        cb_es_videoloss.setChecked(false);

        // The timestamp is in seconds, so it is scaled to milliseconds. The Date getters use the
        // default time zone, getYear counts from 1900 and getMonth is zero-based as DatePicker
        // expects. These fields must be set here because onCreateDialog seeds the pickers from
        // them.
        Date date = new Date(es_st*1000);
        st_Year = date.getYear() + 1900;
        st_Month = date.getMonth();
        st_Day = date.getDate();
        st_Hour =date.getHours();
        st_Minute = date.getMinutes();

        date = new Date(es_et*1000);
        et_Year = date.getYear() + 1900;
        et_Month = date.getMonth();
        et_Day = date.getDate();
        et_Hour = date.getHours();
        et_Minute = date.getMinutes();

        //Set EventSearch
        eventsearchBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0){
                // Both bounds are rebuilt from the component fields, so the result reflects
                // exactly what the pickers last set.
                es_st = EFTimeZone.componentTimeToTimestamp(st_Year, st_Month, st_Day, st_Hour, st_Minute, TimeZone.getDefault());
                es_et = EFTimeZone.componentTimeToTimestamp(et_Year, et_Month, et_Day, et_Hour, et_Minute, TimeZone.getDefault());
                // An end equal to or earlier than the start is rejected; the activity stays open
                // with only a toast.
                if(es_et <= es_st){
                    Toast.makeText(EventSearchSet.this, getString(R.string.es_error_msg), Toast.LENGTH_LONG).show();
                }
                else{
                    // Event type bit mask: alarm = 1, motion = 4, video loss = 8
                    es_type_index=0;
                    // With alarm and video loss checked the mask is 1 + 8 = 9; with nothing
                    // checked it is 0 and the search is still returned.
                    if(cb_es_alarm.isChecked()) es_type_index++;
                    if(cb_es_motion.isChecked()) es_type_index+=4;
                    if(cb_es_videoloss.isChecked()) es_type_index+=8;


                    Intent mIntent = new Intent();
                    Bundle bl = new Bundle();
                    // The caller reads these string and int extras by these exact keys.
                    bl.putString("eventsearchstarttime",EFTimeZone.systemTimeSecToString(es_st, TimeZone.getDefault()));
                    bl.putString("eventsearchendtime",EFTimeZone.systemTimeSecToString(es_et, TimeZone.getDefault()));
                    bl.putInt("eventsearcheventtypeindex",es_type_index);
                    mIntent.putExtras(bl);
                    EventSearchSet.this.setResult(Activity.RESULT_OK, mIntent);
                    EventSearchSet.this.finish();
                }
            }
        });

        //Cancel EventSearch
        cancelBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                EventSearchSet.this.setResult(Activity.RESULT_CANCELED);
                EventSearchSet.this.finish();
            }
        });

        //Select Start Date
        selectesstartdateBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // showDialog keeps managed dialogs by id, so onCreateDialog runs only on the first
                // show of each id and later shows reuse that dialog.
                showDialog(START_DATEPICKER);
            }
        });

        //Select Start Time
        selectesstarttimeBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showDialog(START_TIMEPICKER);
            }
        });

        //Select End Date
        selectesenddateBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showDialog(END_DATEPICKER);
            }
        }); 

        //Select End Time
        selectesendtimeBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showDialog(END_TIMEPICKER);
            }
        });
    }

    /**
     * A date pick changes only the year, month and day; the stored hour and minute are kept and
     * the start timestamp is recomputed from all five.
     */
    private DatePickerDialog.OnDateSetListener StartDateSetListener = new DatePickerDialog.OnDateSetListener(){
        public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
            st_Year = year;
            st_Month = month;
            st_Day = dayOfMonth;

            es_st = EFTimeZone.componentTimeToTimestamp(st_Year, st_Month, st_Day, st_Hour, st_Minute, TimeZone.getDefault());
            //Set the button text
            selectesstartdateBtn.setText(""+startdateStr + EFTimeZone.GetsystemTimeDateToString(es_st,TimeZone.getDefault()));
        }
    };

    /**
     * A time pick changes only the hour and minute; the stored date is kept when the start
     * timestamp is recomputed.
     */
    private TimePickerDialog.OnTimeSetListener StartTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
        public void onTimeSet(TimePicker tp, int hourOfDay, int minute){
            st_Hour = hourOfDay;
            st_Minute = minute;

            es_st = EFTimeZone.componentTimeToTimestamp(st_Year, st_Month, st_Day, st_Hour, st_Minute, TimeZone.getDefault());
            //Set the button text
            selectesstarttimeBtn.setText(""+starttimeStr+EFTimeZone.GetsystemTimeTimeToString(es_st,TimeZone.getDefault()));
        }
    }; 

    /**
     * Mirrors the start date listener for the end fields and timestamp.
     */
    private DatePickerDialog.OnDateSetListener EndDateSetListener = new DatePickerDialog.OnDateSetListener(){
        public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
            et_Year = year;
            et_Month = month;
            et_Day = dayOfMonth;

            es_et = EFTimeZone.componentTimeToTimestamp(et_Year, et_Month, et_Day, et_Hour, et_Minute, TimeZone.getDefault());
            //Set the button text
            selectesenddateBtn.setText(""+enddateStr + EFTimeZone.GetsystemTimeDateToString(es_et,TimeZone.getDefault()));
        }
    };

    /**
     * Mirrors the start time listener for the end fields and timestamp.
     */
    private TimePickerDialog.OnTimeSetListener EndTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
        public void onTimeSet(TimePicker tp, int hourOfDay, int minute){
            et_Hour = hourOfDay;
            et_Minute = minute;

            es_et = EFTimeZone.componentTimeToTimestamp(et_Year, et_Month, et_Day, et_Hour, et_Minute, TimeZone.getDefault());
            //Set the button text
            selectesendtimeBtn.setText(""+endtimeStr+EFTimeZone.GetsystemTimeTimeToString(es_et,TimeZone.getDefault()));
        }
    };

    /**
     * Each id maps to a picker seeded from the current component fields, with the start or end
     * listener that writes back to them; an unknown id gets null.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        switch(id){
        case START_DATEPICKER:
            return new DatePickerDialog(this, StartDateSetListener, st_Year, st_Month, st_Day);      
        case START_TIMEPICKER:
            // The final argument sets the picker to 24-hour mode.
            return new TimePickerDialog(this, StartTimeSetListener, st_Hour, st_Minute, true);
        case END_DATEPICKER:
            return new DatePickerDialog(this, EndDateSetListener, et_Year, et_Month, et_Day);        
        case END_TIMEPICKER:
            return new TimePickerDialog(this, EndTimeSetListener, et_Hour, et_Minute, true);
        default:
            return null;     
        }
    }
}
