/*
 * Sends two server requests, one to revoke the login and one to reject a gate pass, and both use
 * the same recovery path: when a Retrofit 1 callback fails with HTTP 401, a token refresh through
 * Utils is tried and the request is sent again. logout sends the revoke request, wipes the stored
 * login data from the UserDataConf preferences file that SharedPreferencesHelper also uses, and
 * opens LoginScreen without waiting for the server. rejectGatePass is started from PopupHelper's
 * reject popup; it dismisses that popup on success and ends each attempt by calling the caller's
 * rejectCallBack.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.GatePass;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ApiUtils {

    /**
     * Without a network connection only a toast is shown: nothing is revoked, cleared or
     * navigated, so the user stays signed in.
     */
    public static void logout(Context context) {
        if (NetworkUtil.checkNetwork(context)) {
            // The revoke body is filled from preferences before they are cleared below, and the
            // callbacks reuse this same object, so a retry after a 401 still sends the email and
            // device token stored at logout time.
            User member = new User();
            member.setPlatform("android");
            member.setDevice_token(SharedPreferencesHelper.getDeviceToken());
            member.setEmail(SharedPreferencesHelper.getUserEmail());

            // The request runs asynchronously, so the clearing and navigation below happen before
            // its result arrives; success is ignored because the local logout does not depend on
            // it.
            AccountSettingsApis.revokeToken(member, new Callback<VerifyCode>() {
                @Override
                public void success(VerifyCode verifyCode, Response response) {
                    // do nothing
                }

                @Override
                public void failure(RetrofitError error) {

                    ApiErrorHandler.getHttpStatusCode(error, (Activity) context, context, false, false);

                    int httpStatusCode = ApiErrorHandler.getHttpStatusCode(error, (Activity) context, context, false, false);
                    // Only 401 leads to a token refresh and a second revoke; any other failure
                    // status stops after the error handler.
                    if (httpStatusCode == 401) {
                        new Utils(context).refreshToken(new Callback<User>() {
                            @Override
                            public void success(User loginResponse, Response response) {
                                AccountSettingsApis.revokeToken(member, new Callback<VerifyCode>() {
                                    @Override
                                    public void success(VerifyCode languages, Response response) {
                                        //Do nothing
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                        ApiErrorHandler.getHttpStatusCode(error, (Activity) context, context, false, false);

                                        // When the second revoke also fails, the user is told to
                                        // sign in again and LoginScreen opens two seconds later,
                                        // which gives the toast time to show.
                                        Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                        new Handler().postDelayed(() -> new Utils(context).navigateToLoginScreen(), 2000);
                                    }
                                });
                            }

                            @Override
                            public void failure(RetrofitError error) {

                                ApiErrorHandler.getHttpStatusCode(error, (Activity) context, context, false, false);
                            }
                        });

                    }
                }
            });

            //logout the app by clearing the stored data in the shared preferences.
            SharedPreferences preferences = context.getSharedPreferences("UserDataConf", Context.MODE_PRIVATE);
            // The keys bluetooth_device, app_type and app_local that SharedPreferencesHelper saves
            // are not in this list, so those values survive logout.
            preferences.edit().remove("access_token").apply();
            preferences.edit().remove("refresh_token").apply();
            preferences.edit().remove("gate_settings").apply();
            preferences.edit().remove("user_id").apply();
            preferences.edit().remove("community_id").apply();
            preferences.edit().remove("comm_settings").apply();
            preferences.edit().remove("device_connected").apply();
            preferences.edit().remove("gate_settings").apply();
            preferences.edit().remove("gate_action").apply();
            preferences.edit().remove("email").apply();
            preferences.edit().remove("device_token").apply();
            preferences.edit().remove("name").apply();
            preferences.edit().remove("gate_password").apply();
            preferences.edit().remove("gate_connection_settings").apply();
            preferences.edit().remove("gate_number").apply();
            preferences.edit().remove("gate_type").apply();
            preferences.edit().remove("communities").apply();
            preferences.edit().apply();

            Intent intent = new Intent(context, LoginScreen.class);
            // NEW_TASK lets the start succeed when context is an application or service context
            // rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            Toast.makeText(context, context.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the rejection with the note, pass id and user type. On success the popup is dismissed,
     * the caller is notified and the scanner screen opens; on a failure other than 401 the caller
     * is notified and the scanner opens, but popupWindow is left as it is.
     */
    static void rejectGatePass(String reasons, String id, String userType, PopupWindow popupWindow,
                               Activity activity, Context context, GatePassManager.ICallback callback) {

        GatePass gatePass = new GatePass();
        gatePass.setId(id);
        gatePass.setNote(reasons);
        gatePass.setUser_type(userType);

        com.garnolio.icommunityqrcode.apis.GatePass.rejectGatePass(gatePass, new Callback<ApiStatus>() {
            @Override
            public void success(ApiStatus status, Response response) {
                popupWindow.dismiss();
                callback.rejectCallBack();
                Utils.navigateToScannerScreen(context);
            }

            @Override
            public void failure(RetrofitError error) {

                // A 401 is retried, and the retry's result calls rejectCallBack.
                int httpStatusCode = ApiErrorHandler.getHttpStatusCode(error, activity, context, false, false);
                if (httpStatusCode == 401) {
                    // when the api returns an unauthorised error, refresh the access token
                    // and then retry the rejection

                    new Utils(context).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User loginResponse, Response response) {
                            // The retry calls this method again with identical arguments, so a
                            // second 401 followed by another successful refresh starts yet another
                            // attempt.
                            rejectGatePass(reasons, id, userType, popupWindow, activity, context, callback);

                        }

                        @Override
                        public void failure(RetrofitError error) {

                            // A refresh failure ends the attempt: the caller is notified first,
                            // then after two seconds the user goes to LoginScreen instead of the
                            // scanner screen.
                            callback.rejectCallBack();
                            Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(() -> new Utils(context).navigateToLoginScreen(), 2000);

                        }
                    });

                } else {
                    callback.rejectCallBack();
                    Utils.navigateToScannerScreen(context);
                }
            }
        });
    }
}
