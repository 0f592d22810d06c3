/*
 * Gson model of a code verification reply: a message, an error_description, and the data object
 * parsed as an Invitation.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class VerifyCode {

    @SerializedName("message")
    public String message;

    @SerializedName("data")
    public Invitation invitation;

    @SerializedName("error_description")
    public String description;
}
