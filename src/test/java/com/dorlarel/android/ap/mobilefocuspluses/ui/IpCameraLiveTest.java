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

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.standin.PsiaCamera;
import com.dorlarel.android.standin.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IpCameraLiveTest {

    private StandInCamera camera;
    private MultiView view;

    @After
    public void tearDown() throws Exception {
        if (view != null) {
            view.m_ChannelManager.stopChannels();
        }
        camera.stop();
    }

    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** A tap on the camera's row in the camera tab, and the live view it opens. */
    private MultiView open(int model, StandInCamera standIn) throws Exception {
        camera = standIn.start(0);
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insert("cam", "admin", "1234", "127.0.0.1", camera.getPort(), 1, model, 0, false, 0);
        db.close();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        menu.getTabHost().setCurrentTab(1);
        CameraList list = (CameraList) menu.getCurrentActivity();
        shadowOf((ListView) list.findViewById(R.id.dev_list)).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        view = Robolectric.buildActivity(MultiView.class, intent).setup().get();
        return view;
    }

    /** Whether the single screen shows a picture of about that colour. */
    private static boolean shows(MultiView mv, int rgb) {
        Drawable d = ((ImageView) mv.findViewById(R.id.img_view_single)).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(rgb)) < 24 && Math.abs(Color.green(p) - Color.green(rgb)) < 24
                && Math.abs(Color.blue(p) - Color.blue(rgb)) < 24;
    }

    @Test
    public void psiaCameraShowsLiveVideo() throws Exception {
        MultiView mv = open(0x4, new PsiaCamera());
        assertTrue(waitFor(() -> shows(mv, PsiaCamera.COLOR)));

        shadowOf(mv).clickMenuItem(R.id.menu_ptz_func);
        press(mv, R.id.btn_up);
        mv.findViewById(R.id.btn_preset).performClick();
        Intent preset = new Intent().putExtra("action", 0).putExtra("value", "12");
        shadowOf(mv).receiveResult(shadowOf(mv).getNextStartedActivity(), Activity.RESULT_OK, preset);
        press(mv, R.id.btn_down);
        assertTrue(waitFor(() -> camera.commands.stream().anyMatch(c -> c.contains("0xFA:0x02:0x20"))));
        String ptz = String.join("\n", camera.commands);
        assertTrue(ptz, ptz.contains("<TEXT>0xFA:0x01:0x20:0x00:0x50:0x00:0x6b</TEXT>"));
        assertTrue(ptz, ptz.contains("<TEXT>0xFA:0x76:0x20:0x00:0x12:0x00:0x22</TEXT>"));

        shadowOf(mv).clickMenuItem(R.id.menu_speak);
        assertTrue(waitFor(() -> camera.audio.size() > 3));
    }

    /** Holds a PTZ button down and lets it go. */
    private static void press(MultiView mv, int button) {
        View b = mv.findViewById(button);
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
