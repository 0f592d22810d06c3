/*
 * Gson model of one entry in the invites array of Invitations: _id, code, flat unit keys, invitee
 * and inviter.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class InvitationItem {

    @SerializedName("_id")
    public String id;

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("unit_name")
    public String unitName;


    @SerializedName("invitee")
    public Invitee invitee;

    @SerializedName("inviter")
    public Inviter inviter;

    /**
     * Named isUsed but typed int, so a JSON number fills it; EntryPassListAdapter treats any value
     * above 0 as used.
     */
    @SerializedName("used")
    public int isUsed;


    @SerializedName("code")
    public String code;
}
