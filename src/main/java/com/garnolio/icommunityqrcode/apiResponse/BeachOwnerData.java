/*
 * Gson model nested under Owner's beach_data key, grouping a BeachOwner, its Unit, an image string
 * and the record's _id.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class BeachOwnerData {

    @SerializedName("owner")
    public BeachOwner beachOwner;

    @SerializedName("unit")
    public Unit unit;

    @SerializedName("image")
    public String image;


    @SerializedName("_id")
    public String invitationId;

}
