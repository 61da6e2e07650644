package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlayScreen;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.raysharp.JniHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command process of the EPRONVR/VANGUARDS NVRs. Live view, PTZ and audio on/off reach the SDK
 * from the screens themselves; the calls ChannelManager still routes here are queued and carried
 * to the NVR through JniHandler on this thread.
 */
public class NVR256CommandProcess extends CommandProcess {

    public NVR256CommandProcess(Handler handler, ChannelManager manager) {
        super(handler, manager);
    }

    @Override
    public void playback(int CMD) {
        cmdQueue.offer(new Command(CMD, 0));
    }

    @Override
    public void channelUpdate() {
        cmdQueue.offer(new Command(CHANNEL_UPDATE, 0));
    }

    @Override
    public void audioChannelUpdate() {
        cmdQueue.offer(new Command(AUDIO_CHANNEL_UPDATE, 0));
    }

    @Override
    public void setSpeak(boolean isChecked) {
        cmdQueue.offer(new Command(isChecked ? SPEAK_ON : SPEAK_OFF, 0));
    }

    @Override
    public void run() {
        while (mRun) {
            Command cmd = null;
            try {
                cmd = cmdQueue.take();
            } catch (InterruptedException e) {
                continue;
            }
            switch (cmd.task) {
                case PLAYBACK_PLAY:
                    setPlayMode("normal");
                    break;
                case PLAYBACK_PAUSE:
                    setPlayMode("pause");
                    break;
                case PLAYBACK_FORWARD:
                    chMgr.NVR256Forward();
                    break;
                case PLAYBACK_BACKWARD:
                    chMgr.NVR256Backward();
                    break;
                case AUDIO_CHANNEL_UPDATE:
                    // Sound follows the active screen: opened on its session, closed on the others.
                    for (int i = 0; i < 4; i++) {
                        PlayScreen screen = chMgr.playScreen[i];
                        long session = screen.isPlayback ? screen.playbackSession : screen.previewSession;
                        if (session == 0) {
                            continue;
                        }
                        if (i == chMgr.m_iActiveScreen && chMgr.isAudio) {
                            if (!screen.isAudioPlaying) {
                                JniHandler.rs_open_sound(session);
                                screen.isAudioPlaying = true;
                            }
                        } else if (screen.isAudioPlaying) {
                            JniHandler.rs_close_sound(session);
                            screen.isAudioPlaying = false;
                        }
                    }
                    break;
                default:
                    // A channel change restarts the screen's session in PlayScreen, and the SDK has
                    // no step (previous/next) or talk call.
                    LogUtils.d("### NVR256CommandProcess: task " + cmd.task + " needs no SDK call");
                    break;
            }
        }
    }

    /**
     * Every session in the grid, else the active screen's, as MultiView's play button does.
     */
    private void setPlayMode(String operation) {
        JSONObject json = new JSONObject();
        try {
            json.put("operation type", operation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < 4; i++) {
            if (chMgr.mMultiView.mCurViewMode == MultiView.MULTI_VIEW_MODE || i == chMgr.m_iActiveScreen) {
                JniHandler.rs_set_play_mode(chMgr.playScreen[i].playbackSession, json.toString());
            }
        }
    }
}
