/*
 * Gson model of the invitee object shared by several replies, with name, pass_type and remarks
 * strings.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Invitee {


    @SerializedName("name")
    public String name;

    @SerializedName("pass_type")
    public String passType;

    @SerializedName("remarks")
    public String remarks;
}
