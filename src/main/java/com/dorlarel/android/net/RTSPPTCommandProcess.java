/*
 * Queues audio, two-way talk and PTZ requests as Command objects and runs them one by one from
 * run(), using camera CGI requests instead of PSIA XML. Pan and tilt moves, zoom, focus, iris and
 * auto-pan become HTTP GET requests to CGI paths on the camera's host URL. Every parameter is
 * carried in the query string, and the device's stored credentials are attached. Audio and speak
 * commands call the ChannelManager directly. The loop keeps going until mRun is false, and a
 * failed request is printed without stopping it.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class RTSPPTCommandProcess extends CommandProcess implements Runnable
{
    private static final String TAG = "SupportETN";
    /**
     * Set by every branch of the switch in run(), so it reflects only the current command; true
     * means targetURL holds a complete CGI request.
     */
    private boolean isPTZ=false;

    public RTSPPTCommandProcess(Handler handler, ChannelManager channel)
    {
    	super(handler, channel);
    }

    // task 0: audio on, task 1: audio off
    @Override
    public void setAudio(boolean isAudio)
    {
        // Example: setAudio(true) keeps task 0, which run() turns into chMgr.startAudio().
        int task = 0;
        if (isAudio == false)
            task = 1;     

        Command cmd = new Command(task, 0);
    	cmdQueue.offer(cmd);
    }

    @Override
    public void ptzControl(int task)
    {
    	// Delegates with a value of 0; both overloads only enqueue and leave the work to run().
    	ptzControl(task, 0);
    }
    
    @Override
    public void ptzControl(int task, int value)
    {    
	    Command cmd = new Command(task, value);
	    cmdQueue.offer(cmd);
    }
    
    /**
     * Issues a GET with no body, since every parameter is already in targetURL; it returns true
     * unless the call throws, and run() catches any exception.
     */
    private boolean sendRTSPPTCommand(String targetURL) throws Exception 
	{	    
        NetUtils.exeHttpGet(targetURL, chMgr.mMultiView.deviceInfo.serverUser, chMgr.mMultiView.deviceInfo.serverPass);
	    LogUtils.d("### sendRTSPPTCommand(): targetULR="+ targetURL);
	    
	    return true;
	}

    // task 4: speak on, task 5: speak off
    @Override
    public void setSpeak(boolean isSpeak)
    {
        // Tasks 4 and 5 lie outside 10 to 28, so run() never fetches a host URL for them.
        int task = 4;
        if (isSpeak == false)
            task = 5;

        Command cmd = new Command(task, 0);
    	cmdQueue.offer(cmd);
    }
    
    @Override
    public void run()
    {
    	Command cmd;
        int task;

        while (mRun)
        {
            // Declared inside the loop, so each command starts from null and a URL built for an
            // earlier command is never reused.
            String targetURL = null;

        	try
        	{
            	// On interruption the loop rechecks mRun instead of ending at once, so the thread
            	// stops only once mRun is false.
            	cmd = cmdQueue.take();
			}
        	catch (InterruptedException e)
        	{	
				continue;
			}

        	task = cmd.task;
        	
            // PTZ functions range from task 10 to task 28
            if ((task >= 10) && (task <= 28))
                targetURL = chMgr.getHostUrl();

            LogUtils.d("### RTSPPTCommand(): task = "+task);
            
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
            	case 11:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_UP");
            		// The four directional moves share the camctrl.cgi path and speed values and
            		// differ only in the move code: 1 for up, 5 for down, 2 for left, 4 for right.
            		targetURL += "cgi-bin/camctrl.cgi?move=1&speedpan=30&domespeedpan=3&speedtilt=30";
                    isPTZ = true;
                    break;
                case 12:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_DOWN");
            		targetURL += "cgi-bin/camctrl.cgi?move=5&speedpan=30&domespeedpan=3&speedtilt=30";
            		isPTZ = true;
                    break;
                case 13:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_LEFT");
            		targetURL += "cgi-bin/camctrl.cgi?move=2&speedpan=30&domespeedpan=3&speedtilt=30";
            		isPTZ = true;
                    break;
                case 14:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_RIGHT");
            		targetURL += "cgi-bin/camctrl.cgi?move=4&speedpan=30&domespeedpan=3&speedtilt=30";
            		isPTZ = true;
                    break;
                case 15:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_ZOOMIN");
            		// Zoom, focus and iris go through ccdctrl.cgi with move codes 1 to 6; the iris
            		// requests carry no speed parameter.
            		targetURL += "cgi-bin/ccdctrl.cgi?move=1&speedZoom=3";
            		isPTZ = true;
                    break;
                case 16: 
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_ZOOMOUT");
            		targetURL += "cgi-bin/ccdctrl.cgi?move=2&speedZoom=3";
            		isPTZ = true;
                    break;
                case 17:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_FOCUSNEAR");
            		targetURL += "cgi-bin/ccdctrl.cgi?move=3&speedFocus=3";
            		isPTZ = true;
                    break;
                case 18:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_FOCUSFAR");
            		targetURL += "cgi-bin/ccdctrl.cgi?move=4&speedFocus=3";
            		isPTZ = true;
                    break;            
                case 19:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_IRISOPEN");
            		targetURL += "cgi-bin/ccdctrl.cgi?move=5";
            		isPTZ = true;
                    break;
                case 20:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_IRISCLOSE");
            		targetURL += "cgi-bin/ccdctrl.cgi?move=6";
            		isPTZ = true;
                    break;                
                case 21:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_AUTOPANRUN");
            		// Auto-pan starts with auto=6 and stops with auto=7, both on camctrl.cgi.
            		targetURL += "cgi-bin/camctrl.cgi?auto=6&speedapp=1";
            		isPTZ = true;
                    break;
                case 22:
                    LogUtils.d("### RTSPPSIACommandProcess: PTZ_AUTOPANSTOP");
            		targetURL += "cgi-bin/camctrl.cgi?auto=7";
            		isPTZ = true;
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
                // Task 10 and tasks 23 to 28 have no case here, so they are logged as unknown and
                // nothing is sent.
                default:
                    LogUtils.d("### RTSPPSIACommandProcess: Unknown CMD");
            		isPTZ = false;
                    break;
            }
            
            // Only cases 11 to 22 set isPTZ, so audio and speak commands never send a request.
            if (isPTZ)
            {
            	try 
	            {
            		LogUtils.d("### targetURL = "+ targetURL);
            		sendRTSPPTCommand(targetURL);
            	}
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
            }            
        }
    }
}
