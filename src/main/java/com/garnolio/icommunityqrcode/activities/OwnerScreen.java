/*
 * Handles a scanned owner QR code on the gate screen. The launching intent's "scanResult" JSON
 * supplies the code, user type, timestamp and community id. The code is then denied locally,
 * verified first (two-step mode, through verifyOwner), or sent straight to the server through
 * openGate. In two-step mode the guard finishes the flow with the footer buttons: the big gate
 * goes through GatePassManager and back into openGateCallBack, which calls openGate; the small
 * gate calls openGate directly; cancel goes through the reject flow and back into rejectCallBack.
 * Most outcomes show a colored result banner or dialog, play a sound and call
 * navigateToScannerAfterTime to return to the scanner. A 401 refreshes the token and repeats the
 * same request.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.BeachOwnerData;
import com.garnolio.icommunityqrcode.apiResponse.Owner;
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
 * Implements GatePassManager.ICallback so that gatePassManager can report back through
 * openGateCallBack (after a big-gate request) and rejectCallBack (after a cancel request).
 */
public class OwnerScreen extends AbstractActivity implements GatePassManager.ICallback {

    TextView unit, lastDateIn, lastScannedGateNumber, inviteeName, scanResult;
    /**
     * qrCode, userType, qrCodeTimestamp and communityId come from the parsed QR JSON and are
     * reused by every later request. identityId is filled only by setUserData and is what the
     * cancel path sends. The "" default of qrCodeTimestamp remains only when no QRData was parsed.
     */
    String identityId, qrCode, userType, qrCodeTimestamp = "", communityId;
    /**
     * isUserShouldEnter is set true on a successful verification and false on a failed one. The
     * two request flags block a second tap on the big-gate or cancel button until the matching
     * callback clears them.
     */
    boolean isUserShouldEnter, isGateOpenRequested, isGateRejectedRequested;
    RelativeLayout scanResultView;
    private Utils utils;
    /**
     * Registered in onResume for "my-event" broadcasts and unregistered in onPause. The extra is
     * matched by substring, so any status text that mentions neither mobile data nor Wi-Fi being
     * enabled brings up the network error dialog.
     */
    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("InternetStatus");
            if (!status.contains("Mobile data enabled") && !status.contains("Wifi enabled")) {
                DialogHelper.showDialog(getString(R.string.network_error), OwnerScreen.this, false, true, false, true);
            }
        }
    };
    /**
     * Holds the RxBus gate-connection subscription. It is replaced on each remote-mode resume and
     * disposed in onDestroy.
     */
    Disposable disposable;
    private EditText carNumber, numberOfPassengers;
    GatePassManager gatePassManager;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_screen);
        // This activity is passed in as the ICallback, which is how openGateCallBack and
        // rejectCallBack get invoked.
        gatePassManager = new GatePassManager(this, this);
        utils = new Utils(getApplicationContext());
        // setScreenViews binds the views and also runs the whole decision for the scanned code, so
        // that decision runs once per activity creation.
        setScreenViews();
    }

    private void setScreenViews() {
        carNumber = findViewById(R.id.carNumber);
        numberOfPassengers = findViewById(R.id.numberOfPassengers);
        // The car number and passenger count inputs are shown because their trimmed text goes with
        // every openGate call.
        findViewById(R.id.carNumberLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.numberOfPassengersLayout).setVisibility(View.VISIBLE);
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
        lastDateIn = findViewById(R.id.last_dateIn);
        lastScannedGateNumber = findViewById(R.id.gateNumber);
        scanResultView = findViewById(R.id.scanResultView);
        scanResult = findViewById(R.id.scanResultText);
        final View footerLayout = findViewById(R.id.footer_layout);

        // The footer with the gate buttons starts hidden. In the shown code, refreshGateActionsUI
        // and the disconnect handler also only ever hide it.
        footerLayout.setVisibility(View.GONE);
        findViewById(R.id.openBigGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.openSmallGate).setOnClickListener(gateActionsClickListener);
        findViewById(R.id.cancel).setOnClickListener(gateActionsClickListener);

        final Gson gson = new GsonBuilder().create();
        try {
            // Gson returns null for a missing extra, which skips all handling below. Malformed
            // JSON throws into the catch block, which shows the general error toast.
            final QRData qrData = gson.fromJson(getIntent().getStringExtra("scanResult"), QRData.class);
            if (qrData != null) {
                qrCode = qrData.code;
                userType = qrData.userType;
                qrCodeTimestamp = qrData.timestamp;
                communityId = qrData.communityId;

                // A code that carries a community id unknown to this gate is denied locally, with
                // a sound and an automatic return to the scanner. A code without a community id
                // skips this check.
                if (communityId != null && !Utils.isCommunityIdExists(qrData.communityId)) {
                    findViewById(R.id.footer_layout).setVisibility(View.GONE);
                    if (!isFinishing()) {
                        DialogHelper.showDialog(getString(R.string.denied), this, false, true, false, true);
                    }
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", this);
                    new Utils(getApplicationContext()).navigateToScannerAfterTime(OwnerScreen.this);
                    return;
                }

                // With no network the banner shows the error and the method returns; unlike most
                // outcomes, this path does not schedule a return to the scanner.
                if (!NetworkUtil.checkNetwork(getApplicationContext())) {
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.network_error));
                    return;
                }

                // Two-step mode only verifies and displays the owner here. The gate is opened
                // later from a footer button or from openGateCallBack.
                if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {
                    verifyOwner(qrCode);
                    return;
                }

                // In remote mode a request is refused while the socket reports the gate as
                // disconnected.
                if (SharedPreferencesHelper.isRemote() && !SocketsManager.isGateConnected) {
                    if (!isFinishing()) {
                        DialogHelper.showDialog(getString(R.string.gate_connection_error), this, false, true, false, true);
                    }
                    return;
                }
                // One-step mode opens the gate immediately. Here the gate type comes from
                // getGateType and isWalkingButtonClicked is false. The inputs are read this early,
                // so their text is whatever the layout holds right after it is inflated.
                openGate(qrCode, SharedPreferencesHelper.getGateNumber(),
                        SharedPreferencesHelper.getGateType(),
                        userType,
                        "gate_pass",
                        carNumber.getText().toString().trim(),
                        numberOfPassengers.getText().toString().trim(),
                        false
                );
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), getString(R.string.general_error), Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Hides the footer in two-step mode. It is called after each verification result and again
     * whenever RxBus reports the gate as connected.
     */
    void refreshGateActionsUI() {
        if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {
            findViewById(R.id.footer_layout).setVisibility(View.GONE);
        }
    }

    View.OnClickListener gateActionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.openBigGate:
                    // The flag stays true until openGateCallBack resets it. If that callback never
                    // comes, further taps are ignored.
                    if (!isGateOpenRequested) {
                        // to avoid requesting two approvals from the user, if he clicked twice really fast.
                        isGateOpenRequested = true;
                        gatePassManager.onOpenGateClicked();
                    }
                    break;
                case R.id.openSmallGate:
                    // The small gate skips GatePassManager and the double-tap flag. Passing true
                    // makes a two-step success play the success sound and return to the scanner,
                    // which the big-gate path does in openGateCallBack instead.
                    OwnerScreen.this.openGate(qrCode,
                            SharedPreferencesHelper.getGateNumber(),
                            SharedPreferencesHelper.getAppType(),
                            userType, "gate_pass",
                            carNumber.getText().toString().trim(),
                            numberOfPassengers.getText().toString().trim(),
                            true
                    );
                    break;
                case R.id.cancel:
                    if (!isGateRejectedRequested) {
                        // to avoid requesting two approvals from the user
                        isGateRejectedRequested = true;
                        // identityId is only set after setUserData has run, so a cancel before a
                        // successful verification sends null.
                        gatePassManager.onRejectGatePassClicked(OwnerScreen.this, identityId, userType, getApplicationContext());
                    }
                    break;
            }
        }
    };

    /**
     * Asks the server about the owner's code without opening the gate. The progress bar stays up
     * until the response arrives. On success it marks the owner as allowed and fills in the
     * details; any other answer shows an error and returns to the scanner.
     */
    public void verifyOwner(final String code) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        VerifyQR.ownerData(code, qrCodeTimestamp, communityId, new Callback<Owner>() {
            @Override
            public void success(Owner owner, Response response) {
                progressBar.setVisibility(View.GONE);
                if (owner.status.equals(Constants.STATUS_SUCCESS)) {
                    OwnerScreen.this.isUserShouldEnter = true;
                    refreshGateActionsUI();
                    // A success with no user object still counts as verified, but nothing is
                    // displayed and no return to the scanner is scheduled.
                    if (owner.ownerResult.user == null) {
                        return;
                    }
                    setUserData(owner);
                } else if (owner.status.equals(Constants.CODE_EXPIRED)) {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(OwnerScreen.this);
                } else {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                    scanResultView.setVisibility(View.VISIBLE);
                    scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                    scanResult.setText(getString(R.string.scan_error));
                    utils.navigateToScannerAfterTime(OwnerScreen.this);
                }


            }

            @Override
            public void failure(RetrofitError error) {
                scanResultView.setVisibility(View.VISIBLE);
                scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                scanResult.setText(getString(R.string.scan_error));
                OwnerScreen.this.isUserShouldEnter = false;
                progressBar.setVisibility(View.GONE);
                // Flags (false, false) are passed to the error handler. The same lookup is
                // repeated in each else-if, so the handler can run up to three times for one
                // error.
                int httpStatusCode = ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, false);
                if (httpStatusCode == 401) {
                    new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            verifyOwner(code);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                            Toast.makeText(OwnerScreen.this.getApplicationContext(), OwnerScreen.this.getApplicationContext().
                                    getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();

                            // After a failed refresh, navigateToScannerAfterTime is called 2000 ms
                            // later, on top of the call already made at the end of this failure
                            // handler.
                            new Handler().postDelayed(() -> utils.navigateToScannerAfterTime(OwnerScreen.this), 2000);
                        }
                    });

                } else if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, false) == 403) {
                    // The 403 body is read as raw bytes and parsed into APIError. Its message is
                    // shown only when it is longer than one character, so a one-character or empty
                    // message shows no dialog. A parse failure inside the try shows the general
                    // error instead.
                    String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                    try {
                        Gson gson = new Gson();
                        APIError apiError = gson.fromJson(responseBody, APIError.class);
                        if (apiError.message.length() > 1) {
                            DialogHelper.showDialog(apiError.message, OwnerScreen.this, false, true, false, true);
                        }
                    } catch (Exception ex) {
                        DialogHelper.showDialog(getString(R.string.general_error), OwnerScreen.this, false, true, false, true);
                    }
                } else if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, false) == 404) {
                    DialogHelper.showDialog(getString(R.string.not_found), OwnerScreen.this, false, true, false, true);
                } else {

                    DialogHelper.showDialog(getString(R.string.general_error), OwnerScreen.this, false, true, false, true);
                }
                refreshGateActionsUI();
                utils.navigateToScannerAfterTime(OwnerScreen.this);
            }
        });
    }

    /**
     * Fills the banner and the owner's details from a verification or open-gate response. Each
     * optional field is set only when it is present. Because everything runs inside one try, a
     * null nested object stops filling partway and leaves the fields already set in place.
     */
    private void setUserData(Owner owner) {
        try {
            if (owner.ownerResult.user.image != null) {
                loadUserImage(findViewById(R.id.profilePic), owner.ownerResult.user.image);
            }

            scanResultView.setVisibility(View.VISIBLE);
            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
            scanResult.setText(getString(R.string.owner_success_scan));

            inviteeName.setText(owner.ownerResult.user.name);
            if (owner.ownerResult.unit.unitName != null) {
                unit.setText(owner.ownerResult.unit.unitName);
            }
            // The identity id stored here is the one the cancel button later sends to the reject
            // flow.
            identityId = owner.ownerResult.identityId;
            if (owner.ownerResult.lastGateScanned != null) {
                lastScannedGateNumber.setText(owner.ownerResult.lastGateScanned);
            }
            if (owner.ownerResult.lastCheckIn != null) {
                lastDateIn.setText(DateAndTimeUtils.getFullDate(owner.ownerResult.lastCheckIn));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Same display as the Owner overload, but for the BeachOwnerData shape: the image sits at the
     * top level, and the name, id, last gate and last check-in come from beachOwner.
     */
    private void setUserData(BeachOwnerData owner) {
        try {
            if (owner.image != null) {
                loadUserImage(findViewById(R.id.profilePic), owner.image);
            }

            scanResultView.setVisibility(View.VISIBLE);
            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.success_scan_bg));
            scanResult.setText(getString(R.string.owner_success_scan));

            inviteeName.setText(owner.beachOwner.name);
            if (owner.unit.unitName != null) {
                unit.setText(owner.unit.unitName);
            }
            identityId = owner.beachOwner.id;
            if (owner.beachOwner.lastGateScanned != null) {
                lastScannedGateNumber.setText(owner.beachOwner.lastGateScanned);
            }
            if (owner.beachOwner.lastCheckIn != null) {
                lastDateIn.setText(DateAndTimeUtils.getFullDate(owner.beachOwner.lastCheckIn));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Asks the server to let the owner through the given gate. The timestamp and community id come
     * from the fields, not from the parameters. The isWalkingButtonClicked flag only changes what
     * a two-step success does.
     */
    public void openGate(final String code,
                         final String gateNumber,
                         final String gateType, final String userType,
                         final String passType, final String carNumber, final String numberOfPassengers,
                         final boolean isWalkingButtonClicked) {
        // The progress bar is shown through runOnUiThread because openGate is also reached from
        // openGateCallBack, not only from UI handlers.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
            }
        });
        GatePass.openGateForOwners(code, gateNumber, gateType, userType, passType, qrCodeTimestamp, carNumber,
                numberOfPassengers, communityId, new Callback<Owner>() {
                    @Override
                    public void success(Owner owner, Response response) {
                        progressBar.setVisibility(View.GONE);
                        if (owner.status.equals(Constants.STATUS_SUCCESS)) {

                            // In two-step mode the details were already shown by verifyOwner. Only
                            // the small-gate path plays the success sound and returns here; the
                            // big-gate path already did both in openGateCallBack.
                            if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {
                                if (isWalkingButtonClicked) {
                                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OwnerScreen.this);
                                    utils.navigateToScannerAfterTime(OwnerScreen.this);
                                }
                                return;
                            }
                            // One-step success: details, success sound and return to the scanner
                            // all happen here, since no verification step came before.
                            setUserData(owner);
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OwnerScreen.this);
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        } else if (owner.status.equals(Constants.CODE_EXPIRED)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("code_expired", OwnerScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        } else if (owner.status.equals(Constants.FORBIDDEN)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("already_used", OwnerScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        } else if (owner.status.equals(Constants.NOT_ALLOWED)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        } else if (owner.status.equals(Constants.UNIT_RENTED)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("unit_rented", OwnerScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        } else if (owner.status.equals(Constants.FINANCIAL_BLOCKED)) {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("financially_blocked", OwnerScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        } else {
                            iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", OwnerScreen.this);
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            utils.navigateToScannerAfterTime(OwnerScreen.this);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        progressBar.setVisibility(View.GONE);
                        // Flags (false, true) are passed here, unlike the (false, false) in
                        // verifyOwner.
                        int httpStatusCode = ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, true);

                        // On 401 the whole openGate call is repeated with the same arguments once
                        // the token is refreshed. If the refresh fails, this path goes to the
                        // login screen after 2000 ms, while verifyOwner returns to the scanner.
                        if (httpStatusCode == 401) {
                            new Utils(getApplicationContext()).refreshToken(new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    openGate(code, gateNumber, gateType, userType, passType, carNumber, numberOfPassengers, isWalkingButtonClicked);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Toast.makeText(OwnerScreen.this.getApplicationContext(), OwnerScreen.this.getApplicationContext()
                                            .getString(R.string.need_to_login), Toast.LENGTH_SHORT).show();

                                    new Handler().postDelayed(() -> new Utils(getApplicationContext()).navigateToLoginScreen(), 2000);
                                }
                            });

                        } else if (ApiErrorHandler.getHttpStatusCode(error, OwnerScreen.this, getApplicationContext(), false, true) == 403) {
                            // A 403 shows the error banner first and then a dialog with the
                            // server's message, when it is longer than one character.
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                            String responseBody = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
                            try {
                                Gson gson = new Gson();
                                APIError apiError = gson.fromJson(responseBody, APIError.class);
                                if (apiError.message.length() > 1) {
                                    DialogHelper.showDialog(apiError.message, OwnerScreen.this, false, true, false, true);
                                }
                            } catch (Exception ex) {
                                DialogHelper.showDialog(getString(R.string.general_error), OwnerScreen.this, false, true, false, true);
                            }
                        } else {
                            scanResultView.setVisibility(View.VISIBLE);
                            scanResultView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.error));
                            scanResult.setText(getString(R.string.scan_error));
                        }
                        // Runs after every failure branch, including a 401 whose refresh is still
                        // pending.
                        utils.navigateToScannerAfterTime(OwnerScreen.this);

                    }
                });
    }

    /**
     * The URL is the image_base_url string resource followed by the image path. With the disk
     * cache off and the memory cache skipped, each load fetches the image again. The 0.1 thumbnail
     * shows a version at a tenth of the size while the full bitmap loads.
     */
    private void loadUserImage(ImageView profilePic, String image) {
        Glide.with(getApplicationContext()).load(getApplication().getResources().getString(R.string.image_base_url) + image).asBitmap()
                .placeholder(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .thumbnail(0.1f)
                .into(profilePic);
    }

    /**
     * Called by gatePassManager after a big-gate request. It clears the double-tap flag, plays the
     * confirmation sounds (the success message posted to the UI thread) and always schedules the
     * return to the scanner.
     */
    @Override
    public void openGateCallBack() {
        iCommunityGate.getInstance().getSoundManager().correctQRCode(this);
        isGateOpenRequested = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_success", OwnerScreen.this);
            }
        });

        // In two-step mode, this is the point where the open request is actually sent. In one-step
        // mode setScreenViews already sent it, so nothing more is needed.
        if (GateAppSettings.isOwnerTwoSteps(SharedPreferencesHelper.getGateSettings(), userType)) {
            OwnerScreen.this.openGate(qrCode,
                    SharedPreferencesHelper.getGateNumber(),
                    SharedPreferencesHelper.getAppType(),
                    userType, "gate_pass",
                    carNumber.getText().toString().trim(),
                    numberOfPassengers.getText().toString().trim(),
                    false
            );
        }


        utils.navigateToScannerAfterTime(this);
    }

    /**
     * Called by gatePassManager after the cancel flow. It plays the wrong-code sound and clears
     * the flag so cancel can be pressed again. No return to the scanner is scheduled here.
     */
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
        // A true event re-applies refreshGateActionsUI. A false event plays the disconnect sound
        // and hides the gate buttons. Both handlers post to the UI thread before touching views.
        disposable = RxBus.subscribe(isConnected -> {
            if (isConnected) {
                runOnUiThread(() -> refreshGateActionsUI());
            } else {
                runOnUiThread(() -> {
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", this);
                    findViewById(R.id.footer_layout).setVisibility(View.GONE);
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the registration in onResume.
        unregisterReceiver(mMyBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mMyBroadcastReceiver, new IntentFilter("my-event"));
        // A new subscription is made on each resume in remote mode, and it replaces the one from
        // the earlier resume.
        if (SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the handler resources held by utils and then ends the RxBus subscription, so
        // neither acts on this activity after it is destroyed.
        utils.releaseHandlerResources();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
