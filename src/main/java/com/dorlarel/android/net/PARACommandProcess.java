/*
 * Runs camera and recorder control requests on a worker thread, taking them from a queue that the
 * public methods fill. Each public method turns a UI action into a Command whose task code picks a
 * case in run(). run() blocks on cmdQueue, builds a URL from chMgr and sends it through
 * sendCommand() as an HTTP GET. On success, some cases also change local audio state. cmdQueue,
 * mRun, mHandler and chMgr come from CommandProcess, and any exception from a command is passed to
 * mHandler as message 0.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class PARACommandProcess extends CommandProcess implements Runnable {

	private static final Class<PARACommandProcess> TAG = PARACommandProcess.class;

	/**
	 * handler receives the exceptions caught in run(). chMgr supplies every target URL and the
	 * audio, two-way and mask state changes.
	 */
	public PARACommandProcess(Handler handler, ChannelManager chMgr) {
		super(handler, chMgr);

	}

	@Override
	public void setAudio(boolean isAudio) {

		// true queues task 0 (audio on) and false queues task 1 (audio off); offer only enqueues,
		// and the request is made later in run().
		Command cmd = new Command(isAudio ? 0 : 1, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void channelUpdate() {

		// Task 2 refreshes the channel mask in chMgr and then resends the target URL.
		Command cmd = new Command(2, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void audioChannelUpdate() {

		// Task 3 is the audio-channel update; the value slot is unused.
		Command cmd = new Command(3, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void ptzControl(int direction) {

		// Sends 0 as the value, which only the preset cases 26 to 28 read.
		ptzControl(direction, 0);
	}

	@Override
	public void ptzControl(int direction, int value) {

		// direction is used as the task code unchanged, so it must be 10 to 29 to reach a PTZ
		// case; for example ptzControl(26, 5) ends as go_preset with value=5.
		Command cmd = new Command(direction, value);
		cmdQueue.offer(cmd);

	}

	@Override
	public void playback(int cmd) {

		// cmd is used as the task code directly; 30 to 35 are the playback cases, and other values
		// fall into other cases or the default branch.
		Command action = new Command(cmd, 0);
		cmdQueue.offer(action);

	}

	@Override
	public void setSpeak(boolean isSpeak) {

		// Task 4 starts two-way audio and 5 stops it; run() handles both in chMgr without sending
		// a request.
		int task = isSpeak ? 4 : 5;
		Command cmd = new Command(task, 0);
		cmdQueue.offer(cmd);

	}

	/**
	 * 對Server送出HTTP GET命令
	 * 
	 * @param targetUrl
	 *            目標URL
	 * @return 成功=true, 否則false
	 * @throws Exception
	 */
	protected boolean sendCommand(String targetUrl) throws Exception {

		LogUtils.d("### sendCommand(): targetURL=" + targetUrl);

		String result = null;
		
		// Newer devices get the GET with the server user and password from deviceInfo; others get
		// the plain GET.
		if (this.chMgr.mMultiView.deviceInfo.isNewCodebase) {
			result = NetUtils.exeHttpGet(targetUrl,this.chMgr.mMultiView.deviceInfo.serverUser,this.chMgr.mMultiView.deviceInfo.serverPass);
		} else {
			result = NetUtils.exeHttpGet(targetUrl);
		}
		// Success only when the result element equals exactly 1; any other value returns false, so
		// cases 0 and 1 leave the audio state unchanged.
		return NetUtils.getXmlValue("result", result) == 1L;

	}

	@Override
	public void run() {

		// take() blocks, so a cleared mRun is only noticed after the next command arrives or the
		// wait is interrupted.
		while (mRun) {

			String targetUrl = null;
			Command cmd = null;

			try {

				// Waits until a command is queued; commands run one at a time in the order they
				// were queued.
				cmd = cmdQueue.take();

			} catch (InterruptedException e) {

				e.printStackTrace();
				// Skips to the loop test instead of working on a null cmd, so an interrupt can end
				// the loop once mRun is false.
				continue;
			}

			int task = cmd.task;
			int value = cmd.ptzValue;

			try {

				// PTZ commands (10..29) are addressed to the active channel
				if (!(task < 10 || task > 29))
					targetUrl = chMgr.getActiveChannelCommandUrl();

				switch (task) {

				case 0:
					LogUtils.d("### PARACommandProcess: AUDIO_ON");
					// Local audio starts only after the server confirms the request; on failure
					// nothing changes.
					if (sendCommand(chMgr.getTargetUrl())) {
						chMgr.startAudio();
					}
					break;

				case 1:
					LogUtils.d("### PARACommandProcess: AUDIO_OFF");
					if (sendCommand(chMgr.getTargetUrl())) {
						chMgr.stopAudio();
					}
					break;

				case 2:
					LogUtils.d("### PARACommandProcess: CHANNEL_UPDATE");
					// The mask is pushed into chMgr first, then the target URL is read and sent.
					chMgr.updateMask((int) chMgr.getChannelMask());
					targetUrl = chMgr.getTargetUrl();
					sendCommand(targetUrl);

					break;

				case 3:
					LogUtils.d("### PARACommandProcess: AUDIO_CHANNEL_UPDATE");
					targetUrl = chMgr.getTargetUrl();
					targetUrl += "&cmd=stream_ctrl&audio=" + chMgr.getAudioMask();
					sendCommand(chMgr.getTargetUrl());

					break;

				case 4:
					LogUtils.d("### PARACommandProcess: SPEAK_ON");
					// Two-way audio is switched in chMgr alone; no HTTP request is made here.
					chMgr.startTwoWay();

					break;

				case 5:
					LogUtils.d("### PARACommandProcess: SPEAK_ON");
					chMgr.stopTwoWay();

					break;

				case 11:
					LogUtils.d("### PARACommandProcess: PTZ_UP");

					// Every PTZ case appends its action to the active-channel URL fetched before
					// the switch. Tilt sends no step, pan and zoom send step=1, and focus and iris
					// send step=2.
					targetUrl += "&cmd=ptz_ctrl&action=tilt&value=up";
					sendCommand(targetUrl);

					break;

				case 12:
					LogUtils.d("### PARACommandProcess: PTZ_DOWN");

					targetUrl += "&cmd=ptz_ctrl&action=tilt&value=down";
					sendCommand(targetUrl);

					break;

				case 13:
					LogUtils.d("### PARACommandProcess: PTZ_LEFT");

					targetUrl += "&cmd=ptz_ctrl&action=pan&value=left&step=1";
					sendCommand(targetUrl);

					break;

				case 14:
					LogUtils.d("### PARACommandProcess: PTZ_RIGHT");

					targetUrl += "&cmd=ptz_ctrl&action=pan&value=right&step=1";
					sendCommand(targetUrl);

					break;

				case 15:
					LogUtils.d("### PARACommandProcess: PTZ_ZOOMIN");

					targetUrl += "&cmd=ptz_ctrl&action=zoom&value=in&step=1";
					sendCommand(targetUrl);

					break;

				case 16:
					LogUtils.d("### PARACommandProcess: PTZ_ZOOMOUT");

					targetUrl += "&cmd=ptz_ctrl&action=zoom&value=out&step=1";
					sendCommand(targetUrl);

					break;
				case 17:
					LogUtils.d("### PARACommandProcess: PTZ_FOCUSNEAR");

					targetUrl += "&cmd=ptz_ctrl&action=focus&value=near&step=2";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 18:
					LogUtils.d("### PARACommandProcess: PTZ_FOCUSFAR");

					targetUrl += "&cmd=ptz_ctrl&action=focus&value=far&step=2";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 19:
					LogUtils.d("### PARACommandProcess: PTZ_IRISOPEN");

					targetUrl += "&cmd=ptz_ctrl&action=iris&value=open&step=2";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 20:
					LogUtils.d("### PARACommandProcess: PTZ_IRISCLOSE");

					targetUrl += "&cmd=ptz_ctrl&action=iris&value=close&step=2";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
					
				case 21:
					LogUtils.d("### PARACommandProcess: PTZ_AUTOPANRUN");

					targetUrl += "&cmd=ptz_ctrl&action=auto_pan&value=run";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
					
				case 22:
					LogUtils.d("### PARACommandProcess: PTZ_AUTOPANSTOP");

					targetUrl += "&cmd=ptz_ctrl&action=auto_pan&value=stop";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
					
				case 23:
					LogUtils.d("### PARACommandProcess: PTZ_PATTERN");

					targetUrl += "&cmd=ptz_ctrl&action=pattern&value=1";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
					
				case 24:
					LogUtils.d("### PARACommandProcess: PTZ_TOUR");

					targetUrl += "&cmd=ptz_ctrl&action=go_tour&value=1";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
					
				// Case order does not matter in the switch; 10 stops whatever PTZ motion the other
				// cases started.
				case 10:
					LogUtils.d("### PARACommandProcess: PTZ_STOP");

					targetUrl += "&cmd=ptz_ctrl&action=stop";
					sendCommand(targetUrl);

					break;

				case 25:
					LogUtils.d("### PARACommandProcess: PTZ_OSDOPEN");

					targetUrl += "&cmd=ptz_ctrl&action=menu&value=open";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 26:
					LogUtils.d("### PARACommandProcess: PTZ_PRESET_GO");

					// value is the Command's ptzValue, so a preset number of 3 gives "&value=3";
					// the same holds for set and clear below.
					targetUrl += "&cmd=ptz_ctrl&action=go_preset&value="+value;
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 27:
					LogUtils.d("### PARACommandProcess: PTZ_PRESET_SET");

					targetUrl += "&cmd=ptz_ctrl&action=set_preset&value="+value;
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 28:
					LogUtils.d("### PARACommandProcess: PTZ_PRESET_CLEAR");

					targetUrl += "&cmd=ptz_ctrl&action=clear_preset&value="+value;
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;
				case 29:
					LogUtils.d("### PARACommandProcess: PTZ_OSDCLOSE");

					targetUrl += "&cmd=ptz_ctrl&action=menu&value=exit";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);

					break;

				case 30:
					LogUtils.d("### PARACommandProcess: PLAYBACK_PLAY");

					// Playback cases use the general target URL, not the active-channel URL used
					// for PTZ.
					targetUrl = chMgr.getTargetUrl();
					targetUrl += "&cmd=stream_ctrl&action=forward";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);
					LogUtils.d("### targetURL:" + targetUrl);

					break;

				case 31:
					LogUtils.d("### PARACommandProcess: PLAYBACK_BACKWARD");

					targetUrl = chMgr.getTargetUrl();
					// The speed is negated for reverse: a getSpeed() of 4 sends speed=-4, while
					// case 33 sends speed=4.
					targetUrl += "&cmd=stream_ctrl&action=fast-backward&speed=" + (chMgr.getSpeed() * -1);
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);
					LogUtils.d("### targetURL:" + targetUrl);
					break;

				case 32:
					LogUtils.d("### PARACommandProcess: PLAYBACK_PREVIOUS");

					targetUrl = chMgr.getTargetUrl();
					targetUrl += "&cmd=stream_ctrl&action=step-backward";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);
					LogUtils.d("### targetURL:" + targetUrl);
					break;

				case 33:
					LogUtils.d("### PARACommandProcess: PLAYBACK_FORWARD");

					targetUrl = chMgr.getTargetUrl();
					targetUrl += "&cmd=stream_ctrl&action=fast-forward&speed=" + chMgr.getSpeed();
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);
					LogUtils.d("### targetURL:" + targetUrl);
					break;

				case 34:
					LogUtils.d("### PARACommandProcess: PLAYBACK_NEXT");

					targetUrl = chMgr.getTargetUrl();
					targetUrl += "&cmd=stream_ctrl&action=step-forward";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);
					LogUtils.d("### targetURL:" + targetUrl);
					break;

				case 35:
					LogUtils.d("### PARACommandProcess: PLAYBACK_PAUSE");

					targetUrl = chMgr.getTargetUrl();
					targetUrl += "&cmd=stream_ctrl&action=pause";
					LogUtils.d("### targetURL:" + targetUrl);
					sendCommand(targetUrl);
					LogUtils.d("### targetURL:" + targetUrl);
					break;

				// Unknown codes are only logged; the command is dropped and the loop goes on.
				default:
					LogUtils.d("### PARACommandProcess: Unknown CMD");

				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from a case is sent to the handler with what 0 and the exception
				// as obj; the loop then continues with the next command.
				Message msg = Message
						.obtain(mHandler, 0, e);
				mHandler.sendMessage(msg);
			}

			try {
				// Pauses 10 ms after every command, failed ones included, so queued requests are
				// spaced out.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} // end of while (mRun)
	}

}
