/*
 * Wraps the private UserDataConf preferences file behind static getters and setters for login
 * tokens, user details, gate settings and app options. The constructor fills the static prefs and
 * editor fields that every static method uses, so an instance must be created with a working
 * context before any of them is called; later instances just replace both fields. Writes go
 * through apply(), which updates memory at once and saves to disk in the background.
 * ApiUtils.logout clears most of these keys by name from the same file.
 */
package com.garnolio.icommunityqrcode.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SharedPreferencesHelper {

    /**
     * This must match the file name that ApiUtils.logout clears.
     */
    private static final String PREF_NAME = "UserDataConf";
    private static final int MODE = Context.MODE_PRIVATE;
    private Context context;
    /**
     * Every setter shares one editor, and each setter applies its own change right away, so no
     * edit is left waiting for a later call.
     */
    static SharedPreferences.Editor editor;
    static SharedPreferences prefs;

    public SharedPreferencesHelper(Context context) {
        this.context = context;
        try {

            // If getSharedPreferences throws, the exception is only printed and the static fields
            // keep their previous values, which are null before the first successful construction.
            editor = context.getSharedPreferences(PREF_NAME, MODE).edit();
            prefs = context.getSharedPreferences(PREF_NAME, MODE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static void saveGateSettings(int status) {
        editor.putInt("gate_settings", status);
        editor.apply();
    }

    public static int getGateSettings() {
        // Zero is returned when nothing was saved.
        return prefs.getInt("gate_settings", 0);
    }

    public static void saveGateAction(int status) {
        editor.putInt("gate_action", status);
        editor.apply();
    }

    public static int gateAction() {
        return prefs.getInt("gate_action", 0);
    }

    public static void setDeviceDisConnected(boolean status) {
        editor.putBoolean("device_connected", status);
        editor.apply();

    }

    public static boolean isDeviceDisConnected() {
        return prefs.getBoolean("device_connected", false);
    }

    public static void saveUserAccessToken(String token) {
        editor.putString("access_token", token);
        editor.apply();
    }

    public static String getUserAccessToken() {
        // A missing string comes back as an empty string, not null, so callers test for emptiness.
        return prefs.getString("access_token", "");
    }

    public static void saveUserEmail(String email) {
        editor.putString("email", email);
        editor.apply();
    }

    public static String getUserEmail() {
        return prefs.getString("email", "");
    }

    public static void saveDeviceToken(String deviceToken) {
        editor.putString("device_token", deviceToken);
        editor.apply();
    }

    public static String getDeviceToken() {
        return prefs.getString("device_token", "");
    }

    public static void saveUsername(String userName) {
        editor.putString("name", userName);
        editor.apply();
    }

    public static String getUserName() {
        return prefs.getString("name", "");
    }

    public static void saveUserId(String userId) {
        editor.putString("user_id", userId);
        editor.apply();
    }

    public static String getCommunityId() {
        return prefs.getString("community_id", "");
    }

    public static void saveCommunityId(String communityId) {
        editor.putString("community_id", communityId);
        editor.apply();
    }

    public static String getSelectedBluetoothDevice() {
        return prefs.getString("bluetooth_device", "");
    }

    public static void saveSelectedBluetoothDevice(String name) {
        editor.putString("bluetooth_device", name);
        editor.apply();
    }

    public static void saveRefreshToken(String refreshToken) {
        editor.putString(Constants.REFRESH_TOKEN, refreshToken);
        editor.apply();
    }

    public static void saveGatePassword(String gatePassword) {
        editor.putString("gate_password", gatePassword);
        editor.apply();
    }

    public static String getGatePassword() {
        return prefs.getString("gate_password", "");
    }

    /**
     * Only classes in this utility package can call this setter, while isRemote is public;
     * PopupHelper, for example, reads it before sending a close command.
     */
    static void setRemoteConnection(boolean isRemote) {
        editor.putBoolean("gate_connection_settings", isRemote);
        editor.apply();

    }

    public static boolean isRemote() {
        return prefs.getBoolean("gate_connection_settings", false);
    }

    static void saveGateNumber(String gateNumber) {
        editor.putString("gate_number", gateNumber);
        editor.apply();
    }

    public static String getGateNumber() {
        return prefs.getString("gate_number", "");
    }

    static void saveGateType(String gateType) {
        editor.putString("gate_type", gateType);
        editor.apply();
    }

    public static String getGateType() {
        return prefs.getString("gate_type", "");
    }

    static void saveAppType(String appType) {
        editor.putString("app_type", appType);
        editor.apply();
    }

    public static String getAppType() {
        return prefs.getString("app_type", "");
    }

    public static void saveAppLocal(String appLocale) {
        editor.putString("app_local", appLocale);
        editor.apply();
    }

    public static String getDefaultLanguage() {
        // Unlike the other string getters, the language falls back to ar when no locale was saved.
        return prefs.getString("app_local", "ar");
    }

    public static String getRefreshToken() {
        return prefs.getString(Constants.REFRESH_TOKEN, "");
    }

    /**
     * Joins the list with a comma after each item, so [a, b] is stored as a,b, with a trailing
     * comma, and an empty list is stored as an empty string. An item that contains a comma cannot
     * be told apart from two items when the string is split later.
     */
    public static void saveCommunitiesArray(ArrayList<String> communities) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < communities.size(); i++) {
            sb.append(communities.get(i));
            sb.append(",");// delimiter
        }
        editor.putString("communities", sb.toString());
        editor.apply();
    }

    /**
     * Returns the raw joined string; splitting it is left to the caller.
     */
    public static String getCommunities() {
        return prefs.getString("communities", "");
    }
}
