package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.net.ONVIFCommandProcess;
import com.dorlarel.android.raysharp.JniHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Live view of the SDK NVRs (models 48, 49, 52) through MultiView against the raysharp SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NvrSdkLiveTest {

    /**
     * Up to 100 rounds of 50 ms, then one final looper idle. Nothing is returned, so tests assert
     * afterwards.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** A DVR row of the model, tapped in the DVR tab; MultiView built from the intent the tab starts. */
    static ActivityController<MultiView> live;

    static MultiView open(int model, String password) throws InterruptedException {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insert("nvr", "admin", password, "127.0.0.1", 9000, 0, model, 1, false, 0);
        db.close();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        // At start the current tab is the DVR list, so no tab switch is needed.
        DVRList list = (DVRList) menu.getCurrentActivity();
        shadowOf((ListView) list.findViewById(R.id.dev_list)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        live = Robolectric.buildActivity(MultiView.class, intent).setup();
        MultiView mv = live.get();
        // A frame time above zero means the login succeeded and video arrived; an alert means it
        // failed. Either ends the wait.
        waitFor(() -> mv.m_ChannelManager.playScreen[0].m_curTime > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return mv;
    }

    @After
    public void tearDown() {
        System.clearProperty("raysharp.stub.channels");
        // ptzReceived is static, so without clearing it one test's commands would carry into the
        // next test's check.
        JniHandler.ptzReceived.clear();
    }

    /** True while a live thread of the type that was not running at the start exists. */
    static BooleanSupplier started(String type) {
        // The snapshot is taken when started is called, so it must be called before the action
        // that starts the threads. It matches the class name exactly.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        return () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().equals(type) && !before.contains(t));
    }

    @Test
    public void loginShowsTheStandInsChannelsAndChangesChannel() throws Exception {
        System.setProperty("raysharp.stub.channels", "12");
        BooleanSupplier screenTimers = started("java.util.TimerThread");
        MultiView mv = open(48, "123456");
        // Channels are counted from 0 but titled from 1. Screen channel 0 shows "Live CH[1]", and
        // below, btn_ch3 gives m_curChannel 2 with the title "Live CH[3]".
        assertTrue(mv.singleViewTitle.getText().toString().startsWith("Live CH[1]"));
        // The time text must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(mv.singleViewTime.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        shadowOf(mv).clickMenuItem(R.id.menu_channel);
        // With 12 channels, buttons up to 12 are enabled and 13 is not.
        assertTrue(mv.findViewById(R.id.btn_ch12).isEnabled());
        assertFalse(mv.findViewById(R.id.btn_ch13).isEnabled());
        mv.findViewById(R.id.btn_ch3).performClick();
        PlayScreen screen = mv.m_ChannelManager.playScreen[0];
        waitFor(() -> screen.m_curChannel == 2 && screen.isPlaying);
        assertTrue(screen.isPlaying);
        assertTrue(mv.singleViewTitle.getText().toString().startsWith("Live CH[3]"));
        // the shown channel's button stays checked when tapped again
        mv.findViewById(R.id.btn_ch3).performClick();
        assertTrue(((ToggleButton) mv.findViewById(R.id.btn_ch3)).isChecked());

        // closing the view ends the screens' timers
        assertTrue(screenTimers.getAsBoolean());
        live.pause().stop().destroy();
        waitFor(() -> !screenTimers.getAsBoolean());
        assertFalse(screenTimers.getAsBoolean());
    }

    @Test
    public void gridPlaysFourChannelsWithSoundAndSnapshots() throws Exception {
        // The grants cover the audio and the snapshot files written to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MultiView mv = open(49, "123456");
        ChannelManager cm = mv.m_ChannelManager;
        // Grid mode puts channels 0 to 3 on screens 0 to 3.
        mv.findViewById(R.id.multi_mode_selection).performClick();
        waitFor(() -> cm.playScreen[3].m_curTime > 0);
        for (int i = 0; i < 4; i++) {
            assertEquals(i, cm.playScreen[i].m_curChannel);
            assertTrue(cm.playScreen[i].isPlaying);
        }

        shadowOf(mv).clickMenuItem(R.id.menu_audio);
        assertTrue(cm.playScreen[0].isAudioPlaying);
        // The grid title of the first screen marks it "[Audio On]" once audio starts.
        waitFor(() -> mv.imgViewTitle[0].getText().toString().contains("[Audio On]"));
        assertTrue(mv.imgViewTitle[0].getText().toString().contains("[Audio On]"));

        shadowOf(mv).clickMenuItem(R.id.menu_snapshot);
        assertEquals(mv.getString(R.string.msg_snap_ok), ShadowToast.getTextOfLatestToast());
        // Takes one snapshot per grid screen. After sorting, the file names end in _0.jpg through
        // _3.jpg.
        String[] shots = new File(Environment.getExternalStorageDirectory() + GlobalVar.ExtStoragePath).list();
        Arrays.sort(shots);
        assertEquals(4, shots.length);
        assertTrue(shots[0].endsWith("_0.jpg") && shots[3].endsWith("_3.jpg"));
    }

    @Test
    public void ptzPressAndPresetReachTheStandIn() throws Exception {
        MultiView mv = open(52, "123456");
        // The snapshot is taken before the panel opens, so the ONVIFCommandProcess the panel
        // starts counts as new.
        BooleanSupplier panelProcess = started(ONVIFCommandProcess.class.getName());
        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        waitFor(panelProcess);
        View zoomIn = mv.findViewById(R.id.btn_zoomin);
        long t = SystemClock.uptimeMillis();
        // Down, then up 100 ms later, on the uptime clock, with the touch at (1,1) inside the
        // button.
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        zoomIn.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));

        mv.findViewById(R.id.btn_preset).performClick();
        Intent presetIntent = shadowOf(mv).getNextStartedActivity();
        // Unlike the IP camera test, this builds the preset screen itself, enters 7 and presses
        // go, then hands its result back.
        PresetControl presets = Robolectric.buildActivity(PresetControl.class, presetIntent).setup().get();
        ((EditText) presets.findViewById(R.id.preset_num)).setText("7");
        presets.findViewById(R.id.btn_go).performClick();
        shadowOf(mv).receiveResult(presetIntent, shadowOf(presets).getResultCode(), shadowOf(presets).getResultIntent());

        // Order matters: zoom start, zoom stop, then a preset call for index 7, all on channel 0,
        // with zoom speed 20.
        assertEquals(Arrays.asList(
                "{\"ptz type\":\"normal\",\"channel\":0,\"operation\":\"zoom in\",\"speed\":20,\"flag\":\"start\"}",
                "{\"ptz type\":\"normal\",\"channel\":0,\"operation\":\"zoom in\",\"speed\":20,\"flag\":\"stop\"}",
                "{\"ptz type\":\"preset\",\"channel\":0,\"index\":7,\"operation\":\"call\"}"), JniHandler.ptzReceived);

        // closing the panel stops the ONVIF command process it started
        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        waitFor(() -> !panelProcess.getAsBoolean());
        assertFalse(panelProcess.getAsBoolean());
    }

    @Test
    public void refusedLoginShowsConnectFail() throws Exception {
        MultiView mv = open(48, "wrong");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A refused login shows the text "Connect fail", and OK then finishes the view.
        assertEquals("Connect fail", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mv.isFinishing());
    }
}
