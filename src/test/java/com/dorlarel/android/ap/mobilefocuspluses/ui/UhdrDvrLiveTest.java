/*
 * Drives a model-32 live view against the test DVR from ParaDvrScreens through its channel title,
 * a PTZ button press and playback. Each step is checked by what that DVR recorded, polled with
 * waitFor because the requests arrive asynchronously.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.dorlarel.android.ap.mobilefocuspluses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live view, PTZ and playback of a UHDR DVR (EPHD16+U, model 32) against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class UhdrDvrLiveTest extends ParaDvrScreens {

    @Test
    public void liveVideoPtzAndPlayback() throws Exception {
        MultiView mv = openLive(32);
        assertEquals("Live CH[1]\nCAMERA 1", mv.singleViewTitle.getText().toString());
        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        touch(mv.findViewById(R.id.btn_left), MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(waitFor(() -> dvr.ptz.size() == 1));
        // Only the left button is pressed, so the test expects exactly this command string as the
        // first and only PTZ message.
        assertEquals("FF010004210026", dvr.ptz.get(0));

        shadowOf(mv).clickMenuItem(R.id.menu_playback);
        PlaybackSet set = child(mv, PlaybackSet.class);
        set.findViewById(R.id.set_palyback).performClick();
        returnTo(mv, set);
        // The playback screen is confirmed unchanged, so its default start is expected: ten
        // minutes before the disk's end, floored to a whole minute by integer division. A diskEnd
        // of 100000 gives 99400 / 60 = 1656, times 60 = 99360.
        long chosen = (dvr.diskEnd - 600) / 60 * 60;
        assertTrue(waitFor(() -> dvr.playbackStart == chosen && shows(mv.singleViewImg, 0)));
        mv.findViewById(R.id.btnPlay).performClick();
        // Tapping play while playback runs is expected to pause it, so the latest stream-control
        // message must carry pause="True".
        assertTrue(waitFor(() -> !dvr.streamCtrl.isEmpty() && dvr.streamCtrl.get(dvr.streamCtrl.size() - 1).contains("pause=\"True\"")));
    }
}
