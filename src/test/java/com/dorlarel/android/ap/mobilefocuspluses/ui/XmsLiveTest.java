/*
 * Runs the app's live view against an XMS server and an RTSP camera, both started on free loopback
 * ports for each test. XmsSources fills the server with cameras, recorders and vehicles, and
 * open() saves the server as a device and taps it in the DVR list as a user would. A tap on a
 * drawer leaf either plays a stream in place or finishes the view with a result. result() hands
 * that result back to the list, and reopen() builds the live view the list starts next. Assertions
 * read the camera's RTSP commands, the server's recorded calls and the centre pixel of the shown
 * picture.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.PushEventsTest;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.standin.RtspCamera;
import com.dorlarel.android.standin.XmsServer;
import com.dorlarel.android.standin.XmsSources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XmsLiveTest {

    /**
     * The camera serves every stream the server hands out, so played() can tell which source and
     * path were asked for.
     */
    private RtspCamera camera;
    private XmsServer xms;
    private XmsSources sources;
    /**
     * Kept so that reopen() and result() can use the list after the first live view has opened.
     */
    private DVRList list;
    /**
     * The most recent live view, whose channels tearDown stops.
     */
    private MultiView view;

    @Before
    public void setUp() throws Exception {
        camera = new RtspCamera();
        // Port 0 picks a free port; tests read it back with getPort() rather than assuming one.
        camera.start(0);
        xms = new XmsServer("admin", "1234");
        xms.start(0);
        // Sources are registered per test before open(), so the drawer reflects exactly what that
        // test added.
        sources = new XmsSources(xms, camera);
    }

    @After
    public void tearDown() throws Exception {
        if (view != null) {
            // The view's channels are stopped before the camera and server close beneath them.
            view.m_ChannelManager.stopChannels();
        }
        camera.stop();
        xms.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each round so UI
     * work posted by background threads runs. A last idle and check decide the result, so a
     * condition met during the final sleep still counts.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** Adds the XMS to the DVR list and taps it, as a user would; returns the live view it opens. */
    private MultiView open() throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // The port comes from the running server, and the 33 is the value later read back as
        // mModel_ID1.
        db.insert("xms", "admin", "1234", "127.0.0.1", xms.getPort(), 0, 33, 0, false, 0);
        db.close();
        // Talk needs microphone permission, so it is granted up front instead of leaving a prompt
        // to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        // After setup the main menu's current activity is the DVR list, which holds the saved
        // server as its only row.
        list = (DVRList) menu.getCurrentActivity();
        shadowOf((ListView) list.findViewById(R.id.dev_list)).performItemClick(0);
        return reopen();
    }

    /** Builds the live view the DVR list started last. */
    private MultiView reopen() {
        // Stored in the field so that tearDown stops whichever live view was built last.
        view = Robolectric.buildActivity(MultiView.class, shadowOf(list).getNextStartedActivityForResult().intent)
                .setup().get();
        return view;
    }

    /** Hands the finished live view's result to the DVR list, as the framework would. */
    private Intent result(MultiView mv) {
        // The view must already be finishing with result code 1, and the same code is passed to
        // the list so it reacts as after a real return.
        assertTrue(mv.isFinishing());
        assertEquals(1, shadowOf(mv).getResultCode());
        Intent back = shadowOf(mv).getResultIntent();
        shadowOf(list).receiveResult(mv.getIntent(), 1, back);
        return back;
    }

    private static List<String> rows(MultiView mv) {
        ListView drawer = mv.findViewById(R.id.left_drawer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each drawer item is a TreeNode, and its label is the text the tests match, including
            // counts such as "RTSP (1)".
            rows.add(((TreeNode) drawer.getAdapter().getItem(i)).label);
        }
        return rows;
    }

    /** Taps the drawer rows with these labels, one after the other. */
    private static void tap(MultiView mv, String... labels) {
        ListView drawer = mv.findViewById(R.id.left_drawer);
        for (String label : labels) {
            // Rows are read again before each tap because tapping a group row adds its children
            // and shifts the positions of later rows.
            shadowOf(drawer).performItemClick(rows(mv).indexOf(label));
        }
    }

    private static boolean shows(MultiView mv) {
        // A picture is only seen once a BitmapDrawable is set; before that, or with any other
        // drawable, the answer is false so waitFor keeps polling.
        Drawable d = ((ImageView) mv.findViewById(R.id.img_view_single)).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // Only red and green are compared, each within 24 of the camera's colour; for example, a
        // green of 180 against 200 differs by 20 and passes.
        return Math.abs(Color.green(p) - Color.green(RtspCamera.COLOR)) < 24
                && Math.abs(Color.red(p) - Color.red(RtspCamera.COLOR)) < 24;
    }

    private boolean played(String path) {
        // Matches one exact PLAY request line, so the path also fixes the stream: /live/E1/0/ is
        // source E1 on stream 0.
        return camera.commands.contains("PLAY rtsp://127.0.0.1:" + camera.getPort() + path);
    }

    @Test
    public void drawerListsSourcesByGroupAndCameraLeafPlaysWithPtzTalkAndPlayback() throws Exception {
        sources.camera("IPCAM", "Front door", "E1", "id-E1");
        sources.camera("IPCAM", "Back door", "E2", "id-E2");
        sources.camera("RTSP", "Gate", "R1", "id-R1");
        sources.recorder("DVR", "Lobby DVR", "EPHD08", "127.0.0.1", 1, "id-D1");
        sources.vehicle("Truck1", true, "V1");
        MultiView mv = open();
        assertTrue(waitFor(() -> shows(mv)));
        // With no leaf tapped, the first IP camera is played on opening.
        assertTrue(played("/live/E1/0/"));
        // Groups show their counts, and NVR has no count because no NVR was added.
        assertEquals(List.of("IP Camera (2)", "RTSP (1)", "NVR", "DVR (1)", "Vehicle (1)"), rows(mv));

        tap(mv, "RTSP (1)", "Gate");
        assertTrue(waitFor(() -> played("/live/R1/0/")));
        assertTrue(waitFor(() -> shows(mv)));

        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        View up = mv.findViewById(R.id.btn_up);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Pressing and releasing the up button is expected to post a PTZ call naming the tapped
        // source's eid R1.
        assertTrue(waitFor(() -> xms.calls().stream().anyMatch(c -> c.path.equals("/api/PTZ/ptz")
                && c.body.contains("\"eid\":\"R1\",\"command\":\"up\""))));
        mv.onBackPressed();

        shadowOf(mv).clickMenuItem(R.id.menu_speak);
        // More than three audio packets must reach the server's sources, so talk is expected to
        // keep streaming rather than send once.
        assertTrue(waitFor(() -> sources.audio.size() > 3));

        shadowOf(mv).clickMenuItem(R.id.menu_playback);
        assertTrue(waitFor(() -> shadowOf(mv).peekNextStartedActivityForResult() != null));
        // One hour before now, in whole seconds; it is sent back formatted in UTC, the zone near()
        // parses with.
        long picked = System.currentTimeMillis() / 1000 - 3600;
        shadowOf(mv).receiveResult(shadowOf(mv).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("startTime", UTC.format(new Date(picked * 1000))));
        // Checked without waiting, so the playback URL request must already have been made when
        // receiveResult returns, carrying the device id, stream 0 and the exact picked seconds.
        assertTrue(xms.calls().stream().anyMatch(c -> c.path.equals("/api/Device/GetPlaybackUrl")
                && c.query.equals("strDeviceID=id-R1&intStream=0&intDateTime=" + picked)));
        assertTrue(waitFor(() -> played("/playback/1/")));
        // The picture's time (the user's zone, UTC) and what the controls send follow the picked time.
        assertTrue(waitFor(() -> near(mv.singleViewTime.getText().toString(), picked)));
        mv.findViewById(R.id.btnPlay).performClick();
        mv.findViewById(R.id.btnForward).performClick();
        assertTrue(waitFor(() -> control("pause", picked) && control("forward", picked)));
    }

    /**
     * Shared by the picker's startTime extra and near(), so both sides read times in UTC.
     */
    private static final SimpleDateFormat UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Whether the shown time is within 30 s of picked (seconds since 1970). */
    private static boolean near(String shown, long picked) {
        try {
            return Math.abs(UTC.parse(shown).getTime() / 1000 - picked) < 30;
        } catch (ParseException e) {
            // An unparsable or not-yet-set time counts as not near, so waitFor keeps polling
            // instead of failing with an exception.
            return false;
        }
    }

    /** Whether a PlaybackControl of that command went out with an intDateTime within 30 s of picked. */
    private boolean control(String command, long picked) {
        // Matches the control path exactly; the 30 s window allows for playback time advancing
        // past the picked second before the button is tapped.
        return xms.calls().stream().anyMatch(c -> c.path.equals("/Device/PlaybackControl")
                && command.equals(c.param("strCommand")) && Math.abs(Long.parseLong(c.param("intDateTime")) - picked) < 30);
    }

    @Test
    public void dvrLeafReopensOnThatRecorderAndBackReturnsToTheXms() throws Exception {
        sources.camera("IPCAM", "Front door", "E1", "id-E1");
        sources.recorder("DVR", "Lobby DVR", "EPHD08", "127.0.0.1", 1, "id-D1");
        MultiView mv = open();
        assertTrue(waitFor(() -> shows(mv)));

        tap(mv, "DVR (1)", "Lobby DVR");
        // A recorder leaf does not play in place: the live view finishes and its result names the
        // recorder by port and name.
        Intent dvr = result(mv);
        assertEquals("1", dvr.getStringExtra("port"));
        assertEquals("Lobby DVR", dvr.getStringExtra("name"));

        MultiView recorder = reopen();
        // Reopened from that result, the live view connects to the recorder's own address.
        assertEquals("127.0.0.1", recorder.deviceInfo.serverIP);
        recorder.onBackPressed();
        Intent back = result(recorder);
        // Backing out of the recorder returns a result pointing at the server's port, and
        // reopening gives the server's model 33 again.
        assertEquals(String.valueOf(xms.getPort()), back.getStringExtra("port"));
        assertEquals(33, reopen().deviceInfo.mModel_ID1);
    }

    @Test
    public void eventOpenedFromTheEventTabLandsOnItsSource() throws Exception {
        sources.camera("IPCAM", "Front door", "E1", "id-E1");
        sources.camera("RTSP", "Gate", "R1", "id-R1");
        xms.addEvent("General", "IPCAM", "Gate", "127.0.0.1", "R1", "Motion", 1700000000);
        // Set before the main menu is built so the event tab is not told to refresh its data.
        AppController.m_IsNeedRefreshEventData = false;
        PushEventsTest.savedXms(xms, "HQ");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ListView events = PushEventsTest.eventTab(menu, xms, 1).findViewById(R.id.event_list);
        assertTrue(waitFor(() -> events.getAdapter().getCount() == 1));
        // Opening the one event starts the live view with a plain start, not one for result.
        events.performItemClick(events.getChildAt(0), 0, 0);
        view = Robolectric.buildActivity(MultiView.class, shadowOf((Activity) menu).getNextStartedActivity()).setup().get();
        // The event's source R1 plays on stream 1, while the first IP camera does not, so the view
        // opens on the event's camera instead of the default.
        assertTrue(waitFor(() -> played("/live/R1/1/")));
        assertTrue(!played("/live/E1/1/"));
    }

    @Test
    public void xmsWithOnlyAnNvrOpensThatNvr() throws Exception {
        sources.recorder("NVR", "Yard NVR", "EPRONVR", "127.0.0.1", 2, "id-N1");
        MultiView mv = open();
        // With only an NVR among the sources, the view finishes by itself and hands that NVR over
        // as it would for a tapped recorder leaf.
        assertTrue(waitFor(mv::isFinishing));
        assertEquals("Yard NVR", result(mv).getStringExtra("name"));
    }

    @Test
    public void vehicleLeafPlaysWhenOnlineElseSaysNotConnected() throws Exception {
        sources.camera("IPCAM", "Front door", "E1", "id-E1");
        sources.vehicle("Truck1", false, "V1");
        sources.vehicle("Truck2", true, "V2");
        MultiView mv = open();
        assertTrue(waitFor(() -> shows(mv)));

        // Vehicle leaves sit three levels deep: a V_ row, the vehicle, then its channel.
        tap(mv, "Vehicle (2)", "V_Truck1", "Truck1", "CH1");
        assertTrue(waitFor(() -> "Vehicle not connected.".equals(ShadowToast.getTextOfLatestToast())));
        // An offline vehicle only shows a toast; no stream is asked for.
        assertTrue(!played("/live/V1/0/"));

        tap(mv, "V_Truck1", "V_Truck2", "Truck2", "CH1");
        assertTrue(waitFor(() -> played("/live/V2/0/")));
        // Besides the RTSP stream, the server must have received a StreamReq command naming the
        // online vehicle's channel.
        assertTrue(xms.calls().stream().anyMatch(c -> c.body.contains("\"CMD\":\"StreamReq\"")
                && c.body.contains("ch-V2")));
    }
}
