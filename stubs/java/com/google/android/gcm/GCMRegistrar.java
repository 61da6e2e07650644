/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of Google's GCM client library (gcm.jar from the
 * SDK extras; no registry serves it). Instead of asking the push service, register() hands out a
 * random registration id, keeps it in SharedPreferences and delivers the REGISTRATION intent to
 * <package>.GCMIntentService itself.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stored registration id, "" when there is none. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = UUID.randomUUID().toString();
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, regId);
        context.startService(toService(context, intent));
    }

    static void clearRegistrationId(Context context) {
        getPreferences(context).edit().remove(PROPERTY_REG_ID).commit();
    }

    /** Addresses the intent to the app's GCMIntentService. */
    static Intent toService(Context context, Intent intent) {
        return intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
