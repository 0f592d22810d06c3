/*
 * Static wrappers over the Verify interface that prepend the stored access token to each lookup
 * and leave the reply to the caller's Callback. Each call creates a new service through
 * RetrofitHandler.createService, and this class holds no state of its own.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.apis.ApisInterface.Verify;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.RetrofitHandler;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import retrofit.Callback;

public class VerifyQR {

    public static void verifyCode(String invitationCode, Callback<VerifyCode> callback) {
        RetrofitHandler.createService(Verify.class).verify(SharedPreferencesHelper.getUserAccessToken()
                , invitationCode, callback);
    }

    public static void sendInviteDetails(User user, Callback<VerifyCode> callback) {
        RetrofitHandler.createService(Verify.class).sendInviteDetails(SharedPreferencesHelper.getUserAccessToken(), user, callback);
    }

    public static void ownerData(String qrCode, String creationTime, String commId, Callback<Owner> callback) {
        // The wrapper takes creationTime before commId, but the interface wants comm_id first, so
        // the two are swapped when forwarded; qrCode becomes the id query value.
        RetrofitHandler.createService(Verify.class).ownerData(SharedPreferencesHelper.getUserAccessToken(), qrCode, commId, creationTime
                , callback);
    }

    public static void guestData(String qrCode, String commId, Callback<Guest> callback) {
        RetrofitHandler.createService(Verify.class).guestData(SharedPreferencesHelper.getUserAccessToken(), qrCode, commId, callback);
    }

    public static void outletData(String code, String outletId, Callback<Outlet> callback) {
        // The code goes out as the code query value and outletId as outlet_id, in the same order
        // the caller gave them.
        RetrofitHandler.createService(Verify.class).outletData(SharedPreferencesHelper.getUserAccessToken(), code, outletId, callback);
    }

}
