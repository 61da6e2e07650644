/*
 * Queues audio, two-way talk and camera-movement requests from callers and carries them out one at
 * a time on a worker thread. ptzControl, setAudio and setSpeak only wrap an integer code in a
 * Command and offer it to the inherited cmdQueue. run, which must execute on its own thread while
 * mRun is true, takes the commands in queue order. Audio and talk codes go straight to the
 * ChannelManager. Codes 10 to 29 fill a seven-byte serial frame, add a checksum, wrap the frame's
 * hex form in an XML SerialCommand body and PUT it to the host URL with the device's stored user
 * and password.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class RTSPCommandProcess extends CommandProcess implements Runnable {
	private static final String TAG = "plusPSIACommandProcess";
	private static final String epn4222 = "epn4222";//for debug ptz
	private final int MAX_COMMAND = 255;
	/**
	 * Shared frame reused by every command: the constructor fixes byte 0 and bytes 2, 3 and 5, and
	 * run rewrites bytes 1 and 4 and recomputes byte 6 each time.
	 */
	private byte[] slot = new byte[7];//fa xx ss yy zz 00 cc
	private final byte speed = 0x20;
	private final byte grade = 0x20;
	/**
	 * Holds hand-built hex text that run only logs; the request body uses the bytes2HexString form
	 * instead.
	 */
	private StringBuffer ptzCmd = new StringBuffer(MAX_COMMAND);

	public RTSPCommandProcess(Handler handler, ChannelManager chManager) {
		super(handler, chManager);
		// Only the fixed bytes are set here; run fills bytes 1, 4 and 6 before any frame is sent.
		slot[0] = (byte) 0xFA;
		slot[2] = speed;
		slot[3] = 0x00;
		slot[5] = 0x00;
	}

	@Override
	public void ptzControl(int command) {
		ptzControl(command, 0);
	}

	@Override
	public void ptzControl(int command, int preset) {
		// Only enqueues; preset travels as ptzValue and is read only by the preset cases in run.
		// offer's result is ignored.
		Command cmd = new Command(command, preset);
		cmdQueue.offer(cmd);
	}

	@Override
	public void setAudio(boolean onOff) {
		// true becomes code 0 (startAudio) and false code 1 (stopAudio) once run reaches the
		// command.
		int command = onOff ? 0 : 1;
		Command cmd = new Command(command, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void setSpeak(boolean onOff) {
		// true becomes code 4 (startTwoWay) and false code 5 (stopTwoWay).
		int command = onOff ? 4 : 5;
		Command cmd = new Command(command, 0);
		cmdQueue.offer(cmd);
	}

	@Override
	public void run() {
		while (mRun) {
			Command cmd = null;
			try {
				// Blocks until a command arrives; an interrupt jumps back to the loop test, so a
				// cleared mRun ends the thread.
				cmd = cmdQueue.take();// BLOCK
			} catch (InterruptedException e) {
				continue;
			}
			boolean bSendPSIA = false;
			int command = cmd.task;
			int preset = cmd.ptzValue;
			// Stays null for audio and talk codes; only codes 10 to 29 set bSendPSIA, and those
			// always receive the host URL below.
			String targetURL = null;
			// every PTZ command (10..29) is sent to the host
			if (command >= 10 && command <= 29) {
				targetURL = chMgr.getHostUrl();
			}
			switch (command) {
			// Unknown codes are only logged, and nothing is sent for them.
			default:
				LogUtils.d("### RTSPCommandProcess: Unknown CMD");
				break;
			case 0:
				LogUtils.d("### RTSPCommandProcess: AUDIO_ON");
				chMgr.startAudio();
				break;
			case 1:
				LogUtils.d("### RTSPCommandProcess: AUDIO_OFF");
				chMgr.stopAudio();
				break;
			case 4:
				LogUtils.d("### RTSPCommandProcess: SPEAK_ON");
				chMgr.startTwoWay();
				break;
			case 5:
				LogUtils.d("### RTSPCommandProcess: SPEAK_OFF");
				chMgr.stopTwoWay();
				break;
			case 10:
				LogUtils.d("### RTSPCommandProcess: PTZ_STOP");
				slot[1] = (byte) 0x01;
				slot[4] = (byte) 0x00;
				bSendPSIA = true;
				break;
			case 11:
				LogUtils.d("### RTSPCommandProcess: PTZ_UP");
				slot[1] = (byte) 0x01;
				// grade is the step value for every move from PTZ_UP through PTZ_IRISCLOSE.
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 12:
				LogUtils.d("### RTSPCommandProcess: PTZ_DOWN");
				slot[1] = (byte) 0x02;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 13:
				LogUtils.d("### RTSPCommandProcess: PTZ_LEFT");
				slot[1] = (byte) 0x03;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 14:
				LogUtils.d("### RTSPCommandProcess: PTZ_RIGHT");
				slot[1] = (byte) 0x04;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 15:
				LogUtils.d("### RTSPCommandProcess: PTZ_ZOOMIN");
				slot[1] = (byte) 0x0B;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 16:
				LogUtils.d("### RTSPCommandProcess: PTZ_ZOOMOUT");
				slot[1] = (byte) 0x0C;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 17:
				LogUtils.d("### RTSPCommandProcess: PTZ_FOCUSNEAR");
				slot[1] = (byte) 0x0E;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 18:
				LogUtils.d("### RTSPCommandProcess: PTZ_FOCUSFAR");
				slot[1] = (byte) 0x0D;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 19:
				LogUtils.d("### RTSPCommandProcess: PTZ_IRISOPEN");
				slot[1] = (byte) 0x09;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 20:
				LogUtils.d("### RTSPCommandProcess: PTZ_IRISCLOSE");
				slot[1] = (byte) 0x0A;
				slot[4] = (byte) grade;
				bSendPSIA = true;
				break;
			case 21:
				// full scan action: 0x30
				LogUtils.d("### RTSPCommandProcess: PTZ_AUTOPANRUN");
				slot[1] = (byte) 0x10;
				slot[4] = (byte) 0x30;
				bSendPSIA = true;
				break;
			case 22:
				LogUtils.d("### RTSPCommandProcess: PTZ_AUTOPANSTOP");
				// Builds the same frame as PTZ_STOP.
				slot[1] = (byte) 0x01;
				slot[4] = (byte) 0x00;
				bSendPSIA = true;
				break;
			case 23:
				LogUtils.d("### RTSPCommandProcess: PTZ_PATTERN");
				slot[1] = 0x72;
				slot[4] = 0x11;
				bSendPSIA = true;
				break;
			case 24:
				LogUtils.d("### RTSPCommandProcess: PTZ_TOUR");
				slot[1] = 0x72;
				slot[4] = 0x01;
				bSendPSIA = true;
				break;

			case 25:
				LogUtils.d("### RTSPCommandProcess: PTZ_OSDOPEN");
				slot[1] = (byte) (0x90);
				slot[4] = (byte) 0x01;
				bSendPSIA = true;
				break;
			case 29:
				LogUtils.d("### RTSPCommandProcess: PTZ_OSDCLOSE");
				slot[1] = (byte) (0x90);
				slot[4] = 0x02;
				bSendPSIA = true;
				break;
			case 26:
				LogUtils.d("### RTSPCommandProcess: PTZ_PRESET_GO");
				slot[1] = (byte) (0x76);
				// The decimal digits of preset are read as hex, so preset 12 becomes 0x12 (18). A
				// value such as 255 parses to 0x255, and the byte cast keeps only 0x55.
				slot[4] = (byte) Integer.parseInt(String.valueOf(preset),
						16);
				bSendPSIA = true;
				break;
			case 27:
				LogUtils.d("### RTSPCommandProcess: PTZ_PRESET_SET");
				slot[1] = (byte) (0x75);
				slot[4] = (byte) Integer.parseInt(String.valueOf(preset),
						16);
				bSendPSIA = true;
				break;
			case 28:
				LogUtils.d("### RTSPCommandProcess: PTZ_PRESET_CLEAR");
				slot[1] = (byte) (0xA7);
				slot[4] = (byte) Integer.parseInt(String.valueOf(preset),
						16);
				bSendPSIA = true;
				break;
			}

			if (bSendPSIA) {
				// checksum over the first six bytes
				slot[6] = (byte) ((slot[0] + slot[1] + slot[2] + slot[3]
						+ slot[4] + slot[5] & 0x7F));
				// This uppercase form, e.g. FA01200020003B for PTZ_UP, is the text placed in the
				// XML command element.
				String ptzCmdHex = bytes2HexString(slot);
				ptzCmd.delete(0, MAX_COMMAND);

				// These per-byte strings feed only the debug log and ptzCmd; bytes 1 and 4 are
				// padded to two digits.
				String ptzCmdHex1 = Integer.toString(slot[1] & 0xFF, 16);
				String ptzCmdHex4 = Integer.toString(slot[4] & 0xFF, 16);
				String ptzCmdHex6 = Integer.toString(slot[6] & 0xFF, 16);
				if (ptzCmdHex1.length() == 1) {
					ptzCmdHex1 = "0" + ptzCmdHex1;
				}
				if (ptzCmdHex4.length() == 1) {
					ptzCmdHex4 = "0" + ptzCmdHex4;
				}

				LogUtils.d(epn4222,
						ptzCmdHex1 + " " + ptzCmdHex4 + " " + ptzCmdHex6);
				ptzCmd.replace(0, MAX_COMMAND, "FA" + ptzCmdHex1 + "2000"
						+ ptzCmdHex4 + "00" + ptzCmdHex6);
				LogUtils.d("### PTZ CMD=" + ptzCmd.toString());

				StringBuilder xml =new StringBuilder();
				xml.append( "<SerialCommand version=\"1.0\" xmlns=\"urn:psialliance-org\">");
			
				xml.append("<SerialPortId></SerialPortId>");
				xml.append("<chainNo>0</chainNo>");
				xml.append("<command>");
				xml.append(ptzCmdHex);
				xml.append("</command>");
				xml.append("</SerialCommand>");
				// The path is appended directly to the host URL with no separator added.
				targetURL += "PSIA/System/Serial/ports/0/command";
				try {
					// A failed send is only printed, and the loop moves on to the next queued
					// command.
					sendRTSPCommand(targetURL, xml.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends content as an HTTP PUT authenticated with the current device's stored credentials. It
	 * returns true whenever exeHttpPut returns, and any exception reaches the caller.
	 */
	private boolean sendRTSPCommand(String targetURL, String content)
			throws Exception {
		NetUtils.exeHttpPut(targetURL, content,
				chMgr.mMultiView.deviceInfo.serverUser,
				chMgr.mMultiView.deviceInfo.serverPass);
		LogUtils.d("### sendRTSPCommand(): targetURL=" + targetURL);
		return true;
	}

	/**
	 * Masks each byte to 0..255 and appends two uppercase hex digits, so {0xFA, 0x01} gives FA01
	 * and an empty array gives an empty string.
	 */
	public String bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}
}
