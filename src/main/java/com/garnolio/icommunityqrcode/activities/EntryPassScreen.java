/*
 * Shows one guest invitation taken from intent extras and lets the guard open or reject the gate
 * for it. When guest two-step mode is off, the inputs and footer are hidden and the gate opens at
 * once. In remote mode, if the gate is not connected, a sound plays instead. When two-step mode is
 * on, the footer buttons drive the flow: openGate calls the guest gate-pass API, and a 401
 * refreshes the token and repeats the same call. GatePassManager reports results back through
 * openGateCallBack and rejectCallBack, which clear the click guards set by the big-gate and cancel
 * buttons. In remote mode, RxBus connection updates show or hide the footer between resume and
 * destroy.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.app.GateAppSettings;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import io.reactivex.disposables.Disposable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EntryPassScreen extends AbstractActivity implements GatePassManager.ICallback {
    ProgressBar progressBar;
    EditText carNumber;
    EditText numberOfPassengers;
    EditText notes;
    String invitationCode;
    GatePassManager gatePassManager;
    private String invitationId;
    private Utils utils;
    /**
     * Each flag is set on the first click of big-gate or cancel and cleared only by the matching
     * GatePassManager callback, so repeated clicks are ignored until the gate answers.
     */
    boolean isGateOpenRequested,isGateRejectedRequested;
    /**
     * Null until the first resume in remote mode; each later remote resume replaces it.
     */
    Disposable disposable;

    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matched by substring; the connected branch does nothing, so only a lost connection
            // produces the error dialog.
            String networkStatus = intent.getStringExtra("InternetStatus");
            if ((networkStatus.contains("Mobile data enabled") || networkStatus.contains("Wifi enabled"))) {

            } else {
                DialogHelper.showDialog(getString(R.string.network_error), EntryPassScreen.this, false, true, false, true);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_details_screen);
        // Kept as a field because openGateCallBack uses it to schedule the return to the scanner.
        utils = new Utils(getApplicationContext());
        // This activity implements GatePassManager.ICallback, so it receives openGateCallBack and
        // rejectCallBack.
        gatePassManager = new GatePassManager(this, this);
        // Must follow setContentView, because every view lookup in setViewsData depends on the
        // inflated layout.
        setViewsData();

    }

    private void setViewsData() {
        findViewById(R.id.more).setVisibility(View.GONE);
        Bundle bundle = getIntent().getExtras();

        // The launching intent must carry extras holding id, invitation_code, inviter_name,
        // invitee_name and unit_name.
        invitationId = bundle.getString("id");
        invitationCode = bundle.getString("invitation_code");
        ImageView image = findViewById(R.id.cancel);
        image.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.openSmallGate);
        image.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.openBigGate);
        image.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        TextView inviterName = findViewById(R.id.inviterName);
        inviterName.setText(bundle.getString("inviter_name"));

        TextView inviteeName = findViewById(R.id.inviteeName);
        inviteeName.setText(bundle.getString("invitee_name"));

        TextView unitName = findViewById(R.id.unit);
        unitName.setText(bundle.getString("unit_name"));

        carNumber = findViewById(R.id.carNumber);
        numberOfPassengers = findViewById(R.id.numberOfPassengers);
        notes = findViewById(R.id.remarks);

        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);
        progressBar = findViewById(R.id.progressBar);

        // One-step flow: no input is collected, so the open request goes out immediately with
        // whatever the hidden fields hold, which is normally empty text.
        if (!GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
            findViewById(R.id.carNumberLayout).setVisibility(View.GONE);
            findViewById(R.id.gateNumberLayout).setVisibility(View.GONE);
            findViewById(R.id.numberOfPassengersLayout).setVisibility(View.GONE);
            findViewById(R.id.remarksLayout).setVisibility(View.GONE);
            // Returns without opening; in remote mode the RxBus subscription made in onResume can
            // still show the footer later if the gate reports it is connected.
            if (SharedPreferencesHelper.isRemote() && !SocketsManager.isGateConnected) {
                // Skips the sound when the activity is already closing.
                if (!isFinishing()) {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", this);
                }
                return;
            }
            // The gateNumber parameter receives the stored user name. False means a successful
            // response does not navigate in two-step mode, but the one-step branch in success
            // navigates regardless.
            openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(), numberOfPassengers.getText().toString(), false);
        }
    }

    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.openBigGate:
                    // Only the first click sends a request; the flag stays set until
                    // openGateCallBack clears it.
                    if (!isGateOpenRequested) {
                        isGateOpenRequested = true;
                        openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(), numberOfPassengers.getText().toString(), true);
                    }
                    break;
                case R.id.openSmallGate:
                    // Not guarded by a flag, so every click sends its own open request.
                    openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(), numberOfPassengers.getText().toString(), true);
                    break;

                case R.id.cancel:
                    // The close signal goes over the socket on every click. The reject request
                    // below runs only once until rejectCallBack clears the flag.
                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("close"));
                    if (!isGateRejectedRequested) {
                        isGateRejectedRequested = true;
                        gatePassManager.onRejectGatePassClicked(EntryPassScreen.this, invitationId, "gate", getApplicationContext());
                    }
                    break;
            }
        }
    };

    /**
     * Posts the progress bar to the UI thread, then sends the open request with the community id
     * and null for one argument. In two-step mode, isWalkingButtonClicked decides whether a
     * success plays the sound and returns to the scanner.
     */
    public void openGate(final String code, final String gateNumber, final String carNumber, final String remarks, final String numberOfPassengers, final boolean isWalkingButtonClicked) {

        // Posted so that showing the progress bar is valid whichever thread calls openGate,
        // including the retry from the refresh callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });

        GatePass.openGateForGuests(code, gateNumber, numberOfPassengers, remarks, carNumber, null, SharedPreferencesHelper.getCommunityId(), new Callback<Guest>() {
            @Override
            public void success(Guest guest, Response response) {
                progressBar.setVisibility(View.GONE);
                // Example: in one-step mode, success always plays the sound and navigates. In
                // two-step mode, a button click (true) navigates, while the call from
                // openGateCallBack (false) does not, because openGateCallBack navigates itself.
                if (!GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", EntryPassScreen.this);
                    Utils utils = new Utils(getApplicationContext());
                    utils.navigateToScannerAfterTime(EntryPassScreen.this);
                } else {
                    if (isWalkingButtonClicked) {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", EntryPassScreen.this);
                        Utils utils = new Utils(getApplicationContext());
                        utils.navigateToScannerAfterTime(EntryPassScreen.this);
                    }
                }


            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                // A 401 triggers a token refresh and, if that succeeds, the same call again with
                // identical arguments.
                if (ApiErrorHandler.getHttpStatusCode(error, EntryPassScreen.this, getApplicationContext(), false, false) == 401) {
                    Utils utils = new Utils(getApplicationContext());
                    utils.refreshToken(new Callback<User>() {
                        @Override
                        public void success(User refreshToken, Response response) {
                            openGate(code, gateNumber, carNumber, remarks, numberOfPassengers, isWalkingButtonClicked);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            // The login screen opens 2 seconds after the toast.
                            Utils utils = new Utils(getApplicationContext());
                            new Handler().postDelayed(() -> utils.navigateToLoginScreen(), 2000);
                        }
                    });
                } else {
                    // A 401 leaves the next screen to the refresh and its retry.
                    Utils.navigateToScannerScreen(EntryPassScreen.this.getApplicationContext());
                }
            }
        });
    }

    /**
     * Plays the correct-code sound and clears the big-gate guard. In two-step mode it then records
     * the pass through openGate with false, so the navigation scheduled here is the only one.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(this);
        isGateOpenRequested = false;
        if (GateAppSettings.isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
            openGate(invitationCode, SharedPreferencesHelper.getUserName(), carNumber.getText().toString(), notes.getText().toString(), numberOfPassengers.getText().toString(), false);
        }
        utils.navigateToScannerAfterTime(EntryPassScreen.this);
    }

    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(this);
        isGateRejectedRequested = false;
    }

    private void setGateConnectedRemotelyUI() {

        // RxBus booleans show or hide the footer holding the gate buttons. Emissions may arrive
        // off the main thread, so view changes are posted. The subscription is disposed in
        // onDestroy.
        // drop the subscription from an earlier resume before subscribing again
        if (disposable != null) {
            disposable.dispose();
        }
        disposable = RxBus.subscribe(isConnected -> {
            // True shows the footer; false plays the disconnection sound and hides it, which
            // removes the gate buttons.
            if (isConnected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", EntryPassScreen.this);
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                    }
                });
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; the receiver is active only while the screen is in
        // the foreground.
        unregisterReceiver(mMyBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts with the "my-event" action carry the InternetStatus extra that the receiver
        // reads.
        registerReceiver(mMyBroadcastReceiver, new IntentFilter("my-event"));

        // Only remote mode tracks gate connection, so in local mode the footer keeps the
        // visibility set in setViewsData.
        if(SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(disposable != null) {
            disposable.dispose();
        }
    }


}
