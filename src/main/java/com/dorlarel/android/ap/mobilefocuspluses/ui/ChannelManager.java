/*
 * Drives live view and playback for one device shown in a MultiView, holding four PlayScreen
 * slots, one stream parser per slot, one command process and the audio and two-way talk pipelines.
 * startChannels picks from the device kind and model either native SDK sessions
 * (EPRONVR/VANGUARDS), a UHDR, PARA, PSIA or RTSP stream parser, then builds the matching
 * CommandProcess and calls viewModeChange to bind the screens to the single or four-pane widgets.
 * Channel stepping, pause, resume and stop all follow the same split between SDK-driven screens
 * and parser-driven screens. The HTTP URL builders share the session id from getNewSessionID and
 * bit masks derived from each screen's m_curChannel. Parsers and command processes are given the
 * StreamHandler and CommandHandler message handlers to report back.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRChannelInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSIPCamInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSVehicleInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSXFleetInfo;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.ap.mobilefocuspluses.widget.TouchImageView;
import com.dorlarel.android.decoder.AudioDecoder;
import com.dorlarel.android.encoder.AudioEncoder;
import net.iharder.Base64;
import com.dorlarel.android.net.AudioData;
import com.dorlarel.android.net.AudioSender;
import com.dorlarel.android.net.CommandProcess;
import com.dorlarel.android.net.HDIPAudioSender;
import com.dorlarel.android.net.NVR256CommandProcess;
import com.dorlarel.android.net.NVR265Client;
import com.dorlarel.android.net.NetUtils;
import com.dorlarel.android.net.ONVIFCommandProcess;
import com.dorlarel.android.net.PARAAudioSender;
import com.dorlarel.android.net.PARACommandProcess;
import com.dorlarel.android.net.PARAStreamParser;
import com.dorlarel.android.net.PSIAAudioSender;
import com.dorlarel.android.net.PSIACommandProcess;
import com.dorlarel.android.net.PSIAStreamParser;
import com.dorlarel.android.net.RTSPCommandProcess;
import com.dorlarel.android.net.RTSPDynaCommandProcess;
import com.dorlarel.android.net.RTSPPSIACommandProcess;
import com.dorlarel.android.net.RTSPPTCommandProcess;
import com.dorlarel.android.net.RTSPStreamParser;
import com.dorlarel.android.net.StreamParser;
import com.dorlarel.android.net.UHDRCommandProcess;
import com.dorlarel.android.net.UHDRStreamParser;
import com.dorlarel.android.net.XMSAudioSender;
import com.dorlarel.android.net.XMSCommandProcess;
import com.dorlarel.android.raysharp.JniHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelManager {
    /**
     * Passed as the log tag to LogUtils.
     */
    private static final Class<?> TAG = ChannelManager.class;

    /**
     * Values of playbackStatus; getSpeed uses them to pick the sign of the speed on non-NVR
     * devices and returns 1 while paused.
     */
    public static final int PLAYBACK_STATUS_BACKWARD = 0;
    public static final int PLAYBACK_STATUS_FORWARD = 1;
    public static final int PLAYBACK_STATUS_PAUSE = 2;

    /**
     * Zero-based page of four channels shown in four-pane mode on EPRONVR/VANGUARDS devices; page
     * p covers channels 4p to 4p+3.
     */
    private int mNVR265CurrentPage = 0;

    /**
     * Index 0..3 of the selected screen, used for both playScreen and m_StreamParser.
     */
    public int m_iActiveScreen = 0;
    public PlayScreen playScreen[] = null;
    public MultiView mMultiView = null;
    /**
     * Current HTTP stream id handed out by getSessionID; pOldSessionID and lOldSessionID keep the
     * last id obtained in playback and in live mode so getNewSessionID can insist on a different
     * one.
     */
    private String sessionID = null;
    private String pOldSessionID = null;
    private String lOldSessionID = null;
    public boolean isPlayback = false;

    /**
     * 0 selects the main stream and 1 the sub stream; set from the device in the constructor and
     * again by enableSubStream in startChannels.
     */
    protected int m_MediaType = 0;
    private String mSnapShotName;
    private String extStorageDirectory = Environment.getExternalStorageDirectory().toString() + "/DCIM/MobileFocusPlus";

    /**
     * Toggled by audioOnOff() and read by getAudioMask.
     */
    public boolean isAudio = false;
    private AudioDecoder m_AudioDecoder = null;
    public CommandProcess commandProcess = null;
    /**
     * One parser per screen slot, same index as playScreen; startChannels only fills the slot of
     * the active screen.
     */
    public StreamParser[] m_StreamParser = new StreamParser[4];

    public long playbackStartTime = 0;
    public long currPlaybackTime = 0;
    /**
     * Rebuilt from scratch on every getAudioMask call.
     */
    private long audioMask = 0x0000000000000000;

    /**
     * playbackSpeedIndex indexes speedMap or xmsSpeedMap, where index 0 is 1x, or on
     * EPRONVR/VANGUARDS NVR256speedMap, where index 4 is 1x; resumeSpeedIndex chooses the right
     * start.
     */
    public int playbackSpeed = 1;
    public int playbackSpeedIndex = 0;
    public int playbackStatus = PLAYBACK_STATUS_FORWARD;
    public int[] speedMap = {1, 2, 4, 8, 16, 32};
    public int[] xmsSpeedMap = {1, 2, 3, 4, 5, 6};
    public int[] NVR256speedMap = {-16, -8, -4, -2, 1, 2, 4, 8, 16}; 
	

    private int chMask = 0;
    public String uhdrMagicId = null;
    public long playbackTime = 0;

    private AudioEncoder m_AudioEncoder = null;
    public AudioSender m_AudioSender = null;
    public boolean isTwoWay = false;
    public String twoWayCommand = null;
    /**
     * Decoded-audio queue filled and drained by audioBufferInOut; guarded by this object's
     * monitor, which stopParser also takes before clearing it.
     */
    protected ArrayList<AudioData> myList = new ArrayList<AudioData>(); 
    boolean waitFull = true;
    /**
     * Outgoing talk chunks, filled and drained by twowayBufferInOut under the same monitor.
     */
    protected ArrayList<byte []> twoWayList = new ArrayList<byte[]>();
    
    /**
     * Static, so the bouncing dot count of getStreamPingString is shared by every instance.
     */
    private static int pingCount = 0;
    private static int pingMove = 1;
    private static final int MAX_PING = 5;    

    /**
     * Creates all four PlayScreens up front so indexes 0..3 are non-null afterwards; the other
     * methods index playScreen without null checks.
     */
    public ChannelManager(MultiView theView) {
        mMultiView = theView;
        m_MediaType = mMultiView.deviceInfo.mStreamSourceType;
        if (playScreen == null) {
            playScreen = new PlayScreen[4];
            for (int i = 0; i < 4; i++) {
                playScreen[i] = new PlayScreen(i, this);
            }
        }
        // mkdir makes only the last path element, so it fails when DCIM is absent; snapShot calls
        // mkdirs before each write.
        File folder = new File(extStorageDirectory);
        if (folder.exists() == false)
            folder.mkdir();
    }
    
    /**
     * Moves all four screens to the page of four holding the active screen's channel, then
     * refreshes the command process through channelUpdate.
     */
    public void changeAllChannelByActiveScreenInMultiScreen() {
    	
    	 try {
	    	 int iTotalChannelNum = 0;
	    	 long tmpUint64 = mMultiView.deviceInfo.install;
	 		
	 		 // count the bits of the install mask
	 		 while(tmpUint64>0){
	 			// Shifting until zero counts the position of the highest set bit plus one: install
	 			// 0b1011 (11) shifts four times, giving 4. A mask with bit 63 set is negative, so
	 			// the loop does not run and the count stays 0.
	 			tmpUint64 >>= 1;
	 			iTotalChannelNum++;
	 		}
	 		// Only logged below.
	 		int iTotalPageNumber = iTotalChannelNum/4;
	 		
	 		int iActiveChannel = playScreen[m_iActiveScreen].m_curChannel;
	 		// Made one-based so that ceil(n/4) yields a one-based page: channel 5 gives 6/4 = 1.5,
	 		// page 2, and the loop assigns channels 4..7; channel 3 gives page 1 and channels
	 		// 0..3.
	 		iActiveChannel++;
	 		
	 		double ia = (double)((double)iActiveChannel/4.0);
			
	 		int iCurrentPageNumber = (int)Math.ceil(ia);
	 		
	 		LogUtils.d("######### m_iActiveScreen="+m_iActiveScreen);
	 		LogUtils.d("######### this.playScreen[m_iActiveScreen].m_curChannel="+this.playScreen[m_iActiveScreen].m_curChannel);
	 		LogUtils.d("######### iActiveChannel="+iActiveChannel);
	 		LogUtils.d("######### iTotalChannelNum="+iTotalChannelNum+", iTotalPageNumber="+iTotalPageNumber);
	 		LogUtils.d("######### iCurrentPageNumber="+iCurrentPageNumber);
	 		
	 		for (int i = 0; i < 4; i++) {
	 			int channel = (iCurrentPageNumber-1)*4 + i;
	 			this.playScreen[i].m_curChannel = channel;
	 		}
	 		channelUpdate();
    	 } catch (Exception ex){
         	LogUtils.e("###### "+ex.getMessage(), ex);
         }    	
    	
    }

    /**
     * Starts an SDK playback session from playbackStartTime with the current main/sub media type.
     */
    void playbackScreen(int screenID) {
        playScreen[screenID].raysharpPlaybackStart(playbackStartTime, m_MediaType);
    }

    void previewScreen(int screenID) {
        playScreen[screenID].raysharpPreviewStart(m_MediaType);
    }

    /**
     * Stops both SDK sessions, since the screen may be in either mode.
     */
    void stopPlayScreen(int screenID) {
        playScreen[screenID].raysharpPreviewStop();
        playScreen[screenID].raysharpPlaybackStop();
    }
    
    /**
     * Rebinds screens to the widgets of the current mode, 1 being four-pane and 0 single as the
     * log shows. With stop true, EPRONVR/VANGUARDS sessions are torn down, the speed index reset
     * and each session restarted in preview or playback; resumeChannels relies on this to restart
     * what pauseChannels stopped. Other devices only get their views rebound and, in four-pane
     * mode, their channels realigned.
     */
    public void viewModeChange(boolean stop) {
        LogUtils.d (" ViewModeCahnge on current Mode = " + 
                ((mMultiView.getViewMode() == 0) ? "SingleView" : "MultiView"));
        
        try {
            if (mMultiView.getViewMode() == 1) {
            	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            		 for (int i = 0; i < 4; i++) {
            			if (stop) {
            				stopPlayScreen(i);
            			}
                         playScreen[i].setViewItem(mMultiView.imgView[i], mMultiView.imgViewTitle[i], mMultiView.imgViewTime[i]);
                         playScreen[i].setViewItem(mMultiView.mOpenGLSurfaceView[i]);
                         // Blanks each pane until the SDK delivers frames.
                         playScreen[i].m_ViewScreen.setImageResource(R.drawable.black);
                       
                     }
            		 if (stop) {
            		 	resumeSpeedIndex();
            			for (int i = 0; i < 4; i++) {
              				 if (isPlayback) {
              					playbackScreen(i);
              				 } else {
              					previewScreen(i);
              				 }
              			 }
            		 } 
            		 for (int i = 0; i< 4; i++) {
            			 playScreen[i].drawCurrentScreen();
            		 }
            		
            	} else {
            		// Non-NVR four-pane view first snaps all screens to the active channel's page
            		// so the grid shows a contiguous block.
            		changeAllChannelByActiveScreenInMultiScreen();
            		for (int i = 0; i < 4; i++) {
                		playScreen[i].setViewItem(mMultiView.imgView[i], mMultiView.imgViewTitle[i], mMultiView.imgViewTime[i]);
                		playScreen[i].drawCurrentScreen();
                		LogUtils.d("######### this.playScreen[i].m_iChannel="+this.playScreen[i].m_iChannel);
                	}
                	
                	// Highlights the active pane in the grid.
                	mMultiView.viewScreenSelectUpdate(mMultiView.imgView[m_iActiveScreen]);
            	}
            	
            	
            } else {
            	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            		LogUtils.d("#### m_iActiveScreen="+m_iActiveScreen+", this.playScreen[m_iActiveScreen].m_curChannel="+this.playScreen[m_iActiveScreen].m_curChannel);
            		// Stores floor(channel/4) as the page so four-pane paging in
            		// channelChangeNextAll and channelChangePrevAll continues from here: channel 6
            		// gives page 1.
            		double d = (double)((double)this.playScreen[m_iActiveScreen].m_curChannel/4.0);
            		mNVR265CurrentPage = (int)Math.floor(d);
            		
            		LogUtils.d("#### this.mNVR265CurrentPage="+this.mNVR265CurrentPage);
                
            		// In single view all four SDK sessions are stopped; only the active one is
            		// restarted below.
            		if (stop) {
	                	for (int i = 0; i< 4; i++) {
	                		 stopPlayScreen(i);
	                	}
            		}
            	}
            		
            	// Only the active screen is bound to the single-view widgets; the others keep
            	// their four-pane bindings.
            	playScreen[m_iActiveScreen].setViewItem(mMultiView.singleViewImg, mMultiView.singleViewTitle, mMultiView.singleViewTime);
            	playScreen[m_iActiveScreen].setViewItem(mMultiView.msingleOpenGLSurfaceView);
            		
            	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            		if (stop) {
            			resumeSpeedIndex();
            			 if (isPlayback) {
            				 playbackScreen(m_iActiveScreen);
            			 } else {
            				 previewScreen(m_iActiveScreen);
            			 }
                	}
            	}
            	playScreen[m_iActiveScreen].drawCurrentScreen();
            }
        } catch (Exception ex){
        	LogUtils.e("#### Exception:"+ex.getMessage(), ex);
        }
        
    }
    
    /**
     * Only records the start time and the mode; the stream starts when startChannels or
     * viewModeChange later calls playbackScreen, which reads playbackStartTime.
     */
    public void startPlayback(long startTime) {
        playbackStartTime = startTime;
        isPlayback = true;
        mMultiView.enablePlaybackControl(true);
        LogUtils.d(ChannelManager.class, "Start playback for " + playbackStartTime);
    }

    public void disablePlaybackCtrlToStartLiveView() {
        isPlayback = false;
        mMultiView.enablePlaybackControl(false);
       
    }
    
    public void playback(int playbackChannel) {
        if (commandProcess != null)
            commandProcess.playback(playbackChannel);
    }

    /**
     * Index 4 is the 1x entry of NVR256speedMap; index 0 is 1x in speedMap and xmsSpeedMap.
     */
    public void resumeSpeedIndex() {
    	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
    		playbackSpeedIndex = 4;
    	} else {
    		playbackSpeedIndex = 0;
    	}
    }
    
    /**
     * On EPRONVR/VANGUARDS stepping past the last entry (16) wraps to 1x rather than to -16; on
     * other devices it wraps from 32 back to 1.
     */
    public void increaseSpeed() {
    	
    	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
    		playbackSpeedIndex++;
    		
	        if (playbackSpeedIndex >= NVR256speedMap.length) {
	            resumeSpeedIndex();
	        }
    	} else {
	        playbackSpeedIndex++;
	        if (playbackSpeedIndex >= speedMap.length) {
	            playbackSpeedIndex = 0;
	        }
    	}
    }

    /**
     * On EPRONVR/VANGUARDS stepping below index 0 (-16) returns to 1x; elsewhere the index stays
     * at 0.
     */
    public void decreaseSpeed() {
    	
    	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
    		if (playbackSpeedIndex - 1 < 0) {
    			resumeSpeedIndex();
    		} else {
    			playbackSpeedIndex--;
    		}
    	} else {
    		if (playbackSpeedIndex - 1 < 0) {
    			playbackSpeedIndex = 0;
    		} else {
    			playbackSpeedIndex--;
    		}
    	}
    }

    /**
     * Maps the index to a speed and caches it in playbackSpeed. EPRONVR/VANGUARDS take the signed
     * value straight from NVR256speedMap and ignore playbackStatus; other devices give the map
     * value, negated when playing backward, and 1 while paused. Example: index 2 backward gives -4
     * on a non-XMS device and -3 on XMS. Both six-entry maps keep the shared index in range.
     */
    public int getSpeed() {
    	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
    		playbackSpeed = NVR256speedMap[playbackSpeedIndex];
    	} else if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
    		if (playbackStatus == PLAYBACK_STATUS_FORWARD) {
    			playbackSpeed = xmsSpeedMap[playbackSpeedIndex];
    		} else if (playbackStatus == PLAYBACK_STATUS_BACKWARD) {
    			playbackSpeed = xmsSpeedMap[playbackSpeedIndex] * -1;
    		} else {
    			playbackSpeed = 1;
    		}

    	} else {
    		if (playbackStatus == PLAYBACK_STATUS_FORWARD) {
    			playbackSpeed = speedMap[playbackSpeedIndex];
    		} else if (playbackStatus == PLAYBACK_STATUS_BACKWARD) {
    			playbackSpeed = speedMap[playbackSpeedIndex] * -1;
    		} else {
    			playbackSpeed = 1;
    		}
    	}
    	
    	return playbackSpeed;
    }
    
    /**
     * Starts the active screen's stream and a fresh command process. Order: show the progress bar,
     * which StreamHandler hides on its next message, start video, set main or sub stream, replace
     * the CommandProcess, then rebind views. The XMS early returns skip everything after them,
     * including the command process.
     */
    public void startChannels() {
        LogUtils.d(" startChannels() : m_iActiveScreen="+m_iActiveScreen+", playScreen[m_iActiveScreen].m_curChannel="+playScreen[m_iActiveScreen].m_curChannel);
        mMultiView.showProgressBar();
        if (mMultiView.deviceInfo.isDVR()) {
        	
        	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
        		// Views are bound before the SDK session starts so its frames have a target.
        		viewModeChange(false);
        		if (isPlayback) {
        			LogUtils.d("### NVR265Client playback m_iActiveScreen="+m_iActiveScreen+" m_curChannel="+playScreen[m_iActiveScreen].m_curChannel+"  DvrId="+mMultiView.nDeviceID);
            		
        			long currTime = currPlaybackTime;
         			playbackScreen(m_iActiveScreen);
                } else {
                 	previewScreen(m_iActiveScreen);
                }
        	} else if (DVRModelList.isEPHD16PluseU(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
            	
        		if (DVRModelList.isEPHD16PluseU(mMultiView.deviceInfo.mModel_ID1)) {
        			LogUtils.d(TAG, " Starting channels UHDR");
        			// An existing parser is stopped only while active; an inactive one is just
        			// replaced.
        			if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
                        m_StreamParser[m_iActiveScreen].stopStream();
                        m_StreamParser[m_iActiveScreen] = null;
                    }
                    m_StreamParser[m_iActiveScreen] = new UHDRStreamParser(StreamHandler, mMultiView);
                    LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
                    m_StreamParser[m_iActiveScreen].startStream();
        		} else if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
        			LogUtils.d(TAG, " Starting channels XMS");
        			if (isPlayback) {
                	
	                	// Without a playback session id no URL can be formed; message 11 makes
	                	// StreamHandler show a toast, and returning here leaves the previous
	                	// command process untouched.
	                	if (mMultiView.xmsPlaybackSessionId == null) {
	                		 StreamHandler.sendMessage(Message.obtain(StreamHandler, 11, (Object)Integer.valueOf(R.string.msg_rtsp_err_1)));
	                         return;
	                	}
	                	
	                   // group 4: vehicle
	                   if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 4) {
	                	   if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
	                           m_StreamParser[m_iActiveScreen].stopStream();
	                           m_StreamParser[m_iActiveScreen] = null;
	                       }
	                      // Vehicle playback uses the URL held in xmsXfleetRTSPURL instead of the
	                      // session-based playback path.
	                      m_StreamParser[m_iActiveScreen] = new RTSPStreamParser(StreamHandler, mMultiView, m_iActiveScreen, mMultiView.xmsXfleetRTSPURL);
	                      LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
	                      m_StreamParser[m_iActiveScreen].startStream();
	                   } else {
		                   	String playbackRTSPURL = "rtsp://" + mMultiView.deviceInfo.serverIP + ":"+
		               				mMultiView.deviceInfo.serverRTSPPort+"/playback/"+mMultiView.xmsPlaybackSessionId;
		               		 
		                    if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
		                        m_StreamParser[m_iActiveScreen].stopStream();
		                        m_StreamParser[m_iActiveScreen] = null;
		                    }
		                    m_StreamParser[m_iActiveScreen] = new RTSPStreamParser(StreamHandler, mMultiView, m_iActiveScreen, playbackRTSPURL);
		                    LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
		                    m_StreamParser[m_iActiveScreen].startStream();
	                   }
                   	
                    // XMS playback uses HDIPAudioSender for either group.
                    m_AudioSender = new HDIPAudioSender(StreamHandler, mMultiView);
        			} else {
        			
	        			// group 0: IP cameras
	        			if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 0) {
	        				LogUtils.d(TAG, " Starting channels GROUP_IPCAM");
	        		    	// An empty list makes StreamHandler show a toast instead of indexing
	        		    	// the list.
	        		    	if (mMultiView.deviceInfo.xmsIPCamList.size() == 0) {
	        		    		 StreamHandler.sendMessage(Message.obtain(StreamHandler, 11, (Object)Integer.valueOf(R.string.msg_rtsp_err_1)));
	        		             return;
	        		    	}
	        		    	// m_xmsDrawerPosition selects this screen's entry; the path is
	        		    	// /live/<Eid>/<mStreamSourceType>, so the last segment is the device's
	        		    	// stream source type.
	        		    	XMSIPCamInfo aXMSIPCamInfo = mMultiView.deviceInfo.xmsIPCamList.get(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	        	            String Eid = aXMSIPCamInfo.Eid;
	        	            String strRTSPURL = "rtsp://" + mMultiView.deviceInfo.serverIP + ":"+
	        	            							mMultiView.deviceInfo.serverRTSPPort+"/live/"+Eid+"/"+mMultiView.deviceInfo.mStreamSourceType;
	        	            // Title shown on the pane.
	        	            playScreen[m_iActiveScreen].m_curTitle = aXMSIPCamInfo.DeviceName;
	        	        
	        	            LogUtils.d("--- aXMSIPCamInfo="+aXMSIPCamInfo);
	        	            LogUtils.d(" strRTSPURL="+strRTSPURL);
	        	            
	        	            if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
	        	                m_StreamParser[m_iActiveScreen].stopStream();
	        	                m_StreamParser[m_iActiveScreen] = null;
	        	            }
	        	            m_StreamParser[m_iActiveScreen] = new RTSPStreamParser(StreamHandler, mMultiView, m_iActiveScreen, strRTSPURL);
	        	            LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
	        	            m_StreamParser[m_iActiveScreen].startStream();
	        	        
	        	            m_AudioSender = new XMSAudioSender(StreamHandler, mMultiView);
	        			// group 1: RTSP sources
	        			} else if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 1) {
	        				LogUtils.d(TAG, " Starting channels GROUP_RTSP");
	        				if (mMultiView.deviceInfo.xmsRTSPList.size() == 0) {
	        		    		 StreamHandler.sendMessage(Message.obtain(StreamHandler, 11, (Object)Integer.valueOf(R.string.msg_rtsp_err_1)));
	        		             return;
	        		    	}
	        		    	XMSIPCamInfo aXMSIPCamInfo = mMultiView.deviceInfo.xmsRTSPList.get(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	        	            String Eid = aXMSIPCamInfo.Eid;
	        	            String strRTSPURL = "rtsp://" + mMultiView.deviceInfo.serverIP + ":"+
	        	            							mMultiView.deviceInfo.serverRTSPPort+"/live/"+Eid+"/"+mMultiView.deviceInfo.mStreamSourceType;
	        	            playScreen[m_iActiveScreen].m_curTitle = aXMSIPCamInfo.DeviceName;
	        	        
	        	            LogUtils.d("--- aXMSRTSPCamInfo="+aXMSIPCamInfo);
	        	            LogUtils.d(" strRTSPURL="+strRTSPURL);
	        	            
	        	            if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
	        	                m_StreamParser[m_iActiveScreen].stopStream();
	        	                m_StreamParser[m_iActiveScreen] = null;
	        	            }
	        	            m_StreamParser[m_iActiveScreen] = new RTSPStreamParser(StreamHandler, mMultiView, m_iActiveScreen, strRTSPURL);
	        	            LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
	        	            m_StreamParser[m_iActiveScreen].startStream();
	        	        
	        	            m_AudioSender = new XMSAudioSender(StreamHandler, mMultiView);
	        			// group 4: vehicles
	        			} else if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 4) {
	        				LogUtils.d(TAG, " Starting channels GROUP_VEHICLE");
	        				// Vehicle entries are reached in three steps: vehicle index, then its
	        				// XFleet recorder, then the channel position; only the channel list is
	        				// checked for emptiness.
	        				XMSVehicleInfo vehicleInfo = mMultiView.deviceInfo.xmsVehicleList.get(mMultiView.m_xmsDrawerVehicle[m_iActiveScreen]);
	        				XMSXFleetInfo xfleetInfo = vehicleInfo.dvrs.get(mMultiView.m_xmsDrawerXFleet[m_iActiveScreen]);
	        				if (xfleetInfo.channels.size() == 0) {
	        		    		 StreamHandler.sendMessage(Message.obtain(StreamHandler, 11, (Object)Integer.valueOf(R.string.msg_rtsp_err_1)));
	        		             return;
	        		    	}
	        				XMSDVRChannelInfo channelInfo = xfleetInfo.channels.get(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	        				playScreen[m_iActiveScreen].m_curTitle = channelInfo.DeviceName;
	        				
	        				LogUtils.d("--- vehicleInfo="+vehicleInfo);
	        				LogUtils.d("--- xfleetInfo="+xfleetInfo);
	        				LogUtils.d("--- channelInfo"+channelInfo);
	        				
	        	            String Eid = channelInfo.Eid;
	        	            String strRTSPURL = "rtsp://" + mMultiView.deviceInfo.serverIP + ":"+
	        	            						mMultiView.deviceInfo.serverRTSPPort+"/live/"+Eid+"/"+mMultiView.deviceInfo.mStreamSourceType;
	        	            LogUtils.d(" selectItem position = "+mMultiView.m_xmsDrawerPosition+" , strRTSPURL="+strRTSPURL);
	        	            if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
	        	                m_StreamParser[m_iActiveScreen].stopStream();
	        	                m_StreamParser[m_iActiveScreen] = null;
	        	            }
	        	            m_StreamParser[m_iActiveScreen] = new RTSPStreamParser(StreamHandler, mMultiView, m_iActiveScreen, strRTSPURL);
	        	            LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
	        	            m_StreamParser[m_iActiveScreen].startStream();
	        	            
	        	            m_AudioSender = new HDIPAudioSender(StreamHandler, mMultiView);
	        			// group 3: DVRs
	        			} else if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 3) {
	        				LogUtils.d(TAG, " Starting channels DVR");
	        				XMSDVRInfo dvrInfo = mMultiView.deviceInfo.xmsDVRList.get(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	        				LogUtils.d("@@@@@@@@ DeviceInfoM.g_CanAutoRunSwitchDVR="+DeviceInfoM.g_CanAutoRunSwitchDVR);
	        				// Group 3 and 2 entries are whole recorders: with the global
	        				// auto-switch flag set the view moves to that device, otherwise the
	        				// progress bar is dismissed here because no stream will message
	        				// StreamHandler.
	        				if (DeviceInfoM.g_CanAutoRunSwitchDVR) {
	            				mMultiView.switchToDVR(dvrInfo);
	            			} else {
	            				mMultiView.hideProgressBar();
	            			}
	        			// group 2: NVRs
	        			} else if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 2) {
	        				LogUtils.d(TAG, " Starting channels NVR");
	        				XMSDVRInfo dvrInfo = mMultiView.deviceInfo.xmsNVRList.get(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	        				if (DeviceInfoM.g_CanAutoRunSwitchDVR) {
	            				mMultiView.switchToDVR(dvrInfo);
	            			} else {
	            				mMultiView.hideProgressBar();
	            			}
	        			}
	
                    }
        		}
                
            } else {
                // Remaining DVR models use the PARA parser and audio sender.
                if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
                    m_StreamParser[m_iActiveScreen].stopStream();
                    m_StreamParser[m_iActiveScreen] = null;
                }
                m_StreamParser[m_iActiveScreen] = new PARAStreamParser(StreamHandler, mMultiView);
                LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
                m_StreamParser[m_iActiveScreen].startStream();
                m_AudioSender = new PARAAudioSender(StreamHandler, mMultiView);
            }
        	
        } else {
            String strRTSPURL = null;
        	// Non-DVR cameras: the model's stream type picks the transport. Type 1 uses PSIA pull;
        	// types 2..6 only build an RTSP URL that is started after the switch; any other type
        	// starts nothing.
        	int iCameraType = CameraModelList.getStreamType(mMultiView.deviceInfo.mModel_ID1);
    		String ipAddr = mMultiView.deviceInfo.serverIP;
    		String strPort = mMultiView.deviceInfo.serverRTSPPort;
    		LogUtils.d(" Device : Not DVR/IPCam(STREAM_TYPE_NEVIO)  , streamType="+iCameraType);
            switch (iCameraType) {
                case 1 :
                    // PSIA pull mode
                    if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
                        m_StreamParser[m_iActiveScreen].stopStream();
                        m_StreamParser[m_iActiveScreen] = null;
                    }
                    m_StreamParser[m_iActiveScreen] = new PSIAStreamParser(StreamHandler, mMultiView);
                    LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
                    m_StreamParser[m_iActiveScreen].startStream();
                    
                    m_AudioSender = new PSIAAudioSender(StreamHandler, mMultiView);
                    LogUtils.d("### IPCAM STREAM_TYPE_NEVIO ");
                    break;
                case 2 : 
                    //EF RTSP
                    String efRTSPURL = "rtsp://"+ipAddr+":"+mMultiView.deviceInfo.serverPort+"/cgi-bin/rtspStreamOvf/";
                    if (mMultiView.deviceInfo.mStreamSourceType == 0)
                    	efRTSPURL = efRTSPURL +"0";
                    else
                    	efRTSPURL = efRTSPURL +"1";
                    LogUtils.d("####### IPCAM STREAM_TYPE_EFRTSP ,rtspURL="+efRTSPURL);
                    strRTSPURL = efRTSPURL;
                    break;
                case 3 :
                    String PT_RTSPURL = null;
                    // Source types other than 0 and 1 leave the URL null, so no parser starts.
                    if(mMultiView.deviceInfo.mStreamSourceType == 0){
                    	PT_RTSPURL = "rtsp://"+ipAddr+":"+strPort+"/";
                    	PT_RTSPURL = PT_RTSPURL + mMultiView.deviceInfo.ptRtspAvStream1;
                    }
                    else if(mMultiView.deviceInfo.mStreamSourceType == 1){
                    	PT_RTSPURL = "rtsp://"+ipAddr+":"+strPort+"/";
                    	PT_RTSPURL = PT_RTSPURL + mMultiView.deviceInfo.ptRtspAvStream2;
                    }
                    
                    LogUtils.d("### IPCAM STREAM_TYPE_PT ,rtspURL="+PT_RTSPURL);
                    strRTSPURL = PT_RTSPURL;
                    break;
                case 4 :
                	String Dyna_RTSPURL = null;
                    if(mMultiView.deviceInfo.mStreamSourceType == 0){
                    	Dyna_RTSPURL = "rtsp://"+ipAddr+":"+strPort+"/";
                    	Dyna_RTSPURL += mMultiView.deviceInfo.dynaMain;
                    }
                    else if(mMultiView.deviceInfo.mStreamSourceType == 1){
                    	Dyna_RTSPURL = "rtsp://"+ipAddr+":"+strPort+"/";
                    	Dyna_RTSPURL += mMultiView.deviceInfo.dynaSub;
                    }
                    
                    LogUtils.d("### IPCAM STREAM_TYPE_DYNA ,rtspURL="+Dyna_RTSPURL);
                    strRTSPURL = Dyna_RTSPURL;
                    break;
                case 5 :
                	// Sub stream only when requested and the ONVIF client found one; otherwise the
                	// main stream URI.
                	if(mMultiView.deviceInfo.mStreamSourceType != 0 && mMultiView.deviceInfo.mOnvifClient.Sub_Stream_Uri != null)
                		strRTSPURL = mMultiView.deviceInfo.mOnvifClient.Sub_Stream_Uri;
                	else
                		strRTSPURL = mMultiView.deviceInfo.mOnvifClient.Main_Stream_Uri;
                	LogUtils.d("### IPCAM STREAM_TYPE_ONVIF , rtspURL="+strRTSPURL);
                    break;
                case 6 :
                    // serverIP holds the whole RTSP address here; the scheme is added only when
                    // missing, compared case-insensitively.
                    String RS_RTSPURL = ipAddr;
                    if(!ipAddr.toLowerCase().startsWith("rtsp://"))
                    	RS_RTSPURL = "rtsp://" + ipAddr;

                    LogUtils.d("### IPCAM STREAM_TYPE_RTSP ,rtspURL="+RS_RTSPURL);
                    strRTSPURL = RS_RTSPURL;
                    break;
            }
        	 // A null URL, from PSIA or an unmatched type, skips the RTSP parser; PSIA already
        	 // started its own.
        	 if (strRTSPURL != null) {
             	if ((m_StreamParser[m_iActiveScreen] != null) && (m_StreamParser[m_iActiveScreen].IsActive())) {
	                  m_StreamParser[m_iActiveScreen].stopStream();
	                  m_StreamParser[m_iActiveScreen] = null;
	              }
	              m_StreamParser[m_iActiveScreen] = new RTSPStreamParser(StreamHandler, mMultiView, m_iActiveScreen, strRTSPURL);
	              LogUtils.d(" startStream on Screen = " + m_iActiveScreen);
	              m_StreamParser[m_iActiveScreen].startStream();
	          
	              m_AudioSender = new HDIPAudioSender(StreamHandler, mMultiView);
             }
        }
        
        // Syncs m_MediaType with the device setting; getUHDRTargetUrl derives its hq flag from it.
        if(mMultiView.deviceInfo.mStreamSourceType == 1){
        	enableSubStream(true);
        }
        else{
        	enableSubStream(false);
        }
        // The old command process is stopped before its replacement so only one runs at a time.
        if (commandProcess != null) {
            commandProcess.stopCommandProcess();
            commandProcess = null;
        }
        if (mMultiView.deviceInfo.isDVR()) {
            if (DVRModelList.isEPHD16PluseU(mMultiView.deviceInfo.mModel_ID1)) {
                // UHDR command process
                LogUtils.d("### Starting channels UDHR PTZ");
                commandProcess = new UHDRCommandProcess(CommandHandler, this);
            } else if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
                // XMS command process
            	LogUtils.d("### Starting channels XMS PTZ");
                commandProcess = new XMSCommandProcess(CommandHandler, this);
            } else if (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1)) {
            	LogUtils.d("### Starting channels ONVIF PTZ");
            	commandProcess = new NVR256CommandProcess(CommandHandler, this);
            } else {
            	LogUtils.d("### Starting channels PARA CMD PTZ");
            	commandProcess = new PARACommandProcess(CommandHandler, this);
            }
        } else {
        	// Command type is looked up separately from the stream type above, so the two switches
        	// may pick different protocols for one model.
        	int mCameraCmdType = CameraModelList.getCommandType(mMultiView.deviceInfo.mModel_ID1);
        	LogUtils.d(" Command : Not DVR/IPCam(STREAM_TYPE_NEVIO)  , streamType="+mCameraCmdType);
            switch (mCameraCmdType) {
                case 1 : commandProcess = new PSIACommandProcess(CommandHandler, this); break;
                case 2 : commandProcess = new RTSPCommandProcess(CommandHandler, this); break;
                case 3 : commandProcess = new RTSPPSIACommandProcess(CommandHandler, this); break;
                case 4 : commandProcess = new RTSPPTCommandProcess(CommandHandler, this); break;
                case 5 : commandProcess = new RTSPDynaCommandProcess(CommandHandler, this); break;
                case 6 : commandProcess = new ONVIFCommandProcess(CommandHandler, this); break;
            }
        }
        commandProcess.startCommandProcess();
        
        // Rebinds views for the current mode without restarting SDK sessions.
        viewModeChange(false);
        
    }

    /**
     * EPRONVR/VANGUARDS sessions are stopped outright, so resumeChannels restarts them through
     * viewModeChange(true); other screens and parsers are paused in place.
     */
    public void pauseChannels() {
        LogUtils.d(" pauseChannels()");
        for (int i = 0; i < 4; i++) {
        	
        	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
        		stopPlayScreen(i);
        	} else {
	            if (playScreen[i] != null)
	                playScreen[i].pauseChannel();
	            if (m_StreamParser[i] != null)
	                m_StreamParser[i].pauseStream();
        	}
        }
    }

    /**
     * Does nothing until the device is ready. Parsers resume before their screens.
     */
    public void resumeChannels() {
    	
        LogUtils.d("###  resumeChannels() : mMultiView.deviceInfo.isReady = "+mMultiView.deviceInfo.isReady);
        
        if (!mMultiView.deviceInfo.isReady)
            return;
        
        if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
        	viewModeChange(true);
        } else {
	        for (int i = 0; i < 4; i++) {
	            if (m_StreamParser[i] != null) m_StreamParser[i].resumeStream();
	            if (playScreen[i] != null) playScreen[i].resumeChannel();
	        }
        }
    }

    /**
     * Stops audio decode, send and encode first, then each screen and parser, then the command
     * process. Parser slots and commandProcess are cleared, while the audio objects stay
     * referenced, so startAudio and startTwoWay reuse them; stopAudio and stopTwoWay drop the
     * decoder and encoder.
     */
    public void stopChannels() {
    	
        LogUtils.d("###  stopChannels()");
        if (m_AudioDecoder != null) m_AudioDecoder.stopDecoder();
        if (m_AudioSender != null) m_AudioSender.stopSender();
        if (m_AudioEncoder != null) m_AudioEncoder.stopEncoder();
        for (int i = 0; i < 4; i++) {
            if (playScreen[i]!=null) {
            	playScreen[i].stopChannel();
            }
            if (m_StreamParser[i]!=null) {
	            m_StreamParser[i].stopStream();
	            m_StreamParser[i] = null;
            }
        }
        if (commandProcess!=null) {
	        commandProcess.stopCommandProcess();
	        commandProcess = null;
        }
    }

    /**
     * Drops queued audio under the same lock audioBufferInOut takes, then stops and clears all
     * four parser slots, leaving screens and the command process running.
     */
    public void stopParser() {
        
        if(myList!=null)
            synchronized (this) { myList.removeAll(myList); }
        
        for (int i = 0; i < 4; i++) {
            if (m_StreamParser[i]!=null) {
                m_StreamParser[i].stopStream();
                m_StreamParser[i] = null;
            }
        }
    }

    /**
     * Toggles isAudio, which also drives getAudioMask, then applies it.
     */
    public void audioOnOff() {
        isAudio = !isAudio;
        LogUtils.d("### Set Audio as" + isAudio);
        audioOnOff(isAudio);
    }

    /**
     * EPRONVR/VANGUARDS switch sound on the active screen's SDK session: the playback session in
     * playback mode, else the preview session; a session id of 0 or less means nothing to do.
     * isAudioPlaying keeps open and close from being sent twice. Other devices pass the flag to
     * the command process.
     */
    public void audioOnOff(boolean flag) {
    	
    	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
    		
    		long sessionID = 0;
    		if (playScreen[m_iActiveScreen].isPlayback) {
    			sessionID = playScreen[m_iActiveScreen].playbackSession;
    		}else {
    			sessionID = playScreen[m_iActiveScreen].previewSession;
    		}

    		if (sessionID <= 0) {
    			return;
    		}
    		  
    		if(flag){
    			if(!playScreen[m_iActiveScreen].isAudioPlaying){
    				JniHandler.rs_open_sound(sessionID);
    				Log.i("==", "ChannelManager open sound on session is : " + sessionID);
    				playScreen[m_iActiveScreen].isAudioPlaying = true;
    			}
    		}else{
    			if(playScreen[m_iActiveScreen].isAudioPlaying){
    				JniHandler.rs_close_sound(sessionID);
    				Log.i("==", "ChannelManager open close on session is : " + sessionID);
    				playScreen[m_iActiveScreen].isAudioPlaying = false;
    			}
    		}
     
        } else {
        	commandProcess.setAudio(flag);
        }
    }

    /**
     * The decoder is created on first use and kept by stopChannels, so a later call restarts the
     * same instance; stopAudio discards it.
     */
    public void startAudio() {
        if (m_AudioDecoder == null)
            m_AudioDecoder = new AudioDecoder(mMultiView);
        m_AudioDecoder.startDecoder();
    }

    public void stopAudio() {
        if (m_AudioDecoder != null)
            m_AudioDecoder.stopDecoder();
        m_AudioDecoder = null;
    }
    
    /**
     * Bounded FIFO between threads. Write copies ai so the caller can reuse it; if the queue then
     * holds more than 50 items all are dropped, the new one included. Read copies the oldest item
     * into ai and removes it, returns false when empty, and drops the rest when more than 20
     * remain. Example: with 25 queued, one read leaves 24, so all 24 are discarded.
     */
    public synchronized boolean audioBufferInOut(int iFlag, AudioData ai) {
        // iFlag: 1 = write buffer, otherwise read buffer
        if(iFlag==1){
            AudioData bi = new AudioData();
            AudioData.dataCopy(ai, bi);
            myList.add(bi);
            if(myList.size()>50)
                myList.removeAll(myList);
            return true;
        }
        else{
            if(myList.size()>0){
                AudioData.dataCopy(myList.get(0), ai);
                myList.remove(0);
            }
            else
                return false;
            
            if(myList.size()>20)
                myList.removeAll(myList);
            return true;
        }
    }
    
    public void speakOnOff() {
        isTwoWay = !isTwoWay;
        LogUtils.d("### Set Two way as " + isTwoWay);
        speakOnOff(isTwoWay);
    }

    /**
     * Unlike audioOnOff this always delegates to the command process, EPRONVR/VANGUARDS devices
     * included.
     */
    public void speakOnOff(boolean flag) {
        commandProcess.setSpeak(flag);
    }
    
    /**
     * The sender starts only after the encoder reports success; on failure message 0 makes
     * CommandHandler show the given text.
     */
    public void startTwoWay() {
        if (m_AudioEncoder == null)
            m_AudioEncoder = new AudioEncoder(mMultiView);
        if (m_AudioEncoder.startEncoder()) {

            if (m_AudioSender != null)
                m_AudioSender.startSender();
            
        } else {
            LogUtils.e(" Audio Encoder Failed !!! ");
            CommandHandler.sendMessage(Message.obtain(CommandHandler,
                    0, "Audio Encoder Failed"));
        }
    }

    /**
     * The encoder is discarded but the sender object is kept, since startChannels is what creates
     * senders.
     */
    public void stopTwoWay() {
        if (m_AudioEncoder != null)
            m_AudioEncoder.stopEncoder();
        m_AudioEncoder = null;
        if (m_AudioSender != null)
            m_AudioSender.stopSender();
    }
    
    /**
     * Same bounded queue as audioBufferInOut for outgoing talk data. Write stores a copy of the
     * first length bytes and returns 1. Read copies the oldest chunk to the start of out, which
     * must be at least that long, and returns its length, or 0 when empty; the length argument is
     * ignored on read. More than 50 after a write or more than 20 after a read clears the queue.
     */
    public synchronized int twowayBufferInOut(int iFlag, byte[] out, int length) {
        // iFlag: 1 = write buffer, otherwise read buffer
        if(iFlag==1){
        	byte[] bi = new byte[length];
            System.arraycopy(out, 0, bi, 0, length);
            twoWayList.add( bi);
            if(twoWayList.size()>50)
                twoWayList.removeAll(twoWayList);
            return 1;
        }
        else{
            if(twoWayList.size()>0){
                length = twoWayList.get(0).length;
                System.arraycopy(twoWayList.get(0), 0, out, 0, twoWayList.get(0).length);
                twoWayList.remove(0);
            }
            else
                return 0;
            
            if(twoWayList.size()>20)
                twoWayList.removeAll(twoWayList);
            return length;
        }
        
    }

    /**
     * Saves the current picture under extStorageDirectory, named by the current time in
     * milliseconds. EPRONVR/VANGUARDS screens are captured by the SDK to <ts>.jpg in single view
     * or <ts>_<channel>.jpg per pane in four-pane view, with a toast per capture. Other devices
     * write the active screen's last bitmap, or the four bitmaps joined 2x2, as one JPEG; any
     * exception, including a missing frame, ends in the failure toast.
     */
    public void snapShot() {
        Bitmap curBmpFile = null;

        Long tsLong = System.currentTimeMillis();
        String ts = tsLong.toString();

        try {
            if (mMultiView.getViewMode() == 0) {
            	
            	
            	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            		// The SDK writes into the folder, which the start may have failed to make.
            		new File(extStorageDirectory).mkdirs();
            		mSnapShotName = ts+".jpg";
                    mSnapShotName = extStorageDirectory + "/" + mSnapShotName;
            		
            		// The SDK takes the target path as a JSON string keyed "picture name".
            		JSONObject snapPath = new JSONObject(); 
                	try {
                		snapPath.put("picture name", mSnapShotName);
            		} catch (JSONException e) {
            			e.printStackTrace();
            		}
            		
            		
            		long sessionID = 0; 
            		if (playScreen[m_iActiveScreen].isPlayback) {
            			sessionID = playScreen[m_iActiveScreen].playbackSession;
            		} else {
            			sessionID = playScreen[m_iActiveScreen].previewSession;
            		}
            		// A status of 0 means the SDK saved the file.
            		int stat = JniHandler.rs_capture_picture(sessionID,snapPath.toString());
            		if (stat == 0) {
            			Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_snap_ok), Toast.LENGTH_LONG).show();
            		} else {
            			Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_save_failed), Toast.LENGTH_LONG).show();
            		}
            		
            	} else {
            		// This bitmap is written to file after the mode branches.
            		curBmpFile = playScreen[m_iActiveScreen].m_curBitmap;
            	}
            } else {
            	
            	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            		new File(extStorageDirectory).mkdirs();
            		for (int i = 0; i < 4; i++) {
            			
            			JSONObject snapPath = new JSONObject();
            			mSnapShotName = ts+"_"+playScreen[i].m_curChannel+".jpg";
            			mSnapShotName = extStorageDirectory + "/" + mSnapShotName;
            			try { 
                            snapPath.put("picture name", mSnapShotName);
                        } catch (JSONException e) { 
        					e.printStackTrace(); 
            			}
                          
                        long sessionID = 0;
            			if (playScreen[i].isPlayback) {
            				sessionID = playScreen[i].playbackSession;
            			}else {
            				sessionID = playScreen[i].previewSession;
            			}
            			int stat = JniHandler.rs_capture_picture(sessionID,snapPath.toString());
            			if (stat == 0) {
            				Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_snap_ok), Toast.LENGTH_LONG).show();
            			} else {
            				Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_save_failed), Toast.LENGTH_LONG).show();
            			}
            		}
    			  
            	} else {
            		// combineImages returns null if any pane has no frame yet, which leads to the
            		// failure toast.
            		curBmpFile = combineImages(
                            playScreen[0].m_curBitmap,
                            playScreen[1].m_curBitmap,
                            playScreen[2].m_curBitmap,
                            playScreen[3].m_curBitmap);
            	}
            }
            
            // write the bitmap to file
            if(!mMultiView.deviceInfo.isDVR() || !(DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            	// The folder made at start fails while storage access is not yet granted.
            	new File(extStorageDirectory).mkdirs();
            	// Reached only for devices other than EPRONVR/VANGUARDS. A missing or recycled
            	// frame throws so the catch below shows the failure toast.
            	if (null == curBmpFile || curBmpFile.isRecycled())
            		throw new IllegalStateException("No frame to save");
            	// Written at JPEG quality 100; the finally block closes the stream even if
            	// compress throws.
            	FileOutputStream fOut = new FileOutputStream(extStorageDirectory + "/" + ts + ".jpg");
            	try {
            	if(null!=curBmpFile){
            		if(!curBmpFile.isRecycled()){
            			curBmpFile.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            			Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_snap_ok),
            					Toast.LENGTH_LONG).show();
            		}
            	}
            	} finally {
            		fOut.close();
            	}
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mMultiView, mMultiView.getString(R.string.msg_save_failed), Toast.LENGTH_LONG).show();
        }

    }
    
    /**
     * MD5 of the string's bytes in the platform default charset, as 32 lowercase hex digits; null
     * if the digest fails.
     */
    public String EncryptTest(String str) {
        String resultString = null;
        byte[] b = str.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b);
            byte[] result = md.digest();
            resultString = bytes2Hex(result); 
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return resultString;
    }
    
    /**
     * Hex digest with a named algorithm, MD5 when type is null or empty; returns null for an
     * unknown algorithm. "SHA-1" gives 40 hex digits.
     */
    public static String Encrypt(String str, String type) {
        MessageDigest alga = null;
        String resultString = null;
        try {
            if (type==null || type.equals("")) type = "MD5";
            alga = MessageDigest.getInstance(type);
            // 產生字串摘要
            alga.update(str.getBytes());
            // 取得計算結果
            byte[] digesta = alga.digest();

            resultString = bytes2Hex(digesta);
        } catch (NoSuchAlgorithmException ex) {
            System.out.println("Invalid algorithm./n" + ex.getMessage());
        }
        return resultString;
    }
    
    /**
     * Two lowercase hex digits per byte, zero-padded: byte 0x0A gives "0a" and byte -1 gives "ff".
     */
    private static String bytes2Hex(byte[] digesta) {
        String str = ""; 
        // 将数据转为16进制的形式
        for (int i = 0; i < digesta.length; i++) {
            // byte与0xff进行与运算的过程，就是对byte字节进行截取，bytes中byte间隔为1字节如：0xCDEF
            // ；这一过程将会舍弃CD而保留EF 。
            String shaHex = Integer.toHexString(digesta[i] & 0xFF);
            if (shaHex.length() == 1)
                str += "0";
            str += shaHex;
        } 
        return str;
    }

    // Get a newSessionID from CamServer2
    // Return true indicates that get a new session id.
    // Return false indicates fail to get a new session id.
    public synchronized boolean getNewSessionID() {
        // Each mode compares against its own last id, so live and playback ids are tracked apart.
        String old_sessionID = null;
        if (isPlayback)
            old_sessionID = pOldSessionID;
        else
            old_sessionID = lOldSessionID;

        String url = getHostUrl();
        if (url == null)
            return false;
         
        // Token is the SHA-1 hex of "user:pass", 40 ASCII characters, whose bytes are then
        // Base64-encoded for the auth query parameter.
        String sha1auth=Encrypt(mMultiView.deviceInfo.serverUser+":"+mMultiView.deviceInfo.serverPass,"SHA-1");
        
        byte[] authbyte = new byte[sha1auth.length()];
        System.arraycopy(sha1auth.getBytes(), 0, authbyte, 0, sha1auth.getBytes().length);
        String authbase64= Base64.encodeBytes(authbyte);
        
        
        LogUtils.d("### sha1auth computed");
        
        if (mMultiView.deviceInfo.isNewCodebase){
        	// New-codebase devices keep the CGIs under cgi-bin/; older ones serve them from the
        	// root.
        	url += (isPlayback) ? "cgi-bin/Playback.cgi?cmd=register_stream&auth="+authbase64 : "cgi-bin/Live.cgi?cmd=register_stream&auth="+authbase64;
        }else{
        	url += (isPlayback) ? "Playback.cgi?cmd=register_stream&auth="+authbase64 : "Live.cgi?cmd=register_stream&auth="+authbase64;
        }
        
        // The log stops before "&auth=" so the token is not written out.
        LogUtils.d("### Start new session with URL " + url.substring(0, url.indexOf("&auth=")));

        String NewSessionID = null;
        int tryCnt = 0;
        // Try to get new session id from CamServer2 until it differs from the old one
        while (true) {
            try {
	            // The first attempt has no delay; retries wait 500 ms. The method is synchronized,
	            // so other synchronized methods on this object, the audio queue methods included,
	            // wait during requests and sleeps.
	            if (tryCnt != 0) {
	                // Try to get new session id after 500ms
	                Thread.sleep(500);
	            }
	            
	            if (mMultiView.deviceInfo.isNewCodebase) {
	            	// New-codebase servers also get user and password passed to the request
	            	// alongside the token.
	            	NewSessionID = NetUtils.exeHttpGet(url, mMultiView.deviceInfo.serverUser, mMultiView.deviceInfo.serverPass);
           		} else {
           			NewSessionID = NetUtils.exeHttpGet(url);
           		}
	            // A null response throws here and is caught, leaving NewSessionID at its previous
	            // value.
	            NewSessionID = NewSessionID.trim();
            } catch (Exception e) {
    			e.printStackTrace();
    		}
        
            // Anything but a 32-character id ends the attempt with false and leaves sessionID
            // unchanged.
            if (NewSessionID == null || NewSessionID.length() != 32) {
                LogUtils.d("### Faile to get new session id with return string as;[" + NewSessionID+"]");
                return false;
            }

            // A repeat of the previous id loops for another request; a new one is stored both as
            // current and as the mode's last id.
            if (NewSessionID.length() == 32 && !NewSessionID.equals(old_sessionID)) {
                if (isPlayback)
                    pOldSessionID = NewSessionID;
                else
                    lOldSessionID = NewSessionID;
                sessionID = NewSessionID;

                LogUtils.d ("### new session id as old(" + old_sessionID + ") new (" + NewSessionID + ")");
                return true;
            }
            tryCnt = 1;
        }
    }

    /**
     * Get current session id, requesting a new one if none is set yet.
     * 
     * @return current session id
     */
    public String getSessionID() {
        // Fetched lazily; if that request fails the field stays null and null is returned.
        if (sessionID == null) {
            getNewSessionID();
        }
        return sessionID;
    }

    /**
     * Returns null if any bitmap is missing. Only a is scaled, and only when wider than b; b, c
     * and d are drawn at their own size. The canvas is twice a's size: a 704x480 frame gives a
     * 1408x960 image with b at (704,0), c at (0,480) and d at (704,480).
     */
    private Bitmap combineImages(Bitmap a, Bitmap b, Bitmap c, Bitmap d) {
        if (a == null || b == null || c == null || d == null)
            return null;

        LogUtils.d(" a.getDensity()="+a.getDensity());
        LogUtils.d(" a.getHeight()="+a.getHeight());
        LogUtils.d(" a.getHeight()="+a.getWidth());
        LogUtils.d(" b.getDensity()="+b.getDensity());
        LogUtils.d(" b.getHeight()="+b.getHeight());
        LogUtils.d(" b.getHeight()="+b.getWidth());
        LogUtils.d(" c.getDensity()="+c.getDensity());
        LogUtils.d(" c.getHeight()="+c.getHeight());
        LogUtils.d(" c.getHeight()="+c.getWidth());
        
        if (a.getWidth() > b.getWidth()) {
            a = Bitmap.createScaledBitmap(a,b.getWidth(),b.getHeight(),true);
        }
        
        int width, height;
        height = a.getHeight() * 2;
        width = a.getWidth() * 2;
        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // draw the four images as a 2x2 grid
        Canvas canvas = new Canvas(temp);
        canvas.drawBitmap(a, 0, 0, null);
        canvas.drawBitmap(b, a.getWidth(), 0, null);
        canvas.drawBitmap(c, 0, a.getHeight(), null);
        canvas.drawBitmap(d, a.getWidth(), a.getHeight(), null);

        return temp;
    }

    public boolean isPlayback() {
        return isPlayback;
    }

    public int getMediaType() {
        return m_MediaType;
    }

    /**
     * true gives media type 1 (sub stream), false gives 0.
     */
    public void enableSubStream(Boolean flag) {
        if (flag)
            m_MediaType = 1;
        else
            m_MediaType = 0;
    }

    /**
     * Bit n is set for each displayed channel n: four panes on channels 4..7 give 0xF0, single
     * view on channel 2 gives 0x4. In playback the mask is narrowed to channels present in
     * pbchnmap, but if none are there the full mask is returned unchanged.
     */
    public long getChannelMask() {
        long j;

        if (mMultiView.getViewMode() == 1) {
            j = 0L;
            for (int i = 0; i < 4; i++) {
                j |= 1L << playScreen[i].m_curChannel;
            }
        } else {
            j = 1L << playScreen[m_iActiveScreen].m_curChannel;
        }
        if (isPlayback) {
            long tmpUint64 = mMultiView.deviceInfo.pbchnmap & j;
            if (tmpUint64 != 0L)
                return tmpUint64;
        }
        return j;
    }
    
    /**
     * Same computation as getChannelMask; getUHDRTargetUrl uses it for both frame parameters.
     */
    public long getUHDRChannelMask() {
        long j;

        if (mMultiView.getViewMode() == 1) {
            j = 0L;
            for (int i = 0; i < 4; i++) {
                j |= 1L << playScreen[i].m_curChannel;
            }
        } else {
            j = 1L << playScreen[m_iActiveScreen].m_curChannel;
        }
        if (isPlayback) {
            long tmpUint64 = mMultiView.deviceInfo.pbchnmap & j;
            if (tmpUint64 != 0L)
                return tmpUint64;
        }
        return j;
    }
    
    /**
     * Four-pane view returns the sum of the four channel numbers, so channels 4..7 give 22; single
     * view returns the active channel.
     */
    public int getUHDRChannelNumber() {
    	int ch = 0;
        if (mMultiView.getViewMode() == 1) {
            for (int i = 0; i < 4; i++) {
                ch += playScreen[i].m_curChannel;
            }
        } else {
            ch = playScreen[m_iActiveScreen].m_curChannel;
        }
        return ch;
    }
    
    /**
     * First screen currently showing channel ch, or null when none does.
     */
    public PlayScreen getTargetScreen(int ch) {
    	for (int i = 0; i < 4; i++) {
            if(playScreen[i].m_curChannel == ch)	return playScreen[i];
        }
    	return null;
    }

    /**
     * Single view resets the zoom of the active image view, which must be a TouchImageView. The
     * command process is told once for model id 6 and once for DVRs, so a DVR with model id 6 is
     * notified twice.
     */
    public void channelUpdate() {
        LogUtils.d(" Doing channelUpdate");
        if(mMultiView.getViewMode()==0) {
        	((TouchImageView)playScreen[m_iActiveScreen].m_ViewScreen).reset();
        }
        if (commandProcess != null) {
            if (mMultiView.deviceInfo.mModel_ID1 == 6)
                commandProcess.channelUpdate();
        }if (commandProcess != null) {
            if (mMultiView.deviceInfo.isDVR())
                commandProcess.channelUpdate();
        }
    }

    /**
     * what code of the stream-start message handled in StreamHandler.
     */
    public static final int PROCESS_HANDLE_GOT_SNAPSHOT = 0;
    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object. Each message first dismisses the progress bar shown by startChannels
     * and the channel changes.
     */
    Handler StreamHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message message) {
        	
            if (mMultiView == null) {
                LogUtils.w("### mMultiView is Null !!! ");
                return;
            }
            
            if (mMultiView != null)
            	mMultiView.hideProgressBar();
            
            super.handleMessage(message);
            switch (message.what) {
                case PROCESS_HANDLE_GOT_SNAPSHOT:
                {
                    mMultiView.hideProgressBar();
                    LogUtils.d("###  Stream Start");
                } break;
                
                // 9 animates the right title bar with getStreamPingString dots.
                case 9 :
                	if (mMultiView != null) mMultiView.setRightTitleBar(getStreamPingString());
                    break;
                    
                // 8 shows the error object, or a timeout message when obj is null.
                case 8: {
                    LogUtils.d("### ####### We got stream Error");
                    
                    if (mMultiView!= null) {
                        mMultiView.hideProgressBar();
                        if (message.obj != null) {
                            mMultiView.showError(message.obj);
                        } else {
                            mMultiView.showError(R.string.msg_time_out);
                        }
                        
                    }
                    
                } break;
                
                // 10 carries "<screen>:<reason>"; the toast shows that screen's channel one-based,
                // so "2:lost" with screen 2 on channel 5 gives "CH[6] : lost". Only text up to a
                // second colon is kept. The pane gets the vloss image on the UI thread, and a bad
                // index or format is caught and logged. Without obj the toast reads "No Video".
                case 10:
                	if (message.obj != null) {
	                	try {
	                		// message is "<screen id>:<reason>"
	                		String chname = message.obj.toString().split(":")[0];
	                		int iCH = Integer.parseInt(chname.trim());
	                		String msg = "CH["+(playScreen[iCH].m_curChannel+1)+"] : "+message.obj.toString().split(":")[1];
	                		LogUtils.d("#### Stream Failed:"+msg+", iScreenID="+iCH);
	                		mMultiView.runOnUiThread(new Runnable() {
	                			 
	         					@Override
	         					public void run() {
	         						playScreen[iCH].m_ViewScreen.setImageResource(R.drawable.vloss);
	         			 			playScreen[iCH].m_ViewScreen.invalidate();
	         					}
	         				});
	                		
	                        Toast.makeText(mMultiView, msg, Toast.LENGTH_LONG).show();
	                	} catch (Exception ex) {
	                		LogUtils.e("#### Exception:"+ex.getMessage(), ex);
	                	}
	                	break;
                	}
                    Toast.makeText(mMultiView, "No Video", Toast.LENGTH_LONG).show();
                    break;
                // startChannels sends 11 when an XMS list or playback session id is missing.
                case 11:
                    
                    Toast.makeText(mMultiView, "No IP Camera in camera list", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * what 0 shows obj as a toast, or a default text when obj is null; startTwoWay sends it on
     * encoder failure. Other codes are ignored.
     */
    Handler CommandHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0: {
                    if (message.obj != null)
                        Toast.makeText(mMultiView.getApplication(),
                                message.obj.toString(), Toast.LENGTH_LONG)
                                .show();
                    else
                        Toast.makeText(mMultiView.getApplication(),
                                "Command Failed", Toast.LENGTH_LONG).show();
                    LogUtils.d("### CommandProcess Error");
                }
                    break;

                default:
                    break;
            }
        }
    };

    public String getHostUrl() {
        try {
            String url = "http://" + mMultiView.deviceInfo.serverIP + ":"
                    + mMultiView.deviceInfo.serverPort + "/";
            return url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Live.cgi or Playback.cgi by mode, under cgi-bin/ on new-codebase devices. getSessionID may
     * issue a blocking request when no id exists yet.
     */
    public String getCommandUrl() {
        String url = getHostUrl();
        if(mMultiView.deviceInfo.isNewCodebase)
        	url += (isPlayback) ? "cgi-bin/Playback.cgi" : "cgi-bin/Live.cgi";
        else
        	url += (isPlayback) ? "Playback.cgi" : "Live.cgi";
        url += "?stream_id=" + getSessionID();
        return url;
    }

    /**
     * Like getCommandUrl, plus the active screen's channel bit as camera.
     */
    public String getActiveChannelCommandUrl() {
        String url = getHostUrl();
        
        if (mMultiView.deviceInfo.isNewCodebase)
        	url += (isPlayback) ? "cgi-bin/Playback.cgi" : "cgi-bin/Live.cgi";
        else
        	url += (isPlayback) ? "Playback.cgi" : "Live.cgi";
        url += "?stream_id="+ getSessionID();
        url += "&camera=" + getActiveChannelMask();

        LogUtils.d("target = "+url);
        return url;
    }

    /**
     * Get command URL for setting media stream to main or sub stream
     * 
     * @return The target command url.
     */
    public String getTargetUrl() {
        // Example in live view on an old-codebase device showing channels 0..3 with audio on and
        // channel 0 active: Live.cgi?cmd=stream_ctrl&stream_id=<id>&camera=15&audio=1.
        String url = getHostUrl();
        if (mMultiView.deviceInfo.isNewCodebase)
        	url += (isPlayback) ? "cgi-bin/Playback.cgi" : "cgi-bin/Live.cgi";
        else
        	url += (isPlayback) ? "Playback.cgi" : "Live.cgi";
        url += "?cmd=stream_ctrl&stream_id=" + getSessionID();
        url += "&camera=" + getChannelMask();
        url += "&audio=" + getAudioMask();
        return url;
    }
    
    public String getUHDRTargetUrl() {
    	LogUtils.d("### getUHDRTargetUrl getUHDRChannelMask() = "+getUHDRChannelMask());
        String url = getHostUrl();
        url += "cgi-bin/net_video.cgi";
        // hq is 1 for the main stream (media type 0) and 0 for the sub stream; I-frames and
        // P-frames use the same mask and audio is always off.
        url += "?hq=" + (1 - getMediaType());
        url += "&iframe="+getUHDRChannelMask();
        url += "&pframe="+getUHDRChannelMask();
        url += "&audio=0";
        return url;
    }
    
    public String getUHDRChangeViewMode() {
    	LogUtils.d("### getUHDRTargetUrl getUHDRChannelMask() = "+getUHDRChannelMask());
        String url = getHostUrl();
        url += "dvr/cmd";
        return url;
    }
    
    public String getXMSChangeViewMode() {
    	LogUtils.d(TAG, "getXMSChangeViewMode");
        String url = getHostUrl();
        url += "api/PTZ/ptz";
        return url;
    }
 
    /**
     * Ends with "?" so callers append the query parameters.
     */
    public String getEventSearchUrl(){
    	String url = getHostUrl();
    	if(mMultiView.deviceInfo.isNewCodebase)
    		url += "cgi-bin/Search.cgi?";
    	else
    		url += "search/Search.cgi?";
    	
    	return url;
    }
    
    public long getActiveChannelMask() {
        long j = 1L << playScreen[m_iActiveScreen].m_curChannel;
        return j;
    }

    public int getActiveChannel() {
        return playScreen[m_iActiveScreen].m_curChannel;
    }

    /**
     * Only the active screen's channel is ever set, and only while isAudio is on; otherwise the
     * mask is 0.
     */
    public long getAudioMask() {
        audioMask = 0L;
        if (isAudio) {
            audioMask |= 1L << playScreen[m_iActiveScreen].m_curChannel;
        }
        return audioMask;
    }

    public void updateMask(int ptzLockId) {
        chMask = ptzLockId;
    }

    /**
     * Requires a command process, which exists after startChannels.
     */
    public void updateAudioChannel() {
        commandProcess.audioChannelUpdate();
    }

    /**
     * Fills the four screens from the device's channel chain, returning false when no start is
     * possible. A numeric ev_channel from 1 to 96 overrides channelStartNum as a one-based channel
     * and fails if channelMap marks it 0; an unparsable or out-of-range value is ignored. Later
     * screens follow channelNext, so ev_channel "3" starts at channel 2. A channel of 96 or more
     * leaves that screen and the rest unchanged.
     */
    public boolean setChannel(MultiView theView) {
        if (theView.deviceInfo.channelStartNum < 0)
            return false;
        int channel = theView.deviceInfo.channelStartNum;
        // start from the device's event channel if one is given
        if (theView.deviceInfo.ev_channel != null) {
            int iChannel = 0;
            try {
                iChannel = Integer.parseInt(theView.deviceInfo.ev_channel);
            } catch (NumberFormatException e) {
            }
            if (iChannel > 0 && iChannel <= 96) {
                channel = iChannel - 1;
                if (theView.deviceInfo.channelMap[channel] == 0)
                    return false;
            }
        }

        for (int i = 0; i < 4; i++) {
            if (channel < 96) {
                playScreen[i].m_curChannel = channel;

                // next channel
                channel = theView.deviceInfo.channelNext[channel];
            }
        }
        return true;
    }
    
    /**
     * Sends the SDK play mode matching getSpeed to the playback sessions: negative speeds are the
     * slower rates, 1 normal, positive the faster ones. Four-pane view updates each screen with a
     * channel of 0 or more, single view only the active one. Example: index 6 gives 4, "4 times
     * faster".
     */
    public void NVR256Forward() {
    
    	String optType = null;
    	int aTemp = getSpeed();
    	
    	switch (aTemp) {
    
	    	case -16:
	    		optType = "16 times slower";
	    		break;
	    	case -8:
	    		optType = "8 times slower";
	    		break;
	    	case -4:
	    		optType = "4 times slower";
	    		break;
	    	case -2:
	    		optType = "2 times slower";
	    		break;
	    	case 1:
	    		optType = "normal";
	    		break;
	    	case 2:
	    		optType = "2 times faster";
	    		break;
	    	case 4:
	    		optType = "4 times faster";		
	    		break;
	    	case 8:
	    		optType = "8 times faster";		
	    		break;
	    	case 16:
	    		optType = "16 times faster";		
	    		break;
    	}	
        JSONObject jsonObj = new JSONObject();
        try {
   
        	jsonObj.put("operation type", optType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if (mMultiView.mCurViewMode == 1) {
            for (int i = 0; i < 4; i++) {
            	if (playScreen[i].m_curChannel>=0)
            		JniHandler.rs_set_play_mode(playScreen[i].playbackSession, jsonObj.toString());
            }
        } else {
        	 JniHandler.rs_set_play_mode(playScreen[m_iActiveScreen].playbackSession, jsonObj.toString());
        }
    	
    }
    
    /**
     * The mode comes only from getSpeed, so this does the same as NVR256Forward.
     */
    public void NVR256Backward() {
    	NVR256Forward();
    }
    
    private String getStreamPingString(){
		// bounce the dot count between 0 and MAX_PING
		if (pingCount >= MAX_PING)
			pingMove = -1;
		else if (pingCount <= 0)
			pingMove = 1;
		// Starting from 0 the counts run 1,2,3,4,5,4,3,2,1,0,1 and so on, giving zero to five
		// dots.
		pingCount += pingMove;
		String ping=""; 
		for(int i=0;i<pingCount;i++)ping+=".";		
		return ping;	
	}
    
    /**
     * Steps back one channel in single view or one page in four-pane view, then refreshes the
     * command process and restarts or resumes the streams.
     */
    public void channelChangePrevAll() {
        LogUtils.d("##### channelChangePrevAll()");
        
        mMultiView.showProgressBar();
        
        try {
	        if (mMultiView.getViewMode() == 1) {
	            LogUtils.d(" MULTI_VIEW_MODE => mVideoDecoder.restartSeq ");
	            if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
	            	// Page wraps from 0 to the last page, (MAX_CHANNEL_NUMBERS / 4) - 1; all
	            	// sessions stop before the four screens take channels page*4..page*4+3 and
	            	// start again.
	            	mNVR265CurrentPage--;
	            	
	            	if (mNVR265CurrentPage < 0) {
	            		mNVR265CurrentPage = (NVR265Client.MAX_CHANNEL_NUMBERS / 4) - 1;
	            	}
	            	
	            	for (int i = 0; i< 4; i++) {
	            		 stopPlayScreen(i);
	               	}
	            	
	            	for (int i = 0; i< 4; i++) {
	                	int current_page = (mNVR265CurrentPage)*4;
			            playScreen[i].m_curChannel = current_page + i;
			            if (isPlayback) {
			                playbackScreen(i);
			            } else {
			            	previewScreen(i);
			            }
	                 }
		            
	            } else {
	            	// Each screen walks the channelPrev chain four times, so the grid moves back
	            	// by four linked channels. A running decoder is paused and its sequence
	            	// restarted; resumeChannels below resumes it.
	            	for (int i = 0; i < 4; i++) {
			            int channel = playScreen[i].m_curChannel;
			
			            // previous channel
			            for(int j=0; j<4;j++)
			                channel = mMultiView.deviceInfo.channelPrev[channel];
			
			            playScreen[i].m_curChannel = channel;
			            if (playScreen[i].m_VideoDecoder.isRun()) {
			                // pauseChannels pauses all four screens on each call.
			                playScreen[i].mChannelManager.pauseChannels();
			                playScreen[i].m_VideoDecoder.restartSeq();
			            }
		            }
	            }
            
	        }
	        else {
	        	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
	            	
	            	for (int i = 0; i< 4; i++) {
	            		 stopPlayScreen(i);
            		}
	            	
	            	// Active channel wraps from 0 to MAX_CHANNEL_NUMBERS - 1.
	            	playScreen[m_iActiveScreen].m_curChannel--;
	            	
	            	if (playScreen[m_iActiveScreen].m_curChannel < 0) {
	            		playScreen[m_iActiveScreen].m_curChannel = NVR265Client.MAX_CHANNEL_NUMBERS-1;
	            	}
	            	
	            	if (isPlayback) {
		                playbackScreen(m_iActiveScreen);
		            } else {
		            	previewScreen(m_iActiveScreen);
		            }
	            	
	            	playScreen[m_iActiveScreen].m_ViewScreen.setImageResource(R.drawable.black);
	            	
	            } else if (!DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
            		// Non-XMS single view moves one step along channelPrev and highlights it in
            		// the channel panel; XMS single view has no backward step here.
            		LogUtils.d(" Not XMS => m_VideoDecoder.restartSeq ");
		            playScreen[m_iActiveScreen].m_curChannel = mMultiView.deviceInfo.channelPrev[playScreen[m_iActiveScreen].m_curChannel];
		            if (playScreen[m_iActiveScreen].m_VideoDecoder.isRun()) {
		            	playScreen[m_iActiveScreen].mChannelManager.pauseChannels();
		            	playScreen[m_iActiveScreen].m_VideoDecoder.restartSeq();
		            }
		            if (mMultiView.mChannelPanel!=null)
		            	mMultiView.mChannelPanel.toggleButton(playScreen[m_iActiveScreen].m_curChannel);
	            }
	        }
	        
	        channelUpdate();
	        
	        // NVR screens were already restarted above, so views are only rebound; other devices
	        // resume what was paused.
	        if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
	            	viewModeChange(false);
            } else {
            	resumeChannels();
            }
	        
	        if (mMultiView.getViewMode() == 1) {
	            LogUtils.d(" MULTI_VIEW_MODE => resetChannel ");
	            for (int i = 0; i < 4; i++) {
	                playScreen[i].resetChannel();
	            }
	        }
         } catch (Exception ex) {
         	LogUtils.e("#### Exception:"+ex.getMessage(), ex);
         }
        
    }

    /**
     * Mirror of channelChangePrevAll moving forward, with an extra XMS single-view step and a
     * resetChannel of the active screen in single view.
     */
    public void channelChangeNextAll() {
        LogUtils.d("### channelChangeNextAll()");
        mMultiView.showProgressBar();
        try {
	        if (mMultiView.getViewMode() == 1) {
	            LogUtils.d(" MULTI_VIEW_MODE => mVideoDecoder.restartSeq ");
	            if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
	            	mNVR265CurrentPage++;
	            	
	            	// Last page wraps back to page 0.
	            	if (mNVR265CurrentPage > (NVR265Client.MAX_CHANNEL_NUMBERS / 4) - 1 ) {
	            		mNVR265CurrentPage = 0;
	            	}
	            	
	            	for (int i = 0; i< 4; i++) {
	            		 stopPlayScreen(i);
	               	}
	            	
	            	for (int i = 0; i< 4; i++) {
	            		int current_page = (mNVR265CurrentPage)*4;
		            	playScreen[i].m_curChannel = current_page + i;
		            	if (isPlayback) {
			                playbackScreen(i);
				        } else {
				        	previewScreen(i);
				        }
            		 }
	            } else {
	            	for (int i = 0; i < 4; i++) {
			            int channel = playScreen[i].m_curChannel;
			
			            // Four steps along channelNext move the grid forward one page of linked
			            // channels.
			            for (int j = 0; j < 4; j++)
			                channel = mMultiView.deviceInfo.channelNext[channel];
			
			            playScreen[i].m_curChannel = channel;
			            if (playScreen[i].m_VideoDecoder.isRun()) {
			                playScreen[i].mChannelManager.pauseChannels();
			                playScreen[i].m_VideoDecoder.restartSeq();
			            }
		            }
	            }
	
	        }
	        else {
	        	if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
	            	
	            	for (int i = 0; i< 4; i++) {
	            		 stopPlayScreen(i);
            		}
	            	
	            	playScreen[m_iActiveScreen].m_curChannel++;
	            	
	            	// Active channel wraps past MAX_CHANNEL_NUMBERS - 1 back to 0.
	            	if (playScreen[m_iActiveScreen].m_curChannel > NVR265Client.MAX_CHANNEL_NUMBERS-1) {
	            		playScreen[m_iActiveScreen].m_curChannel = 0;
	            	}
	            	
	
	            	if (isPlayback) {
		                playbackScreen(m_iActiveScreen);
			        } else {
			        	previewScreen(m_iActiveScreen);
			        }
	            	
	            	playScreen[m_iActiveScreen].m_ViewScreen.setImageResource(R.drawable.black);
	            	
	            } else if (!DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
	            	LogUtils.d(" Not XMS => m_VideoDecoder.restartSeq ");
		            playScreen[m_iActiveScreen].m_curChannel = mMultiView.deviceInfo.channelNext[playScreen[m_iActiveScreen].m_curChannel];
		            if (playScreen[m_iActiveScreen].m_VideoDecoder.isRun()) {
		            	playScreen[m_iActiveScreen].mChannelManager.pauseChannels();
		            	playScreen[m_iActiveScreen].m_VideoDecoder.restartSeq();
		            }
		            if (mMultiView.mChannelPanel != null)
		            	mMultiView.mChannelPanel.toggleButton(playScreen[m_iActiveScreen].m_curChannel);
	            } else {
	            	// XMS single view: in groups 0 and 1 the drawer position advances through its
	            	// list and wraps to 0 after the last entry, so position 2 of 3 cameras goes to
	            	// 0; other groups keep their position. The screen then switches to that entry.
	            	LogUtils.d(" Not XMS => mVideoDecoder.restartSeq ");
	            	if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 0) {
	            		if(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]>=((mMultiView.deviceInfo.xmsIPCamList.size()-1))) {
	            			mMultiView.m_xmsDrawerPosition[m_iActiveScreen] = 0;
	            		}else {
	            			mMultiView.m_xmsDrawerPosition[m_iActiveScreen] = mMultiView.m_xmsDrawerPosition[m_iActiveScreen]+1;
	            		}
	            	} else if (mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 1) {
	            		if(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]>=((mMultiView.deviceInfo.xmsRTSPList.size()-1))) {
	            			mMultiView.m_xmsDrawerPosition[m_iActiveScreen] = 0;
	            		}else {
	            			mMultiView.m_xmsDrawerPosition[m_iActiveScreen] = mMultiView.m_xmsDrawerPosition[m_iActiveScreen]+1;
	            		}
	            	}
	            	playScreen[m_iActiveScreen].changeChannel(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	            	if (mMultiView.mChannelPanel != null)
	            		mMultiView.mChannelPanel.toggleButton(mMultiView.m_xmsDrawerPosition[m_iActiveScreen]);
	            }
	            
	        }
	        channelUpdate();
	        
	        if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
	            	viewModeChange(false);
            } else {
            	resumeChannels();
            }
	        
	        // Screens restart their channel state after the switch: all four in four-pane view,
	        // only the active one otherwise.
	        if (mMultiView.getViewMode() == 1) {
	            LogUtils.d(" MULTI_VIEW_MODE => resetChannel ");
	            for (int i = 0; i < 4; i++) {
	                playScreen[i].resetChannel();
	            }
	        } else
	            playScreen[m_iActiveScreen].resetChannel();
		    
         } catch (Exception ex) {
         	LogUtils.e("### Exception:"+ex.getMessage(), ex);
         }
        
    }

}
