/*
 * Gson model of a beach owner record with id, name, check_in, check_out, gate and date. All of
 * them are held as strings, so any time parsing falls to the code that reads them.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class BeachOwner {


    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("check_in")
    public String lastCheckIn;

    @SerializedName("check_out")
    public String checkout;

    @SerializedName("gate")
    public String lastGateScanned;

    @SerializedName("date")
    public String date;
}
