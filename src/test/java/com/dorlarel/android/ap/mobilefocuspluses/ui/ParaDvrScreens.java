package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.standin.ParaDvr;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Base of the DVR live-view tests: a stand-in DVR, the live view opened from the DVR tab as a user would, and reads of the screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ParaDvrScreens {

    final ParaDvr dvr = new ParaDvr("admin", "1234", true);
    ActivityController<MultiView> live;

    @After
    public void close() throws Exception {
        live.pause().stop().destroy();
        dvr.stop();
    }

    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        return done.getAsBoolean();
    }

    /** Adds the stand-in DVR to the list and taps it in the DVR tab; returns the live view it opens. */
    MultiView open(int model, String password) throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insert("dvr", "admin", password, "127.0.0.1", dvr.start(0), 0, model, 0, false, 0);
        db.close();
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        DVRList list = (DVRList) menu.getCurrentActivity();
        ListView rows = list.findViewById(R.id.dev_list);
        shadowOf(rows).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        live = Robolectric.buildActivity(MultiView.class, intent).setup();
        return live.get();
    }

    /** The live view once it shows channel 1 of the DVR. */
    MultiView openLive(int model) throws Exception {
        MultiView mv = open(model, "1234");
        assertTrue(waitFor(() -> shows(mv.singleViewImg, 0)));
        return mv;
    }

    /** True when the view shows a picture of the stand-in's channel (its solid colour). */
    static boolean shows(ImageView view, int channel) {
        return view.getDrawable() instanceof BitmapDrawable && shows(((BitmapDrawable) view.getDrawable()).getBitmap(), channel);
    }

    static boolean shows(Bitmap b, int channel) {
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        int want = ParaDvr.color(channel).getRGB();
        return Math.abs(Color.red(c) - Color.red(want)) < 24 && Math.abs(Color.green(c) - Color.green(want)) < 24
                && Math.abs(Color.blue(c) - Color.blue(want)) < 24;
    }

    /** Builds the screen the live view asked for, from the intent it started. */
    static <T extends Activity> T child(MultiView mv, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(mv).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(mv).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Hands the screen's result back to the live view. */
    static void returnTo(MultiView mv, Activity child) {
        shadowOf(mv).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    static void touch(View v, int action, float x, long time) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }
}
