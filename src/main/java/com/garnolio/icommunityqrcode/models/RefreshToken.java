/*
 * Fields of a token refresh request, filled only through setters. With no getters, the values
 * reach the server only through reflection-based serialisation, which uses the field names as the
 * JSON keys. Renaming a field therefore changes the key the server receives.
 */
package com.garnolio.icommunityqrcode.models;

/**
 * Request body that trades the saved refresh token for a new access token.
 */
public class RefreshToken {

    private String client_id;
    private String client_secret;
    private String grant_type;
    private String refresh_token;
    private String device_token;
    private String platform;

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
