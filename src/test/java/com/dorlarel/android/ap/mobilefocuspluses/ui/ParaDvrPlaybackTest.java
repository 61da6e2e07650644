package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static com.dorlarel.android.ap.mobilefocuspluses.ui.ParaDvrScreens.child;
import static com.dorlarel.android.ap.mobilefocuspluses.ui.ParaDvrScreens.returnTo;
import static com.dorlarel.android.ap.mobilefocuspluses.ui.ParaDvrScreens.shows;
import static com.dorlarel.android.ap.mobilefocuspluses.ui.ParaDvrScreens.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.standin.ParaDvr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Playback and event search on a PARA DVR against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ParaDvrPlaybackTest {

    private final ParaDvr dvr = new ParaDvr("admin", "1234", true);
    private ActivityController<MultiView> live;

    @After
    public void close() throws Exception {
        live.pause().stop().destroy();
        dvr.stop();
    }

    private MultiView openLive() throws Exception {
        live = ParaDvrScreens.open(dvr.start(0), 40, "1234");
        MultiView mv = live.get();
        assertTrue(waitFor(() -> shows(mv.singleViewImg, 0)));
        return mv;
    }

    /** True when the screen shows the stand-in's recording from the given time (to the minute). */
    private static boolean playsFrom(MultiView mv, long time) {
        return mv.singleViewTitle.getText().toString().startsWith("Playback")
                && mv.singleViewTime.getText().toString().startsWith(EFTimeZone.systemTimeSecToString(time).substring(0, 16));
    }

    private boolean lastControl(String action) {
        return dvr.streamCtrl.get(dvr.streamCtrl.size() - 1).endsWith(action);
    }

    @Test
    public void playbackFromAChosenTimeWithTransport() throws Exception {
        MultiView mv = openLive();
        shadowOf(mv).clickMenuItem(R.id.menu_playback);
        PlaybackSet set = child(mv, PlaybackSet.class);
        set.findViewById(R.id.set_palyback).performClick();
        returnTo(mv, set);
        long chosen = (dvr.diskEnd - 600) / 60 * 60;
        assertTrue(waitFor(() -> dvr.playbackStart == chosen && playsFrom(mv, chosen) && shows(mv.singleViewImg, 0)));
        mv.findViewById(R.id.btnPlay).performClick();
        assertTrue(waitFor(() -> lastControl("action=pause")));
        mv.findViewById(R.id.btnForward).performClick();
        assertTrue(waitFor(() -> lastControl("action=fast-forward&speed=2")));
        mv.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> lastControl("action=step-forward")));
    }

    @Test
    public void eventSearchListsTheEventsAndOpensPlayback() throws Exception {
        MultiView mv = openLive();
        shadowOf(mv).clickMenuItem(R.id.menu_eventsearch);
        EventSearchSet set = child(mv, EventSearchSet.class);
        set.findViewById(R.id.es_checkbox_motion).performClick();
        set.findViewById(R.id.es_checkbox_videoloss).performClick();
        set.findViewById(R.id.set_eventsearch).performClick();
        returnTo(mv, set);
        EventSearchList list = child(mv, EventSearchList.class);
        ListView rows = list.findViewById(R.id.eventsearch_listView);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 3));
        shadowOf(rows).performItemClick(1);
        returnTo(mv, list);
        long event = dvr.events.get(1)[0];
        assertTrue(waitFor(() -> dvr.playbackStart == event && playsFrom(mv, event) && shows(mv.singleViewImg, 2)));
    }
}
