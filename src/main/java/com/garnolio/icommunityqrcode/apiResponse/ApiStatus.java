/*
 * Gson model that reads only a reply's "message" key, into status.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class ApiStatus {

    @SerializedName("message")
    public String status;
}
