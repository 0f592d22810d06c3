/*
 * Gson model of one beach invite, with its _id, code, unit, invitee and inviter. Here "used" is
 * read as a boolean, unlike in InvitationItem, and "uses" is an int count.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class BeachInvitationItem {

    @SerializedName("_id")
    public String id;

    @SerializedName("unit")
    public Unit unit;


    @SerializedName("invitee")
    public Invitee invitee;

    @SerializedName("inviter")
    public Inviter inviter;

    @SerializedName("used")
    public boolean isUsed;


    @SerializedName("code")
    public String code;


    @SerializedName("uses")
    public int numberOfUsage;
}
