/*
 * Gson model of a unit with unit_id and unit_name strings, reused by several reply models.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Unit {

    @SerializedName("unit_id")
    public String unitId;

    @SerializedName("unit_name")
    public String unitName;
}
