/*
 * Host: Robolectric's own shadows of TabHost, TabSpec, TabActivity and ActivityGroup keep the tabs in a list and never
 * start the activities behind them. These shadows replace them (robolectric.properties names them) with nothing of their
 * own, so the framework's real tab code runs and MainMenu's tabs show DVRList, CameraList and EventList2 as on a device.
 * The one part of that code the host can't run, LocalActivityManager's launch through ActivityThread, is done here with
 * Robolectric's activity controllers: each tab's activity is created once, then paused, stopped, restarted (which
 * requeries its managed cursors, as on a device) and resumed with its parent or when its tab is left and shown again.
 */
package com.dorlarel.android.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

public class RealTabs {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ShadowActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class HostLocalActivityManager {
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private ActivityController<? extends Activity> current;
        private boolean resumed = true;
        private boolean stopped;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            ActivityController<? extends Activity> controller = started.get(id);
            if (controller == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null);
                started.put(id, controller);
            } else if (controller != current) {
                restart(controller);
            }
            if (current != null && current != controller) {
                current.pause().stop();
            }
            current = controller;
            if (resumed) {
                controller.resume();
            }
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : current.get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = started.get(id);
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected void dispatchResume() {
            if (!resumed && current != null) {
                if (stopped) {
                    restart(current);
                }
                current.resume();
            }
            resumed = true;
            stopped = false;
        }

        /** Android's restart requeries the activity's managed cursors; Robolectric's ShadowActivity keeps them itself. */
        private static void restart(ActivityController<? extends Activity> controller) {
            controller.restart();
            for (Cursor cursor : Shadow.<ShadowActivity>extract(controller.get()).getManagedCursors()) {
                cursor.requery();
            }
        }

        @Implementation
        protected void dispatchStop() {
            if (!stopped && current != null) {
                current.stop();
            }
            stopped = true;
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            if (resumed && current != null) {
                current.pause();
            }
            resumed = false;
        }
    }
}
