/*
 * Checks that a version 4 device_list database written before MainMenu starts is upgraded in
 * place. The test builds the old table by hand, then expects the upgraded store to keep the Shop
 * row with a notify column, drop the Demo row and hold no groups.
 */
package com.dorlarel.android.ap.mobilefocuspluses.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: a device list kept by an old version of the app is upgraded when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDbUpgradeTest {

    @Test
    public void version4ListIsUpgradedOnStart() {
        Context app = RuntimeEnvironment.getApplication();
        app.getDatabasePath("device_list.db").getParentFile().mkdirs();
        // The file is created at the path the app itself uses, so the app opens this database
        // rather than a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("device_list.db"), null);
        old.execSQL("CREATE TABLE device_list(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, username TEXT,"
                + " password TEXT, ip TEXT, port INTEGER, protocol INTEGER, model INTEGER, media INTEGER, created INTEGER)");
        old.execSQL("INSERT INTO device_list VALUES(1, 'Shop', 'u', 'p', '10.0.0.5', 80, 0, 33, 129, 0)");
        old.execSQL("INSERT INTO device_list VALUES(2, 'Demo', 'u', 'p', 'demo1.example', 80, 0, 0, 1, 0)");
        // Setting version 4 makes the app's open run its upgrade from 4 instead of creating the
        // database.
        old.setVersion(4);
        old.close();

        Robolectric.buildActivity(MainMenu.class).setup();
        DBAdapter db = new DBAdapter(app).open();
        Cursor all = db.getByProtocol(0, "");
        assertEquals(1, all.getCount());
        assertEquals("Shop", all.getString(all.getColumnIndex("name")));
        // Shop was stored with media 129 and is expected to read back as 1. The notify column,
        // which the old table lacks, is also expected to read 1.
        assertEquals(1, all.getInt(all.getColumnIndex("media")));
        assertEquals(1, all.getInt(all.getColumnIndex("notify")));
        assertEquals(0, db.getGroupByKeyword("0", "").getCount());
        db.close();
    }
}
