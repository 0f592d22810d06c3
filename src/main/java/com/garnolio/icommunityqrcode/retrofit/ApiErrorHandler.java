/*
 * Turns a failed Retrofit call into user feedback and returns the HTTP status it saw. The status
 * read from the error's response picks a branch: a toast, a gate sound through the app's sound
 * manager, a dialog, or a jump to the login screen. For 403 the two flags decide between showing
 * only a toast and matching the response body against known Constants strings to pick a sound. Any
 * exception along the way, such as an error that carries no response, ends in the general error
 * toast and the default status.
 */
package com.garnolio.icommunityqrcode.retrofit;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class ApiErrorHandler {
    public static int getHttpStatusCode(RetrofitError error, Activity activity,  Context context, boolean isUsernameValid,boolean isAlreadyUsed) {
        // Returned as is when the status can't be read, for example when getResponse() is null
        // after a network failure and the next line throws.
        int httpStatusCode = 500;
        try{
            httpStatusCode = error.getResponse().getStatus();
            switch (httpStatusCode){
                case 400:
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
                case 401:
                    new Utils(context).navigateToLoginScreen();
                    break;
                case 422:
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
                case 500:
                case 502:
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("general_error", activity);
                    Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
                    break;
                case 404:
                    Toast.makeText(context, context.getString(R.string.not_found), Toast.LENGTH_SHORT).show();
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("general_error", activity);
                    DialogHelper.showDialog(context.getString(R.string.general_error), activity, false, true, false, true);
                    break;
                case 403:
                    // The body is read before the flags are checked, so a body that is not a
                    // TypedByteArray throws here and lands in the outer catch even when only a
                    // toast would follow.
                    String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());

                    // When the code has not already been used, only a toast is shown and the body
                    // is ignored: a valid username gives the wrong-username text, otherwise the
                    // not-allowed text.
                    if (!isAlreadyUsed) {
                        if (isUsernameValid) {
                            Toast.makeText(context, context.getString(R.string.wrong_username), Toast.LENGTH_LONG).show();
                            break;
                        } else {
                            Toast.makeText(context, context.getString(R.string.scanning_error_not_allow), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    try {
                        // Bodies of zero or one character play no sound and show nothing; only an
                        // exact match with a Constants value picks a specific sound, and any other
                        // text plays scan_error and opens a dialog.
                        if(responseBody.length()>1) {
                            if (responseBody.equals(Constants.FORBIDDEN)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", activity);
                            }
                            else if (responseBody.equals(Constants.NOT_ALLOWED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", activity);
                            } else if (responseBody.equals(Constants.UNIT_RENTED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("unit_rented", activity);
                            } else if (responseBody.equals(Constants.FINANCIAL_BLOCKED)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("financially_blocked", activity);
                            }else if (responseBody.equals(Constants.OWNER_NOT_IN)) {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("owner_not_in", activity);
                            } else {
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", activity);
                                DialogHelper.showDialog(context.getString(R.string.scan_error), activity, false, true, false, true);
                            }
                        }
                    } catch (Exception e) {
                        // Shows the same toasts as the not-already-used branch, but only if a
                        // sound or dialog call above throws.
                        if (isUsernameValid) {
                            Toast.makeText(context, context.getString(R.string.wrong_username), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, context.getString(R.string.scanning_error_not_allow), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }catch (Exception e){
            Toast.makeText(context, context.getString(R.string.general_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        return httpStatusCode;
    }
}
