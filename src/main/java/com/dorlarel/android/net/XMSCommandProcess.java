/*
 * Queues remote-control requests for an XMS server view and carries them out one at a time on a
 * worker thread. The public command methods only wrap a task code and an optional value in a
 * Command and offer it to the shared cmdQueue, so callers return at once. run() takes the commands
 * in order and looks up the camera or RTSP entry selected in the active screen's drawer. It then
 * dispatches on the task code: audio and speech calls go to the ChannelManager, PTZ codes become
 * JSON POSTs and playback codes become GET URLs. Exceptions are handed to the Handler given at
 * construction, and the loop keeps running.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

/**
 * Queued commands have no effect until run() is executing on some thread while mRun holds.
 */
public class XMSCommandProcess extends CommandProcess implements Runnable {

	/**
	 * Class object passed as the tag to the LogUtils overloads that take a tag argument.
	 */
	private static final Class<XMSCommandProcess> TAG = XMSCommandProcess.class;
	
	/**
	 * The handler receives any exception raised while a command runs. The manager supplies URLs,
	 * credentials, selection state and the audio and speech actions.
	 */
	public XMSCommandProcess(Handler handler, ChannelManager manager) {
		super(handler, manager);
	}

	// ==========================Command========================//
	@Override
	public void setAudio(boolean toggle) {
		// task 0 turns audio on, task 1 turns it off
		Command cmd = new Command(toggle ? 0 : 1, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void channelUpdate() {
		LogUtils.i("### XMS: Received Channel Update Command");
		// run() only logs task 2, so this command sends no request.
		Command cmd = new Command(2, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void ptzControl(int _action) {
		LogUtils.d("### XMS: ptzControl  _action = " + _action);
		// Delegates with value 0; only preset recall (task 26) reads the value.
		ptzControl(_action, 0);
	}

	@Override
	public void ptzControl(int _action, int _value) {
		LogUtils.d("### XMS: ptzControl  _action = " + _action
				+ ", _value = " + _value);
		// The action is used directly as the task code. Only codes 10–24 and 26 make run() send a
		// PTZ request; 25, 27 and 28 are only logged.
		Command cmd = new Command(_action, _value);
		cmdQueue.offer(cmd);
	}

	@Override
	public void playback(int action){
		// Playback actions share the same task codes; 30–35 become PlaybackControl requests in
		// run().
		Command cmd = new Command(action, 0);
		cmdQueue.offer(cmd);
	}
	
	@Override
	public void setSpeak(boolean toggle){
		// task 4 turns two-way speech on, task 5 turns it off
		int cmd = toggle ? 4 : 5;
		Command timerCmd = new Command(cmd, 0);
		cmdQueue.offer(timerCmd);
	}
	
	// =========================Post Command========================//
	protected boolean sendCommand(String targetURL) throws Exception {
		LogUtils.d("### XMS: SendCommand():" + targetURL);
		LogUtils.d("### XMS: Sending: chMgr.getUHDRChannelMask() = " + chMgr.getUHDRChannelMask());
		// The same channel mask fills both the iframe and pframe attributes, audio is fixed at 0,
		// and Magic comes from the manager's uhdrMagicId.
		String postData = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>"
				+ "<DVR Platform=\"Hi3520\">"
				+ "<SendRemote Magic=\""
				+ chMgr.uhdrMagicId
				+ "\" iframe=\""
				+ chMgr.getUHDRChannelMask()
				+ "\" pframe=\""
				+ chMgr.getUHDRChannelMask()
				+ "\" audio=\""
				+ 0
				+ "\" complete=\"False\" /></DVR>";
		
		// Posted with the device's server user and password; the response is not read.
		NetUtils.exeHttpPost(targetURL, postData,
				chMgr.mMultiView.deviceInfo.serverUser,
				chMgr.mMultiView.deviceInfo.serverPass);

		return false;
	}

	protected boolean sendPlaybackCommand(String targetURL) throws Exception {
		LogUtils.d("### XMS: SendPlaybackCommand(): targetURL=" + targetURL);

		// GET with the server credentials plus the stored XMS cookie. The method returns false
		// when a response comes back and true when the call yields null.
		String response = NetUtils.exeXMSHttpGet(targetURL,
				chMgr.mMultiView.deviceInfo.serverUser,
				chMgr.mMultiView.deviceInfo.serverPass,
				chMgr.mMultiView.deviceInfo.xmsCookie);
		if(response != null){
			LogUtils.d("### XMS: sendPlaybackCommand(): response = " + response);
			return false;
		}
		
		return true;
	}
	
	protected boolean sendPTZCommand(String targetURL, String postCommand) throws Exception {
		// A null body sends nothing and returns false; every PTZ case in run() passes a non-null
		// string.
		if (postCommand != null) {
			LogUtils.d("### XMS: sendPTZCommand(): targetURL=" + targetURL);
			LogUtils.d(TAG, "postCommand=" + postCommand);
			// POST authenticated with the stored XMS login token as well as the user and password;
			// the last argument is passed as null.
			NetUtils.exeHttpXMSPost(targetURL, postCommand,
					chMgr.mMultiView.deviceInfo.serverUser,
					chMgr.mMultiView.deviceInfo.serverPass,
					chMgr.mMultiView.deviceInfo.xmsLoginToken, null);
			return true;
		}
		
		return false;	
	}
	
	@Override
	public void run() {
		// Read once before the loop, so every command handled by this thread targets the screen
		// that was active when run() started. A later change to chMgr.m_iActiveScreen is not seen.
		int m_iActiveScreen = chMgr.m_iActiveScreen;
		// Declared outside the loop, so these keep the last in-range index. The Eid and Id strings
		// below are reset for each command.
		int cameraIndex = 0;
		int rtspIndex = 0;
		
		LogUtils.d("### start run XMSCommandProcess ");
		while (mRun) {
			Command cmd;
			try {
				// take() blocks until a command arrives, so commands run strictly in the order
				// they were offered.
				cmd = cmdQueue.take();
			} catch (InterruptedException e) {
				// After an interrupt the loop rechecks mRun, which lets the thread stop while it
				// is waiting.
				continue;
			}

			int task = cmd.task;
			String postCommand = "";
			String targetURL;
			// These stay empty when the drawer position is past the end of its list or the group
			// is neither 0 nor 1. PTZ bodies then carry an empty eid.
			String rtspEid = "";
			String rtspEcode = "";
			
			try {

				// drawer group 0: IP camera list, group 1: RTSP list
				if (chMgr.mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 0) {
					// Checking against the list size guards get(). For example, position 3 with a
					// two-entry camera list skips the lookup.
					if (chMgr.mMultiView.m_xmsDrawerPosition[m_iActiveScreen] < chMgr.mMultiView.deviceInfo.xmsIPCamList
							.size()) {
						cameraIndex = chMgr.mMultiView.m_xmsDrawerPosition[m_iActiveScreen];
						// Eid goes into the PTZ bodies; Id becomes strDeviceID in the playback
						// URLs.
						rtspEid = chMgr.mMultiView.deviceInfo.xmsIPCamList
								.get(cameraIndex).Eid;
						rtspEcode = chMgr.mMultiView.deviceInfo.xmsIPCamList
								.get(cameraIndex).Id;
					}
				} else if (chMgr.mMultiView.m_xmsDrawerGroup[m_iActiveScreen] == 1) {
					if (chMgr.mMultiView.m_xmsDrawerPosition[m_iActiveScreen] < chMgr.mMultiView.deviceInfo.xmsRTSPList
							.size()) {
						rtspIndex = chMgr.mMultiView.m_xmsDrawerPosition[m_iActiveScreen];
						rtspEid = chMgr.mMultiView.deviceInfo.xmsRTSPList
								.get(rtspIndex).Eid;
						rtspEcode = chMgr.mMultiView.deviceInfo.xmsRTSPList
								.get(rtspIndex).Id;
					}
				}

				// Task codes: 0/1 audio, 2 channel update, 3 audio channel update, 4/5 two-way
				// speech, 10–28 PTZ, 30–35 playback.
				switch (task) {
				case 0:
					LogUtils.d("### XMSCommandProcess: AUDIO_ON");
					chMgr.startAudio();
					break;
				case 1:
					LogUtils.d("### XMSCommandProcess: AUDIO_OFF");
					chMgr.stopAudio();
					break;
				case 2:
					LogUtils.d("### XMSCommandProcess: CHANNEL_UPDATE");
					break;
				case 3:
					LogUtils.d("### XMSCommandProcess: AUDIO_CHANNEL_UPDATE");
					chMgr.getTargetUrl();
					postCommand = "&cmd=stream_ctrl&audio="
							+ chMgr.getAudioMask();
					// Posts the XML stream request built by sendCommand to the manager's target
					// URL.
					sendCommand(chMgr.getTargetUrl());
					break;
				case 4:
					LogUtils.d("### XMSCommandProcess: SPEAK_ON");
					chMgr.startTwoWay();
					break;
				case 5:
					LogUtils.d("### XMSCommandProcess: SPEAK_OFF");
					chMgr.stopTwoWay();
					break;
				case 10:
					LogUtils.d("### XMSCommandProcess: PTZ_STOP");
					// Every PTZ request posts to chMgr.getXMSChangeViewMode() with a JSON body
					// naming the selected eid. This stop uses speed 1 and number 0.
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"stop\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 11:
					LogUtils.d("### XMSCommandProcess: PTZ_UP");
					// Up, down, left and right use speed 49; zoom, focus and iris use speed 1.
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"up\",\"parameters\":{\"speed\":49,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 12:
					LogUtils.d("### XMSCommandProcess: PTZ_DOWN");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"down\",\"parameters\":{\"speed\":49,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 13:
					LogUtils.d("### XMSCommandProcess: PTZ_LEFT");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"left\",\"parameters\":{\"speed\":49,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 14:
					LogUtils.d(TAG, "XMS PTZ_RIGHT");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"right\",\"parameters\":{\"speed\":49,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 15:
					LogUtils.d(TAG, "UHDR PTZ_ZOOMIN");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"zoom_in\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 16:
					LogUtils.d("### XMSCommandProcess: PTZ_ZOOMOUT");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"zoom_out\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 17:
					LogUtils.d("### XMSCommandProcess: PTZ_FOCUSNEAR");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"focus_near\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 18:
					LogUtils.d("### XMSCommandProcess: PTZ_FOCUSFAR");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"focus_far\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 19:
					LogUtils.d(TAG, "UHDR  PTZ_IRISOPEN");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"iris_open\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 20:
					LogUtils.d("### XMSCommandProcess: PTZ_IRISCLOSE");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"iris_close\",\"parameters\":{\"speed\":1,\"number\":0}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 21:
					LogUtils.d("### XMSCommandProcess: PTZ_AUTOPANRUN");
					// Autopan, pattern and tour send number 1. The stop in task 22 also sends
					// number 1, unlike task 10, which sends number 0.
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"run_autopan\",\"parameters\":{\"speed\":1,\"number\":1}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 22:
					LogUtils.d("### XMSCommandProcess: PTZ_AUTOPANSTOP");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"stop\",\"parameters\":{\"speed\":1,\"number\":1}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 23:
					LogUtils.d("### XMSCommandProcess: PTZ_PATTERN");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"run_pattern\",\"parameters\":{\"speed\":1,\"number\":1}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 24:
					LogUtils.d("### XMSCommandProcess: PTZ_TOUR");
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"tour\",\"parameters\":{\"speed\":1,\"number\":1}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 25:
					LogUtils.d("### XMSCommandProcess: PTZ_OSDOPEN");
					// Tasks 25, 27 and 28 are only logged and send no request.
					break;
				case 26:
					LogUtils.d("### XMSCommandProcess: PTZ_PRESET_GO, cmd.ptzValue(preset value)=" + cmd.ptzValue);
					// The preset number comes from the queued value; for example, ptzControl(26,
					// 3) produces "number":3.
					postCommand = "{\"from\":\"\",\"eid\":\"" + rtspEid + "\",\"command\":\"goto_preset\",\"parameters\":{\"speed\":1,\"number\":"+ cmd.ptzValue + "}}";
					sendPTZCommand(chMgr.getXMSChangeViewMode(), postCommand);
					break;
				case 27:
					LogUtils.d("### XMSCommandProcess: PTZ_PRESET_SET");
					break;
				case 28:
					LogUtils.d("### XMSCommandProcess: PTZ_PRESET_CLEAR");
					break;
				case 31:
					LogUtils.d("### XMSCommandProcess: PLAYBACK_BACKWARD , chMgr.getXMSSpeed() = " + chMgr.getSpeed());
					// The speed is sent as an absolute value and the direction goes in strCommand.
					// For example, a getSpeed() of -4 produces strCommand=backward&intSpeed=4.
					targetURL = chMgr.getHostUrl() + "Device/PlaybackControl?strDeviceID=" + rtspEcode
							+ "&intSession=" + chMgr.mMultiView.xmsPlaybackSessionId + "&intDateTime=" + chMgr.playbackTime
							+ "&strCommand=backward&intSpeed="+Math.abs(chMgr.getSpeed());
					sendPlaybackCommand(targetURL);
					break;
				case 30:
					LogUtils.d("### XMSCommandProcess: PLAYBACK_PLAY , chMgr.playbackTime =" + chMgr.playbackTime);
					// Playback URLs combine the host URL, the selected entry's Id, the playback
					// session id and chMgr.playbackTime. Play sends forward at speed 1.
					targetURL = chMgr.getHostUrl() + "Device/PlaybackControl?strDeviceID=" + rtspEcode
							+ "&intSession=" + chMgr.mMultiView.xmsPlaybackSessionId + "&intDateTime=" + chMgr.playbackTime
							+ "&strCommand=forward&intSpeed=1";
					sendPlaybackCommand(targetURL);
					LogUtils.d("### targetURL:"+targetURL);
					break;
				case 32:
					LogUtils.d("### XMSCommandProcess: PLAYBACK_PREVIOUS");
					// Step backward always uses speed 1, whatever the current playback speed.
					targetURL = chMgr.getHostUrl() + "Device/PlaybackControl?strDeviceID=" + rtspEcode
							+ "&intSession=" + chMgr.mMultiView.xmsPlaybackSessionId + "&intDateTime=" + chMgr.playbackTime
							+ "&strCommand=step_backward&intSpeed=1";
					sendPlaybackCommand(targetURL);
					LogUtils.d("### targetURL:"+targetURL);
					break;
				case 33:
					LogUtils.d("### XMSCommandProcess: PLAYBACK_FORWARD , chMgr.getXMSSpeed() = " + chMgr.getSpeed());
					// Like backward, this takes the absolute speed, so a negative stored speed
					// still plays forward.
					targetURL = chMgr.getHostUrl() + "Device/PlaybackControl?strDeviceID=" + rtspEcode
							+ "&intSession=" + chMgr.mMultiView.xmsPlaybackSessionId + "&intDateTime=" + chMgr.playbackTime
							+ "&strCommand=forward&intSpeed="+Math.abs(chMgr.getSpeed());
					sendPlaybackCommand(targetURL);
					LogUtils.d("### targetURL:"+targetURL);
					break;
				case 34:
					LogUtils.d("### XMSCommandProcess: PLAYBACK_NEXT");
					// Step forward, speed 1.
					targetURL = chMgr.getHostUrl() + "Device/PlaybackControl?strDeviceID=" + rtspEcode
							+ "&intSession=" + chMgr.mMultiView.xmsPlaybackSessionId + "&intDateTime=" + chMgr.playbackTime
							+ "&strCommand=step_forward&intSpeed=1";
					sendPlaybackCommand(targetURL);
					LogUtils.d("### targetURL:"+targetURL);
					break;
				case 35:
					LogUtils.d("### XMSCommandProcess: PLAYBACK_PAUSE , chMgr.playbackTime =" + chMgr.playbackTime);
					// Pause sends the current playbackTime so the server can hold at that
					// position.
					targetURL = chMgr.getHostUrl() + "Device/PlaybackControl?strDeviceID=" + rtspEcode
							+ "&intSession=" + chMgr.mMultiView.xmsPlaybackSessionId + "&intDateTime=" + chMgr.playbackTime
							+ "&strCommand=pause&intSpeed=1";
					sendPlaybackCommand(targetURL);
					LogUtils.d("### targetURL:"+targetURL);
					break;
					
				default:
					// Unmatched codes, such as 6–9 or 29, fall here without any request.
					LogUtils.d("### XMSCommandProcess: Unknown CMD");
				}
			} catch (Exception e) {
				// The catch sits inside the loop, so a failed command is dropped and the next one
				// is still taken.
				e.printStackTrace();
				// pass Exception to UIHandler
				mHandler.sendMessage(Message.obtain(mHandler, 0, e));
			}
		}
	}
}
