/*
 * Runs on the IntentService worker thread. It fetches a push token from InstanceID for SENDER_ID
 * and stores it through SharedPreferencesHelper. It then records the outcome in the default
 * preferences and finally broadcasts locally.
 */
package com.garnolio.icommunityqrcode.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets the push token and saves it as the device token that login sends. "registrationComplete"
 * is broadcast whether or not a token was had; "sentTokenToServer" tells which.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String SENDER_ID = "icommunity-gate";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // A blocking network call, allowed here because onHandleIntent runs off the main
            // thread; only IOException is caught.
            String token = InstanceID.getInstance(this).getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            SharedPreferencesHelper.saveDeviceToken(token);
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to get the push token", e);
            // On failure the previously saved device token is left as it was.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
