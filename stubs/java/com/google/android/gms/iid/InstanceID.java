/*
 * Stand-in for Google Play services' InstanceID (a host program, not served here): a random token
 * is made the first time one is asked for a sender and scope, and kept in this stand-in's own
 * private preferences, so it stays the same for the install. Fails as the service would when
 * Play services are missing.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
            throw new IOException("MISSING_INSTANCEID_SERVICE");
        SharedPreferences prefs = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(key, token).commit();
        }
        return token;
    }
}
