/*
 * A narrower declaration of the /qr/code gate GET: it omits the used and comm_id values of the
 * GatePass version and reads the reply only as an ApiStatus.
 */
package com.garnolio.icommunityqrcode.apis.ApisInterface;

import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface Invitations {
        @GET("/qr/code")
        void openGateForGuests(@Query("access_token") String access_token, @Query("gate") String gate, @Query("code") String code,
                               @Query("passengers_number") String passengersNumber, @Query("note") String note,
                               @Query("car_number") String carNumber, Callback<ApiStatus> callback);
}
