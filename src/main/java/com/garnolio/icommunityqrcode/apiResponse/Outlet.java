/*
 * Gson model of an outlet reply: the message text and its invitation object, parsed as an
 * OutletUser.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Outlet {

    @SerializedName("message")
    public String status;

    @SerializedName("invitation")
    public OutletUser outletUser;
}
