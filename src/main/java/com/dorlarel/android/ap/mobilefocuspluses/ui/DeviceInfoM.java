/*
 * Holds one device's connection settings and channel layout, and drives that device's startup for
 * a MultiView screen. The constructor copies the launching intent's extras into public fields and
 * starts a ConfigProcess. The ConfigProcess reports back through ConfigProcessHandler: message
 * what -1 shows an error, 0 shows progress text, and 1 ends setup. On completion the handler does
 * one of two things. For a DVR it expands the install/covert bitmasks into per-channel arrays. For
 * XMS it picks drawer slots or jumps to the device named by a pending event. In either case it
 * then starts the channels. The channel arrays, XMS device lists and MultiView drawer slots are
 * public state shared across these steps.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRChannelInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSIPCamInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSVehicleInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSXFleetInfo;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.ConfigProcess;
import com.dorlarel.android.net.NVR265Client;
import com.dorlarel.android.net.ONVIFClient;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DeviceInfoM {
	public static final int CMD_TYPE_PSIA       = 1;
	public static final int CMD_TYPE_RTSP       = 2;
	public static final int CMD_TYPE_RTSPPSIA   = 3;
	public static final int CMD_TYPE_RTSPPT     = 4;
	public static final int CMD_TYPE_RTSPDYNA   = 5;
	public static final int CMD_TYPE_ONVIF      = 6;

	public static final int STREAM_TYPE_NEVIO   = 1;
	public static final int STREAM_TYPE_EFRTSP  = 2;
	public static final int STREAM_TYPE_PT      = 3;
	public static final int STREAM_TYPE_DYNA    = 4;
	public static final int STREAM_TYPE_ONVIF   = 5;
	public static final int STREAM_TYPE_RTSP    = 6;
	
	/**
	 * Logging tag passed to LogUtils as a Class object rather than a string.
	 */
	private static final Class<DeviceInfoM> TAG = DeviceInfoM.class;	

	public static String g_strXMSVersion = "";

	public String serverName;
	public String serverUser;
	public String serverPass;
	public String serverIP;
	public String serverPort;
	public String onvifURL;
	public int    connMethod;

	public static final int PRODUCT_TYPE_DVR = 0;
	public static final int PRODUCT_TYPE_IPCAM = 1;

	public static final int STREAM_SOURCE_TYPE_MAIN = 0;
	public static final int STREAM_SOURCE_TYPE_SUB = 1;

	public static final int UHDR_MAX_CHANNEL = 16;

	/**
	 * Channel bitmasks, where bit i stands for channel i. A channel is enabled when its install
	 * bit is set and its covert bit is clear. pbchnmap and ptzchnmap mark playback and PTZ support
	 * and are read only on the non-XMS path. All four stay -1 until something assigns them.
	 */
	public long  install = -1;
	public long  covert = -1;
	public long  pbchnmap = -1;
	public long  ptzchnmap = -1;
	/**
	 * Per-channel tables indexed by channel number, up to 96 entries. channelMap, channelPB and
	 * channelPTZ hold 1 or 0. channelNext and channelPrev hold the neighbouring enabled channel
	 * and form a circular list.
	 */
	public int channelMap[] = new int[96];
	public int channelNext[] = new int[96];
	public int channelPrev[] = new int[96];
	public int channelPB[] = new int[96];
	public int channelPTZ[] = new int[96];
	/**
	 * First enabled channel after expansion, or -1 when no channel is enabled.
	 */
	public int channelStartNum = -1;
	public int streamID = -1;
	public String serverRTSPPort = "";

	public String dynaMain = null;
	public String dynaSub = null;
	public boolean dynaField = false;

	public String ptRtspAvStream1 = "";
	public String ptRtspAvStream2 = "";
	
	public String tempCameraTitle = "";
	public int mProductType = 0;
	public static final int CODEC_MJPEG = 0;
	public static final int CODEC_H264 = 1;
	public static final int CODEC_MPEG4 = 2;

	public int mModel_ID1 = 1;
	/**
	 * Stays at SUB only when the intent has no extras. Otherwise getGivenParams overwrites it, and
	 * a missing "media" key yields 0, which is MAIN.
	 */
	public int mStreamSourceType = STREAM_SOURCE_TYPE_SUB;
	public int mCodecType = -1;
	public int avformat = -1;

	public long diskStartTime = 0;
	public long diskEndTime = 0;
	public int ptTimeZone = 48;

	public boolean isReady = false;
	public boolean getdisktimeRangeResult = false;
	public boolean isNewCodebase = false;
	public boolean isTitleUnicode = false;
	public long user_level=3;

	public MultiView mMultiView = null;
	public EFTimeZone efTimeZone;

	public String[] uhdrCameraTitle = new String[UHDR_MAX_CHANNEL];
	public String[] uhdrPTZProtocol = new String[UHDR_MAX_CHANNEL];
	public String[] uhdrPTZBaudrate = new String[UHDR_MAX_CHANNEL];
	public String[] uhdrPTZId = new String[UHDR_MAX_CHANNEL];

	public List<XMSIPCamInfo>  xmsIPCamList = new ArrayList<XMSIPCamInfo>();
	public List<XMSIPCamInfo>  xmsRTSPList = new ArrayList<XMSIPCamInfo>();
	public List<XMSVehicleInfo>  xmsVehicleList = new ArrayList<XMSVehicleInfo>();
	public List<XMSDVRInfo>  xmsNVRList = new ArrayList<XMSDVRInfo>();
	public List<XMSDVRInfo>  xmsDVRList = new ArrayList<XMSDVRInfo>();
	public String            xmsCookie = null;
	public String            xmsLoginToken = null;
	public String            xmsUserTimezone = null;
	public static boolean    g_CanAutoRunSwitchDVR = false;
	
	public String ev_source = null;
	public int    ev_ProductType = 0;
	public String ev_channel = null;
	public String ev_type = null;
	public long ev_time=0;
	public int  ev_playback = 0;
	public String ev_devicename = null;
	public long dbid=-1;
	public int  fromxms = 0;
	/**
	 * Non-null only between creation and the completion message. The handler clears it on what 1,
	 * so stopRetriveParam does nothing after setup has finished.
	 */
	ConfigProcess mConfigProcess = null;
	public ONVIFClient mOnvifClient =null;
	
	public long timezoneOffset=0;
	public String strTimezone="GMT+0:00";
	/**
	 * getGivenParams must run before retrieveParams so that the fields are filled before
	 * ConfigProcess receives this instance. ConfigProcessHandler is a field initializer, so it
	 * already exists when the constructor body runs.
	 */
	public DeviceInfoM(MultiView multiView) {
		mMultiView = multiView;
		efTimeZone = new EFTimeZone();
		getGivenParams();
		strTimezone = TimeZone.getDefault().getID();
		retrieveParams();
	}
	
	/**
	 * Reads nothing when the intent carries no extras, leaving every field at its declared
	 * default.
	 */
	private void getGivenParams() {
		Intent intent  = mMultiView.getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			serverName   = extras.getString("name");
			serverUser   = extras.getString("username");
			serverPass   = extras.getString("password");
			serverIP     = extras.getString("ip");
			serverPort   = extras.getString("port");
			
			// Bundle.getInt returns 0 for an absent key, so a missing productType means
			// PRODUCT_TYPE_DVR.
			mProductType = extras.getInt("productType");
			mModel_ID1   = extras.getInt("model");
			mStreamSourceType = extras.getInt("media");

			// A missing "dbid" keeps -1 and a missing "fromxms" keeps 0. The ev_* values are null
			// or 0 when no event launched this screen.
			dbid         = extras.getLong("dbid", -1);
			fromxms      = extras.getInt("fromxms", 0);
			ev_source   = extras.getString("ev_source");
			ev_ProductType = extras.getInt("ev_ProductType");
			ev_channel   = extras.getString("ev_channel");
			ev_type      = extras.getString("ev_type");
			ev_time      = extras.getLong("ev_time");
			ev_playback  = extras.getInt("ev_playback");
			ev_devicename= extras.getString("ev_devicename");
			connMethod = extras.getInt("connMethod");
			LogUtils.d(" DeviceInfoM - this.serverIP = " + serverIP);
			LogUtils.d(" DeviceInfoM - this.serverPort = " + serverPort);
			LogUtils.d(" DeviceInfoM - this.dbid = " + dbid);
			LogUtils.d(" DeviceInfoM - this.mModel_ID1 = " + mModel_ID1);	
			LogUtils.d("####### DeviceInfoM - this.ev_channel = "+ ev_channel + ", this.ev_type="+ev_type + ", this.ev_devicename="+ ev_devicename);
		}
	}
	
	/**
	 * Creates a fresh ConfigProcess bound to ConfigProcessHandler each call and starts it. Results
	 * arrive later as handler messages.
	 */
	public void retrieveParams() {
		this.mConfigProcess = new ConfigProcess(ConfigProcessHandler, this);
		mConfigProcess.start();
		mMultiView.setRightTitleBar("Initializing Connection");
	}
	
	public void stopRetriveParam() {
		if(mConfigProcess != null) {
			mConfigProcess.stopRetrive();
		}
	}
	
	//--------------------------------------
	private boolean	showVehicleGeneralEvent(){
		// Finds the vehicle and recorder named by ev_devicename, requests the stream for channel
		// ev_channel, points drawer slot 0 at it, and starts channels. Returns true when a
		// matching recorder is found.
		boolean		ret = false;

		String vehicleName = "";
		if(this.ev_devicename != null) {
			try {
				// Keeps the text before the first " -". For example, "Truck7 - Cam 2" gives
				// "Truck7". The vehicle must be named "V_Truck7" and its recorder "Truck7".
				vehicleName = this.ev_devicename.split(" -")[0].trim();
			} catch(Exception etrim){ 
			}
		}
		
		for (int i1=0; i1<this.xmsVehicleList.size(); i1++){
			XMSVehicleInfo	aXMSVehicleInfo = this.xmsVehicleList.get(i1);
			LogUtils.d("########## aXMSVehicleInfo=" + aXMSVehicleInfo);
			
			if(!aXMSVehicleInfo.DeviceName.equals("V_"+vehicleName)) continue;

			List<XMSXFleetInfo> vehicleXFleetDvrList = aXMSVehicleInfo.dvrs;
			for(int i2=0;i2<vehicleXFleetDvrList.size();i2++){
				XMSXFleetInfo   vehicleXFleetDvr = vehicleXFleetDvrList.get(i2);
	
				if(!vehicleXFleetDvr.DeviceName.equals(vehicleName)) continue;
				
				// ev_channel is 1-based here, and an unparseable value falls back to channel 1. If
				// the number is outside 1..channels.size(), strChannelID stays empty and the
				// stream request is still made with "".
				int iChannelNumber = 1;
			    if(this.ev_channel != null) {
			    	try {
			    		iChannelNumber = Integer.parseInt(this.ev_channel);
			    	}catch(Exception ex){
			    	}
			    }
			    int iMaxChannelNumber = vehicleXFleetDvr.channels.size();
			    String strChannelID = "";
			    for(int i3=0; i3<iMaxChannelNumber; i3++){
			    	int iTempChannelNumber = i3+1;
			    	if(iTempChannelNumber == iChannelNumber){
			    		XMSDVRChannelInfo aXMSDVRChannelInfo = vehicleXFleetDvr.channels.get(i3);
			    		strChannelID = aXMSDVRChannelInfo._id;
			    		break;
			    	}
			    }

			    // Group 4 is the vehicle group in the drawer. The drawer position is stored
			    // 0-based, so channel 3 becomes position 2.
			    boolean isStreamOK = requestXMSVehicleStream(new String[]{strChannelID});
			    mMultiView.m_xmsDrawerGroup[0] = 4;
			    mMultiView.m_xmsDrawerVehicle[0] = i1;
			    mMultiView.m_xmsDrawerXFleet[0] = i2;
			    mMultiView.m_xmsDrawerPosition[0] = iChannelNumber-1;
			    
			    mMultiView.xmsSelectedChannelId = strChannelID;
			    LogUtils.d("###### isStreamOK="+isStreamOK);
			    LogUtils.d("###### iChannelNumber="+iChannelNumber);
			    LogUtils.d("### mMultiView.xmsSelectedChannelId(strChannelID)=" + mMultiView.xmsSelectedChannelId);
				mMultiView.m_ChannelManager.startChannels();

				ret = true;
		    	break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Walks every vehicle, recorder and channel in list order, and picks the first channel marked
	 * live. Returns true once it has started that channel, or false if no channel is live.
	 */
	private boolean	showVehicleXFleetEvent(){
		boolean		ret = false;

		for (int i1=0; i1<this.xmsVehicleList.size(); i1++){
			XMSVehicleInfo	aXMSVehicleInfo = this.xmsVehicleList.get(i1);
			LogUtils.d("########## aXMSVehicleInfo=" + aXMSVehicleInfo);
			
			// Refreshes the vehicle's status before its channels' isLive flags are read below.
			getXMSVehicleStatus(aXMSVehicleInfo);

			List<XMSXFleetInfo> vehicleXFleetDvrList = aXMSVehicleInfo.dvrs;
			for(int i2=0;i2<vehicleXFleetDvrList.size();i2++){
				XMSXFleetInfo   vehicleXFleetDvr = vehicleXFleetDvrList.get(i2);
				
			    for(int i3=0; i3<vehicleXFleetDvr.channels.size();i3++){
			    	XMSDVRChannelInfo aXMSDVRChannelInfo = vehicleXFleetDvr.channels.get(i3);
			    	if (!aXMSDVRChannelInfo.isLive) continue;
			    	
			    	// Unlike the general event path, ev_channel is rewritten here with the 0-based
			    	// index of the chosen channel.
			    	this.ev_channel = ""+i3;
			    	LogUtils.d("########## xFleet Event : first live channel="+i3);
			    	

				    requestXMSVehicleStream(new String[]{aXMSDVRChannelInfo._id});
				    mMultiView.m_xmsDrawerGroup[0] = 4;
				    mMultiView.m_xmsDrawerVehicle[0] = i1;
				    mMultiView.m_xmsDrawerXFleet[0] = i2;
				    mMultiView.m_xmsDrawerPosition[0] = i3;
				    
				    mMultiView.xmsSelectedChannelId = aXMSDVRChannelInfo._id;
				    LogUtils.d("### mMultiView.xmsSelectedChannelId(strChannelID)=" + mMultiView.xmsSelectedChannelId);
					mMultiView.m_ChannelManager.startChannels();

					ret = true;
			    	return ret;
			    }
			}
		}
		
		return ret;
	}
	
	/**
	 * Packs this DVR's login and address into an intent for a new MultiView, returns it as result
	 * code 1, and finishes the current activity. The event fields are carried along so the next
	 * screen can replay the event.
	 */
	public void switchToDVR(XMSDVRInfo xmsDVRInfo){
		LogUtils.d("--- " + xmsDVRInfo);
    	Intent i = new Intent(mMultiView, MultiView.class);

    	i.putExtra("name", xmsDVRInfo.DeviceName);
    	i.putExtra("username", xmsDVRInfo.Username);
    	i.putExtra("password", xmsDVRInfo.Password);
    	// With port forwarding, the DVR is reached through the XMS server's own IP on the DVR's
    	// forwarded port instead of the DVR's own address.
    	if(xmsDVRInfo.PortForward){
			i.putExtra("ip", this.serverIP);
			i.putExtra("port", xmsDVRInfo.ForwardPort);
		}else{
			i.putExtra("ip", xmsDVRInfo.IPAddr);
			i.putExtra("port", xmsDVRInfo.Port);
		}
    	// productType 0 is PRODUCT_TYPE_DVR and media 1 is STREAM_SOURCE_TYPE_SUB.
    	i.putExtra("productType", 0);
		int model_ID1 = DVRModelList.getModel_ID1(xmsDVRInfo.ModelName);
		i.putExtra("model", model_ID1);
		i.putExtra("media", 1);
		i.putExtra("ev_channel", this.ev_channel);
		i.putExtra("ev_time", this.ev_time);
		i.putExtra("ev_playback", this.ev_playback);
		
		mMultiView.setResult(1, i);
		mMultiView.finish();
	}
	
	/**
	 * Builds channelMap, channelPB and channelPTZ from install and covert, and links the enabled
	 * channels into a ring. For example, install 0b1011 with covert 0b0010 enables channels 0 and
	 * 3. That gives channelNext[0]=3 and channelPrev[3]=0, the wrap adds channelPrev[0]=3 and
	 * channelNext[3]=0, and channelStartNum becomes 0.
	 */
	public void expandChannelMaskInfo() {
		LogUtils.d(TAG, " install = " + this.install);
		LogUtils.d(TAG, " covert = " + this.covert);
		int firstChannel = -1;
		int lastChannel = -1;
		// Limit on the number of channels scanned. It must not exceed 96, the length of the
		// channel arrays.
		int maxChannelSize = 32;
		if (mMultiView.deviceInfo.isDVR() && 
			( DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) ||
			  DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1) 
			) 
		   ) {			
			maxChannelSize = NVR265Client.MAX_CHANNEL_NUMBERS;			 
		}
		// XMS overwrites the masks so that channels 0-7 are enabled, with playback and PTZ marked
		// for each of them.
		if (DVRModelList.isXMS(mModel_ID1)) {
			install = 255;
			covert = 0;
			for (int i = 0; i < maxChannelSize; i++) {
				if ((install & (1 << i)) != 0 && (covert & (1 << i)) == 0) {
					if (firstChannel < 0) 
						firstChannel = i;
					if (lastChannel >= 0) {
						channelNext[lastChannel] = i;
						LogUtils.d(TAG, " channelNext[" + lastChannel + "] = " + channelNext[lastChannel]);
					}
					if (i > 0) {
						channelPrev[i] = lastChannel;
					}
					channelMap[i] = 1;
					channelPB[i] = 1; //support pb for each channel,set default
					channelPTZ[i] = 1; //support ptz for each channel,set default
					lastChannel = i;
				} else {
					channelMap[i] = 0;
					channelPB[i] = 0;
					channelPTZ[i] = 0;
				}
			}
			
			// Clears every slot from the scan limit up to 96, so stale entries from an earlier
			// expansion cannot survive.
			for (int i = maxChannelSize; i < 96; i++) {
				channelMap[i] = 0;	
				channelPB[i] = 0;
				channelPTZ[i] = 0;
			}
		} else {
			// Other DVRs take playback and PTZ support per channel from the pbchnmap and ptzchnmap
			// bits, instead of marking them all.
			for (int i = 0; i < maxChannelSize; i++) {
				if ((install & (1 << i)) != 0 && (covert & (1 << i)) == 0) {
					if (firstChannel < 0) 
						firstChannel = i;
					if (lastChannel >= 0) {
						channelNext[lastChannel] = i;
						LogUtils.d(TAG, " channelNext[" + lastChannel + "] = " + channelNext[lastChannel]);
					}
					if (i > 0) {
						if(lastChannel >= 0)
							channelPrev[i] = lastChannel;
						else
							channelPrev[i] = 0;
					}
					channelMap[i] = 1;
					
					//check channel pb
					if ((pbchnmap & (1 << i)) != 0) {
						channelPB[i] = 1;
					} else {
						channelPB[i] = 0;
					}
					
					// check channel ptz	
					if ((ptzchnmap & (1 << i)) != 0) {
						channelPTZ[i] = 1;
					} else {
						channelPTZ[i] = 0;
					}
					
					lastChannel = i;
				} else {
					channelMap[i] = 0;
					channelPB[i] = 0;
					channelPTZ[i] = 0;	
				}
			}
			
			for (int i = maxChannelSize; i < 96; i++) {
				channelMap[i] = 0;	
				channelPB[i] = 0;
				channelPTZ[i] = 0;
			}
		}
		
		// Closes the ring by linking the last enabled channel back to the first one. When nothing
		// is enabled, the link arrays are left as they were and channelStartNum is set to -1.
		if(lastChannel >= 0) {
			channelPrev[firstChannel] = lastChannel;
			for (int i = 0; i < 96; i++) {
				if (channelMap[i] != 0) {
					channelStartNum = i;
					channelNext[lastChannel] = i;
					break;
				}
			}
		} else {
			channelStartNum = -1;				
		}
		
		if (mMultiView.deviceInfo.isDVR() && !DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) && 
			DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1)) {
		}
	}

	/**
	 * Expands the channel mask into channelMap, channelPB and channelPTZ and links the
	 * enabled channels through channelNext and channelPrev, wrapping around from the
	 * last enabled channel to the first one.
	 * UHDR devices always report the first 16 channels as installed.
	 */
	private void expandChannelMaskInfoUHDR() {
		
		install = 0xffff;
		covert = 0;
		LogUtils.d(TAG, " install = " + this.install);
		LogUtils.d(TAG, " covert = " + this.covert);
		int lastChannel = -1;
		for (int i = 0; i < 32; i++) {
			if ((install & (1 << i)) != 0 && (covert & (1 << i)) == 0) {
				if (lastChannel >= 0)
					channelNext[lastChannel] = i;
				if (i > 0)
					channelPrev[i] = lastChannel;
				channelMap[i] = 1;
				channelPB[i] = 1; // support pb for each channel ,set default
				channelPTZ[i] = 1; // support ptz for each channel ,set default
				lastChannel = i;
			} else {
				channelMap[i] = 0;
				channelPB[i] = 0;
				channelPTZ[i] = 0;
			}
		}

		for (int i = 32; i < 96; i++) {
			channelMap[i] = 0;
			channelPB[i] = 0;
			channelPTZ[i] = 0;
		}

		// With channels 0-15 enabled, this sets channelPrev[0]=15 and channelNext[15]=0, and
		// channelStartNum becomes 0.
		if (lastChannel >= 0) {
			channelPrev[0] = lastChannel;
			for (int i = 0; i < 96; i++) {
				if (channelMap[i] != 0) {
					channelStartNum = i;
					channelNext[lastChannel] = i;
					break;
				}
			}
		} else {
			channelStartNum = -1;
		}

	}

	/**
	 * Reuses the running ConfigProcess if there is one, and otherwise creates one without starting
	 * it. The disk time query is called synchronously on the current thread. The result is also
	 * cached in getdisktimeRangeResult.
	 */
	public boolean getdiskTimeRange(){
		if(mConfigProcess == null) {
			this.mConfigProcess = new ConfigProcess(ConfigProcessHandler, this);
		}
		getdisktimeRangeResult = mConfigProcess.GetDiskTimeRange();
		return getdisktimeRangeResult;
	}
	
	/**
	 * Same lazy ConfigProcess creation as getdiskTimeRange. The status request runs synchronously
	 * on the current thread.
	 */
	public boolean getXMSVehicleStatus(XMSVehicleInfo aXMSVehicleInfo) {
		LogUtils.d("--- " + aXMSVehicleInfo);
		if(mConfigProcess == null) {
			this.mConfigProcess = new ConfigProcess(ConfigProcessHandler, this);
		}
		return mConfigProcess.GetXMSVehicleStatus(aXMSVehicleInfo);
	}

	public boolean requestXMSVehicleStream(String[] strChannelIDs) {
		if(mConfigProcess == null) {
			this.mConfigProcess = new ConfigProcess(ConfigProcessHandler, this);
		}
		return mConfigProcess.RequestXMSVehicleStream(strChannelIDs);
	}

	public boolean isDVR() {
		return mProductType == PRODUCT_TYPE_DVR;
	}

	/**
	 * Created with the no-argument Handler constructor, so it runs messages on the looper of the
	 * thread that builds this object.
	 */
	Handler ConfigProcessHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Ignores every message once the screen or its channel manager is gone.
			if(mMultiView == null ||
					mMultiView.m_ChannelManager == null){
				return;
			}
			switch (msg.what) {
			case -1:
				LogUtils.d(TAG, "We got error as(" + msg.obj + ")");
				isReady = false;
				if (mMultiView != null) {
					mMultiView.hideProgressBar();
					mMultiView.showError(msg.obj);
				}
				break;
			case 0:
				/**
				 * Progress text reported by the config process
				 **/
				if (msg.obj != null) {
					mMultiView.setRightTitleBar((String) msg.obj);
				}
				break;
			case 1:
				/**
				 * The case when we say we finished static request; post this start live video
				 **/
				LogUtils.d(" We complete the process");

				if (mMultiView != null)
					mMultiView.hideProgressBar();

				// Dropping the finished process lets the helper methods above create a new one on
				// demand.
				mConfigProcess = null;
				if (isDVR()) {
					if(DVRModelList.isXMS(mModel_ID1) ) {
						mMultiView.setXMSDrawerAdapter();
						mMultiView.m_xmsDrawerPosition[0] = 0;
						
					    // An XMS launch that carries an event jumps straight to that event's
					    // device. Without an event, the first available group is shown.
					    if(ev_source != null){
					    	boolean showEvent = false;
		    				// IP camera events match the camera Eid against ev_channel. The IP
		    				// camera list is searched first as group 0, then the RTSP list as
		    				// group 1. Position -1 marks that nothing has been found yet.
		    				if(ev_ProductType == DeviceInfoM.PRODUCT_TYPE_IPCAM){
		    					mMultiView.m_xmsDrawerPosition[0] = -1;
						    	for(int i1=0;i1<xmsIPCamList.size();i1++){
						    		XMSIPCamInfo aXMSIPCamInfo = xmsIPCamList.get(i1);
						    		LogUtils.d("--- " + aXMSIPCamInfo);
						    		if(aXMSIPCamInfo.Eid.equals(ev_channel)){
						    			showEvent = true;
						    			mMultiView.m_xmsDrawerPosition[0] = i1;
							    		mMultiView.m_xmsDrawerGroup[0] = 0;
								    	break;
						    		}
						    	}
						    	if(!showEvent) {
								    for(int i2=0;i2<xmsRTSPList.size();i2++){
								    	XMSIPCamInfo aXMSIPCamInfo = xmsRTSPList.get(i2);
								    	LogUtils.d("--- " + aXMSIPCamInfo);
								    	if(aXMSIPCamInfo.Eid.equals(ev_channel)){
								    		showEvent = true;
								    		mMultiView.m_xmsDrawerPosition[0] = i2;
								    		mMultiView.m_xmsDrawerGroup[0] = 1;
									    	break;
								    	}
								    }
						    	}
		    				}else{
		    					// DVR events match the device IP against ev_source. NVRs are tried
		    					// before DVRs, and a match hands over to a new screen through
		    					// switchToDVR.
		    					for(int i3=0;i3<xmsNVRList.size();i3++){
		    						XMSDVRInfo aXMSDVRInfo = xmsNVRList.get(i3);
								    if(aXMSDVRInfo.IPAddr.equals(ev_source)){
								    	switchToDVR(aXMSDVRInfo);
								    	return;
								    }
		    					}
		    					for(int i4=0;i4<xmsDVRList.size();i4++){
		    						XMSDVRInfo aXMSDVRInfo = xmsDVRList.get(i4);
								    if(aXMSDVRInfo.IPAddr.equals(ev_source)){
								    	switchToDVR(aXMSDVRInfo);
								    	return;
								    }
		    					}
		    					LogUtils.d("############# DeviceInfoM.this.ev_source="+DeviceInfoM.this.ev_source);
		    					LogUtils.d("############# DeviceInfoM.this.ev_type="+DeviceInfoM.this.ev_type);
		    					LogUtils.d("############# DeviceInfoM.this.ev_devicename="+DeviceInfoM.this.ev_devicename);
		    					LogUtils.d("############# DeviceInfoM.this.ev_channel="+DeviceInfoM.this.ev_channel);
		    					// An ev_type containing ":" is treated as a fleet event and shows
		    					// the first live vehicle channel. Any other non-null ev_type is
		    					// matched by device name.
		    					if(DeviceInfoM.this.ev_type != null && DeviceInfoM.this.ev_type.contains(":")) {
			    					showEvent = showVehicleXFleetEvent();
			    					if(showEvent) return;
		    					} else if (DeviceInfoM.this.ev_type != null) {
		    						showEvent = showVehicleGeneralEvent();
			    					if(showEvent) return;
		    					}
		    				}
							// When no device matched, the user is sent back without starting
							// channels, and isReady is not set.
							if(!showEvent){
						    	Toast.makeText(mMultiView, "Device not found.", Toast.LENGTH_LONG).show();
								mMultiView.SwitchGoBack();
								return;
							}
			
							// Playback starts only when an XMS playback session exists for
							// ev_time. Live channels are still started further down in either
							// case.
							if(ev_playback != 0) {
								if(ev_time != 0){
									long playbackTime = ev_time;
									mMultiView.xmsPlaybackSessionId = null;
									boolean hasPlayback = mMultiView.getXMSPlaybackSessionId(playbackTime);
									if(hasPlayback) {
										mMultiView.m_ChannelManager.startPlayback(playbackTime);
									}else{
										Toast.makeText(mMultiView, "There's no playback",	Toast.LENGTH_LONG).show();
									}
								}
							}
					    }else{
						    // Total device count across all five XMS lists. When it is zero, the
						    // handler leaves the switch without starting channels but still marks
						    // the device ready.
						    int xmsMax = 0;
							int xmsDevMax = xmsIPCamList.size();
							int xmsRtspDevMax = xmsRTSPList.size();
							int xmsDvrDevMax = xmsDVRList.size();
							int xmsNvrDevMax = xmsNVRList.size();
							int xmsVcDevMax = xmsVehicleList.size();
							
							xmsMax = xmsDevMax+xmsRtspDevMax+xmsDvrDevMax+xmsNvrDevMax+xmsVcDevMax;
							if(xmsMax == 0){
								mMultiView.hideProgressBar();
								Toast.makeText(mMultiView, "No Device Found", Toast.LENGTH_LONG).show();
								isReady = true;
								break;
							}
							// Fills the first non-empty group in the order IP camera, DVR, NVR,
							// vehicle, RTSP. Most groups fill four drawer slots with positions
							// 0-3, while DVR (group 3) and NVR (group 2) fill one.
							if(xmsDevMax>0){
								int deviceOfPage = 0;
								for(int ixd = 0;ixd<4;ixd++){
									mMultiView.m_xmsDrawerGroup[ixd] = 0;// group
									mMultiView.m_xmsDrawerPosition[ixd] = deviceOfPage++;
								}
							}else if(xmsDvrDevMax>0){
								mMultiView.m_xmsDrawerGroup[0] = 3;// group
								mMultiView.m_xmsDrawerPosition[0] = 0;
							}else if(xmsNvrDevMax>0){
								mMultiView.m_xmsDrawerGroup[0] = 2;// group
								mMultiView.m_xmsDrawerPosition[0] = 0;
							}else if(xmsVcDevMax>0){
								int deviceOfPage = 0;
								for(int ixv = 0;ixv<4;ixv++){
									mMultiView.m_xmsDrawerGroup[ixv] = 4;// group
									mMultiView.m_xmsDrawerPosition[ixv] = deviceOfPage++;
								}
							}else if(xmsRtspDevMax>0){
								int deviceOfPage = 0;
								for(int ir1 = 0;ir1<4;ir1++){
									mMultiView.m_xmsDrawerGroup[ir1] = 1;// group
									mMultiView.m_xmsDrawerPosition[ir1] = deviceOfPage++;
								}
							}
						}
					}
					else {
						// These NVR models expand the channel mask here only while
						// NVR265Client.MAX_CHANNEL_NUMBERS is not yet positive. Once the count is
						// known, expansion and setChannel are skipped on this path.
						if (DVRModelList.isEPRONVR(mModel_ID1) || DVRModelList.isVANGUARDS(mModel_ID1)){
							if (NVR265Client.MAX_CHANNEL_NUMBERS <= 0) {
								NVR265Client.getMaxChannelNumber(mModel_ID1);
								// Sets the lowest N bits, so a count of 16 gives install 65535.
								install = (long) Math.pow(2, NVR265Client.MAX_CHANNEL_NUMBERS) - 1;
								expandChannelMaskInfo();	
								if(! mMultiView.m_ChannelManager.setChannel(mMultiView) ) {
									Toast.makeText(mMultiView, " No channel available.",	Toast.LENGTH_LONG).show();
									mMultiView.SwitchGoBack();
									return;
								}
							}
						}
						else if (DVRModelList.isEPHD16PluseU(mModel_ID1)) {
							expandChannelMaskInfoUHDR();
							if(! mMultiView.m_ChannelManager.setChannel(mMultiView) ) {
								Toast.makeText(mMultiView, "No channel available.",	Toast.LENGTH_LONG).show();
								mMultiView.SwitchGoBack();
								return;
							}
						} 
						else {
							expandChannelMaskInfo();
							if(! mMultiView.m_ChannelManager.setChannel(mMultiView) ) {
								Toast.makeText(mMultiView, " No channel available.",	Toast.LENGTH_LONG).show();
								mMultiView.SwitchGoBack();
								return;
							}
						}
									
						// For DVRs, ev_channel is a 0-based index into channelPB. A value that
						// cannot be parsed becomes -1, and any index out of range or without
						// playback support shows a toast instead.
						if (ev_playback != 0) {
							if (ev_time != 0) {
								int playChannel = -1;
								try {
									playChannel = Integer.parseInt(ev_channel);
								} catch (NumberFormatException ex) {
								}
								if(playChannel < 0 || playChannel >= channelPB.length || channelPB[playChannel] == 0){
									// It doesn't support playback.
									Toast.makeText(mMultiView, "There's no playback.",	Toast.LENGTH_LONG).show();
								}else{
									// Formats ev_time as text in the device's default time zone,
									// then parses that text back through efTimeZone to get the
									// playback start time.
									String time = EFTimeZone.systemTimeSecToString(
											ev_time, TimeZone.getDefault());
									long playbackTime = efTimeZone.StringToTimeSec(time);
									mMultiView.m_ChannelManager.startPlayback(playbackTime);
								}
							}
						}
					}
					
				} 
				else {
					// EVS200 cameras get two channels, 0 and 1, linked to each other in both
					// directions.
					if (CameraModelList.isEVS200(mModel_ID1))  {
						channelMap[0]=1;
						channelMap[1]=1;
						channelNext[0]=1;
						channelNext[1]=0;
						channelPrev[0]=1;
						channelPrev[1]=0;
					}
				}
				// Reached by every completion path that did not return or break earlier, including
				// the IP camera event case.
				mMultiView.m_ChannelManager.startChannels();	
				mMultiView.setRightTitleBar("Receiving stream");	
				isReady = true;
			}
		}
	};
}
