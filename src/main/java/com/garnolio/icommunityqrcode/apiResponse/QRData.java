/*
 * Gson model of the values a QR payload carries, such as its code, creation time, user type, and
 * community and outlet ids.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

public class QRData {


    /**
     * Both "id" and "_id" keys are mapped, to different fields, so the two can hold different
     * values.
     */
    @SerializedName("id")
    public String invitationId;

    @SerializedName("code")
    public String code;


    @SerializedName("creation_time")
    public String timestamp;

    @SerializedName("type_user")
    public String userType;


    @SerializedName("cid")
    public String communityId;

    @SerializedName("outlet_id")
    public String outletId;

    @SerializedName("_id")
    public String id;

}
