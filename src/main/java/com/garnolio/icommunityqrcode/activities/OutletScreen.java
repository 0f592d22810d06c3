/*
 * Shows who a scanned outlet QR code belongs to and drives the gate for that entry. setScreenViews
 * parses the "scanResult" intent extra into QRData and, if the network is up, outletData asks the
 * server to verify the code. On success it fills the views and calls openGate with one passenger.
 * openGate records the entry through GatePass, then sends an "open" socket signal in remote mode
 * or asks GatePassManager to open the gate, which reports back through openGateCallBack. The flags
 * isGateOpenRequested and isGateRejectedRequested are shared between click handlers and callbacks,
 * and a 401 on either request refreshes the token and repeats the same call.
 */
package com.garnolio.icommunityqrcode.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.Outlet;
import com.garnolio.icommunityqrcode.apiResponse.QRData;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.apis.VerifyQR;
import com.garnolio.icommunityqrcode.app.GateAppSettings;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.APIError;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DateAndTimeUtils;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import io.reactivex.disposables.Disposable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Implementing GatePassManager.ICallback lets gatePassManager report gate outcomes back into
 * openGateCallBack and rejectCallBack.
 */
public class OutletScreen extends AbstractActivity implements GatePassManager.ICallback {

    ProgressBar progressBar;
    TextView inviteeName, inviterName, numberOfEntrance, lastGateScanned, lastDateScanned, unit, scanResult;
    /**
     * These are filled from the parsed QRData; invitationId, not qrCode, is what openGate sends to
     * the server.
     */
    String qrCode, invitationId, userType = Constants.userTypes.DEFAULT_USER_TYPE, outletId;
    EditText notices, carNumber, gateNumber, numberOfPassengers;
    RelativeLayout scanResultView;
    /**
     * Upper limit for the passenger count, set from guestsNumber in setUserData. It stays 0 until
     * a verification succeeds, so until then only "0" passes checkForValidEntranceData.
     */
    int numberOfUsers;
    /**
     * Holds the RxBus subscription from setGateConnectedRemotelyUI; it is disposed before
     * re-subscribing and in onDestroy.
     */
    Disposable disposable;
    GatePassManager gatePassManager;
    /**
     * isGateOpenRequested blocks repeated big-gate taps and is cleared by openGateCallBack or an
     * openGate failure. isGateRejectedRequested blocks repeated rejects until rejectCallBack.
     * isUserShouldEnter records whether the last verification succeeded.
     */
    boolean isGateOpenRequested, isGateRejectedRequested, isUserShouldEnter;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_screen);
        // The same Utils instance schedules navigateToScannerAfterTime and is released in
        // onDestroy.
        utils = new Utils(getApplicationContext());
        // The activity is passed in both slots, so it also receives the ICallback results.
        gatePassManager = new GatePassManager(this, this);
        // Must run after setContentView, because every view lookup inside depends on the inflated
        // layout.
        setScreenViews();
    }

    private void setScreenViews() {
        // The shared guest layout is reused here, so controls this screen does not use are hidden.
        findViewById(R.id.more).setVisibility(View.GONE);
        ImageView cancel = findViewById(R.id.cancel);
        cancel.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);

        ImageView openSmallGate = findViewById(R.id.openSmallGate);
        openSmallGate.setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);

        ImageView openBigGate = findViewById(R.id.openBigGate);
        openBigGate.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);

        progressBar = findViewById(R.id.progressBar);
        inviteeName = findViewById(R.id.inviteeName);
        unit = findViewById(R.id.unit);
        // The unit field is hidden for outlet users and never filled by this activity.
        unit.setVisibility(View.INVISIBLE);
        inviterName = findViewById(R.id.inviterName);
        lastGateScanned = findViewById(R.id.lastGateScanned);
        lastDateScanned = findViewById(R.id.lastDateScanned);
        numberOfPassengers = findViewById(R.id.numberOfPassengers);
        numberOfEntrance = findViewById(R.id.numberOfEntrance);
        carNumber = findViewById(R.id.carNumber);
        scanResultView = findViewById(R.id.scanResultView);
        scanResult = findViewById(R.id.scanResultText);
        notices = findViewById(R.id.remarks);
        gateNumber = findViewById(R.id.gateNumber);
        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);
        // The footer starts hidden, and refreshGateActionsUI can only hide it again.
        findViewById(R.id.footer_layout).setVisibility(View.GONE);

        // Gson returns null for a null extra, so a missing "scanResult" skips the whole block and
        // leaves the screen empty.
        Gson gson = new GsonBuilder().create();
        try {
            QRData qrData = gson.fromJson(getIntent().getStringExtra("scanResult"), QRData.class);
            if (qrData != null) {
                qrCode = qrData.code;
                outletId = qrData.outletId;
                invitationId = qrData.id;
                userType = qrData.userType;
                // When offline, a red banner is shown, no request is made and no return to the
                // scanner is scheduled.
                if (!NetworkUtil.checkNetwork(getApplicationContext())) {
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.network_error));
                } else {
                    // outletData reads the outletId field, so it must be assigned before this
                    // call, as it is above.
                    outletData(qrCode);
                }
            }
        } catch (Exception e) {
            // Any parse or runtime error in this block only shows a toast; fields already assigned
            // keep their values.
            Toast.makeText(getApplicationContext(), getString(R.string.general_error),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Hides the footer when the last verification failed; when it succeeded, visibility is left
     * unchanged.
     */
    void refreshGateActionsUI() {
        if(!isUserShouldEnter)
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
    }

    /**
     * One listener serves all three gate buttons and dispatches on the view id.
     */
    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cancel:
                    // The close signal goes out on every cancel tap, but the reject request is
                    // sent only once until rejectCallBack clears the flag.
                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("close"));
                    if (!isGateRejectedRequested) {
                        isGateRejectedRequested = true;
                        gatePassManager.onRejectGatePassClicked(OutletScreen.this, invitationId, userType, getApplicationContext());
                    }
                    break;
                case R.id.openBigGate:
                    // The flag is set before any request, so further big-gate taps are ignored
                    // until openGateCallBack or an openGate failure resets it. In remote mode only
                    // the socket "open" signal is sent and GatePass is not called. In local mode
                    // the request is sent only when the two-step guest setting is on.
                    if (checkForValidEntranceData()) {
                        if (!isGateOpenRequested) {
                            isGateOpenRequested = true;
                            if (SharedPreferencesHelper.isRemote()) {
                                SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                            } else {
                                if (GateAppSettings.isGuestTwoSteps(
                                        SharedPreferencesHelper.getGateSettings())) {
                                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                                            carNumber.getText().toString(), notices.getText().toString(), Integer.valueOf(numberOfPassengers.getText().toString()),false);
                                }
                            }
                        }
                    }
                    break;
                // The small-gate button has no repeat guard and always records one passenger.
                // Passing true makes a successful openGate play a sound and show a dialog instead
                // of signalling the gate.
                case R.id.openSmallGate:
                    if (checkForValidEntranceData()) {
                        openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                                carNumber.getText().toString(), notices.getText().toString(), 1,true);
                    }
                    break;
            }
        }
    };

    /**
     * The success banner is set before the fields. If a nested object is null, the catch stops at
     * that field and the later ones stay unset. For example, a null inviter leaves numberOfUsers
     * at 0.
     */
    private void setUserData(Outlet outlet) {
        scanResultView.setVisibility(View.VISIBLE);
        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
        scanResult.setText(getString(R.string.owner_success_scan));
        try {
            inviteeName.setText(outlet.outletUser.invitee.name);
            inviterName.setText(outlet.outletUser.inviter.name);
            numberOfUsers = outlet.outletUser.guestsNumber;
            numberOfEntrance.setText(String.valueOf(outlet.outletUser.numberOfUsage));
            lastDateScanned.setText(DateAndTimeUtils.getFullDate(outlet.outletUser.invitationDate));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the empty case and the too-many case show the same message. With numberOfUsers 3, "3"
     * is accepted and "4" is rejected.
     */
    private Boolean checkForValidEntranceData() {
        boolean isDataCorrect = false;
        if (numberOfPassengers.getText().toString().length() < 1) {
            DialogHelper.showDialog(getString(R.string.number_of_passengers_empty_error),
                    this, false, false, false, true);
        } else if (Integer.valueOf(numberOfPassengers.getText().toString()) > numberOfUsers) {
            DialogHelper.showDialog(getString(R.string.number_of_passengers_empty_error),
                    this, false, false, false, true);
        } else {
            isDataCorrect = true;
        }
        return isDataCorrect;
    }

    /**
     * Shows the progress bar, then verifies the code for this outlet. Success fills the screen and
     * auto-opens the gate; any other result shows an error and schedules a return to the scanner.
     */
    public void outletData(final String code) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        VerifyQR.outletData(code, outletId, new Callback<Outlet>() {
            @Override
            public void success(Outlet outlet, Response response) {
                progressBar.setVisibility(View.GONE);
                // isUserShouldEnter is set before the null check. A success without outletUser
                // therefore returns with the bar hidden, no user data and no gate opening.
                if (outlet.status.equals(Constants.STATUS_SUCCESS)) {
                    isUserShouldEnter = true;
                    refreshGateActionsUI();
                    if (outlet.outletUser == null) return;
                    // The auto-open uses whatever the car number and remarks fields hold at this
                    // moment, normally empty right after the scan.
                    setUserData(outlet);
                    // Open gate after success scanning auto
                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                            carNumber.getText().toString(), notices.getText().toString(),  1,
                            false);
                } else {
                    // A non-success status plays the error sound, turns the banner red and
                    // schedules the return to the scanner.
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error",
                            OutletScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(OutletScreen.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The return to the scanner is scheduled before the error dialog is chosen, so it
                // happens whatever the status code is.
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error",
                        OutletScreen.this);
                utils.navigateToScannerAfterTime(OutletScreen.this);
                scanResultView.setVisibility(View.VISIBLE);
                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                        R.color.error));
                scanResult.setText(getString(R.string.scan_error));
                isUserShouldEnter = false;
                progressBar.setVisibility(View.GONE);
                // The status code is looked up again for each branch. The order 401, 403, 404,
                // then everything else decides which message is shown.
                if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(),
                        false, false) == 401) {
                    // After a successful token refresh the same code is verified again. Another
                    // 401 starts another refresh, and a failed refresh shows a toast and then the
                    // login screen.
                    new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            outletData(code);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login),
                                    Toast.LENGTH_SHORT).show();
                            // The login screen opens 2 seconds after the toast.
                            new Handler().postDelayed(() -> new Utils(getApplicationContext()).navigateToLoginScreen(), 2000);
                        }
                    });
                } else if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(),
                        false, false) == 403){
                    // A 403 body is read as raw bytes and parsed as APIError. Its message is shown
                    // only when it is longer than one character; a parse failure shows the general
                    // error instead.
                    String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    try {
                        APIError apiError = new Gson().fromJson(responseBody, APIError.class);
                        if (apiError.message.length() > 1) {
                            DialogHelper.showDialog(apiError.message, OutletScreen.this, false,
                                    true, false, true);
                        }
                    } catch (Exception e) {
                        DialogHelper.showDialog(getString(R.string.general_error), OutletScreen.this,
                                false, true, false, true);
                    }
                } else if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(),
                        false, false) == 404){
                    DialogHelper.showDialog(getString(R.string.not_found), OutletScreen.this,
                            false, true, false, true);
                }else {
                    DialogHelper.showDialog(getString(R.string.general_error), OutletScreen.this,
                            false, true, false, true);
                }

                // isUserShouldEnter is false on every failure path, so this hides the footer.
                refreshGateActionsUI();
            }
        });
    }

    /**
     * The progress bar is switched on through runOnUiThread, so the method can be called from
     * click handlers, Retrofit callbacks and the token-refresh retry.
     */
    public void openGate(final String code, final String gateNumber,
                         final String carNumber, final String remarks, final int numberOfPassengers,
                         final boolean isWalkingButtonClicked) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });

        // The entry is recorded with the invitationId field, the chosen passenger count, remarks
        // and car number.
        GatePass.openGateForOutletUser(invitationId, gateNumber, numberOfPassengers, remarks,
                carNumber, new Callback<Outlet>() {
                    @Override
                    public void success(Outlet entranceResponse, Response response) {
                        progressBar.setVisibility(View.GONE);
                        // On a success status the next step depends on the button: not walking
                        // opens the gate, walking only confirms the entry.
                        if (entranceResponse.status.equals(Constants.STATUS_SUCCESS)) {
                            progressBar.setVisibility(View.GONE);
                            if (!isWalkingButtonClicked) {
                                // In remote mode the socket signal ends the flow and the scanner
                                // returns after a delay. Locally, onOpenGateClicked's result comes
                                // back through openGateCallBack.
                                if (SharedPreferencesHelper.isRemote()) {
                                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("open"));
                                    utils.navigateToScannerAfterTime(OutletScreen.this);
                                } else {
                                    gatePassManager.onOpenGateClicked();
                                }
                            } else {
                                // The walking path sends no gate signal; it plays the success
                                // sound, shows a dialog and returns to the scanner.
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success",
                                        OutletScreen.this);
                                DialogHelper.showDialog(getString(R.string.scanning_success),
                                        OutletScreen.this,
                                        false, true, false, false);
                                utils.navigateToScannerAfterTime(OutletScreen.this);
                            }
                        } else {
                            // A non-success status shows the error sound, dialog and banner and
                            // stays on this screen.
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error",
                                    OutletScreen.this);
                            DialogHelper.showDialog(getString(R.string.scan_error),
                                    OutletScreen.this, false, false, false, true);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Clearing the flag lets the big-gate button send a new request after this
                        // failure.
                        isGateOpenRequested = false;
                        progressBar.setVisibility(View.GONE);
                        if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(),
                                false, false) == 401) {
                            // After a token refresh the call is repeated with exactly the same
                            // arguments, including the walking flag.
                            new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    openGate(code, gateNumber, carNumber, remarks, numberOfPassengers,
                                            isWalkingButtonClicked);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login),
                                            Toast.LENGTH_SHORT).show();
                                    new Handler().postDelayed(() -> new Utils(getApplicationContext()).navigateToLoginScreen(), 2000);
                                }
                            });
                        } else if (ApiErrorHandler.getHttpStatusCode(error, OutletScreen.this, getApplicationContext(),
                                false, false) == 403){
                            // The 403 branch sets the red banner and then shows the server's
                            // message the same way outletData does.
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            try {
                                APIError apiError = new Gson().fromJson(responseBody, APIError.class);
                                if (apiError.message.length() > 1) {
                                    DialogHelper.showDialog(apiError.message, OutletScreen.this, false,
                                            true, false, true);
                                }
                            } catch (Exception e) {
                                DialogHelper.showDialog(getString(R.string.general_error), OutletScreen.this,
                                        false, false, false, true);
                            }
                        } else {
                            // Any other failure, 404 included, gets the generic scan error banner
                            // and dialog.
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                    R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            DialogHelper.showDialog(getString(R.string.scan_error), OutletScreen.this,
                                    false, false, false, true);
                        }
                    }
                });
    }

    /**
     * Called by GatePassManager once a local gate opening completes. It plays the correct-code
     * sound, clears the open flag, plays the success message on the UI thread and schedules the
     * return to the scanner.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(OutletScreen.this);
        isGateOpenRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success",
                        OutletScreen.this);
            }
        });
        utils.navigateToScannerAfterTime(OutletScreen.this);
    }

    /**
     * Plays the wrong-code sound and clears the reject flag, so cancel can send a new reject
     * request.
     */
    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(OutletScreen.this);
        isGateRejectedRequested = false;
    }

    private void setGateConnectedRemotelyUI() {
        // In remote mode, a connected event only re-runs the footer check. A disconnect plays a
        // sound and always hides the footer.
        // drop the subscription from an earlier resume before subscribing again
        if (disposable != null) {
            disposable.dispose();
        }
        // RxBus delivers a Boolean connection state. Both branches post to the UI thread because
        // the subscriber may run off it.
        disposable = RxBus.subscribe(isConnected -> {
            if (isConnected) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshGateActionsUI();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected",
                                OutletScreen.this);
                        findViewById(R.id.footer_layout).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The subscription is only made in remote mode, and each resume replaces the previous one.
        if (SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Utils handler resources and the RxBus subscription are both released when the
        // activity is destroyed.
        utils.releaseHandlerResources();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
