/*
 * Turns audio, talk and PTZ requests into queued Command objects and runs them one at a time on a
 * worker thread. The constructor picks the backend from the device model. ExN368 cameras get an
 * ExN368Client. EPRO/VANGUARDS NVRs get an ONVIFClient built for the selected channel. Other
 * devices reuse deviceInfo's ONVIFClient plus an ONVIFAudioSender. The public methods only enqueue
 * task numbers. run() takes each Command off cmdQueue and dispatches it on that number while mRun
 * stays true, so the task numbers used in setAudio and setSpeak must match the switch cases.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.net.URI;

public class ONVIFCommandProcess extends CommandProcess implements Runnable
{
	private ExN368Client mExN368Client = null;
	private ONVIFClient  mONVIFClient = null;
	private ONVIFAudioSender mONVIFAudioSender = null;
	/**
	 * Holds the last ExN368 zoom/focus code (11 to 14) so a later PTZ_STOP can stop the same
	 * action; it stays -1 if stop arrives first.
	 */
	private int      mCMD_Type = -1;	// for ExN368 PTZ_ZOOMIN/OUT & FOCUSNEAR/FAR held events
	
	// Constructor
	public ONVIFCommandProcess(Handler handler, ChannelManager manager)
	{
		super(handler, manager);
		LogUtils.i("### ONVIFCommandProcess()");

		if(CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
			// get Server RTSP port from Main_Stream_Uri
        	try {
    			URI uri = new URI(chMgr.mMultiView.deviceInfo.mOnvifClient.Main_Stream_Uri);
    			chMgr.mMultiView.deviceInfo.serverRTSPPort = (uri.getPort() < 0) ? "554" : ""+uri.getPort();
    		} catch (java.lang.Exception e) {
    			chMgr.mMultiView.deviceInfo.serverRTSPPort = "554";	// default: 554
    			
    		}
        	
			mExN368Client = new ExN368Client(
					chMgr.mMultiView.deviceInfo.serverIP,
					chMgr.mMultiView.deviceInfo.mOnvifClient.Port,
					chMgr.mMultiView.deviceInfo.serverRTSPPort,
					chMgr.mMultiView.deviceInfo.serverUser,
					chMgr.mMultiView.deviceInfo.serverPass);
		}
		else if( chMgr.mMultiView.deviceInfo.isDVR() && 
				( DVRModelList.isEPRONVR(chMgr.mMultiView.deviceInfo.mModel_ID1) || 
						DVRModelList.isVANGUARDS(chMgr.mMultiView.deviceInfo.mModel_ID1)  ) ) {
			// Build the ONVIFClient of the selected NVR channel and store it in deviceInfo
			{
				// The channel index is zero-based, which is why the log prints it plus one.
				int iSelectedChannel = (chMgr.playScreen[chMgr.m_iActiveScreen].m_curChannel);
				LogUtils.d("### @@@@@@ ONVIF CMD iSelectedChannel="+(iSelectedChannel+1));
				mONVIFClient = new ONVIFClient(	
						NVR265Client.getChannelUserName(iSelectedChannel),  // camera username for ONVIF access
						NVR265Client.getChannelUserPass(iSelectedChannel),	// camera password for ONVIF access
						chMgr.mMultiView.deviceInfo.serverIP,
						NVR265Client.getChannelLocalPort(iSelectedChannel) );
				// Capability and time zone failures are only logged; the client is still stored
				// and used.
				if( mONVIFClient.onvif_GetCapablilities() < 0) {
					LogUtils.d( "####### NVR265 channel("+iSelectedChannel+"): onvif_GetCapablilities Failed !!!! ");
				}
				if( mONVIFClient.onvif_GetTimeZone() < 0 ) {
					LogUtils.d( "####### NVR265 channel("+iSelectedChannel+"): onvif_GetTimeZone Failed !!!! ");
				}
				
				// Replacing deviceInfo's client means other code reading deviceInfo.mOnvifClient
				// now talks to this channel's camera.
				chMgr.mMultiView.deviceInfo.mOnvifClient = mONVIFClient;
			}	
		} else {
			// This can be null; run() checks it before every ONVIF PTZ call. Only this branch
			// creates an audio sender, so SPEAK has no effect on NVR channels.
			mONVIFClient = chMgr.mMultiView.deviceInfo.mOnvifClient;
			mONVIFAudioSender = new ONVIFAudioSender(
					chMgr.mMultiView.deviceInfo.serverIP,
					chMgr.mMultiView.deviceInfo.serverRTSPPort,
					chMgr.mMultiView.deviceInfo.serverUser,
					chMgr.mMultiView.deviceInfo.serverPass);
		}
	}
	@Override
	public void ptzControl(int task) {
		// A task with no parameter is queued with param 0.
		ptzControl(task, 0);
	}
	@Override
	public void ptzControl(int task, int param) {
		Command cmd = new Command(task, param);
		cmdQueue.offer(cmd);
	}
	@Override
	public void setAudio(boolean isEnable) {
		// These numbers must match cases 0 and 1 in run().
		int task = (isEnable)?0:1;	// AUDIO_ON : AUDIO_OFF
		Command cmd = new Command(task,0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void setSpeak(boolean isEnable) {
		// These numbers must match cases 4 and 5 in run().
		int task = (isEnable)?4:5;	// SPEAK_ON : SPEAK_OFF
		Command cmd = new Command(task,0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void run()
	{
		while ( mRun ) {
			Command cmd = null;
			try {
				// take() blocks until a command is queued; an interrupt skips back to the loop
				// test, so the thread exits only once mRun is false.
				cmd = cmdQueue.take();
			} catch (InterruptedException e) {
				continue;
			}

			int task = cmd.task;
			switch ( task ) {
			case 0:
				LogUtils.d( "### ONVIFCommandProcess: AUDIO_ON" );
				chMgr.startAudio();
				break;
			case 1:
				LogUtils.d( "### ONVIFCommandProcess: AUDIO_OFF" );
				chMgr.stopAudio();
				break;
			case 4:
				LogUtils.d( "### ONVIFCommandProcess: SPEAK_ON" );
				// The model is checked again because deviceInfo is shared and its model may be
				// read after construction.
				if( mExN368Client != null && CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					mExN368Client.startTalking( true );				
				}else if( mONVIFAudioSender != null ){
					mONVIFAudioSender.startRecording();
				}
				break;
			case 5:
				LogUtils.d( "### ONVIFCommandProcess: SPEAK_OFF" );
				if( mExN368Client != null && CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					mExN368Client.startTalking( false );
				}else if( mONVIFAudioSender != null ){
					mONVIFAudioSender.stopRecording();
				}
				break;
			case 2:
				LogUtils.d( "### ONVIFCommandProcess: CHANNEL_UPDATE" );
				break;
			case 17:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_FOCUSNEAR" );
				if(CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					// Focus and zoom on ExN368 start with first argument 0 and record the code:
					// task 17 maps to 13, 18 to 14, 15 to 11 and 16 to 12.
					mCMD_Type = 13;
					mExN368Client.doPTZCmdTask( 0, mCMD_Type );
				}
				break;
			case 18:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_FOCUSFAR" );
				if( mExN368Client != null && CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					mCMD_Type = 14;
					mExN368Client.doPTZCmdTask( 0, mCMD_Type );
				}
				break;
			case 15:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_ZOOMIN" );
				if( mExN368Client != null && CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					mCMD_Type = 11;
					mExN368Client.doPTZCmdTask( 0, mCMD_Type );					
				}else{
					if( mONVIFClient != null )
						mONVIFClient.sendPTZCommand( 7 );
				}
				break;
			case 16:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_ZOOMOUT" );
				if( mExN368Client!=null && CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					mCMD_Type = 12;
					mExN368Client.doPTZCmdTask( 0, mCMD_Type );	
				}else{
					if( mONVIFClient != null )
						mONVIFClient.sendPTZCommand( 8 );
				}
				break;
			case 11:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_UP" );
				if( mONVIFClient != null )
					mONVIFClient.sendPTZCommand( 3 );
				break;
			case 12:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_DOWN" );
				if( mONVIFClient != null )
					mONVIFClient.sendPTZCommand( 4 );
				break;
			case 14:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_RIGHT" );
				if( mONVIFClient != null )
					mONVIFClient.sendPTZCommand( 5 );
				break;
			case 13:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_LEFT" );
				if( mONVIFClient != null )
					mONVIFClient.sendPTZCommand( 6 );
				break;
			case 10:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_STOP" );
				if( mExN368Client!=null && CameraModelList.isExN368(chMgr.mMultiView.deviceInfo.mModel_ID1)){
					// First argument 1 stops the action recorded in mCMD_Type, so stop after
					// zoom-in sends (1, 11).
					mExN368Client.doPTZCmdTask( 1, mCMD_Type );
				}else{
					if( mONVIFClient != null )
						mONVIFClient.sendPTZCommand( 2 );
				}
				break;
			case 21:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_AUTOPANRUN" );
				// The auto-pan, OSD and preset tasks are only logged.
				break;
			case 22:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_AUTOPANSTOP" );
				break;
			case 25:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_OSDOPEN" );
				break;
			case 29:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_OSDCLOSE" );
				break;
			case 26:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_PRESET_GO" );
				break;
			case 27:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_PRESET_SET" );
				break;
			case 28:
				LogUtils.d( "### ONVIFCommandProcess: PTZ_PRESET_CLEAR" );
				break;
			default:
				break;
			}
		}
	}	
}
