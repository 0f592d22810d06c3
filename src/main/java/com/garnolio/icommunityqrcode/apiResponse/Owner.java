/*
 * Gson model of an owner reply: a message, a data object parsed as OwnerResult, and a separate
 * beach_data object parsed as BeachOwnerData.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Owner {

    @SerializedName("message")
    public String status;

    @SerializedName("data")
    public OwnerResult ownerResult;

    @SerializedName("beach_data")
    public BeachOwnerData beachOwner;
}
