/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of Google's GCM client library (gcm.jar;
 * no registry serves it): passes the push intents (REGISTRATION, RECEIVE) on to
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(GCMRegistrar.toService(context, new Intent(intent)));
    }
}
