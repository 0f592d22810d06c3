/*
 * Static entry points for the guard's gate actions. Each fills in the access token from
 * SharedPreferencesHelper, and for the beach call also the community id, then forwards to the
 * ApisInterface.GatePass declarations. Each call builds a new service proxy through
 * RetrofitHandler.createService and returns at once; the reply arrives later in the supplied
 * Callback. Callers pass values in the wrapper's own order, which is not always the interface's
 * order, so each forward maps them by position.
 */
package com.garnolio.icommunityqrcode.apis;

import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.apiResponse.BeachGuest;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Invitations;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.retrofit.RetrofitHandler;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import retrofit.Callback;

public class GatePass {

    public static void openGateForGuests(String code, String gate, String passengersNumber, String note, String carNumber, String used,
                                         String commId, Callback<Guest> callback) {
        // The ApisInterface type is fully qualified because this class shares the simple name
        // GatePass. Code and gate swap places when forwarded, since the interface expects gate
        // first.
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).openGateForGuests(SharedPreferencesHelper.getUserAccessToken()
                , gate, code, passengersNumber, note, carNumber, used, commId, callback);
    }

    public static void openBeachForGuests(String id, String gate, String flag, Callback<BeachGuest> callback) {
        // Unlike openGateForGuests and openGateForOwners, the community id is not a parameter
        // here; it is read from stored preferences at call time.
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).openBeachForGuests(SharedPreferencesHelper.getUserAccessToken()
                , id, gate, flag, SharedPreferencesHelper.getCommunityId(), callback);
    }

    public static void openGateForOutletUser(String invitationId, String gate, int passengersNumber, String note, String carNumber,
                                             Callback<Outlet> callback) {
        // As with the guest call, invitationId and gate swap places so that gate comes first in
        // the interface.
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).openGateForOutletUsers(SharedPreferencesHelper.getUserAccessToken()
                , gate, invitationId, passengersNumber, note, carNumber, callback);
    }

    public static void openGateForOwners(String id, String gate, String flag, String userType, String passType,
                                         String creationTime, String carNumber, String passengersNumber, String commId, Callback<Owner> callback) {
        // The id and gate values also swap places here; the remaining values keep the interface
        // order.
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).openGateForOwners(SharedPreferencesHelper.getUserAccessToken()
                , gate, id, flag, userType, passType, creationTime, carNumber, passengersNumber, commId, callback);
    }

    public static void rejectGatePass(com.garnolio.icommunityqrcode.models.GatePass gatePass, Callback<ApiStatus> callback) {
        // The models.GatePass object is sent as the request body, with only the token added as a
        // query value.
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).rejectGatePass(SharedPreferencesHelper.getUserAccessToken(), gatePass, callback);
    }

    public static void verifyGatePassword(com.garnolio.icommunityqrcode.models.GatePass gatePass, Callback<ApiStatus> callback) {
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).verifyGatePassword(SharedPreferencesHelper.getUserAccessToken(), gatePass, callback);
    }

    public static void gateInvitations(String unitName, boolean getUsed, Callback<Invitations> callback) {
        RetrofitHandler.createService(com.garnolio.icommunityqrcode.apis.ApisInterface.GatePass.class).gateInvitations(SharedPreferencesHelper.getUserAccessToken(), unitName, getUsed, callback);
    }
}
