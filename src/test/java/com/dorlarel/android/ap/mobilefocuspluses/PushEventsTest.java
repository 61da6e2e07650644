/*
 * Exercises push handling end to end under Robolectric: XmsServer instances record the mobile
 * registrations and requests they receive, the app is driven through MainMenu, DVREdit and the
 * event tab, and pushes arrive as broadcasts. The static helpers idleUntil, savedXms and eventTab
 * are also used by EventTabTest, so a change to them affects both classes. Each test builds on an
 * empty app database, as the row counts assume. The field server xms is stopped after every test.
 */
package com.dorlarel.android.ap.mobilefocuspluses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DVREdit;
import com.dorlarel.android.ap.mobilefocuspluses.ui.EventList2;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MainMenu;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.host.StartedServices;
import com.dorlarel.android.standin.XmsServer;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PushEventsTest {

    /**
     * The Robolectric application, used to send broadcasts, read strings and open the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These credentials must match what the first test types into DVREdit ("admin" and "1234").
     */
    private final XmsServer xms = new XmsServer("admin", "1234");

    @After
    public void stop() {
        xms.stop();
    }

    /**
     * Polls done and runs pending main-looper work between checks, for at most 400 rounds of 25
     * ms, about 10 seconds. It then returns without failing, so a timeout surfaces as the caller's
     * next assertion failing. The sleep lets work off the main thread progress between rounds.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // One last idle runs anything queued by the final round before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** An XMS entry as DVREdit saves it, with notification on and the server's uuid stored. */
    public static long savedXms(XmsServer server, String name) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        long row = db.insert(name, server.user, server.password, "127.0.0.1", server.getPort(), 0, DVRModelList.XMS.Getid_1(), 1, true, 0);
        // Storing the server's uuid lets getByUuid find this row; pushes name their server by this
        // uuid, as malformedPushAddsNothing's message shows.
        db.updateUuid(row, server.uuid);
        db.close();
        return row;
    }

    /**
     * Delivers an intent the way the push service would: broadcast it, idle so the receivers run,
     * then call StartedServices.runAll() before the caller checks results.
     */
    private void fromPushService(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        StartedServices.runAll();
    }

    private void push(String message) throws Exception {
        // A received push carries its JSON text in the "message" extra.
        fromPushService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
    }

    /**
     * Counts stored events through a fresh DBAdapter, and closes both the cursor and the adapter
     * so nothing stays open between checks.
     */
    private int eventRows() {
        DBAdapter db = new DBAdapter(app).open();
        Cursor c = db.getAllEvents();
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    @Test
    public void savingXmsWithNotifyRegistersThePhoneAndStoresTheUuid() throws Exception {
        // start(0) leaves the port to be read back through getPort(), which is typed into the
        // editor below.
        xms.start(0);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        StartedServices.runAll();
        // The add button opens a popup; its add-device button starts DVREdit, which is built here
        // from the intent MainMenu started.
        menu.findViewById(R.id.addButton).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.addDeviceButton).performClick();
        DVREdit edit = Robolectric.buildActivity(DVREdit.class, shadowOf((Activity) menu).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("HQ");
        ((EditText) edit.findViewById(R.id.edit_username)).setText("admin");
        ((EditText) edit.findViewById(R.id.edit_password)).setText("1234");
        ((EditText) edit.findViewById(R.id.edit_ip)).setText("127.0.0.1");
        ((EditText) edit.findViewById(R.id.edit_port)).setText("" + xms.getPort());
        ((Spinner) edit.findViewById(R.id.edit_model)).setSelection(DVRModelList.getSortListPositionById(DVRModelList.XMS.Getid_1()));
        // Idling lets the model spinner's selection take effect before notify is toggled and the
        // entry is saved.
        ShadowLooper.idleMainLooper();
        edit.findViewById(R.id.btn_notify).performClick();
        edit.findViewById(R.id.edit_done).performClick();
        // Saving with notify on registers with the server, and the success dialog appears once
        // that finishes.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals(app.getString(R.string.enable_notify_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server keeps one JSON record per registered mobile. The test expects that record to
        // be enabled and to hold the phone's GCM registration id.
        JSONObject mobile = xms.mobiles().values().iterator().next();
        assertEquals("true", mobile.getString("Enabled"));
        assertEquals(GCMRegistrar.getRegistrationId(app), mobile.getJSONObject("Property").getString("RegistrationId"));
        DBAdapter db = new DBAdapter(app).open();
        // The saved row is found by the server's uuid, so DVREdit must have stored that uuid along
        // with notify set to 1.
        Cursor c = db.getByUuid(xms.uuid);
        assertEquals(1, c.getCount());
        assertEquals(1, c.getInt(c.getColumnIndex("notify")));
        c.close();
        db.close();
    }

    @Test
    public void passwordWithFormCharactersRegistersAndLoadsEvents() throws Exception {
        // This password holds & and +, characters that change meaning inside a form-encoded
        // request. Registration and event loading only succeed if it reaches the server intact.
        XmsServer branch = new XmsServer("op", "12&34+5");
        xms.start(0);
        branch.start(0);
        savedXms(xms, "HQ");
        savedXms(branch, "Branch");
        branch.addEvent("General", "IPCAM", "Gate", "10.0.0.7", "E7", "Motion", 1700000000);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        StartedServices.runAll();
        // Waits for HQ's first event load. Selecting position 1 of the server spinner is expected
        // to switch to Branch, whose single event must then load.
        EventList2 tab = eventTab(menu, xms, 1);
        ((Spinner) tab.findViewById(R.id.xms_combobox_list)).setSelection(1);
        ListView events = tab.findViewById(R.id.event_list);
        idleUntil(() -> events.getAdapter().getCount() == 1);
        branch.stop();
        // A single registration on Branch shows its password was accepted.
        assertEquals(1, branch.mobiles().size());
        assertEquals(1, events.getAdapter().getCount());
    }

    @Test
    public void startAfterTheIdWasDroppedRegistersAgainAndReRegistersEveryXms() throws Exception {
        XmsServer second = new XmsServer("op", "pw");
        xms.start(0);
        second.start(0);
        savedXms(xms, "HQ");
        savedXms(second, "Branch");
        Robolectric.buildActivity(MainMenu.class).setup();
        StartedServices.runAll();
        String oldId = GCMRegistrar.getRegistrationId(app);
        // A REGISTRATION intent whose "unregistered" extra is the package name reports that the id
        // was dropped. The app is expected to clear AppController.registrationId in response.
        fromPushService(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app.getPackageName()));
        assertNull(AppController.registrationId);
        // A new start finds no id, so it registers for a new one and sends it to every saved XMS.
        Robolectric.buildActivity(MainMenu.class).setup();
        StartedServices.runAll();
        second.stop();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertNotEquals(oldId, regId);
        // Each server's single mobile record must carry the new id.
        for (XmsServer s : new XmsServer[]{xms, second}) {
            assertEquals(regId, s.mobiles().values().iterator().next().getJSONObject("Property").getString("RegistrationId"));
        }
    }
    /**
     * Switches MainMenu to tab 2, the event list. It then waits until the server has answered at
     * least loads GetMobileEvent requests and the progress bar is gone, so callers see a finished
     * load. The tab returned is MainMenu's current activity cast to EventList2.
     */
    public static EventList2 eventTab(MainMenu menu, XmsServer server, int loads) throws InterruptedException {
        menu.getTabHost().setCurrentTab(2);
        EventList2 tab = (EventList2) menu.getCurrentActivity();
        idleUntil(() -> server.calls().stream().filter(c -> c.path.endsWith("GetMobileEvent")).count() >= loads
                && tab.findViewById(R.id.main_progressbar).getVisibility() == View.GONE);
        return tab;
    }

    @Test
    public void pushedEventBecomesRowNotificationAndLiveRowAndOpensTheEventTab() throws Exception {
        xms.start(0);
        savedXms(xms, "HQ");
        xms.addEvent("General", "IPCAM", "Yard", "10.0.0.8", "E8", "Motion", 1690000000);
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        StartedServices.runAll();
        EventList2 tab = eventTab(menu, xms, 1);
        // addEvent returns an object whose pushMessage() is the JSON a push would carry for that
        // event.
        String message = xms.addEvent("General", "IPCAM", "Gate", "10.0.0.7", "E7", "Motion", 1700000000).pushMessage();
        push(message);
        // Sending the same message twice tests duplicate handling. The expected result is 2 rows
        // (the Yard event from the first load plus one stored push) and only one notification.
        push(message);

        assertEquals(2, eventRows());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(2, ((ListView) tab.findViewById(R.id.event_list)).getAdapter().getCount());
        // The live list picks up the push without a reload, shown as "2/2".
        assertEquals("2/2", ((TextView) tab.findViewById(R.id.event_count)).getText().toString());

        // Reopens the notification's content intent as a user's tap would. MainMenu is expected to
        // select tab 2 and start MultiView for the pushed Gate event on channel E7.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainMenu opened = Robolectric.buildActivity(MainMenu.class, tap).setup().get();
        assertEquals(2, opened.getTabHost().getCurrentTab());
        Intent view = shadowOf((Activity) opened).getNextStartedActivity();
        assertEquals(MultiView.class.getName(), view.getComponent().getClassName());
        assertEquals("E7", view.getStringExtra("ev_channel"));
        assertEquals("Gate", view.getStringExtra("ev_devicename"));
    }

    @Test
    public void malformedPushAddsNothing() throws Exception {
        xms.start(0);
        savedXms(xms, "HQ");
        // This message names a known server by uuid, but its eventDate "yesterday" is not a usable
        // date, so nothing may be stored or notified.
        push("{\"xmsInfo\":{\"uuid\":\"" + xms.uuid + "\"},\"eventInfo\":{\"eventDate\":\"yesterday\"}}");
        assertEquals(0, eventRows());
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
    @Test
    public void turningNotifyOffUpdatesTheRegistration() throws Exception {
        xms.start(0);
        // The row starts with notify on; the MainMenu start and runAll register the phone before
        // the edit begins.
        long row = savedXms(xms, "HQ");
        Robolectric.buildActivity(MainMenu.class).setup();
        StartedServices.runAll();
        // Opens the editor on the saved row through its "_id" extra, as an edit from the list
        // would.
        DVREdit edit = Robolectric.buildActivity(DVREdit.class, new Intent(app, DVREdit.class).putExtra("_id", row)).setup().get();
        // Clicking notify on a row that had it on turns it off. Saving must then update the
        // registration through /api/Device/UpdateByMobile, leaving Enabled as "false".
        edit.findViewById(R.id.btn_notify).performClick();
        edit.findViewById(R.id.edit_done).performClick();
        idleUntil(edit::isFinishing);

        assertTrue(edit.isFinishing());
        assertEquals("false", xms.mobiles().values().iterator().next().getString("Enabled"));
        assertTrue(xms.calls().stream().anyMatch(c -> c.path.equals("/api/Device/UpdateByMobile")));
    }
}
