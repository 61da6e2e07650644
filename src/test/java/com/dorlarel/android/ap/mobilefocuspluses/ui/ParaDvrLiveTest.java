/*
 * Exercises MultiView's live view of a model 40 DVR against the ParaDvr server from
 * ParaDvrScreens, opened from the DVR tab with openLive. Each test acts through the menu, buttons
 * or made-up touch events, then polls with waitFor until the server's recorded state (camera mask,
 * PTZ commands, talk bytes) or the centre colour of the shown picture matches the expected
 * channel. The base class's @After closes the live view and stops the server.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.dorlarel.android.ap.mobilefocuspluses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Live view of a PARA DVR (new codebase, 8 channels) against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class ParaDvrLiveTest extends ParaDvrScreens {

    @Test
    public void liveVideoInSingleAndGridView() throws Exception {
        MultiView mv = openLive(40);
        assertEquals("Live CH[1]\nCAMERA 1", mv.singleViewTitle.getText().toString());
        assertTrue(mv.singleViewTime.getText().length() > 0);
        // The OSD button hides the title overlay of the single view.
        mv.findViewById(R.id.osd_mode_selection).performClick();
        assertEquals(View.INVISIBLE, mv.singleViewTitle.getVisibility());
        mv.findViewById(R.id.multi_mode_selection).performClick();
        assertTrue(waitFor(() -> shows(mv.imgView[0], 0) && shows(mv.imgView[1], 1) && shows(mv.imgView[2], 2)
                && shows(mv.imgView[3], 3)));
        // The grid requests channels 1 to 4: bits 0 to 3 give the mask 0xF.
        assertEquals(0xFL, dvr.camera);
    }

    @Test
    public void channelChangesByPanelFlingAndSequence() throws Exception {
        MultiView mv = openLive(40);
        shadowOf(mv).clickMenuItem(R.id.menu_channel);
        mv.findViewById(R.id.btn_ch6).performClick();
        // Button ch6 is channel index 5, so the server's mask becomes 1L << 5, which is 32.
        assertTrue(waitFor(() -> dvr.camera == 1L << 5 && shows(mv.singleViewImg, 5)));
        shadowOf(mv).clickMenuItem(R.id.menu_channel);
        // A drag from x 700 to x 100 over 20 ms is a right-to-left fling, which moves on to
        // channel index 6.
        touch(mv.singleViewImg, MotionEvent.ACTION_DOWN, 700, 0);
        touch(mv.singleViewImg, MotionEvent.ACTION_MOVE, 400, 10);
        touch(mv.singleViewImg, MotionEvent.ACTION_UP, 100, 20);
        assertTrue(waitFor(() -> dvr.camera == 1L << 6 && shows(mv.singleViewImg, 6)));
        // Sequence mode advances to the next channel, index 7; the second click turns the mode
        // off.
        mv.findViewById(R.id.seq_mode_selection).performClick();
        assertTrue(waitFor(() -> dvr.camera == 1L << 7 && shows(mv.singleViewImg, 7)));
        mv.findViewById(R.id.seq_mode_selection).performClick();
    }

    @Test
    public void ptzAndPresetReachTheDvr() throws Exception {
        MultiView mv = openLive(40);
        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        View up = mv.findViewById(R.id.btn_up);
        // Press and release of up send tilt=up and then stop.
        touch(up, MotionEvent.ACTION_DOWN, 0, 0);
        touch(up, MotionEvent.ACTION_UP, 0, 10);
        mv.findViewById(R.id.btn_preset).performClick();
        PresetControl preset = child(mv, PresetControl.class);
        ((EditText) preset.findViewById(R.id.preset_num)).setText("3");
        preset.findViewById(R.id.btn_clear).performClick();
        // The preset command reaches the DVR only after the preset screen's result is handed back,
        // so the wait follows returnTo.
        returnTo(mv, preset);
        assertTrue(waitFor(() -> dvr.ptz.size() == 3));
        assertEquals("[tilt=up, stop, clear_preset=3]", dvr.ptz.toString());
    }

    @Test
    public void listenAndTalk() throws Exception {
        MultiView mv = openLive(40);
        // Talk needs RECORD_AUDIO; the listener sums the bytes played through any AudioTrack.
        shadowOf(mv.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger played = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        shadowOf(mv).clickMenuItem(R.id.menu_audio);
        assertTrue(waitFor(() -> played.get() > 0));
        shadowOf(mv).clickMenuItem(R.id.menu_speak);
        // More than 1000 bytes at the server shows the microphone stream is flowing.
        assertTrue(waitFor(() -> dvr.talk.size() > 1000));
    }

    @Test
    public void snapshotWritesTheShownPicture() throws Exception {
        MultiView mv = openLive(40);
        shadowOf(mv.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(mv).clickMenuItem(R.id.menu_snapshot);
        assertEquals(mv.getString(R.string.msg_snap_ok), ShadowToast.getTextOfLatestToast());
        // Takes the first file in the snapshot directory, so only the snapshot may be there.
        File jpeg = new File(Environment.getExternalStorageDirectory() + GlobalVar.ExtStoragePath).listFiles()[0];
        byte[] b = Files.readAllBytes(jpeg.toPath());
        assertTrue(shows(BitmapFactory.decodeByteArray(b, 0, b.length), 0));
    }

    @Test
    public void wrongPasswordShowsTheAuthError() throws Exception {
        // The server accepts only password 1234, so this login must fail.
        MultiView mv = open(40, "wrong");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mv.getString(R.string.msg_auth_fail), shadowOf(d).getMessage().toString());
    }
}
