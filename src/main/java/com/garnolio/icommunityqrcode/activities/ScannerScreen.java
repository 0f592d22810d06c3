/*
 * Runs a full-screen camera QR scanner and hands each decoded text to a result screen. A detection
 * sound plays first, and the text is decrypted unless it already looks like JSON. onCreate starts
 * the camera in the scanner frame and builds one QrCodeProcessing bound to this activity as its
 * callback. The base scanner gets that instance through createNewProcessor, and onPause clears it
 * and closes the camera. Gate connection callbacks run their view and sound work on the UI thread.
 * Back buttons lead to the launcher, and a menu dialog leads to settings or logout.
 */
package com.garnolio.icommunityqrcode.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.appLocal.LocaleContextWrapper;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.boofCVScanner.QrCodeProcessing;
import com.garnolio.icommunityqrcode.boofCVScanner.QrScannerActivity;
import com.garnolio.icommunityqrcode.boofCVScanner.QrScanningCallback;
import com.garnolio.icommunityqrcode.cipher.CipherDecryption;
import com.garnolio.icommunityqrcode.utility.ApiUtils;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.SoundManager;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.util.Locale;

public class ScannerScreen extends QrScannerActivity implements QrScanningCallback, GatePassManager.IGateCallback {
    FrameLayout mScannerView;
    QrCodeProcessing qrCodeProcessing;
    SoundManager soundManager;

    /**
     * Asks the base scanner for its HIGH resolution and sets the inherited changeResolutionOnSlow
     * flag.
     */
    public ScannerScreen() {
        super(Resolution.HIGH);
        changeResolutionOnSlow = true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flags are set before super.onCreate and setContentView so the window
        // already has them when content is attached.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageButton back = findViewById(R.id.back);
        back.setVisibility(View.VISIBLE);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.navigateToLauncherScreen(getApplicationContext());
            }
        });

        mScannerView = findViewById(R.id.scanner_view);

        startCamera(mScannerView, null);
        // The processor receives this activity as its QrScanningCallback, which is how
        // onQrDetected is reached.
        qrCodeProcessing = new QrCodeProcessing(this);

        soundManager = SoundManager.getInstance(getApplicationContext());

        // Only the menu button is wired here, but the shared listener also handles
        // R.id.notifications by opening the invitations screen.
        findViewById(R.id.more).setOnClickListener(viewsClickListener);
    }

    /**
     * The base scanner calls this to get its frame processor, and it reuses the single instance
     * made in onCreate instead of building a new one.
     */
    @Override
    public void createNewProcessor() {
        setProcessing(qrCodeProcessing);
    }



    @Override
    public void onPause() {
        super.onPause();
        qrCodeProcessing.clear();

        closeCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }


    /**
     * Dispatches on the clicked view's id, and ids with no case are ignored.
     */
    View.OnClickListener viewsClickListener = view -> {
        switch (view.getId()) {
            case R.id.notifications:
                startActivity(new Intent(getApplicationContext(), InvitationsScreen.class));
                break;
            case R.id.more:
                showMenuOptions();

                break;
        }
    };

    /**
     * Inflates menu_options with two rows: one dismisses the dialog and opens settings, the other
     * calls ApiUtils.logout with this activity and leaves the dialog open.
     */
    private void showMenuOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.menu_options, null);
        builder.setView(view);

        final LinearLayout more = view.findViewById(R.id.more);
        final LinearLayout logout = view.findViewById(R.id.logout);

        final AlertDialog dialog = builder.create();

        more.setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(getApplicationContext(), SettingsScreen.class));
        });

        logout.setOnClickListener(v -> {
            ApiUtils.logout(this);
        });
        // Showing a dialog while the activity is finishing can fail because its window is going
        // away, so the dialog is shown only when it is not.
        if (!isFinishing()) dialog.show();
    }

    /**
     * Text starting with '{' is treated as plain JSON and passed on unchanged. Any other text is
     * decrypted, decoded as UTF-8 and stripped of every backslash. If decryption or decoding
     * throws, the error is printed and no navigation happens, so the scanner stays open.
     */
    void setUserData(String result) {
        if (!result.startsWith("{")) {
            try {
                // replace removes all backslash characters; for example \"name\" becomes "name".
                Utils.navigateToScanResultScreen(new String(new CipherDecryption().decrypt(result), "UTF-8").replace("\\", ""), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.navigateToScanResultScreen(result, this);
        }
    }

    @Override
    public void onQrDetected(String message) {
        // The sound starts before the result screen opens.
        soundManager.detectedQRCode(ScannerScreen.this);
        setUserData(message);
    }

    /**
     * super is not called, so this activity is not finished; the launcher is started on top of it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LauncherScreen.class);
        startActivity(intent);
    }

    /**
     * View changes must happen on the main thread, so showing the scanner frame is posted through
     * runOnUiThread.
     */
    @Override
    public void onGateConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mScannerView.setVisibility(View.VISIBLE);
            }
        });


    }

    @Override
    public void onGateDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    iCommunityGate.getInstance().getSoundManager().gateSoundMessage("gate_disconnected", ScannerScreen.this);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved default language so resources for this whole
        // activity resolve in that locale.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale(SharedPreferencesHelper.getDefaultLanguage())));


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from stopping the sound is printed and swallowed so destruction still
        // completes.
        try {
            soundManager.stopSound();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
