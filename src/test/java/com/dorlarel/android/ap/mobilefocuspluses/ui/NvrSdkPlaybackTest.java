/*
 * Drives MultiView's playback, month calendar and event log in Robolectric, reusing open, waitFor
 * and the activity controller NvrSdkLiveTest.live from NvrSdkLiveTest to reach a live view. Every
 * screen the live view starts is built from its intent after the live view is paused and stopped
 * (covered), and its result is handed back between restart and resume (shownAgain), as on a phone.
 * Playback commands are checked through JniHandler.playModeReceived, keyed by the playback session
 * of a screen. The @Before step gives the NVR a zone that differs from the phone's and starts an
 * NvrTimezonePage whose port goes into a system property; @After stops it and clears both
 * properties.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static com.dorlarel.android.ap.mobilefocuspluses.ui.NvrSdkLiveTest.open;
import static com.dorlarel.android.ap.mobilefocuspluses.ui.NvrSdkLiveTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TimePicker;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.net.ConfigProcess;
import com.dorlarel.android.raysharp.JniHandler;
import com.dorlarel.android.standin.NvrTimezonePage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Playback, month calendar and event log of the SDK NVRs through MultiView against the raysharp SDK stand-in,
 * whose clock runs in another zone than the phone's (told by its time-zone page).
 */
@RunWith(RobolectricTestRunner.class)
public class NvrSdkPlaybackTest {

    /**
     * Started anew before each test; the live view's code finds it only through the port published
     * under ConfigProcess.NVR_WEB_PORT_SETTING.
     */
    private NvrTimezonePage page;
    /**
     * Static so the search helper can hand back the intent that started the event list; the test
     * needs it to return the list's result after a row click, and each search call overwrites it.
     */
    private static Intent listIntent;

    @Before
    public void deviceInAnotherZone() throws Exception {
        // 8 * 3600000 ms is +08:00: a phone at +08:00 gets a device at GMT-05:00, any other phone
        // gets GMT+08:00, so the two clocks differ in either case.
        boolean phoneAtPlus8 = TimeZone.getDefault().getOffset(System.currentTimeMillis()) == 8 * 3600000;
        System.setProperty("raysharp.stub.timezone", phoneAtPlus8 ? "GMT-05:00" : "GMT+08:00");
        // The port is read back from the page after it is built, so the property carries whatever
        // port the page reports.
        page = new NvrTimezonePage(0);
        System.setProperty(ConfigProcess.NVR_WEB_PORT_SETTING, String.valueOf(page.port()));
    }

    @After
    public void tearDown() {
        // Stops the page before the properties are cleared, so nothing later in the run sees this
        // test's port or zone.
        page.stop();
        System.clearProperty("raysharp.stub.timezone");
        System.clearProperty(ConfigProcess.NVR_WEB_PORT_SETTING);
    }

    /** The calendar's shown tile of day n. */
    private static CheckedTextView day(View v, String n) {
        // Depth-first search: a tile matches only if it is visible, has part of it on screen and
        // has exactly the text n, so a tile of the same number that is hidden or outside the shown
        // area is passed over.
        if (v instanceof CheckedTextView && v.getVisibility() == View.VISIBLE && v.getGlobalVisibleRect(new Rect())
                && ((CheckedTextView) v).getText().toString().equals(n))
            return (CheckedTextView) v;
        // The instanceof guard ends the loop at once for leaf views; the first match in child
        // order wins, and null comes back when no descendant matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CheckedTextView tile = day(((ViewGroup) v).getChildAt(i), n);
            if (tile != null)
                return tile;
        }
        return null;
    }

    @Test
    public void monthShowsRecordedDaysAndAPickedDayPlaysAtItsTimeAndSpeed() throws Exception {
        MultiView mv = open(48, "123456");
        ChannelManager cm = mv.m_ChannelManager;
        shadowOf(mv).clickMenuItem(R.id.menu_playback);
        // Pauses and stops the live view and takes the PlaybackSet intent it started, which is
        // then built into its own activity.
        Intent intent = covered(mv);
        PlaybackSet set = Robolectric.buildActivity(PlaybackSet.class, intent).setup().get();
        // The enabled state of the tiles is asserted only once dayEnableDecorator has been
        // assigned.
        waitFor(() -> set.dayEnableDecorator != null);
        // In the shown month the device has recordings on day 1 and none on day 2, as the two
        // asserts expect.
        assertTrue(day(set.calendarView, "1").isEnabled());
        assertFalse(day(set.calendarView, "2").isEnabled());

        // Picks day 1 at 10:20, then submits the screen so its result can go back to the live
        // view.
        day(set.calendarView, "1").performClick();
        ((TimePicker) set.findViewById(R.id.time_picker)).setCurrentHour(10);
        ((TimePicker) set.findViewById(R.id.time_picker)).setCurrentMinute(20);
        set.findViewById(R.id.set_palyback).performClick();
        shownAgain(mv, intent, set);
        // The prefix ends at the tens digit of the minute, so shown times from 10:20 to 10:29 all
        // pass; currentMonth is printed unchanged and zero-padded, so it must equal the month
        // number in the time text.
        String begin = String.format("%d-%02d-01 10:2", set.currentYear, set.currentMonth);
        waitFor(() -> mv.singleViewTime.getText().toString().startsWith(begin));
        // Asserts again after waiting so that a failure prints the time actually shown.
        assertTrue(mv.singleViewTime.getText().toString(), mv.singleViewTime.getText().toString().startsWith(begin));
        transport(mv);

        // Switches to the four-screen grid and waits until the fourth screen shows the picked time
        // as well.
        mv.findViewById(R.id.multi_mode_selection).performClick();
        waitFor(() -> mv.imgViewTime[3].getText().toString().startsWith(begin));
        // A single forward click in the grid must reach every screen: the loop checks that each of
        // the four sessions got the 2x faster command.
        mv.findViewById(R.id.btnForward).performClick();
        for (int i = 0; i < 4; i++) {
            assertTrue(mv.imgViewTime[i].getText().toString().startsWith(begin));
            assertEquals("{\"operation type\":\"2 times faster\"}", JniHandler.playModeReceived.get(cm.playScreen[i].playbackSession));
        }
        // Closes the session of whichever screen is active after the grid switch.
        live(mv, cm.playScreen[cm.m_iActiveScreen].playbackSession);
    }

    /** The screen the live view started covers it, as on a phone: the live view pauses and stops. */
    private static Intent covered(MultiView mv) {
        // Uses the controller shared with NvrSdkLiveTest; getNextStartedActivity takes the intent
        // off the queue, so each started screen can be fetched only once.
        NvrSdkLiveTest.live.pause().stop();
        return shadowOf(mv).getNextStartedActivity();
    }

    /** The live view starts again, gets the covering screen's result, then resumes. */
    private static void shownAgain(MultiView mv, Intent request, Activity screen) {
        // Restart, then result, then resume mirrors the order Android uses when a covering screen
        // returns, so the live view handles the result before it resumes.
        NvrSdkLiveTest.live.restart();
        shadowOf(mv).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        NvrSdkLiveTest.live.resume();
    }

    /** Pause, faster and slower reach the playback session of the active screen, which the NVR still plays. */
    private static long transport(MultiView mv) {
        long session = mv.m_ChannelManager.playScreen[mv.m_ChannelManager.m_iActiveScreen].playbackSession;
        // A session of 0 would mean no playback was opened for the active screen.
        assertNotEquals(0, session);
        mv.findViewById(R.id.btnPlay).performClick();
        assertEquals("{\"operation type\":\"pause\"}", JniHandler.playModeReceived.get(session));
        mv.findViewById(R.id.btnForward).performClick();
        assertEquals("{\"operation type\":\"2 times faster\"}", JniHandler.playModeReceived.get(session));
        // After the forward click set 2x faster, the second of these two backward clicks must
        // leave the session at 2x slower.
        mv.findViewById(R.id.btnBackward).performClick();
        mv.findViewById(R.id.btnBackward).performClick();
        assertEquals("{\"operation type\":\"2 times slower\"}", JniHandler.playModeReceived.get(session));
        // Returned so the caller can check that going live closes this same session.
        return session;
    }

    /** Live closes the playback session at the NVR. */
    private static void live(MultiView mv, long session) {
        shadowOf(mv).clickMenuItem(R.id.menu_live);
        // After switching to live, a play-mode command on the old session gets -1, showing the NVR
        // no longer has it.
        assertEquals(-1, JniHandler.rs_set_play_mode(session, "{\"operation type\":\"normal\"}"));
    }

    /** Searches the log from 00:01 daysBack days ago (device date) to now, for alarm, motion and video loss if all. */
    private static EventSearchList search(MultiView mv, int daysBack, boolean all) throws Exception {
        shadowOf(mv).clickMenuItem(R.id.menu_eventsearch);
        Intent intent = covered(mv);
        EventSearchSet set = Robolectric.buildActivity(EventSearchSet.class, intent).setup().get();
        set.findViewById(R.id.select_eventsearch_start_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar is lenient, so a negative day rolls into the previous month: on day 2 with
        // daysBack 3 the day becomes -1, which is the second-to-last day of the month before.
        c.set(date.getDatePicker().getYear(), date.getDatePicker().getMonth(), date.getDatePicker().getDayOfMonth() - daysBack);
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        set.findViewById(R.id.select_eventsearch_start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Fixes the start at 00:01, which is why the first row found ends in 00:01:30.
        time.updateTime(0, 1);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialogs' callbacks reach the screen before the checkboxes are set.
        ShadowLooper.idleMainLooper();
        ((CheckBox) set.findViewById(R.id.es_checkbox_alarm)).setChecked(all);
        ((CheckBox) set.findViewById(R.id.es_checkbox_motion)).setChecked(all);
        ((CheckBox) set.findViewById(R.id.es_checkbox_videoloss)).setChecked(all);
        set.findViewById(R.id.set_eventsearch).performClick();
        // The search screen's result goes back first; only then does the live view start the list,
        // which covered then takes.
        shownAgain(mv, intent, set);
        listIntent = covered(mv);
        EventSearchList list = Robolectric.buildActivity(EventSearchList.class, listIntent).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /** The user scrolls the list to its bottom or top and lets go. */
    private static List<String> scroll(EventSearchList list, boolean down) throws Exception {
        ListView view = list.findViewById(R.id.eventsearch_listView);
        // Jumps to the last row to page on, or to row 0 to page back.
        view.setSelection(down ? view.getCount() - 1 : 0);
        ShadowLooper.idleMainLooper();
        // Reads AbsListView's private listener field by reflection, then replays onScroll with the
        // current window and an idle state, which is the event sequence a real fling ending at
        // that position would produce.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) f.get(view);
        listener.onScroll(view, view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
        listener.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ShadowLooper.idleMainLooper();
        return rows(list);
    }

    private static List<String> rows(EventSearchList list) {
        List<String> rows = new ArrayList<>();
        for (HashMap<String, Object> row : list.listItem)
            rows.add((String) row.get("EventSearchItemTitle"));
        // Fails the test whenever a title appears twice, so each page check also checks for
        // overlap.
        assertEquals("repeated rows", rows.size(), new HashSet<>(rows).size());
        return rows;
    }

    @Test
    public void eventSearchPagesThroughTheLogWithoutRepeatsAndPlaysAnEvent() throws Exception {
        MultiView mv = open(49, "123456");
        EventSearchList list = search(mv, 3, true);
        List<String> first = rows(list);
        // pages of 1000 log entries, 4 of 5 a match, gathered into blocks of at least 1000 rows
        assertEquals(1600, first.size());
        // The first row is the earliest match after the 00:01 start.
        assertTrue(first.get(0), first.get(0).endsWith(" 00:01:30"));

        List<String> two = scroll(list, true);
        // The first scroll down keeps the 1600 earlier rows in front and adds at least 1600 more.
        assertTrue(first.equals(two.subList(0, 1600)));
        List<String> three = scroll(list, true);
        // The second scroll down drops the oldest block: rows 1600 to 3199 of the previous list
        // now come first.
        assertTrue(two.subList(1600, 3200).equals(three.subList(0, 1600)));
        // back up, down again, and up to the top of the search, where it stays
        assertTrue(two.equals(scroll(list, false)));
        assertTrue(three.equals(scroll(list, true)));
        assertTrue(two.equals(scroll(list, false)));
        // Scrolling up at the top of the search leaves the list unchanged.
        assertTrue(two.equals(scroll(list, false)));

        String row = list.listItem.get(5).get("EventSearchItemTitle").toString();
        shadowOf((ListView) list.findViewById(R.id.eventsearch_listView)).performItemClick(5);
        shownAgain(mv, listIntent, list);
        // The channel is the text from index 2 to the first space; the time is the rest minus its
        // last two characters, so a row ending 00:01:30 gives a prefix ending 00:01: and the
        // seconds shown can still advance.
        String title = "Playback [1X]CH[" + row.substring(2, row.indexOf(' ')) + "]";
        String time = row.substring(row.indexOf(' ') + 1, row.length() - 2);
        waitFor(() -> mv.singleViewTime.getText().toString().startsWith(time));
        assertTrue(mv.singleViewTitle.getText().toString().startsWith(title));
        assertTrue(mv.singleViewTime.getText().toString(), mv.singleViewTime.getText().toString().startsWith(time));
        // Checks transport on the event's playback, then that going live closes that session.
        live(mv, transport(mv));
    }

    @Test
    public void searchWithoutMatchesEndsTheProgressBar() throws Exception {
        MultiView mv = open(48, "123456");
        // No days back and no event type checked, so the search must find nothing.
        EventSearchList list = search(mv, 0, false);
        assertTrue(list.listItem.isEmpty());
        // With no rows the progress bar must still be hidden, not left spinning.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.evsl_progressbar).getVisibility());
    }
}
