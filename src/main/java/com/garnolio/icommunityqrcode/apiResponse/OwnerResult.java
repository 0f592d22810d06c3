/*
 * Gson model of an owner record: _id stored as identityId, a User and a Unit object, and the last
 * gate and check_in strings.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class OwnerResult {

    @SerializedName("_id")
    public String identityId;

    @SerializedName("user")
    public User user;

    @SerializedName("unit")
    public Unit unit;

    @SerializedName("gate")
    public String lastGateScanned;


    @SerializedName("check_in")
    public String lastCheckIn;

}
