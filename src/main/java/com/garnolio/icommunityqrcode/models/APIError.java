package com.garnolio.icommunityqrcode.models;

import com.google.gson.annotations.SerializedName;

/**
 * JSON body of a refused request, e.g. {"message": "..."}.
 */
public class APIError {

    @SerializedName("message")
    public String message;
}
