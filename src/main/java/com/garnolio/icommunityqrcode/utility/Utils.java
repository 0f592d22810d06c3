/*
 * Holds helpers shared across screens: checking an email with a toast on failure, storing a login
 * response, refreshing the access token, routing a scanned QR payload to the screen for its user
 * type, and a three-step logout dialog chain. Instance methods use the Context given at
 * construction. The handler field is set by navigateToScannerAfterTime and read by
 * releaseHandlerResources, so the latter does nothing until the former has run. Each logout dialog
 * is opened from the previous one's positive button, and the last one ends in ApiUtils.logout. The
 * static navigation helpers add FLAG_ACTIVITY_NEW_TASK so that a context other than an Activity
 * can start screens.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.GuestScreen;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.OutletScreen;
import com.garnolio.icommunityqrcode.activities.OwnerScreen;
import com.garnolio.icommunityqrcode.activities.ScannerScreen;
import com.garnolio.icommunityqrcode.activities.ScanningErrorScreen;
import com.garnolio.icommunityqrcode.apiResponse.QRData;
import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.models.RefreshToken;
import com.garnolio.icommunityqrcode.models.User;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Utils {
    /**
     * Replaced on each navigateToScannerAfterTime call, so releaseHandlerResources only reaches
     * the most recent one.
     */
    Handler handler;
    private Context context;

    public Utils(Context context) {
        this.context = context;
    }


    public boolean isEmailValid(String email) {
        boolean isValid = false;
        if (Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            isValid = true;
        } else {
            Toast.makeText(context, context.getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }


    public void navigateToLoginScreen() {
        ApiUtils.logout(context);
    }


    /**
     * Each value is written separately. If one write throws, the earlier writes stay, the later
     * ones are skipped, and a toast is shown instead of the exception reaching the caller.
     * userData.name is stored both as the username and as the gate number.
     */
    public void saveUserData(UserData userData, String userEmail) {

        try {
            String accessToken = userData.accessToken;
            String refreshToken = userData.refreshToken;

            SharedPreferencesHelper.saveUsername(userData.name);
            SharedPreferencesHelper.saveUserAccessToken(accessToken);
            SharedPreferencesHelper.saveRefreshToken(refreshToken);
            SharedPreferencesHelper.saveUserEmail(userEmail);
            SharedPreferencesHelper.saveCommunityId(userData.communityId);
            SharedPreferencesHelper.saveUserId(userData.member_id);
            SharedPreferencesHelper.saveGatePassword(userData.gatePassword);
            SharedPreferencesHelper.saveGateSettings(userData.comm_settings);
            SharedPreferencesHelper.saveGateNumber(userData.name);
            SharedPreferencesHelper.setRemoteConnection(userData.isRemote);
            SharedPreferencesHelper.saveGateAction(userData.gateAction);
            SharedPreferencesHelper.saveGateType(userData.gateType);
            SharedPreferencesHelper.saveAppType(userData.appType);

            // When communities is null, nothing is written here, so any earlier stored list is
            // left in place.
            if (userData.communities != null) {
                SharedPreferencesHelper.saveCommunitiesArray(userData.communities);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request is built from the stored refresh token and device token, so those must have been
     * saved earlier, for example by saveUserData.
     */
    public void refreshToken(Callback<User> callback) {
        RefreshToken refreshToken = new RefreshToken();
        refreshToken.setClient_id("YOUR_CLIENT_ID");
        refreshToken.setClient_secret("YOUR_CLIENT_SECRET");
        refreshToken.setGrant_type(Constants.REFRESH_TOKEN);
        refreshToken.setRefresh_token(SharedPreferencesHelper.getRefreshToken());
        refreshToken.setDevice_token(SharedPreferencesHelper.getDeviceToken());
        refreshToken.setPlatform(Constants.ANDROID_PLATFORM);

        // The caller's callback always runs first. On failure this then shows a toast and logs out
        // 2 seconds later.
        AccountSettingsApis.refreshToken(refreshToken, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                callback.success(user, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
                Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                // new Handler() binds to the calling thread's Looper, so this callback has to
                // arrive on a thread that has one.
                new Handler().postDelayed(() -> navigateToLoginScreen(), 2000);
            }
        });
    }

    public static void navigateToScannerScreen(Context context) {
        Intent intent = new Intent(context, ScannerScreen.class);
        // CLEAR_TOP brings back an existing scanner instance and closes the activities above it
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void navigateToLauncherScreen(Context context) {
        Intent launcherScreen = new Intent(context, LauncherScreen.class);
        launcherScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launcherScreen);
    }

    /**
     * The Handler is created inside runOnUiThread so that it binds to the main Looper. The delay
     * comes from an integer resource and is passed to postDelayed as milliseconds.
     */
    public void navigateToScannerAfterTime(Activity activity) {
        activity.runOnUiThread(() ->
        {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    navigateToScannerScreen(activity);
                }
            }, activity.getResources().getInteger(R.integer.number_of_seconds_before_scanning));
        });
    }

    // Drops the pending delayed navigation to the scanner
    public void releaseHandlerResources() {
        // Returns early when no delayed navigation has been scheduled on this instance.
        if (handler == null) {
            return;
        }
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, 2000);
    }

    static void navigateToBluetoothSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }


    /**
     * The checks run in this order: network first, so a null QR with no network still shows the
     * dialog; then null; then the user-type branch. A payload without Constants.USER_TYPE goes to
     * GuestScreen. Any other payload is parsed as QRData JSON and sent to OutletScreen, the error
     * screen, or OwnerScreen.
     */
    public static void navigateToScanResultScreen(String QR, Context context) {


        if (!NetworkUtil.checkNetwork(context)) {
            if (!NetworkUtil.checkNetwork(context)) {
                DialogHelper.showDialog(context.getString(R.string.network_error), context, false, false, false, true);

            }
            return;
        }

        Intent i;
        if (QR == null)
            return;

        if (!QR.contains(Constants.USER_TYPE)) {
            i = new Intent(context, GuestScreen.class);
            i.putExtra("user_type", "guest user");
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            // Gson throws on malformed JSON that contains the user-type key. A missing userType
            // leaves the field null, and the equals call below then throws.
            QRData qrUserData = new GsonBuilder().create().fromJson(QR, QRData.class);
            if (qrUserData.userType.equals(Constants.userTypes.OUTLET))
                i = new Intent(context, OutletScreen.class);
            else {
                // A CRM user needs no timestamp. Every other type without a timestamp is sent to
                // the error screen.
                if (qrUserData.timestamp == null && !qrUserData.userType.equals(Constants.userTypes.CRM_USER)) {
                    i = new Intent(context, ScanningErrorScreen.class);
                    i.putExtra("should show error message title", context.getString(R.string.scanner_code_with_no_timestamp_error_title));
                    i.putExtra("should show error message", context.getString(R.string.scanner_code_with_no_timestamp_error_body));
                    // The error screen is started here with only the two message extras. It does
                    // not get the scanned payload or the flags added below.
                    context.startActivity(i);
                    return;
                } else
                    i = new Intent(context, OwnerScreen.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }
        // Guest, outlet and owner screens all receive the raw payload under "scanResult".
        i.putExtra("scanResult", QR);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }


    /**
     * Returns true only when decryption succeeds and the UTF-8 text, with every backslash removed,
     * parses as a JSON object. For example, decrypted {\"a\":1} becomes {"a":1} and passes. Any
     * exception, whether from decryption, decoding or parsing, gives false.
     */
    public static boolean isJsonContent(String decodedResult) {
        try {
            new JSONObject(new String(new CipherDecryption().decrypt(decodedResult), "UTF-8").replace("\\", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Step one of the logout chain. setCancelable(false) means only the buttons close it, and "no"
     * ends the chain.
     */
    public static void showLogoutAlertDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.logout_dialog_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.logout_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        showLogoutConfirmationAlertDialog(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.logout_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();

                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Step two. It is reached only from step one's positive button, and its own positive button
     * opens the username check.
     */
    private static void showLogoutConfirmationAlertDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.logout_confirmation_title))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.logout_dialog_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                        showUserNameVerificationAlertDialog(activity);
                    }
                })
                .setNegativeButton(activity.getString(R.string.logout_dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();

                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Step three. Logout only happens when the typed text matches the stored username after all
     * whitespace is removed and both sides are lowercased, so "Gate One" matches "gateone". Empty
     * input does nothing. A mismatch shows a toast and leaves the dialog open for another try.
     */
    public static void showUserNameVerificationAlertDialog(Activity activity) {


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.alert_dialog_custom_ui, null);
        dialogBuilder.setView(dialogView);

        Button submitButton = dialogView.findViewById(R.id.submit);
        Button cancelButton = dialogView.findViewById(R.id.alert_cancel_btn);

        EditText userName = dialogView.findViewById(R.id.userName);


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (userName.getText().toString().isEmpty()) {
                } else if (userName.getText().toString().replaceAll("\\s", "").toLowerCase().equals(SharedPreferencesHelper.getUserName().replaceAll("\\s", "").toLowerCase())) {
                    ApiUtils.logout(activity);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.logout_username_error), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The message is formatted with the stored email, so the user sees which account is being
        // logged out.
        dialogBuilder.setMessage(activity.getString(R.string.username_verification_dialog_message, SharedPreferencesHelper.getUserEmail()))
                .setCancelable(false);
        final AlertDialog alertDialog = dialogBuilder.create();
        // This listener is set after create() because it needs the dialog reference to cancel it.
        cancelButton.setOnClickListener((View v) -> alertDialog.cancel());
        alertDialog.show();
    }


    /**
     * Communities are stored as one comma-separated string. Each entry is compared exactly, with
     * no trimming, so with "3,7,12" the id "7" returns true but " 7" does not.
     */
    public static boolean isCommunityIdExists(String gateCommunityId) {

        boolean isCommunityIdExists = false;
        String[] communities = SharedPreferencesHelper.getCommunities().split(",");
        for (String id : communities) {
            if (id.equals(gateCommunityId)) {
                isCommunityIdExists = true;
                break;
            }
        }
        return isCommunityIdExists;
    }
}
