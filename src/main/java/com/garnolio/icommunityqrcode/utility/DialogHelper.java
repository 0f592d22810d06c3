/*
 * Builds alert dialogs in three ways. showDialog is static and shows a bottom-aligned, non-dimming
 * dialog whose OK button can also open a screen. AlertsDialogue shows a plain message and keeps
 * that dialog in the alert field. showDialogWithActions builds an OK/Cancel dialog, returns it
 * without showing it and sends OK to the IDialogCallbackActions given to the constructor.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.ScannerScreen;
import com.garnolio.icommunityqrcode.activities.SettingsScreen;

public class DialogHelper {

    /**
     * The caller of showDialogWithActions implements this to act on OK; the dialog then closes on
     * its own, because AlertDialog buttons dismiss it after the listener runs.
     */
    public interface IDialogCallbackActions {
        void onDialogOkButtonClicked();
    }

    private IDialogCallbackActions mCallbackActions;

    /**
     * Only AlertsDialogue assigns this field; showDialogWithActions declares its own local alert,
     * which hides it.
     */
    private AlertDialog alert = null;

    public DialogHelper(IDialogCallbackActions callbackActions) {
        mCallbackActions = callbackActions;
    }

    /**
     * isError picks the error or the normal dialog style. On OK the flags are checked in a fixed
     * order, settings, then scanner, then Bluetooth settings, and only the first true one acts;
     * for example, true for both settings and scanner opens only SettingsScreen. With all three
     * false, OK just closes the dialog.
     */
    public static void showDialog(String data, Context context, boolean shouldNavigateToSettingsScreen, boolean shouldNavigateToScanningScreen, boolean shouldNavigateToBluetoothSettings, boolean isError) {

        AlertDialog.Builder builder;
        if (!isError) {
            builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle_normal);
        } else {
            builder = new AlertDialog.Builder(context, R.style.AlertDialogStyle_error);
        }


        builder.setMessage(data)

                .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        di.dismiss();
                        if (shouldNavigateToSettingsScreen) {
                            //navigate to settings screen.
                            Intent intent = new Intent(context, SettingsScreen.class);
                            // NEW_TASK lets the start succeed when context is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (shouldNavigateToScanningScreen) {
                            //navigate to scanning screen.
                            Intent intent = new Intent(context, ScannerScreen.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else if (shouldNavigateToBluetoothSettings) {
                            //Navigate to bluetooth settings to enable bluetooth.
                            Utils.navigateToBluetoothSettings(context);
                        } else {
                            di.dismiss();
                        }
                    }
                })

                .setCancelable(false)

                .create();
        // The dialog is not cancelable, so back presses and outside taps do not close it; OK is
        // the only way out.
        AlertDialog alert = builder.create();
        Window window = alert.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.BOTTOM;
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog at full brightness, and
        // BOTTOM places the dialog at the lower edge.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(wlp);
        alert.show();
    }

    /**
     * OK dismisses the field alert, which is the dialog this helper built last. If the context is
     * not an Activity, there is no window for the dialog and the message falls back to a long toast.
     */
    public void AlertsDialogue(Context mContext, String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mContext.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        alert.dismiss();
                    }
                });

        alert = builder.create();
        Window win = alert.getWindow();
        if (win != null && mContext instanceof Activity) {
            alert.show();
        } else {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog is created but not shown, so the caller must call show() on the returned dialog.
     * Cancel only closes it and never reaches the callback.
     */
    public AlertDialog showDialogWithActions(Activity context, String title, String message) {
        //prepare alert dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        //set title, message, buttons and their handlers
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    mCallbackActions.onDialogOkButtonClicked();
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();

        AlertDialog alert = builder.create();

        return alert;
    }
}
