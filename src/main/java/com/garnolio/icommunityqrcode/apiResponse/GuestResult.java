/*
 * Gson model of one guest pass: _id, code, invitee and inviter, unit id and name as flat keys, the
 * gate, and first_use stored as lastDateUsed.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class GuestResult {


    @SerializedName("invitee")
    public Invitee invitee;


    @SerializedName("_id")
    public String id;

    @SerializedName("inviter")
    public Inviter inviter;

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("unit_name")
    public String unitName;

    @SerializedName("gate")
    public String gateNumber;

    /**
     * Read as an int count here, not a boolean.
     */
    @SerializedName("used")
    public int usedNumber;

    @SerializedName("first_use")
    public String lastDateUsed;

    @SerializedName("code")
    public String code;
}
