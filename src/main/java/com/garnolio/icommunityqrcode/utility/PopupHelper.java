/*
 * Shows a full-screen reject popup with a note field and a submit button. Submit hands the note to
 * ApiUtils.rejectGatePass together with the pass id, the user type and the popup itself, and that
 * method dismisses the popup once the server accepts. In remote gate mode, a close command is also
 * pushed to the gate through SocketsManager.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;

public class PopupHelper {

    public static void rejectPopup(Activity activity, String id, String userType, Context context, GatePassManager.ICallback callback) {
        //inflate the reject popup layout
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflating with a null root drops any layout params on the layout's root view, so the
        // popup size set below decides the size instead.
        View customView = layoutInflater.inflate(R.layout.reject_popup, null);


        // The last argument makes the popup focusable, which lets the note field take keyboard
        // input.
        final PopupWindow popupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                true
        );


        popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
        popupWindow.setOutsideTouchable(false);
        final EditText reasons = customView.findViewById(R.id.reasons);
        final Button submit = customView.findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                String note = reasons.getText().toString();

                //send signal to the gate.
                boolean isRemote = SharedPreferencesHelper.isRemote();
                if (isRemote) {
                    // The close command goes out before the API call and does not wait for or
                    // depend on its result.
                    SocketsManager.sendMessage(new GatePassManager().sendSignalToGate(Constants.GateActions.CLOSE));
                }

                // Only a truly empty note is replaced; a note of two blanks has length 2 and is
                // sent as typed.
                if (note.length() < 1) {
                    note = "NOT APPLICABLE";
                }

                ApiUtils.rejectGatePass(note, id, userType, popupWindow, activity, context, callback);

            }
        });
    }

}
