/*
 * Gson model of a reply holding a message and a data object parsed as a BeachInvitation.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class BeachGuest {

    @SerializedName("data")
    public BeachInvitation beachInvitation;

    @SerializedName("message")
    public String message;



}
