/*
 * Gson model of an outlet invitation: _id, inviter and invitee, int counts for guests_number and
 * used_number, and start_date kept as the string invitationDate.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class OutletUser {


    @SerializedName("_id")
    public String id;

    @SerializedName("inviter")
    public Inviter inviter;


    @SerializedName("invitee")
    public Invitee invitee;

    @SerializedName("guests_number")
    public int guestsNumber;

    @SerializedName("used_number")
    public int numberOfUsage;

    @SerializedName("start_date")
    public String invitationDate;

    /**
     * Held as a string, even though the name suggests a number.
     */
    @SerializedName("reservation_number")
    public String reservationNumber;
}
