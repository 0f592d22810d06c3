/*
 * Retrofit declarations for the account endpoints; each method is asynchronous, returns void and
 * reports its result through its Callback.
 */
package com.garnolio.icommunityqrcode.apis.ApisInterface;

import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.models.RefreshToken;
import com.garnolio.icommunityqrcode.models.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface AccountSettings {
    @POST("/auth/token")
    void login(@Body User user, Callback<UserData> callback);

    /**
     * Shares the /auth/token path and POST method with login; only the body type and the reply
     * type, User instead of UserData, tell the two calls apart.
     */
    @POST("/auth/token")
    void refreshToken(@Body RefreshToken refreshToken, Callback<User> callback);

    @POST("/auth/revoke")
    void revokeToken(@Query("access_token") String access_token, @Body User user, Callback<VerifyCode> callback);

    @POST("/forget/password")
    void forgetPassword(@Body User user, Callback<VerifyCode> callback);

}
