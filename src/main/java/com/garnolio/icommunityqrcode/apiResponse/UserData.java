/*
 * Gson model of an account reply. It holds a message, access and refresh tokens, the current
 * community id with its settings and the list of communities, gate options, the app type and a
 * remote flag, and the member's id, name and email.
 */
package com.garnolio.icommunityqrcode.apiResponse;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UserData {

    @SerializedName("message")
    public String message;

    @SerializedName("access_token")
    public String accessToken;

    @SerializedName("refresh_token")
    public String refreshToken;

    @SerializedName("community_id")
    public String communityId;

    /**
     * community_settings and gate_action both arrive as ints.
     */
    @SerializedName("community_settings")
    public int comm_settings;

    @SerializedName("gate_action")
    public int gateAction;

    @SerializedName("communities")
    public ArrayList<String> communities;

    @SerializedName("gate_type")
    public String gateType;

    @SerializedName("type")
    public String appType;


    /**
     * Filled from a JSON boolean; it stays false when the key is absent.
     */
    @SerializedName("remote")
    public boolean isRemote;


    @SerializedName("member_id")
    public String member_id;

    /**
     * Unlike the other snake_case keys, this JSON key is camelCase.
     */
    @SerializedName("gatePassword")
    public String gatePassword;

    @SerializedName("name")
    public String name;

    @SerializedName("email")
    public String email;
}
