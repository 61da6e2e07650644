/*
 * Holds the integer codes the app passes around: result kinds, action codes, P2P type ids, event
 * and device types, record-type bit flags, PTZ commands and limits, network message ids and
 * ability indexes. Nothing here runs, and each group keeps its own numbering, so values repeat
 * across groups (0 appears in at least five) and a code only has meaning next to the group it was
 * taken from.
 */
package com.dorlarel.android.raysharp;

public class Intents {

	/**
	 * Result kinds run 0 to 4 with no gaps.
	 */
	public static final int PROCESS_LOGIN_RESULT = 0;
	public static final int PROCESS_LIVE_RESULT = 1;
	public static final int PROCESS_PLAYBACK_RESULT = 2;
	public static final int PROCESS_LIVE_STIME_STAMP = 3;
	public static final int PROCESS_CHANNELS_STATUS = 4;

	/**
	 * Action codes are not consecutive (109, 110, 1110, then 213 to 217), but no two of them share
	 * a value.
	 */
	public static final int ACTION_REFRESH_VIDEO_VIEW = 109;
	public static final int ACTION_STOP_PLAYRECORD = 110;
	public static final int ACTION_GET_CHANNELS_STATUS = 1110;
	public static final int ACTION_SEARCH_DEVICE_DAYS_IN_MONTH = 213;
	public static final int ACTION_SEARCH_CHANNEL_PLAYTIME_DONE = 214;
	public static final int ACTION_SEARCH_EVENT_LOG_READY = 215;
	public static final int ACTION_SEARCH_EVENT_LOG_DONE = 216;
	public static final int ACTION_SEARCH_DEVICE_DONE =  217;
    
    
    //p2p types
    public static final int P2P_TYPE_LOREX = 1;
    public static final int P2P_TYPE_LANGTAO = 2;
    public static final int P2P_TYPE_TUTK = 3;
    public static final int P2P_TYPE_VVSEE = 4;
    public static final int P2P_TYPE_IVVSEE = 5;
    public static final int P2P_TYPE_SHANGYUN = 6;

	//数据大小
	public static final int BYTES_SIZE = 32;


	/**
	 * Shares the value 0 with PROCESS_LOGIN_RESULT and MSG_EVENT_MOTION_START, so one switch
	 * cannot tell these apart.
	 */
	public static final int MSG_HANDLE_GOT_SNAPSHOT = 0;

	/**
	 * Events come in start/end pairs where each start is even and its end is start plus one, e.g.
	 * ALARM 2 and 3, so the lowest bit marks an end.
	 */
	public static final int MSG_EVENT_MOTION_START = 0;
	public static final int MSG_EVENT_MOTION_END = 1;
	public static final int MSG_EVENT_ALARM_START = 2;
	public static final int MSG_EVENT_ALARM_END = 3;
	public static final int MSG_EVENT_VLOSS_START = 4;
	public static final int MSG_EVENT_VLOSS_END = 5;
	
	/**
	 * The three IPC kinds take 2 to 4, after DVR 0 and NVR 1.
	 */
	public static final int DEV_TYPE_DVR = 0;
	public static final int DEV_TYPE_NVR = 1;
	public static final int DEV_TYPE_IPC1 = 2;
	public static final int DEV_TYPE_IPC2 = 3;
	public static final int DEV_TYPE_IPC3 = 4;

	//start or stop record type
	public static final int NoRecord = 0;
	public static final int NormalRecord = 1;
	public static final int AlarmRecord = 2;
	public static final int MotionRecord = 4;
	public static final int IORecord = 8;
	public static final int AVDRecord = 32;
	public static final int PEARecord = 16;
	/**
	 * Union of three bits: PEARecord 0x10 | AVDRecord 0x20 | OSCRecord 0x40 = 0x70;
	 * AllIntelliRec's bit 0x80 lies outside it.
	 */
	public static final int INE_ALL_RECORD = 0x70;
	public static final int AllIntelliRec = 0x80;
	public static final int OSCRecord = 0x40;
	public static final int SensorRecord = 0x100;
	/**
	 * As a Java int, 0xffffffff is -1 with all 32 bits set, so it contains every flag above,
	 * SensorRecord 0x100 included.
	 */
	public static final int AllRecord = 0xffffffff;


	public static final int Open_Screen_PTZ = 97;
	public static final int Close_Screen_PTZ = 98;

	public static final int PTZControlStart = 0;
	public static final int PTZControlStop = 1;
	/**
	 * PTZ limits by name: speed 0 to 100, cruise number 0 to 63 (64 values), and preset index 1 to
	 * 255, so a preset index of 0 falls below the minimum.
	 */
	public static final int PTZMinSpeed = 0;
	public static final int PTZMaxSpeed = 100;
	public static final int PTZMinCruiseNo = 0;
	public static final int PTZMaxCruiseNo = 63;
	public static final int PTZMinPresetIndex = 1;
	public static final int PTZMaxPresetIndex = 255;


	/**
	 * Command ids form bands: the eight directions take 1 to 8, lens and iris 11 to 16, then
	 * auto-scan 21, cruise 51 and the preset commands 91 to 95.
	 */
	public static final int MsgPTZUp			= 1;	//Ptz up
	public static final int MsgPTZDown		=2;	//Ptz down
	public static final int MsgPTZLeft		=3;	//Ptz left
	public static final int MsgPTZRight		=4;	//Ptz right
	public static final int MsgPTZUpLeft		=5;	//Ptz up-left
	public static final int MsgPTZUpRight	=6;	//Ptz up-Right
	public static final int MsgPTZDownLeft	=7;	//Ptz Down-left
	public static final int MsgPTZDownRight	=8;	//Ptz down-right
	public static final int MsgPTZZoomIn			=11; //Zoom in
	public static final int MsgPTZZoomOut		=12; //Zoom out
	public static final int MsgPTZFocusNear		=13; //Focus near
	public static final int MsgPTZFocusFar		=14; //Focus far
	public static final int MsgPTZIRISOpen		=15;	//Iris open
	public static final int MsgPTZIRISClose		=16; //Iris close
	public static final int MsgPTZAutoScan		=21;	//Ptz auto-scan
	public static final int MsgPTZCruise			=51;	//Ptz cruise
	public static final int MsgPTZSetPreset		=91;	//Ptz set preset point
	public static final int MsgPTZClearPreset	=92;	//Ptz clear preset point
	public static final int MsgPTZCallPreset	=93;	//Ptz call preset point
	public static final int MsgPTZSensorPresetInfoGet	=94;	//Ptz  preset point sensor command values get
	public static final int MsgPTZSensorPresetInfoSet	=95;	//Ptz  preset point sensor command values set


	/**
	 * Network message ids come in hex bands: login 0x05 and 0x09, live 0x0f to 0x12, playback 0x1a
	 * to 0x1c.
	 */
	public static final int NET_MSG_LOGIN_SUCCESS	= 0x0005;	//NET_MSG(0x0005, Device_LoginSucc	)
	public static final int NET_MSG_LOGIN_FAIL	= 0x0009;

    
    
	public static final int NET_MSG_PREVIEW_OPEN_STREAM_SUCCESS	= 0x000f;	//NET_MSG(0x000f, Live_OpenStreamSucc		)
	public static final int NET_MSG_PREVIEW_OPEN_STREAM_FAIL		= 0x0010;	//NET_MSG(0x0010, Live_OpenStreamFail		)


	public static final int NET_MSG_PREVIEW_LIVE_TIME	=0x0011;//NET_MSG(0x0011, Live_TimeStamp			)
	public static final int NET_MSG_PREVIEW_OHTERS		=0x0012;//NET_MSG(0x0012, Live_Others				)
	//playback

	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_SUCCESS	=	0x001a;//NET_MSG(0x001a, PlayBack_OpenStreamSucc	)
	public static final int NET_MSG_RECORD_PLAY_OPEN_STREAM_FAIL		=	0x001b;//NET_MSG(0x001b, PlayBack_OpenStreamFail	)
	public static final int NET_MSG_RECORD_PLAY_OTHERS					=	0x001c;//NET_MSG(0x001c, PlayBack_Others			)
    
    
    //begin ability defines
    public static final int ABILITY_SIZE = 13;
    
    public static final int ABILITY_TYPE_MAINSTREAM = 0;
    public static final int ABILITY_TYPE_SUBSTREAM = 1;
    public static final int ABILITY_TYPE_SNAPSTREAM = 2;
    public static final int ABILITY_TYPE_OSD = 3;
    public static final int ABILITY_TYPE_COLOR = 4;
    public static final int ABILITY_TYPE_TIME = 5;
    public static final int ABILITY_TYPE_COVER = 6;
    public static final int ABILITY_TYPE_MOTIONSET = 7;
    public static final int ABILITY_TYPE_MOTIONAREA = 8;
    public static final int ABILITY_TYPE_IO = 9;
    public static final int ABILITY_TYPE_PTZ = 10;
    public static final int ABILITY_TYPE_IMAGE = 11;
    public static final int ABILITY_TYPE_TIIPC = 12;

    public static final int TIME_INFO_TIMEZONE = 300;


}
