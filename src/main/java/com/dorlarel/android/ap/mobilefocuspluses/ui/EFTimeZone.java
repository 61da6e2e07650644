/*
 * Converts between epoch seconds and "yyyy-MM-dd HH:mm:ss" strings for a device whose zone is a
 * 15-minute index and whose daylight-saving rule is set by month, week and weekday. initTtimeZone
 * loads the index and the rule; until it runs, timeZone is 48 (GMT+00:00) and daylight saving is
 * off. TimeSecToString and StringToTimeSec shift by the zone offset, find the year's start and end
 * of daylight saving with zoneCalendar and daysInMonth, and add or remove dlsOffset inside that
 * window. Strings are formatted and parsed in GMT after the shift, so they show the device's wall
 * time. The static helpers skip the rule and use a java.util.TimeZone directly.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NetUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class EFTimeZone  implements Serializable{
	
	private static final long serialVersionUID = 1L;

	private static final Class<EFTimeZone> TAG = EFTimeZone.class;
		
	//offset from GMT in minutes is timeZone*15-720; default 48 = GMT+00:00
	public int timeZone = 48;
	//daylight saving
	public boolean dlsEnable = false;
	
	/**
	 * Months are 0-based as Calendar expects, since zoneCalendar passes them straight to
	 * Calendar.set; weeks are 0-based and weekdays count Sunday as 0.
	 */
	public int startMonth;
	public int startWeek;
	public int startWeekday;
	public int startHour;
	public int startMin;
	
	public int endMonth;
	public int endWeek;
	public int endWeekday;
	public int endHour;
	public int endMin;
	
	/**
	 * Daylight-saving shift in seconds, from the difference between the set time and the start
	 * time.
	 */
	private int dlsOffset;

	/**
	 * The tz index is stored as given; every other field is read from the XML, and the return
	 * value is always 0.
	 */
	public int initTtimeZone(String xmlContent, int tz)
	{
		this.timeZone = tz;
		
    	dlsEnable = (int)NetUtils.getXmlValue("dlsEnable", xmlContent) != 0;
    	
    	startMonth = (int)NetUtils.getXmlValue("startMon", xmlContent);
    	startWeek = (int)NetUtils.getXmlValue("startWeek",xmlContent);
    	startWeekday = (int)NetUtils.getXmlValue("startWeekDay",xmlContent);
    	startHour = (int)NetUtils.getXmlValue("startFromHour",xmlContent);
    	startMin = (int)NetUtils.getXmlValue("startFromMin",xmlContent);
    	// A stored minute value of 1 stands for 30, so these fields hold only 0 or 30 after the
    	// mapping.
    	if(startMin == 1)
    		startMin = 30;
    	int setHour = (int)NetUtils.getXmlValue("setHour",xmlContent);
    	int setMin = (int)NetUtils.getXmlValue("setMin",xmlContent);
    	if(setMin == 1)
    		setMin = 30;
    	
    	endMonth = (int)NetUtils.getXmlValue("endMon",xmlContent);
    	endWeek = (int)NetUtils.getXmlValue("endWeek",xmlContent);
    	endWeekday = (int)NetUtils.getXmlValue("endWeekDay",xmlContent);
    	endHour = (int)NetUtils.getXmlValue("endFromHour",xmlContent);
    	endMin = (int)NetUtils.getXmlValue("endFromMin",xmlContent);;
    	if(endMin == 1)
    		endMin = 30;
    							
    	// Example: start 02:00 and set 03:00 give ((3-2)*60 + 0)*60 = 3600 seconds.
    	dlsOffset = (((setHour-startHour)*60)+(setMin-startMin))*60;
    	
		return 0;
	}
	
	/**
	 * Month is 0-based; February, or any month outside 0 to 11, gives 28 or 29 by the Gregorian
	 * leap rule.
	 */
	private int  daysInMonth ( int year, int month )
	{
	     int[] DAYSOFMONTH= {31,28,31,30,31,30,31,31,30,31,30,31};
	 
	    if ( month == 1 || month < 0 || month >= 12 ) // Feb or invalid
	    {
	    	// Example: 2024 and 2000 give 29, while 1900 gives 28 because it is divisible by 100
	    	// but not by 400.
	    	return (((year % 4 == 0) && !(year % 100 == 0) || (year % 400 == 0)) == true ? 1 : 0) + 28;
	    }
	                
	        return      DAYSOFMONTH[month] ;        // Jan-Dec
	}
	private Calendar zoneCalendar(int year, int month, int day, int hour, int min)
	{
		// Fixed-offset zone with no daylight saving of its own; index 52 gives (52*15-720)*60000 =
		// 3600000 ms, GMT+01:00.
		Calendar cal = Calendar.getInstance(new SimpleTimeZone((timeZone*15-720)*60000, "GMT"));
		// clear() zeroes seconds and milliseconds, so the returned time falls exactly on the
		// minute.
		cal.clear();
		cal.set(year, month, day, hour, min, 0);
		return cal;
	}
	//param timeSec time in seconds since1970.
	public String TimeSecToString(long timeSec,boolean toUtc)
	{
		//convert from UTC+00:00.
		timeSec += (timeZone*15-720)*60;
				
		// timeSec now holds local standard time as if it were GMT; with toUtc only the
		// daylight-saving step below is skipped, not the zone shift.
		if(dlsEnable && !toUtc){
			
			Date tmpDlsTime;
			Date tmpTime = new Date(timeSec*1000);
			Calendar tmpCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			tmpCal.setTime(tmpTime);
			int tmpYear = tmpCal.get(Calendar.YEAR);
			// The year is read in GMT, as timeSec already holds the local time, and the rule
			// boundaries are built in the device zone.
			int firstDay = zoneCalendar(tmpYear,startMonth,1,0,0).get(Calendar.DAY_OF_WEEK)-1;
			
			int numberDayMonth = daysInMonth(tmpYear, startMonth);
			
			// Day of month of the startWeek-th startWeekday; startWeek is 0-based and firstDay has
			// Sunday = 0. Example: month begins Wednesday (3), startWeekday 0, startWeek 1 gives
			// 0-3+1+7 = 5, then +7 = 12, the second Sunday.
			int cDay = startWeekday - firstDay + 1 + startWeek*7 ;
			if(startWeekday<firstDay)
				cDay += 7;
			// Handles a week index past the month's end. Example: a 30-day month starting
			// Wednesday with startWeekday 0 and startWeek 4 gives 33, so the result becomes 26,
			// the last Sunday.
			if(cDay > numberDayMonth)
				cDay -= 7;

			tmpDlsTime = zoneCalendar(tmpYear,startMonth,cDay,startHour,startMin).getTime();
			// Epoch seconds of the zone's start instant; adding the zone offset puts the boundary
			// on the same local-as-GMT scale as timeSec.
			long dltst = tmpDlsTime.getTime()/1000;
			//convert from UTC+00:00.
			dltst += (timeZone*15-720)*60;
			
			firstDay = zoneCalendar(tmpYear,endMonth,1,0,0).get(Calendar.DAY_OF_WEEK)-1;
			
			numberDayMonth = daysInMonth(tmpYear, endMonth);
			
			cDay = endWeekday - firstDay + 1 + endWeek*7 ;
			if(endWeekday<firstDay)
				cDay += 7;
			if(cDay > numberDayMonth)
				cDay -= 7;

			tmpDlsTime = zoneCalendar(tmpYear,endMonth,cDay,endHour,endMin).getTime();
			long dlet = tmpDlsTime.getTime()/1000;
			//convert from UTC+00:00.
			dlet += (timeZone*15-720)*60;
			
			// The window is half-open, [start, end); when start follows end it wraps over the year end.
			if(dltst<=dlet ? ((timeSec>=dltst)&&(timeSec<dlet)) : ((timeSec>=dltst)||(timeSec<dlet))){
				// The shift is added only inside the window; in StringToTimeSec the same test
				// removes it.
				timeSec += dlsOffset;
			}
		}
			
		String formatType = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		// Formatting in GMT prints the shifted value unchanged, which is the device's wall time.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		Date date = new Date(timeSec*1000);
		return formatter.format(date);
	}
	
	public String TimeSecToString(long timeSec)
	{
		return TimeSecToString(timeSec,false);
	}
	/**
	 * Reverses TimeSecToString: parse as GMT, remove dlsOffset inside the window, then remove the
	 * zone offset.
	 */
	public long StringToTimeSec(String stringTime,boolean fromUtc)
	{
		String formatType = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	      // If parsing fails, the current time is used instead and the conversion goes on from it.
	      Date tempdate = new Date(System.currentTimeMillis());        
	      try {
	    	  tempdate = formatter.parse(stringTime);
	      } 
	      catch (Exception e) 
	      {
	         e.printStackTrace();
	      }
	      long timeSec = tempdate.getTime()/1000;
	      
	      // The window test uses the parsed wall time before dlsOffset is removed, with boundaries
	      // built the same way as in TimeSecToString.
	      if(dlsEnable && !fromUtc){
				
			Date tmpDlsTime;
			Date tmpTime = new Date(timeSec*1000);
			Calendar tmpCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			tmpCal.setTime(tmpTime);
			int tmpYear = tmpCal.get(Calendar.YEAR);
			int firstDay = zoneCalendar(tmpYear,startMonth,1,0,0).get(Calendar.DAY_OF_WEEK)-1;
			
			int numberDayMonth = daysInMonth(tmpYear, startMonth);
			
			int cDay = startWeekday - firstDay + 1 + startWeek*7 ;
			if(startWeekday<firstDay)
				cDay += 7;
			if(cDay > numberDayMonth)
				cDay -= 7;

			tmpDlsTime = zoneCalendar(tmpYear,startMonth,cDay,startHour,startMin).getTime();
			long dltst = tmpDlsTime.getTime()/1000;
			//convert from UTC+00:00.
			dltst += (timeZone*15-720)*60;
			
			firstDay = zoneCalendar(tmpYear,endMonth,1,0,0).get(Calendar.DAY_OF_WEEK)-1;
			
			numberDayMonth = daysInMonth(tmpYear, endMonth);
			
			cDay = endWeekday - firstDay + 1 + endWeek*7 ;
			if(endWeekday<firstDay)
				cDay += 7;
			if(cDay > numberDayMonth)
				cDay -= 7;

			tmpDlsTime = zoneCalendar(tmpYear,endMonth,cDay,endHour,endMin).getTime();
			long dlet = tmpDlsTime.getTime()/1000;
			//convert from UTC+00:00.
			dlet += (timeZone*15-720)*60;
			
			if(dltst<=dlet ? ((timeSec>=dltst)&&(timeSec<dlet)) : ((timeSec>=dltst)||(timeSec<dlet))){
				timeSec -= dlsOffset;
			}
		}
		
		//convert from UTC+00:00.
		timeSec -= (timeZone*15-720)*60;
		 
		// Result is UTC epoch seconds.
		return timeSec;
	}
	public long StringToTimeSec(String stringTime)
	{
		return StringToTimeSec(stringTime,false);
	}
	/**
	 * TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad tzid parses as
	 * GMT.
	 */
	public static long systemXMSTimeStringToSec(String stringTime,String tzid){
		return systemTimeStringToSec(stringTime,TimeZone.getTimeZone(tzid));
	}
	
	public static long systemTimeStringToSec(String stringTime){
		return systemTimeStringToSec(stringTime,TimeZone.getTimeZone("GMT+00:00"));
	}
	
	public static long systemTimeStringToSec(String stringTime, TimeZone tz){
		String formatType = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		formatter.setTimeZone(tz);
	      // On a parse failure the current time is returned instead.
	      Date tempdate = new Date(System.currentTimeMillis());        
	      try {
	    	  tempdate = formatter.parse(stringTime);
	      } 
	      catch (Exception e) 
	      {
	         e.printStackTrace();
	      }
	      long timeSec = tempdate.getTime()/1000;
		 
		return timeSec;
	}
	
	//param timeSec time in seconds since1970.
	public static String systemTimeSecToString(long timeSec)
	{
		return systemTimeSecToString(timeSec,TimeZone.getTimeZone("GMT+00:00"));
	}
	
	public static String systemTimeSecToString(long timeSec,TimeZone tz)
	{			
		String formatType = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		formatter.setTimeZone(tz);
		Date date = new Date(timeSec*1000);
		return formatter.format(date);
	}
	public static String systemXMSTimeSecToString(long timeSec,String tzid){
		TimeZone tz = TimeZone.getTimeZone(tzid);
		String formatType = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType);
		formatter.setTimeZone(tz);
		Date date = new Date(timeSec*1000);
		return formatter.format(date);
	}
	
	public static String GetsystemTimeDateToString(long timeSec)
	{
		return GetsystemTimeDateToString(timeSec ,TimeZone.getTimeZone("UTC")) ;
	}
	
	public static String GetsystemTimeDateToString(long timeSec,TimeZone tz)
	{			
		// Pads the date with two spaces on each side; Locale.US keeps the digits Western whatever
		// the device locale.
		String formatType = "  yyyy/MM/dd  ";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType, Locale.US);
		formatter.setTimeZone(tz);
		Date date = new Date(timeSec*1000);
		return formatter.format(date);
	}
	
	public static String GetsystemTimeTimeToString(long timeSec)
	{
		return GetsystemTimeTimeToString(timeSec ,TimeZone.getTimeZone("UTC")) ;
	}
	
	public static String GetsystemTimeTimeToString(long timeSec,TimeZone tz)
	{			
		String formatType = "  HH:mm  ";
		SimpleDateFormat formatter = new SimpleDateFormat(formatType, Locale.US);
		formatter.setTimeZone(tz);
		Date date = new Date(timeSec*1000);
		return formatter.format(date);
	}
	
	public static long componentTimeToTimestamp(int year, int month, int day, int hour, int minute)
	{
		return componentTimeToTimestamp(year, month, day, hour, minute,java.util.TimeZone .getTimeZone("UTC"));
	}
	public static long componentTimeToTimestamp(int year, int month, int day, int hour, int minute,TimeZone tz)
	{
		LogUtils.d(TAG,("componentTimeToTimestamp tz = "+tz));
		// The Calendar starts from the current time, and set() leaves its milliseconds in place;
		// dividing by 1000 drops them.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(tz);
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis()/1000;
	}
	
	public static long componentXMSTimeToTimestamp(int year, int month, int day, int hour, int minute,String tzid)
	{
		LogUtils.d(TAG,("componentTimeToTimestamp tz = "+tzid));
		Calendar calendar = Calendar.getInstance();
		// Same computation as componentTimeToTimestamp, with the zone looked up by ID, so an
		// unknown ID gives GMT.
		calendar.setTimeZone(TimeZone .getTimeZone(tzid));
		calendar.set(year, month, day, hour, minute, 0);
		return calendar.getTimeInMillis()/1000;
	}
}
