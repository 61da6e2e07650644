/*
 * Round-trips the device list through QR-code images and checks scanning in Robolectric, with
 * native graphics so that bitmaps really encode and decode. Screens are reached as a user would
 * reach them: MainMenu's help button opens HelpActivity, whose rows start the export and import
 * screens, and each started intent is built into an activity. Export writes a PNG under
 * GlobalVar.ExtStoragePath in external storage; import gets a file's Uri back through a made-up
 * image-picker result. waitDialog polls for dialogs shown after work off the main thread, and
 * DBAdapter reads check what was stored.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrExportImportTest {

    /**
     * Every test starts with camera and storage granted; the camera-scan test revokes the camera
     * again to see the request.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private HelpActivity help() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.helpButton).performClick();
        // The help screen is built from the intent the help button started, not from a new intent.
        return Robolectric.buildActivity(HelpActivity.class,
                ((ShadowActivity) Shadow.extract(menu)).getNextStartedActivity()).setup().get();
    }

    /**
     * Clicks the given row and builds whatever activity it started next; a plain start, not one
     * for a result.
     */
    private static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
        from.findViewById(row).performClick();
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, about 20 seconds, idling the main looper each pass;
     * only the latest alert dialog is looked at, and it must be showing with exactly the given
     * title, or an AssertionError ends the test.
     */
    private static AlertDialog waitDialog(String title) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** The image picker returns the picked file's Uri to the import screen. */
    private static ImportDeviceListActivity importImage(HelpActivity help, File png) throws Exception {
        ImportDeviceListActivity imp = open(help, R.id.import_device_list_row, ImportDeviceListActivity.class);
        // The negative button of the scanning-method dialog picks an image instead of the camera.
        waitDialog("Scanning Method").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(imp).getNextStartedActivityForResult();
        // Plays the picker's part: returns RESULT_OK with the file's Uri to the request the import
        // screen made.
        shadowOf(imp).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        ShadowLooper.idleMainLooper();
        return imp;
    }

    /** Selects every device on the export screen and saves the image. */
    private static ExportDeviceListActivity exportAll(HelpActivity help) throws InterruptedException {
        ExportDeviceListActivity exp = open(help, R.id.export_device_list_row, ExportDeviceListActivity.class);
        // Selects all devices and exports them, then confirms the result dialog.
        exp.findViewById(R.id.btn_select_all).performClick();
        exp.findViewById(R.id.btn_export_import).performClick();
        waitDialog("Export Result").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return exp;
    }

    private static List<DeviceItem> devices() {
        // Opens a fresh adapter for each read and closes it, so the list reflects everything
        // committed so far.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        List<DeviceItem> list = db.getAllDeviceList();
        db.close();
        return list;
    }

    @Test
    public void exportedPngImportsTheSameDevices() throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Two devices that differ in every field the final comparison covers.
        db.insert("Shop", "admin", "pw1", "10.0.0.5", 8000, 0, 0, 1, false, 0);
        db.insert("Home", "user", "pw2", "cam.example", 9000, 0, 10, 1, false, 1);
        db.close();

        HelpActivity help = help();
        ExportDeviceListActivity exp = exportAll(help);
        assertEquals(exp.getString(R.string.save_ok), ShadowToast.getTextOfLatestToast());
        File[] pngs = new File(Environment.getExternalStorageDirectory() + GlobalVar.ExtStoragePath).listFiles();
        // Exactly one PNG must be in the export directory, so this test's export is the only file
        // there.
        assertEquals(1, pngs.length);

        ImportDeviceListActivity imp = importImage(help, pngs[0]);
        ListView list = imp.findViewById(R.id.export_dev_list);
        // The decoded image yields both devices.
        assertEquals(2, list.getAdapter().getCount());
        imp.findViewById(R.id.btn_select_all).performClick();
        // After select all, the count shows 2 selected over 16.
        assertEquals("2/16", ((TextView) imp.findViewById(R.id.txt_export_select_count)).getText().toString());
        imp.findViewById(R.id.btn_export_import).performClick();
        assertEquals("Import data successfully !", shadowOf(waitDialog("Import Result")).getMessage().toString());

        List<DeviceItem> all = devices();
        // Import adds rows rather than replacing them: two originals plus two imported.
        assertEquals(4, all.size());
        for (int i = 0; i < 2; i++) {
            // Row i is paired with row i + 2, which relies on the list coming back in insertion
            // order.
            DeviceItem a = all.get(i), b = all.get(i + 2);
            // Joins name, user, password, address and port, then model, product type and
            // connection method, so any field lost in the round trip fails the assert.
            assertEquals(a.getDeviceName() + a.getUserName() + a.getUserPassword() + a.getURL_IP() + a.getPortNum()
                            + "/" + a.getModelID() + "/" + a.getProductType() + "/" + a.getConnMethod(),
                    b.getDeviceName() + b.getUserName() + b.getUserPassword() + b.getURL_IP() + b.getPortNum()
                            + "/" + b.getModelID() + "/" + b.getProductType() + "/" + b.getConnMethod());
        }
    }

    @Test
    public void exportedEzfCameraImportsAsItsModel() throws Exception {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.insert("Porch", "admin", "pw", "10.0.0.7", 80, 1, CameraModelList.EZF219.Getid_1(), 0, false, 0);
        db.close();

        HelpActivity help = help();
        exportAll(help);
        ImportDeviceListActivity imp = importImage(help, new File(Environment.getExternalStorageDirectory() + GlobalVar.ExtStoragePath).listFiles()[0]);
        imp.findViewById(R.id.btn_select_all).performClick();
        imp.findViewById(R.id.btn_export_import).performClick();
        assertEquals("Import data successfully !", shadowOf(waitDialog("Import Result")).getMessage().toString());
        // The imported copy, row 1, keeps the camera's EZF219 model id.
        assertEquals(CameraModelList.EZF219.Getid_1(), devices().get(1).getModelID());
    }

    @Test
    public void imageWithoutCodeIsRefused() throws Exception {
        Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.RGB_565);
        // A plain white 200 by 200 image, so no code can be found in it.
        white.eraseColor(0xffffffff);
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "white.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImportDeviceListActivity imp = importImage(help(), png);
        assertEquals(imp.getString(R.string.read_image_failed), ShadowToast.getTextOfLatestToast());
        // The import screen shows the read-failed toast and finishes itself.
        assertTrue(imp.isFinishing());
    }

    @Test
    public void cameraScanOfAnotherAppsCodeIsRefused() throws Exception {
        // First use: the camera permission is asked for, then allowed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ImportDeviceListActivity imp = open(help(), R.id.import_device_list_row, ImportDeviceListActivity.class);
        // The positive button picks the camera, which triggers the permission request while it is
        // denied.
        waitDialog("Scanning Method").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest ask = shadowOf(imp).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer permission requests, so the test grants the permission and
        // calls the callback itself with the captured request code.
        imp.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(imp).getContentView() instanceof ZXingScannerView);
        // A valid QR code whose text is not a device list must be refused.
        imp.handleResult(new Result("https://example.com/", null, null, BarcodeFormat.QR_CODE));
        // The expected message starts with a space, as the screen writes it.
        assertEquals(" Invalid QR code !", shadowOf(waitDialog("Scan Result")).getMessage().toString());
    }

    @Test
    public void scanFillsDvrAddress() throws Exception {
        // Opened with a plain intent and no extras, as when adding a new device.
        DVREdit edit = Robolectric.buildActivity(DVREdit.class,
                new Intent(RuntimeEnvironment.getApplication(), DVREdit.class)).setup().get();
        Spinner model = edit.findViewById(R.id.edit_model);
        // Compares the spinner entries by identity with the EPRONVR constant and selects the
        // match.
        for (int i = 0; i < model.getCount(); i++) {
            if (model.getItemAtPosition(i) == DVRModelList.EPRONVR) model.setSelection(i);
        }
        ShadowLooper.idleMainLooper();
        ((Spinner) edit.findViewById(R.id.spinner_conn_method)).setSelection(1);   // P2P ID
        ShadowLooper.idleMainLooper();
        // The QR button shows once the connection method is P2P ID.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_qr_id).getVisibility());
        edit.findViewById(R.id.btn_qr_id).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(edit).getContentView() instanceof ZXingScannerView);
        // The scanned text goes straight into the address field.
        edit.handleResult(new Result("P2P-ID-0001", null, null, BarcodeFormat.QR_CODE));
        assertEquals("P2P-ID-0001", ((EditText) edit.findViewById(R.id.edit_ip)).getText().toString());
    }

    @Test
    public void helpShowsManualAndHiddenServiceMenu() throws Exception {
        HelpActivity help = help();
        help.findViewById(R.id.help_user_manual_row).performClick();
        // The user-manual row opens the Help Info dialog.
        assertEquals("Help Info", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // Eleven taps on the hidden field open the service menu's password dialog.
        for (int i = 0; i < 11; i++) {
            help.findViewById(R.id.hidden_field).performClick();
        }
        AlertDialog pw = waitDialog("Please input Password");
        ((EditText) shadowOf(pw).getView()).setText("PLACEHOLDER_PASSWORD");
        pw.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog info = waitDialog("Private Info");
        // Reads the debug flag first, because the first item toggles it rather than setting a
        // fixed value.
        boolean debug = LogUtils.mDebug;
        shadowOf(info).clickOnItem(0);
        assertEquals(!debug, LogUtils.mDebug);
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();   // cp on the host: fails, logged
        ShadowLooper.idleMainLooper();
    }
}
