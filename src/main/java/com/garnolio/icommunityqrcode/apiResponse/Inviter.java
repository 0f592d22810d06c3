/*
 * Gson target for an inviter object; its "name" key fills name.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class Inviter {

    @SerializedName("name")
    public String name;
}
