/*
 * Retrofit declarations for the guard-side gate and beach calls, used through the static wrappers
 * in apis.GatePass, which supply the stored access token as the first argument. Most values go as
 * query strings; the reject and password calls instead send a models.GatePass body. Every method
 * is asynchronous and delivers its typed reply through the trailing Callback.
 */
package com.garnolio.icommunityqrcode.apis.ApisInterface;

import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.apiResponse.BeachGuest;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.Owner;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.RestMethod;

public interface GatePass {
    /**
     * The same /qr/code GET path is also declared in Verify and Invitations, with fewer query
     * values and other reply types.
     */
    @GET("/qr/code")
    void openGateForGuests(@Query("access_token") String access_token, @Query("gate") String gate, @Query("code") String code,
                           @Query("passengers_number") String passengersNumber, @Query("note") String note,
                           @Query("car_number") String carNumber, @Query("used") String used, @Query("comm_id") String commId, Callback<Guest> callback);

    @GET("/beach")
    void openBeachForGuests(@Query("access_token") String access_token, @Query("id") String id, @Query("gate") String gate,
                            @Query("flag") String flag, @Query("comm_id") String commId, Callback<BeachGuest> callback);

    /**
     * Unlike the other gate calls, passengers_number is an int here rather than a String, so it is
     * always sent as a number.
     */
    @GET("/outlet/verifyQr")
    void openGateForOutletUsers(@Query("access_token") String access_token, @Query("gate") String gate,
                                @Query("invitation_id") String invitationId, @Query("passengers_number") int passengersNumber,
                                @Query("note") String note, @Query("car_number") String carNumber, Callback<Outlet> callback);

    @GET("/qr/verifyowner")
    void openGateForOwners(@Query("access_token") String access_token, @Query("gate") String gate, @Query("id") String id, @Query("flag") String flag,
                           @Query("user_type") String userType, @Query("pass_type") String passType,
                           @Query("creation_time") String creationTime, @Query("car_number") String carNumber,
                           @Query("passengers_number") String passengersNumber, @Query("comm_id") String commId, Callback<Owner> callback);

    /**
     * The body type is written fully qualified because the simple name GatePass inside this
     * interface refers to the interface itself.
     */
    @POST("/gate/reject")
    void rejectGatePass(@Query("access_token") String access_token, @Body com.garnolio.icommunityqrcode.models.GatePass gatePass, Callback<ApiStatus> callback);

    @POST("/gate/gatePassword")
    void verifyGatePassword(@Query("access_token") String access_token, @Body com.garnolio.icommunityqrcode.models.GatePass gatePass, Callback<ApiStatus> callback);

    @GET("/gate/getInvitationsGuard")
    void gateInvitations(@Query("access_token") String access_token, @Query("unit_name") String unitName, @Query("get_used") boolean getUsed
            , Callback<com.garnolio.icommunityqrcode.apiResponse.Invitations> callback);

    /**
     * A method annotation that, through Retrofit's RestMethod meta-annotation, makes the annotated
     * call an HTTP DELETE that still carries a request body; value holds the relative path, as
     * with GET or POST.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @RestMethod(value = "DELETE", hasBody = true)
    public @interface MOD_DELETE {
        String value();
    }
}
