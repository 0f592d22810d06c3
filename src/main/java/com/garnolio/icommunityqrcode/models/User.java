/*
 * The full constructor fills the sign-in set of fields, while the setters let the other requests
 * fill only what they need and leave the rest null.
 */
package com.garnolio.icommunityqrcode.models;

/**
 * Request body of sign-in, sign-out and forgotten password. Gson sends the field names as written.
 */
public class User {

    private String client_id;
    private String password;
    private String username;
    private String grant_type;
    private String device_token;
    private String platform;
    /**
     * The six-argument constructor does not set email, so only setEmail fills it.
     */
    private String email;

    public User() {
    }

    /**
     * password precedes username; both are Strings, so swapping them still compiles.
     */
    public User(String client_id, String password, String username, String grant_type, String device_token, String platform) {
        this.client_id = client_id;
        this.password = password;
        this.username = username;
        this.grant_type = grant_type;
        this.device_token = device_token;
        this.platform = platform;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
