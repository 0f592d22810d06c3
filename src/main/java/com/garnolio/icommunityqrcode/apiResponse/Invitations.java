/*
 * Gson model of an invitation list reply: the message text and the invites array of InvitationItem
 * entries.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Invitations {

    @SerializedName("message")
    public String status;

    @SerializedName("invites")
    public ArrayList<InvitationItem> invitations;
}
