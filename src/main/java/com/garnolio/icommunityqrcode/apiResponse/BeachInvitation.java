/*
 * Gson model of a beach invitation: its _id, its unit, and the invites array as
 * BeachInvitationItem entries. Gson leaves a field null when its key is absent.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BeachInvitation {

    @SerializedName("invites")
    public ArrayList<BeachInvitationItem> beachInvitationItems;

    @SerializedName("unit")
    public Unit unit;


    @SerializedName("_id")
    public String invitationId;
}
