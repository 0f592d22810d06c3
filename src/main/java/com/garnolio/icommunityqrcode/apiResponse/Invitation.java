/*
 * Gson model of the invitation in VerifyCode's data: invitee, inviter, flat unit_id and unit_name
 * keys, and "used" read as an int.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Invitation {


    @SerializedName("invitee")
    public Invitee invitee;


    @SerializedName("inviter")
    public Inviter inviter;

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("unit_name")
    public String unitName;


    @SerializedName("used")
    public int usageNumber;

}
