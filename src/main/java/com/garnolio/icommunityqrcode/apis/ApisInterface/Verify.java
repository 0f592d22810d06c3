/*
 * Retrofit declarations for looking up what a scanned code stands for. Each method takes the
 * access token as its first query value and answers asynchronously through a Callback.
 */
package com.garnolio.icommunityqrcode.apis.ApisInterface;

import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.models.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Query;

public interface Verify {

    @GET("/qr/info")
    void guestData(@Query("access_token") String accessToken, @Query("id") String id, @Query("comm_id") String commId, Callback<Guest> callback);

    @GET("/qr/ownerinfo")
    void ownerData(@Query("access_token") String access_token, @Query("id") String id,
                   @Query("comm_id") String commId, @Query("creation_time") String creationTime, Callback<Owner> callback);

    @GET("/outlet/qrInfo")
    void outletData(@Query("access_token") String access_token, @Query("code") String code,
                    @Query("outlet_id") String outletId, Callback<Outlet> callback);

    /**
     * PUT and GET share the /qr/code path: the PUT sends invite details as a User body, while the
     * GET passes only the invitation code; the gate-opening GET in GatePass adds more query values
     * to that path.
     */
    @PUT("/qr/code")
    void sendInviteDetails(@Query("access_token") String access_token, @Body User user, Callback<VerifyCode> callback);

    @GET("/qr/code")
    void verify(@Query("access_token") String access_token, @Query("code") String invitationCode, Callback<VerifyCode> callback);

}
