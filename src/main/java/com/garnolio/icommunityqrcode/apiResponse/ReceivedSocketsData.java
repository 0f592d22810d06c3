/*
 * Gson model of a socket message: a status string, and qr_data kept as a plain string.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class ReceivedSocketsData {

    @SerializedName("status")
    public String connectionStatus;

    @SerializedName("qr_data")
    public String qrData;
}
