/*
 * Tests the event tab of MainMenu against an XmsServer with one saved entry named HQ, using the
 * PushEventsTest helpers to save the entry and wait for loads. Each test adds events to the
 * server, opens the tab, and waits on the count text and the progress bar before checking
 * anything. The tests cover paging, refresh, group and search filters, opening live view, deleting
 * all events, and removing the XMS entry.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static com.dorlarel.android.ap.mobilefocuspluses.PushEventsTest.eventTab;
import static com.dorlarel.android.ap.mobilefocuspluses.PushEventsTest.idleUntil;
import static com.dorlarel.android.ap.mobilefocuspluses.PushEventsTest.savedXms;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.View;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.EventItem;
import com.dorlarel.android.host.StartedServices;
import com.dorlarel.android.standin.XmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventTabTest {

    private final XmsServer xms = new XmsServer("admin", "1234");
    private MainMenu menu;
    private EventList2 tab;

    @Before
    public void start() throws Exception {
        // Reset before each test, since static fields of app classes carry over between tests run
        // in the same process.
        AppController.m_IsNeedRefreshEventData = false;
        xms.start(0);
        savedXms(xms, "HQ");
    }

    @After
    public void stop() {
        xms.stop();
    }

    /**
     * loads is how many GetMobileEvent requests the server must have received before the tab
     * counts as loaded.
     */
    private void open(int loads) throws Exception {
        menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        tab = eventTab(menu, xms, loads);
    }

    /**
     * Opens the menu's add popup and clicks one of its buttons, such as refresh or delete-all.
     */
    private void popup(int button) {
        menu.findViewById(R.id.addButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    }

    private ListView list() {
        return tab.findViewById(R.id.event_list);
    }

    /**
     * Waits until the count text equals count and the progress bar is gone. It then checks that
     * the list holds as many items as the number after the slash, so "150/150" means 150 rows.
     */
    private void awaitCount(String count) throws InterruptedException {
        TextView text = tab.findViewById(R.id.event_count);
        idleUntil(() -> text.getText().toString().equals(count) && tab.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
        assertEquals(count, text.getText().toString());
        assertEquals(Integer.parseInt(count.split("/")[1]), list().getAdapter().getCount());
    }

    @Test
    public void loadsTwoPagesThenOnlyNewEventsAndFiltersByGroupAndSearch() throws Exception {
        // The 150 events alternate between Gate with Motion on E0 and Lobby with Video Loss on E1,
        // one second apart; the even values of i give 75 Motion events.
        for (int i = 0; i < 150; i++) {
            xms.addEvent("General", "IPCAM", i % 2 == 0 ? "Gate" : "Lobby", "10.0.0.1", "E" + i % 2, i % 2 == 0 ? "Motion" : "Video Loss", 1700000000 + i);
        }
        // A single xFleet event, kept out of the default group and shown alone once group 1 is
        // selected.
        xms.addEvent("xFleet", "Vehicle", "Truck 7", "10.0.0.9", "0", "Truck 7:Motion", 1700000300);
        // The 150 events arrive in two GetMobileEvent requests, so open waits for two.
        open(2);
        awaitCount("150/150");
        assertEquals(2, xms.calls().stream().filter(c -> c.path.endsWith("GetMobileEvent")).count());

        xms.addEvent("General", "IPCAM", "Gate", "10.0.0.1", "E0", "Motion", 1700000400);
        xms.addEvent("General", "IPCAM", "Gate", "10.0.0.1", "E0", "Motion", 1700000401);
        // Refresh asks for new events once, making a third request, and adds the two just stored
        // to give 152.
        popup(R.id.refreshEventButton);
        awaitCount("152/152");
        assertEquals(3, xms.calls().stream().filter(c -> c.path.endsWith("GetMobileEvent")).count());

        Spinner group = tab.findViewById(R.id.event_group_type_combobox_list);
        group.setSelection(1);
        awaitCount("1/1");
        group.setSelection(0);
        awaitCount("152/152");
        ((EditText) tab.findViewById(R.id.search_name)).setText("Motion");
        // "Motion" matches the 75 earlier Motion events plus the two added before refresh, 77 in
        // all; each listed item is checked below.
        awaitCount("77/77");
        for (int i = 0; i < 77; i++) {
            assertEquals("Motion", ((EventItem) list().getAdapter().getItem(i)).EventType);
        }
    }

    @Test
    public void tappedEventOpensItsLiveViewAndDeleteAllEmptiesTheList() throws Exception {
        xms.addEvent("General", "IPCAM", "Gate", "10.0.0.1", "E1", "Motion", 1700000000);
        xms.addEvent("General", "DVR", "Lobby", "10.0.0.2", "2", "Video Loss", 1700000100);
        open(1);
        awaitCount("2/2");
        // Position 0 is the newest event, the DVR Lobby one at 1700000100. Its channel "2" is
        // expected to arrive as ev_channel "3".
        list().performItemClick(list().getChildAt(0), 0, 0);
        Intent view = shadowOf((Activity) menu).getNextStartedActivity();
        assertEquals(MultiView.class.getName(), view.getComponent().getClassName());
        assertEquals("HQ", view.getStringExtra("name"));
        assertEquals("" + xms.getPort(), view.getStringExtra("port"));
        assertEquals("10.0.0.2", view.getStringExtra("ev_source"));
        assertEquals("3", view.getStringExtra("ev_channel"));
        assertEquals(1700000100, view.getLongExtra("ev_time", 0));
        assertEquals(0, view.getIntExtra("ev_playback", -1));
        assertEquals("1/2", ((TextView) tab.findViewById(R.id.event_count)).getText().toString());

        // Delete-all asks for confirmation; pressing the positive button empties the list.
        popup(R.id.delAllEventButton);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCount("0/0");
    }
    @Test
    public void deletingTheXmsFromTheListUnregistersThePhoneAndDropsItsEvents() throws Exception {
        // A fixed ANDROID_ID gives the phone a known identity when it registers with the server.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        xms.addEvent("General", "IPCAM", "Gate", "10.0.0.1", "E1", "Motion", 1700000000);
        open(1);
        awaitCount("1/1");
        // runAll lets the registration finish so the server holds one mobile record.
        StartedServices.runAll();
        assertEquals(1, xms.mobiles().size());
        // A later run of the app: its statics start empty again.
        AppController.MobileDeviceID = null;
        AppController.AppName = null;
        // Tab 0 is the DVR list, where the XMS entry is shown.
        menu.getTabHost().setCurrentTab(0);
        DVRList devices = (DVRList) menu.getCurrentActivity();
        ListView rows = devices.findViewById(R.id.dev_list);
        // A RoboMenuItem carrying row 0's context info lets onContextItemSelected act as if the
        // delete item were chosen on that row.
        RoboMenuItem delete = new RoboMenuItem(R.id.context_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
            }
        };
        devices.onContextItemSelected(delete);
        // Deleting the entry is expected to unregister the phone from the server and to remove
        // both the row and the events stored for it.
        idleUntil(() -> xms.mobiles().isEmpty());

        assertEquals(0, xms.mobiles().size());
        assertEquals(0, rows.getAdapter().getCount());
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor events = db.getAllEvents();
        assertEquals(0, events.getCount());
        events.close();
        db.close();
        menu.getTabHost().setCurrentTab(2);
        awaitCount("0/0");
        // With no XMS left, the server spinner shows "No XMS".
        assertEquals("No XMS", ((Spinner) tab.findViewById(R.id.xms_combobox_list)).getSelectedItem());
    }
}
