/*
 * Reports connectivity in two ways: checkNetwork answers on demand from the active network, and
 * StatusSender turns each connectivity change into a broadcast carrying a text status.
 */
package com.garnolio.icommunityqrcode.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean checkNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network, or one still connecting, counts as offline.
        return network != null && network.isConnected();
    }

    /**
     * Registered by the Application for connectivity changes: tells the screens the active
     * network's status in the "my-event" broadcast they listen for.
     */
    public static class StatusSender extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // This text is also kept for a connected network that is neither Wi-Fi nor mobile,
            // such as Ethernet.
            String status = "Not connected to Internet";
            if (network != null && network.isConnected()) {
                if (network.getType() == ConnectivityManager.TYPE_WIFI) status = "Wifi enabled";
                else if (network.getType() == ConnectivityManager.TYPE_MOBILE) status = "Mobile data enabled";
            }
            // Sent with context.sendBroadcast, so receivers register through a Context rather than
            // LocalBroadcastManager.
            context.sendBroadcast(new Intent("my-event").putExtra("InternetStatus", status));
        }
    }
}
