package com.garnolio.icommunityqrcode.gcm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks that Google Play services, which issue the push token, are on the device. The activity
 * is taken for the caller's sake; no dialog is shown when they are missing.
 */
public class GCM {

    private static final String TAG = "GCM";
    private Context context;

    public GCM(Context context, Activity activity) {
        this.context = context;
    }

    public boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.i(TAG, "Google Play services not available: " + resultCode);
            return false;
        }
        return true;
    }
}
