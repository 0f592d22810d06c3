/*
 * Stand-in for Google Play services' GoogleCloudMessaging (a host program, not served here): only
 * the token scope that RegistrationIntentService asks for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
