/*
 * Turns queued control requests into actions on a background thread. The public request methods
 * only enqueue a Command, and run() takes them one at a time while the inherited mRun flag stays
 * set. Audio, two-way talk and channel-switch codes act through ChannelManager. PTZ codes fill a
 * seven-byte frame, add a checksum, format it as colon-separated hex and send it by HTTP GET with
 * the device's stored user and password. slot and ptzCmd are reused between commands and only
 * run() writes them, so the bytes fixed in the constructor stay in place for every frame.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

/**
 * Runnable so it can act as the worker that drains cmdQueue; run() blocks on take() and must run
 * on its own thread.
 */
public class PSIACommandProcess extends CommandProcess implements Runnable {
    private static final String TAG = "plusPSIACommandProcess";
    /**
     * Capacity of ptzCmd, and the range cleared and replaced in it before each frame is formatted.
     */
    private final int MAX_COMMAND = 36;

    /**
     * PTZ CMD
     */
    private final String CMD_PTZ = "00080101";
    /**
     * Bytes 0, 2, 3 and 5 are fixed in the constructor. run() writes byte 1 and byte 4 per command
     * and computes byte 6 as the checksum.
     */
    private byte[] slot = new byte[7];
    /**
     * Byte 4 argument for the four pan/tilt moves (codes 11 to 14); grade below is used for the
     * two zoom codes.
     */
    private final byte speed = 0x50;
    private final byte grade = 0x60;

    private StringBuffer ptzCmd = new StringBuffer(MAX_COMMAND);

    /**
     * Set true by the PTZ cases and false by the local cases, then read after the switch to decide
     * whether a frame is sent.
     */
    private boolean isPTZ = false;

    public PSIACommandProcess(Handler handler, ChannelManager chMgr) {
        super(handler, chMgr);
        // Only the constant bytes are set here; slot[1], slot[4] and slot[6] start at zero and are
        // written per command.
        slot[0] = (byte) 0xFA;
        slot[2] = (byte) 0x20;
        slot[3] = (byte) 0x00;
        slot[5] = (byte) 0x00;

    }

    @Override
    public void ptzControl(int ch, int cmd) {

        // Enqueues only: the work happens later in run() on the worker thread, so this returns at
        // once.
        Command aCommand = new Command(ch, cmd);
        cmdQueue.offer(aCommand);
    }

    @Override
    public void ptzControl(int cmd) {
        // Delegates with the code first and 0 as the second Command argument.
        ptzControl(cmd, 0);
    }

    @Override
    public void channelUpdate() {
        // Queues code 2, which run() handles by toggling the first stream parser's channel without
        // building a URL.
        Command aCommand = new Command(2, 0);
        cmdQueue.offer(aCommand);
    }

    @Override
    public void setAudio(boolean ON) {
        // Code 0 is handled in run() as AUDIO_ON and code 1 as AUDIO_OFF.
        Command aCommand = new Command(ON ? 0 : 1, 0);
        cmdQueue.offer(aCommand);
    }

    /*
     * Two-way Talk
     */
    @Override
    public void setSpeak(boolean ON) {
        // Codes 4 and 5 map to startTwoWay and stopTwoWay in run().
        Command aCommand = new Command(ON ? 4 : 5, 0);
        cmdQueue.offer(aCommand);
    }


    /**
     * Always returns true; a failed request shows up only as an exception from
     * NetUtils.exeHttpGet, which run() catches and prints.
     */
    private boolean sendNevioCommand(String targetURL) throws Exception {
        // get the User/Password from device info.
        NetUtils.exeHttpGet(targetURL, chMgr.mMultiView.deviceInfo.serverUser, chMgr.mMultiView.deviceInfo.serverPass);
        LogUtils.d("sendNevioCommand(): targetURL=" + targetURL);

        return true;
    }

    /*
     * cgiStream?video=2&xml=<CMD>00080101<TEXT>0xFA:0x??:0x20:0x00:0x??:0x00:0x??</TEXT></CMD>
     */
    @Override
    public void run() {
        // Each pass takes one command, builds the URL prefix, applies the local effect or fills
        // the PTZ bytes, and sends a frame only when isPTZ is set.
        while (mRun) {
            String preTargetURL = null;
            Command cmd;
            try {
                cmd = cmdQueue.take();
            } catch (InterruptedException e1) {
                // An interrupt returns to the loop condition, so a thread waiting in take() can
                // leave once mRun has been cleared.
                continue;
            }

            // Channel update needs no request, so it skips the prefix. Every other code gets the
            // cgiStream path, the percent-encoded <CMD> tag and the PTZ command number.
            if (cmd.task != 2) {
                // only PTZ tasks get the host part of the URL
                if (cmd.task >= 10 && cmd.task <= 29) {
                    // Codes 10 to 29 start from the ChannelManager's host URL, and the cgiStream
                    // path is appended to it.
                    preTargetURL = chMgr.getHostUrl();
                }
                preTargetURL += "cgi-bin/cgiStream?video=2&xml=%3CCMD%3E";

                preTargetURL += CMD_PTZ;
                preTargetURL += "%3CTEXT%3E";
            }

            switch (cmd.task) {
                case 2:
                    LogUtils.d("### PSIACommandProcess: CHANNEL_UPDATE");
                    // Flips between the two streams: 0 becomes 1 and any other value becomes 0.
                    // m_ChangeCh makes the parser's loop, as in PSIAStreamParser.run, reopen its
                    // session for the new channel.
                    if (0 == chMgr.m_StreamParser[0].m_chNum) {
                        chMgr.m_StreamParser[0].m_chNum = 1;
                        chMgr.m_StreamParser[0].m_ChangeCh = true;
                    } else {
                        chMgr.m_StreamParser[0].m_chNum = 0;
                        chMgr.m_StreamParser[0].m_ChangeCh = true;
                    }
                    isPTZ = false;
                    break;

                case 0:
                    LogUtils.d("### PSIACommandProcess: AUDIO_ON");
                    chMgr.startAudio();
                    isPTZ = false;
                    break;

                case 1:
                    LogUtils.d("### PSIACommandProcess: AUDIO_OFF");
                    chMgr.stopAudio();
                    isPTZ = false;
                    break;

                case 4:
                    LogUtils.d("### PSIACommandProcess: SPEAK_ON");
                    chMgr.startTwoWay();
                    isPTZ = false;
                    break;

                case 5:
                    LogUtils.d("### PSIACommandProcess: SPEAK_OFF");
                    chMgr.stopTwoWay();
                    isPTZ = false;
                    break;

                default:
                    // Each PTZ code sets slot[1] to its operation byte and slot[4] to its
                    // argument; stop and auto-pan stop send the same pair, 0x01 and 0x00.
                    switch (cmd.task) {
                        case 10:
                            LogUtils.d("### PSIACommandProcess: PTZ_STOP");
                            this.slot[1] = 0x01;
                            this.slot[4] = 0x00;
                            isPTZ = true;
                            break;
                        case 11:
                            LogUtils.d("### PSIACommandProcess: PTZ_UP");
                            this.slot[1] = 0x01;
                            this.slot[4] = speed;
                            isPTZ = true;
                            break;
                        case 12:
                            LogUtils.d("### PSIACommandProcess: PTZ_DOWN");
                            this.slot[1] = 0x02;
                            this.slot[4] = speed;
                            isPTZ = true;
                            break;
                        case 13:
                            LogUtils.d("### PSIACommandProcess: PTZ_LEFT");
                            this.slot[1] = 0x03;
                            this.slot[4] = speed;
                            isPTZ = true;
                            break;
                        case 14:
                            LogUtils.d("### PSIACommandProcess: PTZ_RIGHT");
                            this.slot[1] = 0x04;
                            this.slot[4] = speed;
                            isPTZ = true;
                            break;
                        case 15:
                            LogUtils.d("### PSIACommandProcess: PTZ_ZOOMIN");
                            this.slot[1] = 0x0B;
                            this.slot[4] = grade;
                            isPTZ = true;
                            break;
                        case 16:
                            LogUtils.d("### PSIACommandProcess: PTZ_ZOOMOUT");
                            this.slot[1] = 0x0C;
                            this.slot[4] = grade;
                            isPTZ = true;
                            break;
                        case 21:
                            LogUtils.d("### PSIACommandProcess: PTZ_AUTOPANRUN");
                            this.slot[1] = 0x10;
                            this.slot[4] = 0x30;
                            isPTZ = true;
                            break;
                        case 22:
                            LogUtils.d("### PSIACommandProcess: PTZ_AUTOPANSTOP");
                            this.slot[1] = 0x01;
                            this.slot[4] = 0x00;
                            isPTZ = true;
                            break;
                        case 26:
                            LogUtils.d("### PSIACommandProcess: PTZ_PRESET_GO");
                            this.slot[1] = 0x76;
                            // The preset number's decimal digits are read as hex. For example,
                            // ptzValue 12 gives the string "12", parsed as 0x12, so slot[4] is
                            // 0x12.
                            this.slot[4] = (byte) Integer.parseInt(String.valueOf(cmd.ptzValue), 16);
                            isPTZ = true;
                            break;
                        case 27:
                            LogUtils.d("### PSIACommandProcess: PTZ_PRESET_SET");
                            this.slot[1] = 0x75;
                            this.slot[4] = (byte) Integer.parseInt(String.valueOf(cmd.ptzValue), 16);
                            isPTZ = true;
                            break;
                        case 28:
                            LogUtils.d("### PSIACommandProcess: PTZ_PRESET_CLEAR");
                            this.slot[1] = (byte) 0xA7;
                            this.slot[4] = (byte) Integer.parseInt(String.valueOf(cmd.ptzValue), 16);
                            isPTZ = true;
                            break;
                        case 25:
                            LogUtils.d("### PSIACommandProcess: PTZ_OSDOPEN");
                            this.slot[1] = (byte) 0x90;
                            this.slot[4] = (byte) 0x01;
                            isPTZ = true;
                            break;
                        case 29:
                            LogUtils.d("### PSIACommandProcess: PTZ_OSDCLOSE");
                            this.slot[1] = (byte) 0x90;
                            this.slot[4] = (byte) 0x02;
                            isPTZ = true;
                            break;
                        default:
                            LogUtils.d("### PSIACommandProcess: Unknown CMD");
                            break;
                    }
                    break;

            }
            // Only PTZ codes reach this block; the local codes have already acted and send
            // nothing.
            if (isPTZ) {
                // Keeps the low 7 bits of the sum of bytes 0 to 5. For PTZ_UP: 0xFA + 0x01 + 0x20
                // + 0x00 + 0x50 + 0x00 = 363, and 363 & 0x7f = 107, so slot[6] is 0x6b. Signed
                // byte arithmetic yields the same low 7 bits.
                this.slot[6] = (byte) ((this.slot[0] + this.slot[1] + this.slot[2] + this.slot[3] + this.slot[4] + this.slot[5]) & 0x7f);

                ptzCmd.delete(0, MAX_COMMAND);
                // Masking with 0xFF maps the signed byte to 0..255 before hex formatting, so 0xA7
                // prints as a7 instead of a negative number.
                String t1 = Integer.toString(this.slot[1] & 0x00FF, 16);
                String t2 = Integer.toString(this.slot[4] & 0x00FF, 16);
                String t3 = Integer.toString(this.slot[6] & 0x00FF, 16);
                // Pads to two hex digits, so 1 becomes "01"; PTZ_UP then gives
                // 0xFA:0x01:0x20:0x00:0x50:0x00:0x6b.
                if (1 == t1.length()) t1 = "0".concat(t1);
                if (1 == t2.length()) t2 = "0".concat(t2);
                if (1 == t3.length()) t3 = "0".concat(t3);
                ptzCmd.replace(0, MAX_COMMAND, "0xFA:0x" + t1 + ":0x20:0x00:0x" + t2 + ":0x00:0x" + t3);

                preTargetURL += ptzCmd;
                preTargetURL += "%3C/TEXT%3E%3C/CMD%3E";
                LogUtils.d("### targetURL = " + preTargetURL);

                // A send failure is printed and the loop moves on to the next command without
                // retrying.
                try {
                    sendNevioCommand(preTargetURL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
