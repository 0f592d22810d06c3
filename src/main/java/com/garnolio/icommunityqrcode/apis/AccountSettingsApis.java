/*
 * Static wrappers that turn each account call into an asynchronous Retrofit request on the
 * AccountSettings interface. None of them returns the server reply; it goes to the caller's
 * Callback instead. Each call builds a fresh service proxy from RetrofitHandler, and only
 * revokeToken also reads the stored access token itself.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.apis.ApisInterface.AccountSettings;
import com.garnolio.icommunityqrcode.models.RefreshToken;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.RetrofitHandler;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import retrofit.Callback;

public class AccountSettingsApis {

    /**
     * Login, revoke and refresh are built with createAuthService, while forgetPassword uses
     * createService.
     */
    public static void login(User user, Callback<UserData> callback) {
        RetrofitHandler.createAuthService(AccountSettings.class).login(user, callback);
    }

    public static void forgetPassword(User user, Callback<VerifyCode> callback) {
        RetrofitHandler.createService(AccountSettings.class).forgetPassword(user, callback);
    }

    public static void revokeToken(User user, Callback<VerifyCode> callback) {
        // The stored access token travels as the access_token query value, while the user object
        // goes in the request body.
        RetrofitHandler.createAuthService(AccountSettings.class).revokeToken(SharedPreferencesHelper.getUserAccessToken(), user, callback);
    }

    public static void refreshToken(RefreshToken refreshToken, Callback<User> callback) {
        RetrofitHandler.createAuthService(AccountSettings.class).refreshToken(refreshToken , callback);
    }
}
