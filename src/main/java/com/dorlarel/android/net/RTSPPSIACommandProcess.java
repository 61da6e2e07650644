/*
 * Turns audio, two-way talk and PTZ requests into Command objects on cmdQueue, and run() takes
 * them one at a time and acts on each. Audio and speak commands call straight into the
 * ChannelManager. Zoom and focus commands (tasks 15 to 18) become PSIA XML bodies, sent to the
 * camera by HTTP PUT with the device's stored user name and password. The other PTZ task numbers
 * are only logged. The public methods only enqueue, so all audio and network work runs on the
 * thread running this Runnable, until mRun turns false.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class RTSPPSIACommandProcess extends CommandProcess implements Runnable
{
	private static final String TAG="plusRTSPPSIACommandProcess";
	
    /**
     * Both paths are appended to the host URL as they are, with no separator added here, so the
     * PUT target depends on how getHostUrl() ends.
     */
    private static final String PSIA_PTZ_CHANNELS_PATH = "PSIA/PTZ/channels/0/relative";
    private static final String PSIA_PTZ_FOCUS_PATH = "PSIA/Custom/EverFocus/channel/0/focus/relative";

    /**
     * Per-command flag: every branch of the switch in run() assigns it, so its value never carries
     * over from an earlier command; true means a URL and request body were built and must be sent.
     */
    private boolean isPTZ = false;

    public RTSPPSIACommandProcess(Handler handler, ChannelManager channel)
    {
    	super(handler, channel);
    }

    /**
     * Sends the XML body as an HTTP PUT with the credentials from the channel's device info; it
     * returns true whenever the call does not throw, and any exception goes up to run(), which
     * prints it and keeps looping.
     */
    private boolean sendRTSPCommand(String targetURL, String request) throws Exception
    {
        NetUtils.exeHttpPut(targetURL, request, chMgr.mMultiView.deviceInfo.serverUser, chMgr.mMultiView.deviceInfo.serverPass);

        LogUtils.d("### sendRTSPCommand(): targetURL="+ targetURL);

        return true;
    }

    @Override
    public void ptzControl(int task)
    {
    	// Delegates with a value of 0, so both overloads enqueue the same kind of Command.
    	ptzControl(task, 0);
    }
    
    @Override
    public void ptzControl(int task, int value)
    {        
		Command cmd = new Command(task, value);
    	// Only enqueues; the camera or audio work happens later, when run() takes this Command.
    	cmdQueue.offer(cmd);
    }
    
    // task 0: audio on, task 1: audio off
    @Override
    public void setAudio(boolean isAudio)
    {
        // Example: setAudio(false) enqueues task 1, which run() turns into chMgr.stopAudio().
        int task = 0;
        if (isAudio == false)
            task = 1;     

        Command cmd = new Command(task, 0);
    	cmdQueue.offer(cmd);
    }

    // task 4: speak on, task 5: speak off
    @Override
    public void setSpeak(boolean isSpeak)
    {
        // Speak uses tasks 4 and 5, which lie outside both the audio tasks 0 and 1 and the PTZ
        // range 10 to 28, so run() never fetches a host URL for them.
        int task = 4;
        if (isSpeak == false)
            task = 5;     

        Command cmd = new Command(task, 0);
    	cmdQueue.offer(cmd);
    }

    @Override
    public void run()
    {
        int task;
        Command cmd;

        while (mRun)
        {
        	try
        	{
            	// On interruption the loop goes back to check mRun, so an interrupt after mRun is
            	// cleared ends the thread, while one with mRun still true just waits again.
            	cmd = cmdQueue.take();
			}
        	catch (InterruptedException e)
        	{	
				continue;
			}

        	task = cmd.task;

            // Stays null outside tasks 10 to 28; no case outside that range sets isPTZ, so a null
            // URL is never sent.
            String targetURL = null;

            // PTZ functions range from task 10 to task 28
            if ((task >= 10) && (task <= 28))
                targetURL = chMgr.getHostUrl(); // need to get a new URL
                        
            String request = null;

            switch (task)
            {
            	case 0:
                    LogUtils.d("### RTSPPSIACommandProcess: AUDIO_ON");
                    chMgr.startAudio();
                    isPTZ = false;
                    break;
            	case 1:
                    LogUtils.d("### RTSPPSIACommandProcess: AUDIO_OFF");
                    chMgr.stopAudio();
                    isPTZ = false;
                    break;
            	// Tasks 10 to 14 and 19 to 29 only log and clear isPTZ, so nothing is sent to the
            	// camera for them.
            	case 10:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_STOP");
                    isPTZ = false;
                    break;
            	case 11:
            		LogUtils.d("### RTSPPSIACommandProcess: PTZ_UP");
                    isPTZ = false;
                    break;
                case 12:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_DOWN");
                    isPTZ = false;
                    break;
                case 13:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_LEFT");
                    isPTZ = false;
                    break;
                case 14:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_RIGHT");
                    isPTZ = false;
                    break;
                case 15:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_ZOOMIN");
                    // Example: task 15 appends the channel path and sends relativeZoom 1; task 16
                    // differs only in sending -1.
                    targetURL += PSIA_PTZ_CHANNELS_PATH;
                    isPTZ = true;
                    request = "<PTZData version=\"1.0\" xmlns=\"urn:psialliance-org\"><Relative><relativeZoom>1</relativeZoom></Relative></PTZData>";
                    break;
                case 16:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_ZOOMOUT");
                    targetURL += PSIA_PTZ_CHANNELS_PATH;
                    isPTZ = true;
                    request = "<PTZData version=\"1.0\" xmlns=\"urn:psialliance-org\"><Relative><relativeZoom>-1</relativeZoom></Relative></PTZData>";
                    break;
                case 17:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_FOCUSNEAR");
                    // Focus uses the custom focus path rather than the PTZ channel path, with
                    // relativeFocus 1 for near and -1 for far, both at speed 4x.
                    targetURL += PSIA_PTZ_FOCUS_PATH;
                    isPTZ = true;
                    request = "<FocusData version=\"1.0\" xmlns=\"urn:psialliance-org\"><relativeFocus>1</relativeFocus><relativeFocusSpeed>4x</relativeFocusSpeed></FocusData>";
                    break;
                case 18:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_FOCUSFAR");
                    targetURL += PSIA_PTZ_FOCUS_PATH;
                    isPTZ = true;
                    request = "<FocusData version=\"1.0\" xmlns=\"urn:psialliance-org\"><relativeFocus>-1</relativeFocus><relativeFocusSpeed>4x</relativeFocusSpeed></FocusData>";                    
                    break;
                case 19:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_IRISOPEN");
                    isPTZ = false;
                    break;
                case 20:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_IRISCLOSE");
                    isPTZ = false;
                    break;
                case 27:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_PRESET_SET");
                    isPTZ = false;
                    break;
                case 26:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_PRESET_GO");
                    isPTZ = false;
                    break;
                case 28:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_PRESET_CLEAR");
                    isPTZ = false;
                    break;
                case 21:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_AUTOPANRUN");
                    isPTZ = false;
                    break;
                case 22:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_AUTOPANSTOP");
                    isPTZ = false;
                    break;
                case 25:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_OSDOPEN");
                    isPTZ = false;
                    break;
                case 29:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_OSDCLOSE");
                    isPTZ = false;
                    break;

                case 4:
                    LogUtils.d("### RTSPPSIACommandProcess: SPEAK_ON");
                    chMgr.startTwoWay();
                    isPTZ = false;
                    break;

                case 5:
                    LogUtils.d("### RTSPPSIACommandProcess: SPEAK_OFF");
                    chMgr.stopTwoWay();
                    isPTZ = false;
                    break;

                // Tasks with no case, such as 23 and 24, land here, which also clears isPTZ.
                default:
                    LogUtils.d("### RTSPPSIACommandProcess: Unknown CMD");
                    isPTZ = false;
                    break;
            }

            // Only the zoom and focus cases reach here; a failed PUT is printed and the loop moves
            // on to the next command.
            if (isPTZ) {
            	LogUtils.d("### targetURL="+ targetURL);
            	LogUtils.d("### request="+ request);
            	try{
            		sendRTSPCommand(targetURL, request);
            	}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        }
    }        
}
