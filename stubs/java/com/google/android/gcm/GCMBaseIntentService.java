/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService of Google's GCM client library (gcm.jar;
 * no registry serves it): turns a REGISTRATION intent into onRegistered (or, when the push service
 * reports the app "unregistered", clears the stored id and calls onUnregistered) and a RECEIVE intent
 * into onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())
                && intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
            GCMRegistrar.clearRegistrationId(context);
            onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        }
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected abstract void onError(Context context, String errorId);

    /** Returns true to let the registration be retried. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
