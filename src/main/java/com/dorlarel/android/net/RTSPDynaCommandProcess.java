/*
 * Queues audio, two-way talk and camera-movement requests and carries them out one at a time on a
 * worker thread. Callers only enqueue Command objects; run handles them in order on its own thread
 * while mRun is true. Audio and talk codes go to the ChannelManager. Movement codes 11 to 20 each
 * build a CGI query and send it as an HTTP GET to the host URL with the device's user and
 * password. ptzCommand keeps the kind of the last movement across commands, so a later stop code
 * (10) can choose the matching stop query. A CameraModelList model check chooses between two zoom
 * and focus CGI paths.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class RTSPDynaCommandProcess extends CommandProcess implements Runnable {
	private static final String TAG="plusRTSPDynaCommandProcess";
	private final int MAX_COMMAND = 225;
	private final int speed = 5;
	// last movement type: 1 pan/tilt, 2 zoom, 3 focus, 4 iris
	private int ptzCommand = 0;
	/**
	 * Holds the query for the current command. It is cleared at the start of every loop pass, so a
	 * case that sets nothing leaves it empty.
	 */
	private StringBuffer ptzCmd = new StringBuffer(MAX_COMMAND);
	private boolean isPTZ = false;

	public RTSPDynaCommandProcess(Handler handler, ChannelManager chManager) {
		super(handler, chManager);
	}

	@Override
	public void setAudio(boolean onOff) {
		// true becomes code 0 (startAudio) and false code 1 (stopAudio).
		int command = onOff ? 0 : 1;
		Command cmd = new Command(command, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void ptzControl(int command) {
		ptzControl(command, 0);
	}

	@Override
	public void ptzControl(int command, int preset) {
		// Only enqueues; preset is stored in the Command, but no case in run reads it.
		Command cmd = new Command(command, preset);
		cmdQueue.offer(cmd);
	}

	@Override
	public void setSpeak(boolean onOff) {
		// true becomes code 4 (startTwoWay) and false code 5 (stopTwoWay).
		int command = onOff ? 4 : 5;
		Command cmd = new Command(command, 0);
		cmdQueue.offer(cmd);
	}

	/**
	 * Issues the GET with the query already in the URL. It returns true once exeHttpGet returns,
	 * and exceptions go to the caller.
	 */
	private boolean sendRTSPDynaCommand(String targetURL) throws Exception {
		NetUtils.exeHttpGet(targetURL, chMgr.mMultiView.deviceInfo.serverUser,
				chMgr.mMultiView.deviceInfo.serverPass);
		LogUtils.d("### sendRTSPDynaCommand():  targetURL=" + targetURL);
		return true;
	}

	@Override
	public void run() {
		while (mRun) {
			Command cmd = null;
			try {
				// Blocks until a command arrives; an interrupt goes back to the loop test, so a
				// cleared mRun ends the thread.
				cmd = cmdQueue.take();// BLOCK
			} catch (InterruptedException e) {
				continue;
			}
			int command = cmd.task;
			ptzCmd.delete(0, MAX_COMMAND);
			String targetURL = null;
			// Reset for each command. Only the movement cases set it, and it alone decides whether
			// a request is sent.
			isPTZ = false;
			// Codes 21 to 28 also receive the host URL but match no case, so nothing is sent for
			// them.
			if (command >= 10 && command <= 28) {
				targetURL = chMgr.getHostUrl();
			}
			switch (command) {
			default:
				break;
			case 0:
				LogUtils.d("### RTSPDynaCommandProcess: AUDIO_ON");
				chMgr.startAudio();
				isPTZ = false;
				break;
			case 1:
				LogUtils.d("### RTSPDynaCommandProcess: AUDIO_OFF");
				chMgr.stopAudio();
				isPTZ = false;
				break;
			case 4:
				LogUtils.d("### RTSPDynaCommandProcess: SPEAK_ON");
				chMgr.startTwoWay();
				break;
			case 5:
				LogUtils.d("### RTSPDynaCommandProcess: SPEAK_OFF");
				chMgr.stopTwoWay();
				break;
			case 10:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_STOP");
				// The stop query follows the last movement, and zoom and focus choose their path
				// the same way their start did. ptzCommand is not reset, so a repeated stop
				// resends the same query. After an iris move, or before any move, no query is
				// added and the GET goes to the bare host URL.
				switch (ptzCommand) {
				default:
					break;
				case 1:
					targetURL += "cgi-bin/com/ptz.cgi?";
					ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=0,0");
					break;
				case 2:
					if (CameraModelList.isEPN2218(chMgr.mMultiView.deviceInfo.mModel_ID1))
						targetURL += "cgi-bin/ptz_HD.cgi?";
					else
						targetURL += "cgi-bin/com/ptz.cgi?";
					ptzCmd.replace(0, MAX_COMMAND, "continuouszoommove=0");
					break;
				case 3:
					if (CameraModelList.isEPN2218(chMgr.mMultiView.deviceInfo.mModel_ID1))
						targetURL += "cgi-bin/ptz_HD.cgi?";
					else
						targetURL += "cgi-bin/com/ptz.cgi?";
					ptzCmd.replace(0, MAX_COMMAND, "continuousfocusmove=0");
					break;
				}
				isPTZ = true;
				break;
			case 11:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_UP");
				ptzCommand = 1;
				targetURL += "cgi-bin/com/ptz.cgi?";
				// The pan/tilt query takes x,y: up sends 0,50, down 0,-50, left -50,0 and right
				// 50,0.
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=0," + 50);
				isPTZ = true;
				break;
			case 12:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_DOWN");
				ptzCommand = 1;
				targetURL += "cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=0,-" + 50);
				isPTZ = true;
				break;
			case 13:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_LEFT");
				ptzCommand = 1;
				targetURL += "cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=-" + 50
						+ ",0");
				isPTZ = true;
				break;
			case 14:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_RIGHT");
				ptzCommand = 1;
				targetURL += "cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouspantiltmove=" + 50
						+ ",0");
				isPTZ = true;
				break;
			case 15:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_ZOOMIN");
				ptzCommand = 2;
				// The model check picks ptz_HD.cgi for the matching model and ptz.cgi otherwise.
				// Zoom in sends 10 and zoom out -10.
				if (CameraModelList.isEPN2218(chMgr.mMultiView.deviceInfo.mModel_ID1))
					targetURL += "cgi-bin/ptz_HD.cgi?";
				else
					targetURL += "cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouszoommove=" + 10);
				isPTZ = true;
				break;
			case 16:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_ZOOMOUT");
				ptzCommand = 2;
				if (CameraModelList.isEPN2218(chMgr.mMultiView.deviceInfo.mModel_ID1))
					targetURL += "cgi-bin/ptz_HD.cgi?";
				else
					targetURL += "cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuouszoommove=-" + 10);
				isPTZ = true;
				break;
			case 17:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_FOCUSNEAR");
				ptzCommand = 3;
				if (CameraModelList.isEPN2218(chMgr.mMultiView.deviceInfo.mModel_ID1))
					targetURL += "cgi-bin/ptz_HD.cgi?";
				else
					targetURL += "cgi-bin/com/ptz.cgi?";
				// Focus near sends -10 and focus far 10, on the same path choice as zoom.
				ptzCmd.replace(0, MAX_COMMAND, "continuousfocusmove=-" + 10);
				isPTZ = true;
				break;
			case 18:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_FOCUSFAR");
				ptzCommand = 3;
				if (CameraModelList.isEPN2218(chMgr.mMultiView.deviceInfo.mModel_ID1))
					targetURL += "cgi-bin/ptz_HD.cgi?";
				else
					targetURL += "cgi-bin/com/ptz.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "continuousfocusmove=" + 10);
				isPTZ = true;
				break;
			case 19:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_IRISOPEN");
				ptzCommand = 4;
				targetURL += "cgi-bin/iris.cgi?";
				// Iris open sends value=0 and close sends value=2, and both set ptzCommand to 4,
				// which no stop case handles.
				ptzCmd.replace(0, MAX_COMMAND, "value=0");
				isPTZ = true;
				break;
			case 20:
				LogUtils.d("### RTSPDynaCommandProcess: PTZ_IRISCLOSE");
				ptzCommand = 4;
				targetURL += "cgi-bin/iris.cgi?";
				ptzCmd.replace(0, MAX_COMMAND, "value=2");
				isPTZ = true;
				break;
			}
			if (isPTZ) {
				// Appends the buffer's text, e.g. the host URL plus cgi-bin/com/ptz.cgi? plus
				// continuouspantiltmove=0,50 for PTZ_UP.
				targetURL += ptzCmd;
				try {
					sendRTSPDynaCommand(targetURL);
				} catch (Exception e) {
					// A failed request is only printed, and the loop continues with the next
					// command.
					e.printStackTrace();
				}
			}
		}
	}
}
