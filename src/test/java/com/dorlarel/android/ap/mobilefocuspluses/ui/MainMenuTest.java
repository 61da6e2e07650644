/*
 * Covers MainMenu's start-up: its three tabs, the policy dialog that must be agreed to once, and
 * the release note and about dialog. start builds MainMenu and idles the looper so posted dialogs
 * show. Tests that start the app a second time reset the shadow dialog lists first, so only the
 * second start's dialogs are seen. Robolectric gives each test a fresh database.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private MainMenu start() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        ShadowLooper.idleMainLooper();
        return menu;
    }

    /**
     * Returns the first policy dialog that is still showing, identified by its policy_ok button,
     * or null when there is none.
     */
    private Dialog policyDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.policy_ok) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void startShowsThreeTabs() {
        // Tab 0 is the DVR list, tab 1 the camera list, and tab 2 the event list.
        MainMenu menu = start();
        TabWidget tabs = menu.getTabHost().getTabWidget();
        assertEquals(3, tabs.getTabCount());
        assertTrue(menu.getCurrentActivity() instanceof DVRList);
        menu.getTabHost().setCurrentTab(1);
        assertTrue(menu.getCurrentActivity() instanceof CameraList);
        menu.getTabHost().setCurrentTab(2);
        assertTrue(menu.getCurrentActivity() instanceof EventList2);
    }

    @Test
    public void policyAgreeIsStoredAndNotAskedAgain() {
        start();
        Dialog policy = policyDialog();
        Button ok = policy.findViewById(R.id.policy_ok);
        // OK stays disabled until the agree box is checked.
        assertFalse(ok.isEnabled());
        ((CheckBox) policy.findViewById(R.id.policy_agree)).setChecked(true);
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertFalse(policy.isShowing());
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Agreement is stored in the database, which is what suppresses the dialog on the next
        // start.
        assertTrue(db.checkPolicyConfirmed());
        db.close();

        // Clears the first start's dialogs, so a null result below proves the second start showed
        // no policy dialog.
        ShadowDialog.reset();
        start();
        assertEquals(null, policyDialog());
    }

    @Test
    public void policyCancelClosesTheApp() {
        MainMenu menu = start();
        policyDialog().findViewById(R.id.policy_cancel).performClick();
        // Cancel finishes MainMenu rather than just closing the dialog.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutAndReleaseNoteShowTheVersion() {
        // An update: the installed versionCode is newer than the one stored (none yet reads as 1).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        MainMenu menu = start();
        // At start the release note is the latest alert, and its message includes "1.0".
        AlertDialog release = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) release.findViewById(android.R.id.message)).getText().toString().contains("1.0"));
        release.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The info button opens a new dialog, which must differ from the release note.
        menu.findViewById(R.id.infoButton).performClick();
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about != release && about.isShowing());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("1.0"));

        // OK stored the version: the next start shows no release note.
        ShadowAlertDialog.reset();
        start();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
