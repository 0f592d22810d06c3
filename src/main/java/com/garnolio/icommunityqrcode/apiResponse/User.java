package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

/**
 * The owner inside an owner scan result. image is the file name under image_base_url.
 */
public class User {

    @SerializedName("name")
    public String name;

    @SerializedName("image")
    public String image;
}
