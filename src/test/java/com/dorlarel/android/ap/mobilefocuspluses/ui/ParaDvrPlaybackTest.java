/*
 * Checks playback and event search of a model 40 DVR against the ParaDvr server from
 * ParaDvrScreens. Each test starts a child screen from the live view with child, submits it, hands
 * its result back with returnTo, then polls the server's playback start, its stream-control list
 * and the shown picture. playsFrom compares the shown time only to the minute, and lastControl
 * reads only the newest stream-control entry, so each wait must directly follow the click it
 * checks.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback and event search on a PARA DVR against the stand-in DVR. */
@RunWith(RobolectricTestRunner.class)
public class ParaDvrPlaybackTest extends ParaDvrScreens {

    /** True when the screen shows the stand-in's recording from the given time (to the minute). */
    private static boolean playsFrom(MultiView mv, long time) {
        // The first 16 characters of the formatted time stop at the minutes, so seconds that keep
        // ticking during playback don't matter.
        return mv.singleViewTitle.getText().toString().startsWith("Playback")
                && mv.singleViewTime.getText().toString().startsWith(EFTimeZone.systemTimeSecToString(time).substring(0, 16));
    }

    private boolean lastControl(String action) {
        return dvr.streamCtrl.get(dvr.streamCtrl.size() - 1).endsWith(action);
    }

    @Test
    public void playbackFromAChosenTimeWithTransport() throws Exception {
        MultiView mv = openLive(40);
        shadowOf(mv).clickMenuItem(R.id.menu_playback);
        PlaybackSet set = child(mv, PlaybackSet.class);
        set.findViewById(R.id.set_palyback).performClick();
        returnTo(mv, set);
        // The default time submitted is ten minutes before the disk's end, cut to a whole minute:
        // diskEnd 100000 gives 99400, then 99400 / 60 * 60 = 99360.
        long chosen = (dvr.diskEnd - 600) / 60 * 60;
        assertTrue(waitFor(() -> dvr.playbackStart == chosen && playsFrom(mv, chosen) && shows(mv.singleViewImg, 0)));
        mv.findViewById(R.id.btnPlay).performClick();
        assertTrue(waitFor(() -> lastControl("action=pause")));
        mv.findViewById(R.id.btnForward).performClick();
        // Each forward click doubles the speed: 2, then 4.
        assertTrue(waitFor(() -> lastControl("action=fast-forward&speed=2")));
        mv.findViewById(R.id.btnForward).performClick();
        assertTrue(waitFor(() -> lastControl("action=fast-forward&speed=4")));
        // A change of direction starts again from the first speed; the same direction again goes one up.
        mv.findViewById(R.id.btnBackward).performClick();
        assertTrue(waitFor(() -> lastControl("action=fast-backward&speed=1")));
        mv.findViewById(R.id.btnBackward).performClick();
        assertTrue(waitFor(() -> lastControl("action=fast-backward&speed=2")));
        mv.findViewById(R.id.btnNext).performClick();
        assertTrue(waitFor(() -> lastControl("action=step-forward")));
    }

    @Test
    public void eventSearchListsTheEventsAndOpensPlayback() throws Exception {
        MultiView mv = openLive(40);
        shadowOf(mv).clickMenuItem(R.id.menu_eventsearch);
        EventSearchSet set = child(mv, EventSearchSet.class);
        // These clicks flip the motion and video-loss boxes from their defaults before the search
        // is sent.
        set.findViewById(R.id.es_checkbox_motion).performClick();
        set.findViewById(R.id.es_checkbox_videoloss).performClick();
        set.findViewById(R.id.set_eventsearch).performClick();
        returnTo(mv, set);
        EventSearchList list = child(mv, EventSearchList.class);
        ListView rows = list.findViewById(R.id.eventsearch_listView);
        assertTrue(waitFor(() -> rows.getAdapter().getCount() == 3));
        shadowOf(rows).performItemClick(1);
        returnTo(mv, list);
        // The clicked row is the second event, so playback must start at that event's first value
        // and show channel index 2.
        long event = dvr.events.get(1)[0];
        assertTrue(waitFor(() -> dvr.playbackStart == event && playsFrom(mv, event) && shows(mv.singleViewImg, 2)));
    }
}
