/*
 * Plain public-field holder for one channel entry: type, file size, id and channel, then start and
 * end times split into year-to-second ints. All fields start at 0.
 */
package com.dorlarel.android.vanguard.data;

public class SearchChannelObject {
	
	 public int type = 0;
   
	 public int fileSize = 0;
   
	 public int dvrId = 0;
   
	 public int channel = 0;

	 public int startYear = 0;
   
	 public int startMonth = 0;
   
	 public int startDay = 0;
   
	 public int startHour = 0;
   
	 public int startMin = 0;
   
	 public int startSec = 0;

	 public int endYear = 0;
   
	 public int endMonth = 0;
   
	 public int endDay = 0;
   
	 public int endHour = 0;
   
	 public int endMin = 0;
   
	 public int endSec = 0;

}
