/*
 * Base thread for device commands such as PTZ moves, playback, audio and speaker control. It holds
 * the handler and channel manager, and a queue of up to 20 Command entries. startCommandProcess
 * sets mRun and starts the thread; stopCommandProcess clears mRun and interrupts it without
 * waiting. In this class run does nothing and the command methods only log a debug message.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class CommandProcess extends Thread {

    public static final int ERROR = 0;
    public static final int INFO = 1;
    /*
    * PTZ control
    */
    public static final int PTZ_UP = 11;
    public static final int PTZ_DOWN = 12;
    public static final int PTZ_LEFT = 13;
    public static final int PTZ_RIGHT = 14;
    public static final int PTZ_ZOOMIN = 15;
    public static final int PTZ_ZOOMOUT = 16;
    public static final int PTZ_FOCUSNEAR = 17;
    public static final int PTZ_FOCUSFAR = 18;
    public static final int PTZ_IRISOPEN = 19;
    public static final int PTZ_IRISCLOSE = 20;
    public static final int PTZ_OSDOPEN = 25;
    public static final int PTZ_PRESET_GO = 26;
    public static final int PTZ_PRESET_SET = 27;
    public static final int PTZ_PRESET_CLEAR = 28;
    public static final int PTZ_OSDCLOSE = 29;
    public static final String UHDR_PTZ_UP = "08";

    /**
     * Internal message codes, distinct from the PTZ (10–29) and playback (30–35) ranges.
     */
    protected static final int CHANNEL_UPDATE = 2;
    protected static final int AUDIO_CHANNEL_UPDATE = 3;
    protected static final int SPEAK_ON = 4;
    protected static final int SPEAK_OFF = 5;
    /*
     * Playback control
     */
    public static final int PLAYBACK_PLAY = 30;
    public static final int PLAYBACK_BACKWARD = 31;
    public static final int PLAYBACK_PREVIOUS = 32;
    public static final int PLAYBACK_FORWARD = 33;
    public static final int PLAYBACK_NEXT = 34;
    public static final int PLAYBACK_PAUSE = 35;
    protected ChannelManager chMgr = null;
    protected Handler mHandler = null;
    protected boolean mRun = false;
    /**
     * ArrayBlockingQueue with capacity 20: put blocks and offer returns false once 20 commands are
     * waiting.
     */
    protected BlockingQueue<Command> cmdQueue = new ArrayBlockingQueue<Command>(20);
    protected static final int AUDIO_ON = 0;
    protected static final int AUDIO_OFF = 1;
    public static final int PTZ_STOP = 10; // PTZ stop command
    private static final Class<CommandProcess> TAG = CommandProcess.class;
    /*
    * Preset, Tour, Pattern control
    */
    public static final int PTZ_TOUR = 24;
    public static final int PTZ_PATTERN = 23;
    public static final int PTZ_AUTOPANRUN = 21;
    public static final int PTZ_AUTOPANSTOP = 22;

    public CommandProcess(Handler handlerClient, ChannelManager cm) {
        mHandler = handlerClient;
        chMgr = cm;
    }

    public void startCommandProcess() {
        mRun = true;
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        start();
    }

    public void stopCommandProcess() {
        mRun = false;
        // Returns immediately; unlike AudioSender.stopSender, it does not join the thread.
        interrupt();
    }

    @Override
    public void run() {
    }

    public void setAudio(boolean isChecked) {
        LogUtils.d(TAG, "setAudio Not implemented");
    }

    public void channelUpdate() {
        LogUtils.d(TAG, "channelUpdate Not implemented");
    }

    public void audioChannelUpdate() {
        LogUtils.d(TAG, "audioChannelUpdate Not implemented");
    }

    public void playback(int CMD) {

    }

    public void ptzControl(int CMD) {
        LogUtils.d(TAG, "ptzControl Not implemented");
    }

    public void ptzControl(int CMD, int CHv) {
        // The channel argument is dropped and only the command code is passed on.
        ptzControl(CMD);
    }

    public void setSpeak(boolean isChecked) {
        LogUtils.d(TAG, "setSpeak Not implemented");
    }

}
