/*
 * Home screen shown after login that opens the QR scanner, the invitations list or a logout
 * dialog. onCreate builds the views in setScreenViews first, then starts the gate link in
 * initGateConnection, which needs the progress bar those views provide. In remote mode a socket
 * manager is started and RxBus connection events toggle the scan button and status label;
 * otherwise GatePassManager is initialised with the stored gate password. The scan button starts
 * disabled and is enabled once camera and storage permissions are granted, or when a remote
 * connection is reported. Text-to-speech is set up here and shut down, with the bus subscription,
 * in onDestroy.
 */
package com.garnolio.icommunityqrcode.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.rx.RxBus;
import com.garnolio.icommunityqrcode.sockets.SocketsManager;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.RequestRuntimePermissions;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.TypeFaces;
import com.garnolio.icommunityqrcode.utility.Utils;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

public class LauncherScreen extends AbstractActivity {

    Button scan;

    ProgressBar animatedProgressBar;

    TextView connectionErrorText,
            connectionStatus;
    RelativeLayout connectionHeaderError;
    /**
     * Holds the RxBus subscription. It is only assigned in remote mode, so it stays null otherwise
     * and onDestroy checks for that.
     */
    Disposable disposable;

    /**
     * Created in onCreate and shut down in onDestroy; its language is set only after
     * initialisation reports a status other than ERROR.
     */
    TextToSpeech textToSpeech;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to be requested before setContentView, which is why it comes ahead of
        // the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_launcher_screen);


        // setScreenViews must run first, because initGateConnection reads animatedProgressBar,
        // which would still be null before the lookup.
        setScreenViews();
        initGateConnection();
        // The status subscription is only made for remote gates; with a local gate the status
        // label is never changed.
        if (SharedPreferencesHelper.isRemote()) {
            setGateConnectedRemotelyUI();
        }

        //Speaking
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    // Any status other than ERROR counts as ready, and the Arabic locale is then
                    // applied.
                    textToSpeech.setLanguage(new Locale("ar","ar"));
                }
            }
        });

    }

    /**
     * One listener shared by clickable views. Only the notifications id is handled, and it opens
     * InvitationsScreen.
     */
    View.OnClickListener viewsClickListener = view -> {
        if (view.getId() == R.id.notifications) {
            startActivity(new Intent(getApplicationContext(), InvitationsScreen.class));
        }
    };

    private void setScreenViews() {
        animatedProgressBar = findViewById(R.id.animatedProgressBar);

        findViewById(R.id.notifications).setOnClickListener(viewsClickListener);

        connectionHeaderError = findViewById(R.id.header_error);
        connectionErrorText = findViewById(R.id.connection_error_text);
        connectionStatus = findViewById(R.id.connected_remote);

        // check for network
        if (!NetworkUtil.checkNetwork(getApplicationContext())) {
            connectionHeaderError.setVisibility(View.VISIBLE);
        }

        scan = findViewById(R.id.qrscanner);
        // Stays disabled until permissions are confirmed below or in onRequestPermissionsResult,
        // or until a remote connection event arrives.
        scan.setEnabled(false);
        Button button = findViewById(R.id.logout);



        // Camera Permission
        final int permissionCamera = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        final int permissionExternalStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int permissionReadStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        // If any one of the three permissions is missing, the user goes through the permission
        // request. Scanning is enabled here only when camera, write storage and read storage are
        // all already granted.
        if (permissionCamera != PackageManager.PERMISSION_GRANTED
                || permissionExternalStorage != PackageManager.PERMISSION_GRANTED
                || permissionReadStorage != PackageManager.PERMISSION_GRANTED) {
            RequestRuntimePermissions.checkCameraAndFilePermissions(LauncherScreen.this);
        } else {
            scan.setEnabled(true);
        }

        // proceed to scanner screen
        scan.setOnClickListener((v) -> {
                startActivity(new Intent(getApplicationContext(), ScannerScreen.class));
        });

        button.setOnClickListener((View view) -> {
            Utils.showLogoutAlertDialog(LauncherScreen.this);
        });


        button.setTypeface(TypeFaces.boldArabic(getApplicationContext()));
        scan.setTypeface(TypeFaces.boldArabic(getApplicationContext()));

    }

    private void setGateConnectedRemotelyUI() {
        // Each boolean from the bus redraws the status. True hides the spinner, shows the
        // connected label and makes the scan button enabled and fully opaque. False shows the
        // spinner and the disconnected label, and disables the button at 0.2 alpha. runOnUiThread
        // keeps these view changes on the main thread, whatever thread emits.
        disposable = RxBus.subscribe(isConnectedRemotely -> {
            if (isConnectedRemotely) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animatedProgressBar.setVisibility(View.GONE);
                        scan.setEnabled(true);
                        scan.setAlpha(1.0f);
                        connectionStatus.setVisibility(View.VISIBLE);
                        connectionStatus.setText(getString(R.string.connected_remote));
                        connectionStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.primary_color));
                        connectionStatus.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_connection_view));
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        animatedProgressBar.setVisibility(View.VISIBLE);
                        animatedProgressBar.bringToFront();
                        connectionStatus.setVisibility(View.VISIBLE);
                        connectionStatus.setText(getString(R.string.disconnected_remote));
                        connectionStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                        connectionStatus.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.rounded_disconnection_view));
                        scan.setEnabled(false);
                        scan.setAlpha(.2f);
                    }
                });
            }
        });
    }

    private void initGateConnection() {
        // Remote mode starts the socket connection and shows the spinner until RxBus reports a
        // connection. Local mode hands the stored gate password to GatePassManager instead.
        if (SharedPreferencesHelper.isRemote()) {
            SocketsManager.getInstance(getApplicationContext()).init();
            animatedProgressBar.setVisibility(View.VISIBLE);
            animatedProgressBar.bringToFront();
        } else {
            GatePassManager.getInstance().init(SharedPreferencesHelper.getGatePassword(),SharedPreferencesHelper.getGatePassword());
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 is the same code the Snackbar retry below uses.
        if (requestCode == 3) {
            if (grantResults.length > 0) {
                // Results are read in the order read storage, write storage, camera. This matches
                // the permission array passed to requestPermissions in the retry below.
                boolean permissionReadStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean permissionExternalStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                boolean permissionCamera = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                if (permissionCamera
                        && permissionReadStorage
                        && permissionExternalStorage) {
                    scan.setEnabled(true);

                } else {
                    // On any refusal, an indefinite Snackbar offers to ask again. The retry only
                    // runs on Android M and above, where runtime permission requests exist.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.permission_camera_error),
                            Snackbar.LENGTH_INDEFINITE).setAction(getString(R.string.permission_action), view -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA}, 3);
                        }
                    }).show();
                }
            }
        }
    }

    /**
     * Left empty so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        textToSpeech.shutdown();
        // This is null unless remote mode subscribed in onCreate.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
