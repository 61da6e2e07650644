/*
 * Keeps app-wide state in one process: the push registration id, device id and app name in static
 * fields, and handler references that screens hand in through setters so other components can
 * reach them via the Application object. It also checks connectivity, holds a screen-waking wake
 * lock, and sends the broadcasts that tell the UI a new event arrived. None of the shared fields
 * are synchronized.
 */
package com.dorlarel.android.ap.mobilefocuspluses;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.multidex.MultiDex;

import com.dorlarel.android.ap.mobilefocuspluses.model.EventItem;
import com.dorlarel.android.ap.mobilefocuspluses.ui.EventSearchList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlaybackSet;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.io.UnsupportedEncodingException;

/**
 * Overriding Application makes sure that Application class is singleton. So
 * there will only be one instance of this class exists in an application. However, thread
 * safety still needs to be handled.
 */
public class AppController extends Application {
    public static boolean m_IsNeedRefreshEventData = false;
    /**
     * Set by register and cleared to null by unregister. GCMIntentService reads it directly when
     * it posts this phone's registration to each server.
     */
    public static String registrationId;
    /**
     * This field and AppName are filled only as a side effect of getDeviceID, so both stay null
     * until it has run once.
     */
    public static String MobileDeviceID;
    public static String AppName;
    /**
     * At most one lock is held at a time. acquireWakeLock releases any earlier lock before it
     * makes a new one, and releaseWakeLock sets the field back to null.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Screens register these handlers. Each getter can return null when nothing was set or a
     * screen passed null, so callers must check.
     */
    EventSearchList.EventSearchListHandler eventSearchListHandler = null;
    MultiView.LocalHandler multiviewLocalHandler = null;
    PlaybackSet.PlaybackSetHandler playbackSetHandler = null;

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Must run here, before any class from a secondary dex file is loaded, or those classes
		// fail to resolve on platforms without native multidex.
		MultiDex.install(this);
	}

	public void setPlaybackSetHandler(PlaybackSet.PlaybackSetHandler handler)
    {
        LogUtils.d("set PlaybackSetHandler");
        if (handler == null)
            LogUtils.d("handler is null");
        this.playbackSetHandler = handler;
    }
    public PlaybackSet.PlaybackSetHandler getPlaybackSetHandler()
    {
        LogUtils.d("get EventSearchListHandler");
        if (eventSearchListHandler == null)
            LogUtils.d("eventSearchListHandler is null");

        return this.playbackSetHandler;
    }

    public void setEventSearchListHandler(EventSearchList.EventSearchListHandler handler)
    {
        LogUtils.d("set EventSearchListHandler");
        if (handler == null)
            LogUtils.d("handler is null");
        this.eventSearchListHandler = handler;
    }
    public EventSearchList.EventSearchListHandler getEventSearchListHandler()
    {
        LogUtils.d("get EventSearchListHandler");
        if (eventSearchListHandler == null)
            LogUtils.d("eventSearchListHandler is null");

        return this.eventSearchListHandler;
    }

    public void setMultiViewLocalHandler(MultiView.LocalHandler handler)
    {
        LogUtils.d("setMultiViewLocalHandler");
        if (handler == null)
            LogUtils.d("handler is null");
        this.multiviewLocalHandler = handler;
    }
    public MultiView.LocalHandler getMultiViewLocalHandler()
    {
        LogUtils.d("get multiviewLOcalHandler");
        if (multiviewLocalHandler == null)
            LogUtils.d("multiviewLocalHandler is null");
        return this.multiviewLocalHandler;
    }

    /**
     * Stores the GCM registration id of this device.
     *
     */
    public void register(final Context context, String regId)
    {
        // The id is held only in a static field, so it is gone once the process ends.
        registrationId = regId;

    }

    /**
     * Clears the stored GCM registration id.
     */
    public void unregister(final Context context, String regId)
    {
        // Clears the id whichever id is passed.
        registrationId = null;
    }

    /**
     * Check internet connection
     * @return 當有網路 -> True , 沒有網路 -> False
     */
    public boolean isConnectingToInternet(){
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            // Returns true at the first network that reports CONNECTED. Returns false when the
            // service is unavailable, the array is null or nothing is connected.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public void displayMessageOnScreen(Context context, String message, EventItem eventItem){
        LogUtils.d("@@@@ displayMessageOnScreen");
        // Wakes the screen around the two broadcasts. ON_AFTER_RELEASE keeps it lit briefly after
        // the lock is released at the end.
        acquireWakeLock(getApplicationContext());
        Intent intent = new Intent("com.dorlarel.android.ap.mobilefocuspluses.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);

        Intent tintent = new Intent("com.dorlarel.android.ap.mobilefocuspluses.event_list_menu");
        Bundle bundle = new Bundle();
        // The second broadcast carries the refresh button's id, JustUpdateNotTotalRefresh set to
        // true, and the new EventItem.
        bundle.putInt("menu_item", R.id.refreshEventButton);
        bundle.putBoolean( "JustUpdateNotTotalRefresh", true);
        bundle.putSerializable("EventItem", eventItem);
        tintent.putExtras(bundle);
        context.sendBroadcast(tintent);
        releaseWakeLock();
    }

    public void acquireWakeLock(final Context context) {
        if (wakeLock != null) wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock =
                pm.newWakeLock(
                        (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE),"WakeLock");
        wakeLock.acquire();
    }
    public void releaseWakeLock() {
        if (wakeLock != null) wakeLock.release();
        wakeLock = null;
    }

    public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        String deviceName;
        // Avoids repeating the maker. Manufacturer "xyz" with model "xyz-10" gives "Xyz-10", while
        // model "A1" gives "Xyz A1".
        if (model.startsWith(manufacturer)) {
            deviceName = capitalize(model);
        } else {
            deviceName = capitalize(manufacturer) + " " + model;
        }
        try {
            // Each UTF-8 byte becomes one char, so ASCII names are unchanged but a non-ASCII char
            // becomes two or more. Both charsets always exist, so the catch is never reached.
            String s = new String( deviceName.getBytes("UTF-8"), "ISO-8859-1");
            deviceName = s;
        }  catch (UnsupportedEncodingException  e) { }
        return deviceName;
    }

    public String getDeviceID()
    {
        // Reads the platform ANDROID_ID and also stores it, together with the app name, in the
        // static fields.
        String deviceID = MobileDeviceID = Settings.Secure.getString(this.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        AppName = getString(R.string.app_name);
        return  deviceID;
    }

    private String capitalize(String s) {
        // Null or empty input gives "". Only the first character changes case.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
