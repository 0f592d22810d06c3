/*
 * Gson model that holds only the _id key of a comment entry.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class CommentItem {

    @SerializedName("_id")
    public String id;
}
