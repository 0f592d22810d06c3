/*
 * Receives the scanner broadcast sent by SocketsManager, decrypts its JSON payload and opens the
 * scan result screen for the QR data inside.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.apiResponse.ReceivedSocketsData;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.utility.Utils;

public class QRCodeScannedBroadCaseReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Gson gson = new GsonBuilder().create();
        ReceivedSocketsData receivedSocketsData;
        try {
            // The payload is decrypted twice: first the whole extra into ReceivedSocketsData JSON,
            // then its qrData field in setUserData; any failure at either step is only logged.
            receivedSocketsData = gson.fromJson(new String(new CipherDecryption().decrypt(intent.getStringExtra("sockets scanned data")), "UTF-8"), ReceivedSocketsData.class);

            if (receivedSocketsData.qrData != null) {
                setUserData(context, receivedSocketsData.qrData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUserData(Context context, String qrData) {

        // The literal text "null" is skipped without navigating, just as a missing field is
        // skipped by the caller.
        if (!qrData.equals("null")) {
            try {
                String decryptedData = new String(new CipherDecryption().decrypt(qrData), "UTF-8");
                // Backslashes, such as JSON escape marks, are stripped before the text goes to the
                // result screen.
                Utils.navigateToScanResultScreen(decryptedData.replace("\\", ""), context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
