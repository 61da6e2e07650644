package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.net.PSIAStreamParser;
import com.dorlarel.android.standin.PsiaCamera;
import com.dorlarel.android.standin.RtspCamera;
import com.dorlarel.android.standin.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IpCameraLiveTest {

    private StandInCamera camera;
    private MultiView view;
    /**
     * Kept so a test can drive the rest of MultiView's lifecycle (pause, stop, destroy) after the
     * view has finished.
     */
    private ActivityController<MultiView> viewCtl;

    @After
    public void tearDown() throws Exception {
        if (view != null && view.m_ChannelManager != null) {
            view.m_ChannelManager.stopChannels();
        }
        camera.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s). Each round idles the main looper so UI work
     * posted by stream threads runs. One more idle after the loop flushes work posted during the
     * last sleep. It returns the final check rather than throwing, so the caller's assertTrue
     * reports a timeout.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /**
     * start(0) is given port 0; tap reads the port that was actually chosen back through
     * camera.getPort().
     */
    private MultiView open(int model, StandInCamera standIn) throws Exception {
        camera = standIn.start(0);
        return tap(model);
    }

    /** A tap on the camera's row (ip 127.0.0.1, the stand-in's port) in the camera tab, and the live view it opens. */
    private MultiView tap(int model) throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // The row is the only one in the test's database, which is why tap can click row 0 below.
        db.insert("cam", "admin", "1234", "127.0.0.1", camera.getPort(), 1, model, 0, false, 0);
        db.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Lets MainMenu's posted start-up work finish before the tab is switched.
        ShadowLooper.idleMainLooper();
        // Tab index 1 is the camera list, as MainMenuTest checks.
        menu.getTabHost().setCurrentTab(1);
        CameraList list = (CameraList) menu.getCurrentActivity();
        shadowOf((ListView) list.findViewById(R.id.dev_list)).performItemClick(0);
        // The click only records an intent. The test builds MultiView itself from it, and setup
        // takes the activity through create, start and resume.
        Intent intent = shadowOf(list).getNextStartedActivity();
        viewCtl = Robolectric.buildActivity(MultiView.class, intent).setup();
        view = viewCtl.get();
        return view;
    }

    /** Whether the single screen shows a picture of about that colour. */
    private static boolean shows(MultiView mv, int rgb) {
        Drawable d = ((ImageView) mv.findViewById(R.id.img_view_single)).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples only the centre pixel of the bitmap.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Each channel must be within 23 of the expected value. For example, a red of 240 against
        // 255 differs by 15 and passes, while 230 differs by 25 and fails.
        return Math.abs(Color.red(p) - Color.red(rgb)) < 24 && Math.abs(Color.green(p) - Color.green(rgb)) < 24
                && Math.abs(Color.blue(p) - Color.blue(rgb)) < 24;
    }

    @Test
    public void psiaCameraShowsLiveVideoMovesAndTalks() throws Exception {
        MultiView mv = open(0x4, new PsiaCamera());
        assertTrue(waitFor(() -> shows(mv, PsiaCamera.COLOR)));

        // Opens the PTZ panel so the direction, preset and zoom buttons can be used.
        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        press(mv, R.id.btn_up);
        mv.findViewById(R.id.btn_preset).performClick();
        // Instead of building the preset screen, the test hands MultiView the result directly,
        // with action 0 and value "12", as if that screen had returned it.
        Intent preset = new Intent().putExtra("action", 0).putExtra("value", "12");
        shadowOf(mv).receiveResult(shadowOf(mv).getNextStartedActivity(), Activity.RESULT_OK, preset);
        press(mv, R.id.btn_down);
        // Waits for one expected text to arrive, then joins the whole log so that a failing
        // assertion prints every command received.
        assertTrue(waitFor(() -> camera.commands.stream().anyMatch(c -> c.contains("0xFA:0x02:0x20"))));
        String ptz = String.join("\n", camera.commands);
        assertTrue(ptz, ptz.contains("<TEXT>0xFA:0x01:0x20:0x00:0x50:0x00:0x6b</TEXT>"));
        assertTrue(ptz, ptz.contains("<TEXT>0xFA:0x76:0x20:0x00:0x12:0x00:0x22</TEXT>"));
        // zoom's checksum is below 0x10 and still takes two digits
        press(mv, R.id.btn_zoomin);
        // The exact text is checked so that a last field printed with one digit instead of "0x05"
        // would fail.
        assertTrue(waitFor(() -> camera.commands.stream().anyMatch(c -> c.contains("<TEXT>0xFA:0x0b:0x20:0x00:0x60:0x00:0x05</TEXT>"))));

        shadowOf(mv).clickMenuItem(R.id.menu_speak);
        assertTrue(waitFor(() -> camera.audio.size() > 3));
    }

    @Test
    public void rtspCameraShowsLiveVideoAndTalks() throws Exception {
        MultiView mv = open(0x13, new RtspCamera());
        assertTrue(waitFor(() -> shows(mv, RtspCamera.COLOR)));
        assertTrue(camera.commands.contains("PLAY rtsp://127.0.0.1:" + camera.getPort() + "/cgi-bin/rtspStreamOvf/0/"));

        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        press(mv, R.id.btn_left);
        // Waits for one command text, then expects the second to be in the log already.
        assertTrue(waitFor(() -> camera.commands.stream().anyMatch(c -> c.contains("<command>FA01200000001B<"))));
        assertTrue(camera.commands.stream().anyMatch(c -> c.contains("<command>FA03200020003D<")));

        shadowOf(mv).clickMenuItem(R.id.menu_speak);
        assertTrue(waitFor(() -> camera.audio.size() > 3));
    }

    @Test
    public void onvifCameraStreamsTheUriOfTheSoapAnswerAndMoves() throws Exception {
        MultiView mv = open(0x31, new RtspCamera());
        assertTrue(waitFor(() -> shows(mv, RtspCamera.COLOR)));
        assertTrue(camera.commands.contains("DESCRIBE rtsp://127.0.0.1:" + camera.getPort() + "/onvif/main"));

        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        press(mv, R.id.btn_up);
        // Waits for the Stop request, then checks that a ContinuousMove for profile token main
        // with x 0 and y 0.5 was also sent.
        assertTrue(waitFor(() -> camera.commands.stream().anyMatch(c -> c.contains("<Stop "))));
        assertTrue(camera.commands.stream().anyMatch(c -> c.contains("<ContinuousMove ")
                && c.contains("<ProfileToken>main</ProfileToken>") && c.contains("x=\"0\" y=\"0.5\"")));
    }

    @Test
    public void exN368ZoomsAndTalksOverTheBackChannel() throws Exception {
        MultiView mv = open(0x33, new RtspCamera());
        assertTrue(waitFor(() -> shows(mv, RtspCamera.COLOR)));

        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        press(mv, R.id.btn_zoomin);
        // The zoom press must arrive as a POST to /goform/frmPTZ whose body holds code 11 with
        // start 1.
        assertTrue(waitFor(() -> camera.commands.stream().anyMatch(c -> c.startsWith("POST /goform/frmPTZ")
                && c.contains("\"code\": 11,\"start\": 1"))));

        shadowOf(mv).clickMenuItem(R.id.menu_speak);
        assertTrue(waitFor(() -> camera.audio.size() > 3));
        int samples = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        assertEquals(samples, camera.audio.get(0).length);
    }

    @Test
    public void cameraThatDoesNotAnswerShowsTheError() throws Exception {
        camera = new RtspCamera().start(0);
        camera.stop();
        MultiView mv = tap(0x13);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(mv.getString(R.string.msg_time_out), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void psiaCameraThatDoesNotAnswerEndsItsParserQuietlyOnClose() throws Exception {
        // Catches uncaught exceptions from any thread, including the parser's, and the finally
        // block puts back the previous handler.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            camera = new PsiaCamera().start(0);
            camera.stop();
            MultiView mv = tap(0x4);
            assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            // Pressing OK on the error dialog finishes the view.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(mv.isFinishing());
            viewCtl.pause().stop().destroy();
            // PSIAStreamParser runs as its own Thread, so the test waits until no such thread is
            // alive after destroy.
            assertTrue(waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof PSIAStreamParser)));
            // Comparing against "[]" puts any caught exceptions into the failure message.
            assertEquals("[]", thrown.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** A camera that takes another password than the one added: the app's login-failed dialog. */
    private void refusesTheLogin(int model, StandInCamera standIn) throws Exception {
        standIn.password = "other";
        MultiView mv = open(model, standIn);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(mv.getString(R.string.msg_auth_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void psiaCameraRefusesAnotherPassword() throws Exception {
        refusesTheLogin(0x4, new PsiaCamera());
    }

    @Test
    public void onvifCameraRefusesAnotherPassword() throws Exception {
        refusesTheLogin(0x31, new RtspCamera());
    }

    /** Holds a PTZ button down and lets it go. */
    private static void press(MultiView mv, int button) {
        View b = mv.findViewById(button);
        // Down and then up at (1,1), inside the button, with no delay between them.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
