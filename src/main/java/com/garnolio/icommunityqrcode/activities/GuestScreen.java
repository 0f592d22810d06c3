/*
 * Shows the result of a guest QR scan and drives the gate from it. The scanned JSON comes in
 * through the launching intent. After the community and network checks, the screen either looks
 * the guest up first (two-step mode) or asks the server to open the gate straight away. Each
 * server call answers through a retrofit callback that sets a status banner, plays a sound and
 * usually sends the screen back to the scanner; a 401 refreshes the token and repeats the same
 * call with the same arguments. Big-gate and reject taps go through GatePassManager, whose
 * openGateCallBack and rejectCallBack clear the in-flight flags. In remote mode, onResume
 * subscribes to RxBus connection events and onDestroy disposes that subscription.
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
import com.garnolio.icommunityqrcode.apiResponse.BeachGuest;
import com.garnolio.icommunityqrcode.apiResponse.Guest;
import com.garnolio.icommunityqrcode.apiResponse.QRData;
import com.garnolio.icommunityqrcode.apis.GatePass;
import com.garnolio.icommunityqrcode.apis.VerifyQR;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.APIError;
import com.garnolio.icommunityqrcode.models.User;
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

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static android.view.View.GONE;
import static com.garnolio.icommunityqrcode.app.GateAppSettings.isGuestTwoSteps;
import static com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler.getHttpStatusCode;
import static com.garnolio.icommunityqrcode.utility.Constants.FORBIDDEN;
import static com.garnolio.icommunityqrcode.utility.Constants.NOT_ALLOWED;
import static com.garnolio.icommunityqrcode.utility.Constants.STATUS_SUCCESS;
import static com.garnolio.icommunityqrcode.utility.Utils.isCommunityIdExists;

/**
 * Acts as the GatePassManager callback, so the manager built in onCreate with this activity as
 * both context and listener can report a finished open or reject back here.
 */
public class GuestScreen extends AbstractActivity implements GatePassManager.ICallback {

    TextView inviteeName, lastGateScanned, inviterName, lastDateScanned, numberOfEntrance, unit;
    EditText carNumber, numberOfPassengers, notices, gateNumber;
    ProgressBar progressBar;
    /**
     * Code from the scanned payload; both the guest lookup and every open-gate request send this
     * same value.
     */
    String qrCode;
    String invitationId;
    /**
     * isGateOpenRequested and isGateRejectedRequested are set on a tap and cleared only by
     * openGateCallBack and rejectCallBack, so each guards one manager request at a time.
     * isUserShouldEnter is set true when a lookup succeeds and false when it fails.
     */
    boolean isGateOpenRequested, isUserShouldEnter, isGateRejectedRequested;
    TextView scanResult;
    String communityId;
    RelativeLayout  scanResultView;
    private Utils utils;
    GatePassManager gatePassManager;
    /**
     * Starts as the invitation id from the QR payload, but setUserData and setBeachUserData
     * overwrite it with the server's id. A reject sent after a completed lookup therefore carries
     * the server's value.
     */
    private String qrInvitationId;
    /**
     * Holds the RxBus subscription made in setGateConnectedRemotelyUI; it is disposed before each
     * new subscription and again in onDestroy.
     */
    Disposable disposable;
    /**
     * Sent with the reject request; nothing in this class changes it from the default.
     */
    String userType = Constants.userTypes.DEFAULT_USER_TYPE;
    /**
     * Recomputed at the start of every openGate call from the gate action setting: null for a
     * countable gate, "0" for any other gate.
     */
    String isUsedCountable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_screen);
        // The manager needs a live activity for its callbacks, so it is built before any view
        // setup that could start a gate request.
        gatePassManager = new GatePassManager(this, this);
        utils = new Utils(getApplicationContext());
        setScreenViews();
    }

    private void setScreenViews() {
        findViewById(R.id.more).setVisibility(GONE);
        ((ImageView) findViewById(R.id.cancel)).setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.openSmallGate)).setColorFilter(getResources().getColor(R.color.dark_blue), PorterDuff.Mode.SRC_IN);
        ((ImageView) findViewById(R.id.openBigGate)).setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        progressBar = findViewById(R.id.progressBar);
        inviteeName = findViewById(R.id.inviteeName);
        unit = findViewById(R.id.unit);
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
        // The action footer starts hidden, and refreshGateActionsUI and the disconnect handler
        // hide it again later.
        findViewById(R.id.footer_layout).setVisibility(GONE);
        Gson gson = new GsonBuilder().create();
        try {
            // If the scanResult extra is absent, Gson returns null for a null string, the null
            // check below fails, and the screen stays blank without an error.
            String result = getIntent().getStringExtra("scanResult");
            QRData singleQR = gson.fromJson(result, QRData.class);
            if (singleQR != null) {
                qrCode = singleQR.code;
                qrInvitationId = singleQR.invitationId;
                communityId = singleQR.communityId;
                // A payload without a communityId skips the community check and goes straight to
                // the network check.
                if (communityId != null) {
                    // Example: a payload whose communityId is not among the known communities gets
                    // a denied dialog (only while the activity is not finishing), the scan_error
                    // sound and a return to the scanner. No server call is made.
                    if (!isCommunityIdExists(singleQR.communityId)) {
                        findViewById(R.id.footer_layout).setVisibility(GONE);
                        if (!isFinishing()) {
                            DialogHelper.showDialog(getString(R.string.denied), GuestScreen.this, false, true, false, true);
                        }
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                        new Utils(getApplicationContext()).navigateToScannerAfterTime(GuestScreen.this);
                        return;
                    }
                }
                // Without a network only the error banner is shown. No request is sent and there
                // is no automatic return to the scanner.
                if (!NetworkUtil.checkNetwork(getApplicationContext())) {
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.network_error));
                } else {
                    // In two-step mode the guest is only looked up here, and the gate is opened
                    // later by openGateCallBack. In one-step mode the input rows are hidden and
                    // the open request goes out immediately.
                    if (isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                        guestData(qrCode);
                    } else {
                        findViewById(R.id.carNumberLayout).setVisibility(GONE);
                        findViewById(R.id.gateNumberLayout).setVisibility(GONE);
                        findViewById(R.id.numberOfPassengersLayout).setVisibility(GONE);
                        findViewById(R.id.remarksLayout).setVisibility(GONE);
                        // In remote mode a disconnected gate socket stops the flow with a sound
                        // only. The open request is not sent, so the screen stays as it is.
                        if (SharedPreferencesHelper.isRemote()) {
                            if (!SocketsManager.isGateConnected) {
                                if (!GuestScreen.this.isFinishing()) {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", GuestScreen.this);
                                }
                                return;
                            }
                        }
                        // The gate number comes from the saved settings. The other fields are read
                        // from their hidden inputs, and false marks this as a car-gate open.
                        openGate(qrCode, SharedPreferencesHelper.getGateNumber(), carNumber.getText().toString(), notices.getText().toString(), numberOfPassengers.getText().toString(), false);
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.openBigGate:
                    // Blocks repeat big-gate taps until openGateCallBack resets the flag. The
                    // small-gate button has no such guard.
                    if (!isGateOpenRequested) {
                        isGateOpenRequested = true;
                        gatePassManager.onOpenGateClicked();
                    }
                    break;
                case R.id.openSmallGate:
                    // Passing true as isWalkingButtonClicked is what makes openGate's success path
                    // play the sound and return to the scanner in two-step mode.
                    openGate(qrCode, SharedPreferencesHelper.getGateNumber(), carNumber.getText().toString(), notices.getText().toString(), numberOfPassengers.getText().toString(), true);
                    break;
                case R.id.cancel:
                    // The close signal goes out on every cancel tap, even while a reject is in
                    // flight. Only the reject request itself is guarded by
                    // isGateRejectedRequested.
                    SocketsManager.sendMessage(gatePassManager.sendSignalToGate("close"));
                    if (!isGateRejectedRequested) {
                        isGateRejectedRequested = true;
                        gatePassManager.onRejectGatePassClicked(GuestScreen.this, qrInvitationId, userType, getApplicationContext());
                    }
            }
        }
    };

    /**
     * Only hides the footer. Both lookup outcomes and the connected event from the bus call it.
     */
    void refreshGateActionsUI() {
        findViewById(R.id.footer_layout).setVisibility(GONE);
    }

    /**
     * Fills the screen from a lookup or open response. A null unit or gate number leaves the
     * earlier text in place. An exception partway, such as a missing invitee, is swallowed, so the
     * fields set before it keep their new values.
     */
    private void setUserData(Guest gateData) {
        scanResultView.setVisibility(View.VISIBLE);
        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
        scanResult.setText(getString(R.string.owner_success_scan));
        try {
            inviteeName.setText(gateData.guestResult.invitee.name);
            inviterName.setText(gateData.guestResult.inviter.name);
            if (gateData.guestResult.unitName != null) {
                unit.setText(gateData.guestResult.unitName);
            }
            if (gateData.guestResult.gateNumber != null) {
                lastGateScanned.setText(gateData.guestResult.gateNumber);
            }
            // The id from the response replaces the payload id, and later reject calls use this
            // value.
            qrInvitationId = gateData.guestResult.id;
            numberOfEntrance.setText(String.valueOf(gateData.guestResult.usedNumber));
            // The date shown is lastDateUsed formatted by DateAndTimeUtils.getFullDate; the
            // entrance count is usedNumber converted to text.
            lastDateScanned.setText(DateAndTimeUtils.getFullDate(gateData.guestResult.lastDateUsed));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Beach variant of setUserData. It reads only the first invitation item, so an empty item list
     * throws at the invitee line and is swallowed with nothing but the banner updated. It sets no
     * last gate or last date.
     */
    private void setBeachUserData(BeachGuest gateData) {
        scanResultView.setVisibility(View.VISIBLE);
        scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
        scanResult.setText(getString(R.string.owner_success_scan));
        try {
            // Invitee, inviter and usage count all come from item 0, while the unit and invitation
            // id come from the invitation itself.
            inviteeName.setText(gateData.beachInvitation.beachInvitationItems.get(0).invitee.name);
            inviterName.setText(gateData.beachInvitation.beachInvitationItems.get(0).inviter.name);
            if (gateData.beachInvitation.unit.unitName != null) {
                unit.setText(gateData.beachInvitation.unit.unitName);
            }
            qrInvitationId = gateData.beachInvitation.invitationId;
            numberOfEntrance.setText(String.valueOf(gateData.beachInvitation.beachInvitationItems.get(0).numberOfUsage));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Two-step lookup. It shows the progress bar, queries the guest by code and the stored
     * communityId, and fills the screen on success. This path does not return to the scanner, so
     * the screen waits for the guard to open or reject.
     */
    public void guestData(final String code) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        VerifyQR.guestData(code, communityId, new retrofit.Callback<Guest>() {
            @Override
            public void success(Guest gateData, Response response) {
                progressBar.setVisibility(GONE);
                if (gateData.status.equals(STATUS_SUCCESS)) {
                    isUserShouldEnter = true;
                    refreshGateActionsUI();
                    // A success status without a guestResult returns with the banner unchanged and
                    // no sound.
                    if (gateData.guestResult != null) {
                        setUserData(gateData);
                    } else {
                        return;
                    }

                } else {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // The error banner is set before the status is checked, so every failure code, 401
                // included, shows it first.
                scanResultView.setVisibility(View.VISIBLE);
                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                scanResult.setText(getString(R.string.scan_error));
                isUserShouldEnter = false;
                progressBar.setVisibility(GONE);
                if (getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 401) {
                    // On 401 the token is refreshed and guestData runs again with the same code.
                    // If the refresh itself fails, the user is sent to login instead.
                    new Utils(getApplicationContext()).refreshToken(new retrofit.Callback<User>() {
                        @Override
                        public void success(User currentUser, Response response) {
                            guestData(code);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            // The login screen opens 2 seconds after the toast.
                            new Handler().postDelayed(() -> utils.navigateToLoginScreen(), 2000);
                        }
                    });

                } else if (getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 403) {
                    // For a 403 the raw body is decoded as an APIError. Example: a message of two
                    // or more characters is shown in a dialog, a one-character message shows
                    // nothing, and an empty body gives a null object whose NullPointerException
                    // falls into the catch and shows the general error.
                    String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    try {
                        Gson gson = new Gson();
                        APIError apiError = gson.fromJson(responseBody, APIError.class);
                        if (apiError.message.length() > 1) {
                            DialogHelper.showDialog(apiError.message, GuestScreen.this, false, true, false, true);
                        }
                    } catch (Exception e) {
                        DialogHelper.showDialog(getString(R.string.general_error), GuestScreen.this, false, true, false, true);
                    }

                } else if (getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 404) {
                    DialogHelper.showDialog(getString(R.string.not_found), GuestScreen.this, false, true, false, true);
                } else {
                    DialogHelper.showDialog(getString(R.string.general_error), GuestScreen.this, false, true, false, true);
                }
                // Runs after every failure branch, the 401 refresh included.
                refreshGateActionsUI();
            }

        });
    }

    /**
     * Sends the open-gate request for a guest. It is reached from the one-step flow in
     * setScreenViews, the small-gate button and openGateCallBack. isWalkingButtonClicked only
     * matters in two-step mode, where it decides whether success plays a sound and returns to the
     * scanner.
     */
    public void openGate(final String code, final String gateNumber, final String carNumber, final String remarks, final String numberOfPassengers, final boolean isWalkingButtonClicked) {
        // Progress is shown through runOnUiThread, so callers that are not on the UI thread can
        // still use this method.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });

        if (SharedPreferencesHelper.gateAction() == Constants.gateAction.COUNTABLE_GATE) {
            isUsedCountable = null;
        } else {
            isUsedCountable = String.valueOf(0);
        }
        GatePass.openGateForGuests(code, gateNumber, numberOfPassengers, remarks,
                carNumber, isUsedCountable, communityId, new retrofit.Callback<Guest>() {
                    @Override
                    public void success(Guest gateData, Response response) {
                        progressBar.setVisibility(GONE);
                        // In one-step mode success fills the screen, plays the success sound and
                        // returns to the scanner. In two-step mode only a small-gate call does so,
                        // because openGateCallBack already plays the sound and navigates for the
                        // big gate.
                        if (gateData.status.equals(STATUS_SUCCESS)) {
                            progressBar.setVisibility(GONE);
                            if (!isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                                setUserData(gateData);
                                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
                                utils.navigateToScannerAfterTime(GuestScreen.this);
                            } else {
                                if (isWalkingButtonClicked) {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
                                    utils.navigateToScannerAfterTime(GuestScreen.this);
                                }
                            }
                        } else if (gateData.status.equals(FORBIDDEN)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);

                        } else {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(GuestScreen.this);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(GONE);
                        // On 401 the token is refreshed and the request is repeated with identical
                        // arguments, walking flag included.
                        if (getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 401) {
                            new Utils(getApplicationContext()).refreshToken(new retrofit.Callback<User>() {
                                @Override
                                public void success(User currentUser, Response response) {
                                    openGate(code, gateNumber, carNumber, remarks, numberOfPassengers, isWalkingButtonClicked);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                                    new Handler().postDelayed(() -> new Utils(getApplicationContext()).navigateToLoginScreen(), 2000);
                                }
                            });

                        } else if (getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, false) == 403) {
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            try {
                                Gson gson = new Gson();
                                APIError apiError = gson.fromJson(responseBody, APIError.class);
                                if (apiError.message.length() > 1) {
                                    DialogHelper.showDialog(apiError.message, GuestScreen.this, false, true, false, true);
                                }
                            } catch (Exception e) {
                                DialogHelper.showDialog(getString(R.string.general_error), GuestScreen.this, false, true, false, true);
                            }

                        } else {
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            DialogHelper.showDialog(getString(R.string.scan_error), GuestScreen.this, false, true, false, true);
                        }
                        // Runs after every failure status, including 401 while the token refresh
                        // is under way.
                        utils.navigateToScannerAfterTime(GuestScreen.this);
                    }
                });
    }

    /**
     * Beach variant of openGate. It checks the response's message rather than its status against
     * the same constants, and sends no car, passenger or remarks data.
     */
    public void openBeachForGuest(final String code, final String gateNumber, final String gateType, final boolean isWalkingButtonClicked) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });
        GatePass.openBeachForGuests(code, gateNumber, gateType, new retrofit.Callback<BeachGuest>() {
            @Override
            public void success(BeachGuest gateData, Response response) {
                progressBar.setVisibility(GONE);
                if (gateData.message.equals(STATUS_SUCCESS)) {
                    progressBar.setVisibility(GONE);
                    // In two-step mode a success here does nothing after hiding the progress bar:
                    // no data, no sound and no navigation.
                    if (!isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
                        setBeachUserData(gateData);
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);
                        utils.navigateToScannerAfterTime(GuestScreen.this);
                    }

                } else if (gateData.message.equals(FORBIDDEN)) {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", GuestScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(GuestScreen.this);

                } else if (gateData.message.equals(NOT_ALLOWED)) {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(GuestScreen.this);

                } else {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", GuestScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(GuestScreen.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(GONE);
                // This status lookup passes true as its last flag, unlike the false used by the
                // other calls in this class.
                if (getHttpStatusCode(error, GuestScreen.this, getApplicationContext(), false, true) == 401) {
                    new Utils(getApplicationContext()).refreshToken(new retrofit.Callback<User>() {
                        @Override
                        public void success(User currentUser, Response response) {
                            openBeachForGuest(code, gateNumber, gateType, isWalkingButtonClicked);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();
                            new Handler().postDelayed(() -> new Utils(getApplicationContext()).navigateToLoginScreen(), 2000);
                        }
                    });
                }
                // Only 401 is handled separately. Every other failure sets no banner and no dialog
                // here before the return to the scanner.
                utils.navigateToScannerAfterTime(GuestScreen.this);
            }
        });
    }

    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(this);
        isGateOpenRequested = false;
        runOnUiThread(new Runnable() {
            public void run() {
                // The success sound is posted to the UI thread, after the correct-QR sound played
                // directly above.
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", GuestScreen.this);

            }
        });
        if (isGuestTwoSteps(SharedPreferencesHelper.getGateSettings())) {
            openGate(qrCode, SharedPreferencesHelper.getGateNumber(), carNumber.getText().toString(), notices.getText().toString(), numberOfPassengers.getText().toString(), false);
        }
        // Return to the scanner is scheduled whatever the mode, while a two-step open request may
        // still be in flight.
        utils.navigateToScannerAfterTime(GuestScreen.this);
    }

    @Override
    public void rejectCallBack() {
        iCommunityGate.getInstance().getSoundManager().wrongQRCode(this);
        isGateRejectedRequested = false;
    }

    private void setGateConnectedRemotelyUI() {
        // drop the subscription from an earlier resume before subscribing again
        if (disposable != null) {
            disposable.dispose();
        }
        // Each bus event carries the gate's connection state. Connected just hides the footer.
        // Disconnected plays a warning sound and hides the footer too. Both run through
        // runOnUiThread, since the event arrives on the bus's thread.
        disposable = RxBus.subscribe(connected -> {
            if (connected) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        refreshGateActionsUI();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", GuestScreen.this);
                        findViewById(R.id.footer_layout).setVisibility(GONE);
                    }
                });

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connection subscription exists only in remote mode. Each resume disposes the old
        // subscription and creates a fresh one.
        if (SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Handler resources are released and the bus subscription is disposed, so no connection
        // event can touch the views of the destroyed activity.
        utils.releaseHandlerResources();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
