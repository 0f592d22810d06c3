/*
 * Gson model of a reply holding the message text and a data object parsed as a GuestResult.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Guest {


    @SerializedName("data")
    public GuestResult guestResult;

    @SerializedName("message")
    public String status;

}
