package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.net.UdpServer;
import com.dorlarel.android.standin.LanSearchDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {

    private final LanSearchDevice device = new LanSearchDevice();

    @Before
    public void setUp() throws Exception {
        System.setProperty(UdpServer.BROADCAST_ADDRESS_SETTING, "127.0.0.1");
        System.setProperty(UdpServer.MULTICAST_ADDRESS_SETTING, "127.0.0.1");
        // 8086 is the port the camera test later expects to see in the editor.
        device.start(9333, 3702, 8086);
    }

    @After
    public void tearDown() {
        device.stop();
        // Cleared so later tests fall back to UdpServer's normal addresses.
        System.clearProperty(UdpServer.BROADCAST_ADDRESS_SETTING);
        System.clearProperty(UdpServer.MULTICAST_ADDRESS_SETTING);
    }

    /** Presses the editor's search button, waits for the search to end and picks the row named name. */
    private void searchAndPick(Activity editor, String name) throws InterruptedException {
        editor.findViewById(R.id.edit_device_search).performClick();
        // The search button starts DeviceSearchList for a result, and the test builds that
        // activity from the recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        DeviceSearchList search = Robolectric.buildActivity(DeviceSearchList.class, request.intent).setup().get();
        View progress = search.findViewById(R.id.lyprogress);
        // Waits while the progress layout is visible, up to 300 rounds of 50 ms (15 s), idling the
        // looper so the list can fill.
        for (int i = 0; i < 300 && progress.getVisibility() == View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ListView rows = search.findViewById(R.id.search_dev_list);
        int row = -1;
        // Rows are HashMaps with a "name" key. The last matching row wins, and -1 remains if none
        // matches.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (name.equals(((HashMap<?, ?>) rows.getAdapter().getItem(i)).get("name"))) {
                row = i;
            }
        }
        assertTrue("no row " + name, row >= 0);
        shadowOf(rows).performItemClick(row);
        // Returns DeviceSearchList's result code and intent to the editor, as onActivityResult
        // would.
        shadowOf(editor).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void recorderSearchFillsTheEditor() throws Exception {
        DVREdit editor = Robolectric.buildActivity(DVREdit.class).setup().get();
        searchAndPick(editor, LanSearchDevice.NVR_NAME);
        assertEquals(LanSearchDevice.NVR_NAME, text(editor, R.id.edit_name));
        assertEquals("127.0.0.1", text(editor, R.id.edit_ip));
        assertEquals("9000", text(editor, R.id.edit_port));
        // Choosing the recorder row also sets the editor's model id to that of EPRONVR.
        assertEquals(DVRModelList.EPRONVR.Getid_1(), editor.mModel_ID1);
    }

    @Test
    public void onvifProbeFillsTheCameraEditor() throws Exception {
        CameraEdit editor = Robolectric.buildActivity(CameraEdit.class).setup().get();
        searchAndPick(editor, LanSearchDevice.CAMERA_NAME);
        assertEquals("127.0.0.1", text(editor, R.id.edit_ip));
        assertEquals("8086", text(editor, R.id.edit_port));
    }
}
