/*
 * Host: on a device the system runs the services an app starts; Robolectric only records startService. This runs
 * each recorded start as the system would: builds the service, calls onStartCommand, waits (idling the main looper)
 * until the service has stopped itself, as an IntentService does once its worker thread handled the intent, and
 * destroys it.
 */
package com.dorlarel.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

public final class StartedServices {

    private StartedServices() {
    }

    /** Runs every service start recorded so far; returns how many ran. */
    public static int runAll() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            controller.startCommand(0, ++count);
            long end = System.currentTimeMillis() + 30000;
            while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
            controller.destroy();
        }
        return count;
    }
}
