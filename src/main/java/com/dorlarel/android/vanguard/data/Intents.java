/*
 * Holds only static int constants, with no state or methods; other code compares message, action,
 * device, ability and record codes against them. Groups reuse the same small numbers: 0 is at once
 * MSG_HANDLE_GOT_SNAPSHOT, PROCESS_LOGIN_RESULT, DEV_TYPE_DVR, PTZControlStart and
 * MSG_EVENT_MOTION_START, so a value only means something within its own group. The PTZ message
 * codes line up with PTZcommand, and the record types are single bits that can be combined into
 * masks.
 */
package com.dorlarel.android.vanguard.data;

public class Intents {
	
	  /**
	   * 0x70 is PEARecord | AVDRecord | OSCRecord, that is 0x10 + 0x20 + 0x40.
	   */
	  public static final int INE_ALL_RECORD = 0X70;
	
	  /**
	   * Same numbers as PTZcommand PTZ_CMD_OPEN_SCREEN and PTZ_CMD_CLOSE_SCREEN.
	   */
	  public static final int Open_Screen_PTZ = 0X61;
	  public static final int Close_Screen_PTZ = 0X62;
	  
	  /**
	   * Each code equals the matching PTZcommand value; for example zoom in 11 is 0x0B and set
	   * preset 91 is 0x5B. The sensor preset get and set codes, 94 and 95, have no PTZcommand
	   * entry.
	   */
	  public static final int MsgPTZUp = 1;
	  public static final int MsgPTZDown = 2;
	  public static final int MsgPTZLeft = 3;
	  public static final int MsgPTZRight = 4;
	  public static final int MsgPTZUpLeft = 5;
	  public static final int MsgPTZUpRight = 6;
	  public static final int MsgPTZDownLeft = 7;
	  public static final int MsgPTZDownRight = 8;
	  public static final int MsgPTZZoomIn = 11;
	  public static final int MsgPTZZoomOut = 12;
	  public static final int MsgPTZFocusNear = 13;
	  public static final int MsgPTZFocusFar = 14;
	  public static final int MsgPTZIRISOpen = 15;
	  public static final int MsgPTZIRISClose = 16;
	  public static final int MsgPTZAutoScan = 21;
	  public static final int MsgPTZCruise = 51;
	  public static final int MsgPTZSetPreset = 91;
	  public static final int MsgPTZCallPreset = 93;
	  public static final int MsgPTZSensorPresetInfoGet = 94;
	  public static final int MsgPTZSensorPresetInfoSet = 95;
	  public static final int MsgPTZClearPreset = 92;
	  /**
	   * Start and stop are 0 and 1, and 1 is also MsgPTZUp, so these two can't share one number
	   * space with the command codes.
	   */
	  public static final int PTZControlStart = 0;
	  public static final int PTZControlStop = 1;
	  
	  public static final int PTZMaxCruiseNo 	=63;	//Cruise no range [0,63]
	  public static final int PTZMinCruiseNo 	=0;
	  public static final int PTZMaxPresetIndex =255;	//Preset Absolute range [1,255]
	  public static final int PTZMinPresetIndex =1;

	  public static final int PTZMaxSpeed = 100;
	  public static final int PTZMinSpeed = 0;
	  
	
	/**
	 * Record types each take one distinct bit from 0x0001 up to 0x0100. OR therefore builds a mask
	 * and AND tests one type back out: MotionRecord | AlarmRecord is 0x0006, and NoRecord 0
	 * matches nothing.
	 */
	public static final int NoRecord = 0;

	public static final int MotionRecord = 0x0004;

	public static final int SensorRecord = 0x0100;
	
	public static final int AlarmRecord = 0x0002;
	
	public static final int PEARecord  = 0x0010;
	
	public static final int AVDRecord =  0x0020;
	
	public static final int NormalRecord = 0x0001;
	
	public static final int IORecord  = 0x0008;

	/**
	 * -1 has every bit set in two's complement, so AND with any record flag returns that flag.
	 */
	public static final int AllRecord = -1;

	public static final int TIME_INFO_TIMEZONE = 0x0000012C; // 300

	public static final int AllIntelliRec = 0x0080;
	public static final int OSCRecord = 0x0040;
	
	public static final int BYTES_SIZE = 32;
	
	/**
	 * These differ from the PlayInfo codes (login success is 5 here and 0x65 there), so the two
	 * sets can't be compared with each other.
	 */
	public static final int NET_MSG_LOGIN_SUCCESS = 5;
	public static final int NET_MSG_LOGIN_FAIL = 9;

	public static final int NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS = 15;
	public static final int NET_MSG_PREVIEW_OPEN_STREAM_FAIL = 16;
	public static final int NET_MSG_PREVIEW_LIVE_TIME = 17;
	public static final int NET_MSG_PREVIEW_OHTERS = 18;

	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS = 26;
	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL = 27;
	public static final int NET_MSG_RECORD_PLAY_OTHERS = 28;

	public static final int MSG_HANDLE_GOT_SNAPSHOT = 0;
	
	/**
	 * life handler
	 */
	public static final int PROCESS_LOGIN_RESULT = 0;
	public static final int PROCESS_LIVE_RESULT = 1;
	public static final int PROCESS_PLAYBACK_RESULT = 2;
	public static final int PROCESS_LIVE_STIME_STAMP = 3;
	public static final int PROCESS_CHANNELS_STATUS    = 4;

	public static final int ACTION_REFRESH_VIDEO_VIEW = 109;
	public static final int ACTION_STOP_PLAYRECORD = 110;
	public static final int ACTION_GET_CHANNELS_STATUS = 1110;

    public static final int ACTION_SEARCH_DEVICE_DAYS_IN_MONTH = 213;
    public static final int ACTION_SEARCH_CHANNEL_PLAYTIME_DONE = 214;
    public static final int ACTION_SEARCH_EVENT_LOG_READY       = 215;
    public static final int ACTION_SEARCH_EVENT_LOG_DONE        = 216;
    public static final int ACTION_SEARCH_DEVICE_DONE           = 217;
    
    /**
     * 13 is one past the highest ABILITY_TYPE index, 12, so a table of that length has one slot
     * per type. COVER is 6 and MOTIONSET is 7 even though they are declared in the other order.
     */
    public static final int ABILITY_SIZE = 13;
    public static final int ABILITY_TYPE_MAINSTREAM = 0;
    public static final int ABILITY_TYPE_SUBSTREAM = 1;
    public static final int ABILITY_TYPE_SNAPSTREAM = 2;
    public static final int ABILITY_TYPE_OSD = 3;
    public static final int ABILITY_TYPE_COLOR = 4;
    public static final int ABILITY_TYPE_TIME = 5;
    public static final int ABILITY_TYPE_MOTIONSET = 7;
    public static final int ABILITY_TYPE_COVER = 6;
    public static final int ABILITY_TYPE_MOTIONAREA = 8;
    public static final int ABILITY_TYPE_IO = 9;
    public static final int ABILITY_TYPE_PTZ= 10;
    public static final int ABILITY_TYPE_IMAGE = 11;
    public static final int ABILITY_TYPE_TIIPC = 12;	

	public static final int DEV_TYPE_DVR = 0;

	public static final int DEV_TYPE_NVR = 1;

	public static final int DEV_TYPE_IPC1 = 2;

	public static final int DEV_TYPE_IPC2 = 3;
	
	public static final int DEV_TYPE_IPC3 = 4;
	
	// p2p types.
	public static final int P2P_TYPE_LOREX = 1;

	/**
	 * P2P type codes start at 1, so 0 matches none of them.
	 */
	public static final int P2P_TYPE_LANGTAO = 2;
	
	public static final int P2P_TYPE_TUTK = 3;
	
	public static final int P2P_TYPE_VVSEE = 4;
	
	public static final int P2P_TYPE_IVVSEE = 5;
	
	public static final int P2P_TYPE_SHANGYUN = 6;
	
	// network status events.
	
	public static final int MSG_EVENT_MOTION_START = 0;
	
	/**
	 * Each START is even and its END is START + 1; for example ALARM is 2 and 3.
	 */
	public static final int MSG_EVENT_MOTION_END = 1;
	
	public static final int MSG_EVENT_ALARM_START = 2;
	
	public static final int MSG_EVENT_ALARM_END = 3;
	
	public static final int MSG_EVENT_VLOSS_START = 4;
	
	public static final int MSG_EVENT_VLOSS_END = 5;

}
