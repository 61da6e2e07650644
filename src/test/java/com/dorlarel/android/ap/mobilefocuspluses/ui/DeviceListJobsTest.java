/*
 * Drives the device tabs of MainMenu as a user would and checks both what the lists show and what
 * the database holds. Tab 0 lists DVRs; tab 1 lists cameras and camera groups. The DVREdit,
 * CameraEdit and GroupEdit editors are opened from the intents that the menu or a tab started. A
 * test may insert rows through db before start(), and they show once the menu is set up. While an
 * editor is open the menu controller is paused and stopped; backToMenu restarts and resumes it,
 * and the tests read the lists only after that resume.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: device lists, editors and groups, run from MainMenu's tabs as a user does. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {
    /**
     * Camera model id for rows inserted straight into the camera tab. In these tests the sixth
     * insert argument is 1 for camera-tab rows and 0 for DVR-tab rows.
     */
    private static final int CAM = CameraModelList.ExN468.Getid_1();
    /**
     * Set by start(); fromPopup and backToMenu move the menu through its lifecycle with this
     * controller.
     */
    private ActivityController<MainMenu> menuCtl;
    private MainMenu menu;
    /**
     * Opened before each test so rows can be inserted before the menu starts, and closed after.
     */
    private DBAdapter db;

    @Before
    public void openDb() {
        db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    /**
     * Builds and sets up MainMenu, then idles so posted work is done. It must run before tab,
     * fromPopup or backToMenu.
     */
    private void start() {
        menuCtl = Robolectric.buildActivity(MainMenu.class).setup();
        menu = menuCtl.get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void end() {
        db.close();
    }

    /**
     * Selects tab i and returns its activity; only tabs 0 and 1 are used as DeviceList screens
     * here.
     */
    private DeviceList tab(int i) {
        menu.getTabHost().setCurrentTab(i);
        return (DeviceList) menu.getCurrentActivity();
    }

    /** addButton, then a button of the add popup; the menu is left for the screen it starts. */
    private Intent fromPopup(int tab, int button) {
        tab(tab);
        menu.findViewById(R.id.addButton).performClick();
        // Reaches the popup's buttons through the menu's addPopupWindow field directly.
        menu.addPopupWindow.getContentView().findViewById(button).performClick();
        // Pausing and stopping the menu mirrors it going to the background while the editor runs.
        menuCtl.pause().stop();
        // Returns the intent the button started, for open() to build.
        return shadowOf((Activity) menu).getNextStartedActivity();
    }

    /** The screen started by the menu or by a tab is done; the menu shows again. */
    private void backToMenu() {
        // Restart then resume, the order a returning activity goes through.
        menuCtl.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the intent targets another screen, before that screen is built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void pick(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Idles after the selection so the spinner's listener runs. For example, choosing the EPRO
        // model in DVREdit fills the port with 9000 before the next step.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the name column of every adapter row with a ';' after each, so two rows read
     * "Shop;Office;" and an empty list reads "".
     */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            s.append(c.getString(c.getColumnIndex("name"))).append(';');
        }
        return s.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Long press on a row of a tab, then an item of the context menu it shows. */
    private static void context(AdapterView<?> list, int position, int item) {
        ShadowLooper.idleMainLooper();
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible one.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // Robolectric shows the context menu as an alert dialog whose list holds the menu items.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Clicks the entry whose id matches item. If none matches, nothing is clicked and the
        // caller's later checks fail.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static ListView devices(DeviceList tab) {
        return tab.findViewById(R.id.dev_list);
    }

    @Test
    public void addDvrFromPopupShowsInDvrTab() {
        start();
        DVREdit edit = open(DVREdit.class, fromPopup(0, R.id.addDeviceButton));
        type(edit, R.id.edit_name, "Shop");
        type(edit, R.id.edit_username, "admin");
        type(edit, R.id.edit_password, "pw");
        pick(edit, R.id.edit_model, DVRModelList.getSortListPositionById(DVRModelList.EPRONVR.Getid_1()));
        assertEquals("9000", text(edit.getWindow().getDecorView(), R.id.edit_port));
        // Connection method 1 is chosen and the address gets the id P2P-123. The row later shows
        // it with the model's port as "P2P-123:9000", and the database stores conn_method 1.
        pick(edit, R.id.spinner_conn_method, 1);
        type(edit, R.id.edit_ip, "P2P-123");
        edit.findViewById(R.id.edit_done).performClick();
        // A valid entry closes the editor at once.
        assertTrue(edit.isFinishing());
        backToMenu();

        DeviceList dvr = tab(0);
        assertEquals("Shop;", rows(devices(dvr)));
        // The row view is built straight from the adapter so its text fields can be read.
        View row = devices(dvr).getAdapter().getView(0, null, devices(dvr));
        assertEquals("P2P-123:9000", text(row, R.id.textview_info));
        assertEquals("EPRO Series", text(row, R.id.textview_model));
        Cursor c = db.get(devices(dvr).getAdapter().getItemId(0));
        assertEquals(1, c.getInt(c.getColumnIndex("conn_method")));
    }

    @Test
    public void contextMenuEditsAndDeletesDevice() {
        long id = db.insert("Shop", "admin", "pw", "10.0.0.5", 8080, 0, 0, 1, false, 0);
        start();
        DeviceList dvr = tab(0);
        context(devices(dvr), 0, R.id.context_edit);
        // The edit item starts DVREdit with the row's id in "_id".
        Intent edit = shadowOf(dvr).getNextStartedActivity();
        assertEquals(id, edit.getLongExtra("_id", 0));
        menuCtl.pause().stop();
        DVREdit editor = open(DVREdit.class, edit);
        assertEquals("10.0.0.5", text(editor.getWindow().getDecorView(), R.id.edit_ip));
        type(editor, R.id.edit_name, "Office");
        editor.findViewById(R.id.edit_done).performClick();
        backToMenu();
        assertEquals("Office;", rows(devices(dvr)));

        // Delete from the context menu removes the row from both the list and the database, with
        // no confirmation dialog.
        context(devices(dvr), 0, R.id.context_delete);
        assertEquals("", rows(devices(dvr)));
        assertEquals(0, db.getAll().getCount());
    }

    @Test
    public void addCameraFromPopupShowsInCameraTab() {
        start();
        CameraEdit edit = open(CameraEdit.class, fromPopup(1, R.id.addDeviceButton));
        type(edit, R.id.edit_name, "Door");
        type(edit, R.id.edit_ip, "10.0.0.9");
        type(edit, R.id.edit_port, "8086");
        pick(edit, R.id.edit_model, CameraModelList.getSortListPositionById(CameraModelList.ExN468.Getid_1()));
        // btn_media is pressed once before saving, and the row is then expected to show its media
        // icon.
        edit.findViewById(R.id.btn_media).performClick();
        edit.findViewById(R.id.edit_done).performClick();
        backToMenu();

        ListView cams = devices(tab(1));
        View row = cams.getAdapter().getView(0, null, cams);
        assertEquals("Door", text(row, R.id.textview_name));
        assertEquals("10.0.0.9", text(row, R.id.textview_info));
        assertEquals("Value 468 Series", text(row, R.id.textview_model));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageview_media_type).getVisibility());
        // A camera must not appear in the DVR tab.
        assertEquals("", rows(devices(tab(0))));
    }

    @Test
    public void groupShowsItsDevicesAndEditKeepsThemTicked() {
        // Both cameras are inserted with the sixth argument set to 1 so they list in the camera
        // tab.
        db.insert("Door", "", "", "10.0.0.9", 80, 1, CAM, 1, false, 0);
        db.insert("Yard", "", "", "10.0.0.10", 80, 1, CAM, 1, false, 0);
        start();
        GroupEdit edit = open(GroupEdit.class, fromPopup(1, R.id.addGroupButton));
        type(edit, R.id.edit_group_name, "Outside");
        ListView choose = edit.findViewById(R.id.group_list);
        // Items 0 and 1, Door and Yard, are ticked for the group.
        shadowOf(choose).performItemClick(0);
        shadowOf(choose).performItemClick(1);
        edit.findViewById(R.id.edit_done).performClick();
        assertTrue(edit.isFinishing());
        backToMenu();

        DeviceList cams = tab(1);
        // Devices that belong to a group leave the plain list; both now sit under the one group
        // instead.
        assertEquals("", rows(devices(cams)));
        ExpandableListView groups = cams.findViewById(R.id.group_list);
        assertEquals(1, groups.getExpandableListAdapter().getGroupCount());
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(0));

        // group_context_edit opens GroupEdit for group 0, with its name and ticks restored.
        context(groups, 0, R.id.group_context_edit);
        menuCtl.pause().stop();
        edit = open(GroupEdit.class, shadowOf(cams).getNextStartedActivity());
        assertEquals("Outside", text(edit.getWindow().getDecorView(), R.id.edit_group_name));
        choose = edit.findViewById(R.id.group_list);
        for (int i = 0; i < 2; i++) {
            assertTrue(((CheckedTextView) choose.getChildAt(i).findViewById(R.id.device_choose)).isChecked());
        }
        // A tap on Yard unticks it, as shown and as saved.
        shadowOf(choose).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertFalse(((CheckedTextView) choose.getChildAt(1).findViewById(R.id.device_choose)).isChecked());
        edit.findViewById(R.id.edit_done).performClick();
        backToMenu();
        cams = tab(1);
        groups = cams.findViewById(R.id.group_list);
        // After the save the group holds one device, and Yard is back in the plain list.
        assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Yard;", rows(devices(cams)));

        // Deleting the group returns all its devices to the plain list.
        context(groups, 0, R.id.group_context_delete);
        assertEquals(0, groups.getExpandableListAdapter().getGroupCount());
        assertEquals("Door;Yard;", rows(devices(cams)));
    }

    @Test
    public void searchFieldFiltersByName() {
        db.insert("Shop", "", "", "10.0.0.5", 80, 0, 0, 1, false, 0);
        db.insert("Office", "", "", "10.0.0.6", 80, 0, 0, 1, false, 0);
        start();
        DeviceList dvr = tab(0);
        // Typing in search_name filters at once; "off" matches "Office" despite the different
        // case.
        type(dvr, R.id.search_name, "off");
        assertEquals("Office;", rows(devices(dvr)));
        // The clear button restores the full list in insert order.
        dvr.findViewById(R.id.btnSearchClear).performClick();
        assertEquals("Shop;Office;", rows(devices(dvr)));
    }

    @Test
    public void editorRefusesEmptyName() {
        start();
        DVREdit edit = open(DVREdit.class, fromPopup(0, R.id.addDeviceButton));
        type(edit, R.id.edit_ip, "10.0.0.5");
        edit.findViewById(R.id.edit_done).performClick();
        // Without a name, the editor shows msg_check_all_item and saves nothing.
        assertEquals(edit.getString(R.string.msg_check_all_item), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getAll().getCount());
    }

    @Test
    public void editorsStayOpenOnAnEmptyName() {
        db.insert("Shop", "admin", "pw", "10.0.0.5", 8080, 0, 0, 1, false, 0);
        start();
        DeviceList dvr = tab(0);
        context(devices(dvr), 0, R.id.context_edit);
        DVREdit editor = open(DVREdit.class, shadowOf(dvr).getNextStartedActivity());
        type(editor, R.id.edit_name, "");
        editor.findViewById(R.id.edit_done).performClick();
        // A failed check keeps the editor open so the user can correct the entry.
        assertFalse(editor.isFinishing());

        // The same rule is checked in CameraEdit; the database still holds only the row inserted
        // above.
        CameraEdit cam = open(CameraEdit.class, fromPopup(1, R.id.addDeviceButton));
        type(cam, R.id.edit_ip, "10.0.0.9");
        cam.findViewById(R.id.edit_done).performClick();
        assertFalse(cam.isFinishing());
        assertEquals(1, db.getAll().getCount());
    }

    @Test
    public void tappingDeviceStartsMultiViewWithItsExtras() {
        // Inserted with media 0 and a last argument of 1, which the expected extras below read
        // back as media 0 and connMethod 1.
        long id = db.insert("Shop", "admin", "pw", "P2P-1", 9000, 0, DVRModelList.EPRONVR.Getid_1(), 0, false, 1);
        start();
        DeviceList dvr = tab(0);
        ListView list = devices(dvr);
        // performItemClick passes the row's id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, id);
        Intent live = shadowOf(dvr).getNextStartedActivity();
        assertEquals(MultiView.class.getName(), live.getComponent().getClassName());
        Bundle x = live.getExtras();
        // The extras are joined into one string so a single assertion shows every mismatch; the
        // port travels as a string.
        assertEquals("Shop admin pw P2P-1 9000", x.getString("name") + " " + x.getString("username") + " "
                + x.getString("password") + " " + x.getString("ip") + " " + x.getString("port"));
        // productType is expected to be 0 for this DVR-tab device, followed by model, media,
        // connMethod and the database id under "dbid".
        assertEquals("0 " + DVRModelList.EPRONVR.Getid_1() + " 0 1 " + id, x.getInt("productType", -1) + " " + x.getInt("model") + " "
                + x.getInt("media", -1) + " " + x.getInt("connMethod") + " " + x.getLong("dbid"));
        // Opening live view from the list is expected to set this static flag.
        assertTrue(DeviceInfoM.g_CanAutoRunSwitchDVR);

        // live view asks to switch to another device: the list starts it
        shadowOf(dvr).receiveResult(live, 1, new Intent(dvr, MultiView.class).putExtras(x).putExtra("name", "Office"));
        Intent next = shadowOf(dvr).getNextStartedActivity();
        assertEquals(MultiView.class.getName(), next.getComponent().getClassName());
        assertEquals("Office", next.getStringExtra("name"));
    }

    @Test
    public void cameraContextViewGivesDbidAndConnMethod() {
        long id = db.insert("Door", "", "", "10.0.0.9", 80, 1, CAM, 1, false, 0);
        start();
        DeviceList cams = tab(1);
        context(devices(cams), 0, R.id.context_view);
        Intent live = shadowOf(cams).getNextStartedActivity();
        assertEquals(id, live.getLongExtra("dbid", -1));
        // For connMethod, only its presence is checked.
        assertTrue(live.hasExtra("connMethod"));
    }

    @Test
    public void searchResultModelNameMapsToItsCameraModel() {
        start();
        CameraEdit edit = open(CameraEdit.class, fromPopup(1, R.id.addDeviceButton));
        edit.findViewById(R.id.edit_device_search).performClick();
        // The search screen's result comes back with modelName "EBN268", which CameraEdit is
        // expected to map to ExN268 in the model spinner.
        Intent search = shadowOf(edit).getNextStartedActivity();
        Intent found = new Intent().putExtra("name", "cam").putExtra("ip", "10.0.0.9").putExtra("port", "80")
                .putExtra("modelName", "EBN268");
        shadowOf(edit).receiveResult(search, 1, found);
        ShadowLooper.idleMainLooper();
        assertEquals(CameraModelList.ExN268, ((Spinner) edit.findViewById(R.id.edit_model)).getSelectedItem());
    }

    @Test
    public void qrButtonScansIdIntoAddress() {
        // Camera permission is granted first so the scan button opens the scanner instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        start();
        DVREdit edit = open(DVREdit.class, fromPopup(0, R.id.addDeviceButton));
        pick(edit, R.id.edit_model, DVRModelList.getSortListPositionById(DVRModelList.VANGUARDS.Getid_1()));
        pick(edit, R.id.spinner_conn_method, 1);
        edit.findViewById(R.id.btn_qr_id).performClick();
        // While scanning, the form's address field is not in the view hierarchy.
        assertEquals(null, edit.findViewById(R.id.edit_ip));
        // handleResult is called with a QR result as the scanner would call it; the form returns
        // with the scanned text in the address.
        edit.handleResult(new Result("P2P-XYZ", null, null, BarcodeFormat.QR_CODE));
        assertEquals("P2P-XYZ", text(edit.getWindow().getDecorView(), R.id.edit_ip));
    }
}
