/*
 * Login screen that sends the email and password to the account API and, on success, saves the
 * user data and opens LauncherScreen. The login button stays disabled until either the push
 * registration broadcast or a connectivity broadcast enables it. A requested flag ties the steps
 * together: a tap sets it, login runs at once if the network is up, and otherwise the connectivity
 * receiver calls login when mobile data or Wi-Fi returns. onResume starts push registration and
 * registers both receivers, and onPause unregisters them, so they only listen while the screen is
 * in front.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.gcm.GCM;
import com.garnolio.icommunityqrcode.gcm.RegistrationIntentService;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.TypeFaces;
import com.garnolio.icommunityqrcode.utility.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginScreen extends AbstractActivity{


    EditText email,password;
    TextView forgotPassword;
    Button loginButton;
    ProgressBar loading;
    TextView connectionErrorText;
    RelativeLayout connectionHeaderError;

    /**
     * Set on a tap and cleared after a failed, deactivated or too-short attempt. While it is set,
     * further taps are ignored and a reconnect retries the login.
     */
    boolean requested = false;
    /**
     * Becomes true once the registration broadcast arrives, so later reconnects stop restarting
     * registration.
     */
    boolean isRegistered = false;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);


        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        connectionHeaderError = findViewById(R.id.header_error);
        connectionErrorText = findViewById(R.id.connection_error_text);

        // check for network
        if (!NetworkUtil.checkNetwork(getApplicationContext())) {
            connectionHeaderError.setVisibility(View.VISIBLE);
        }

        forgotPassword=findViewById(R.id.forgot);

        forgotPassword.setTypeface(TypeFaces.regularArabic(getApplicationContext()));

        forgotPassword.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),ForgetPasswordScreen.class);
                startActivity(intent);
            }
        });

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        email = findViewById(R.id.email);
        email.setTypeface(TypeFaces.regularArabic(getApplicationContext()));

        password = findViewById(R.id.password);
        password.setTypeface(TypeFaces.regularArabic(getApplicationContext()));

        ImageButton view = findViewById(R.id.view);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d("action clicked","msg");

                // An input type of exactly TYPE_CLASS_TEXT means the password is shown, so the
                // toggle switches to the password variation to mask it; otherwise it switches back
                // to plain text. The text is set again after each change.
                if (password.getInputType() == InputType.TYPE_CLASS_TEXT) {
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setText(password.getText());
                } else {
                    password.setInputType(InputType.TYPE_CLASS_TEXT);
                    password.setText(password.getText());
                }
            }
        });


        loginButton = findViewById(R.id.login);
        loginButton.setTypeface(TypeFaces.boldArabic(getApplicationContext()));
        // Dimmed to 0.2 alpha and inert until a broadcast enables it.
        loginButton.setEnabled(false);
        loginButton.setClickable(false);
        loginButton.setAlpha(.2f);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set even when offline, so the tap is remembered and
                // mMyBroadcastReceiver calls login once the connection comes back.
                if (!requested){
                    requested = true;
                    if (NetworkUtil.checkNetwork(getApplicationContext())){ login();}
                }
            }
        });

    }


    public void login() {

        loading.setVisibility(View.VISIBLE);
        loading.bringToFront();

        // Needs at least two characters. An empty or one-character password shows the prompt below
        // and clears requested, so the user can tap again.
        if (password.getText().length() > 1) {

            // The email and password given here are then replaced by the setters with trimmed
            // copies.
            User user = new User("community-security-gate",password.getText().toString(),email.getText().toString(), "password", SharedPreferencesHelper.getDeviceToken(),"android");

            user.setPassword(password.getText().toString().trim());
            user.setUsername(email.getText().toString().trim());
            user.setDevice_token(SharedPreferencesHelper.getDeviceToken());
            user.setPlatform("android");

            AccountSettingsApis.login(user, new Callback<UserData>() {
                @Override
                public void success(UserData userData, Response response) {
                    loading.setVisibility(View.GONE);
                    // Success needs both the success message and a non-null access token. The
                    // email saved with the user data is trimmed, like the one sent.
                    if (userData.message.equals(Constants.STATUS_SUCCESS) && userData.accessToken != null){
                        new Utils(getApplicationContext()).saveUserData(userData, email.getText().toString().trim());
                        Intent intent = new Intent(getApplicationContext(), LauncherScreen.class);
                        startActivity(intent);
                    }
                    // A deactivated account clears requested so another account can be tried.
                    if (userData.message.equals("account deactivated")){
                        requested = false;
                        Toast.makeText(getApplicationContext(),"This account doesn't exist any more",Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Any transport or HTTP failure shows a toast, hides the spinner and clears
                    // requested, then passes the error to ApiErrorHandler.
                    Toast.makeText(getApplicationContext(), "a problem occurred please try again latter",Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                    requested = false;
                    ApiErrorHandler.getHttpStatusCode(retrofitError, LoginScreen.this, getApplicationContext(), true, false);
                }
            });

        }
        else {
            Toast.makeText(getApplicationContext(),"Please enter your password",Toast.LENGTH_SHORT).show();
            loading.setVisibility(View.INVISIBLE);
            requested = false;
                            }

    }



    @Override
    public void onResume() {
        super.onResume();
        // Registration is started on each resume. It also creates mRegistrationBroadcastReceiver,
        // so it must run before that receiver is registered below.
        GCMRegistration();

        registerReceiver(mMyBroadcastReceiver, new IntentFilter( "my-event"));

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each unregister here matches a register in onResume, so the pair stays balanced across
        // pause and resume.
        unregisterReceiver(mMyBroadcastReceiver);

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }


    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String networkStatus = intent.getStringExtra("InternetStatus");
            // Only the mobile data and Wi-Fi phrases in the InternetStatus extra count as online;
            // any other text takes the offline branch.
            if (networkStatus.contains("Mobile data enabled") || networkStatus.contains("Wifi enabled")) {
                // Back online: restart push registration if it has not finished, and resend a
                // login the user tapped while offline.
                if (!isRegistered)GCMRegistration();
                if (requested) login();
                connectionHeaderError.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                loginButton.setClickable(true);
                loginButton.setAlpha(1.0f);

            } else {

                // Offline: show the network error banner, and dim and disable the login button.
                connectionHeaderError.setVisibility(View.VISIBLE);
                connectionHeaderError.setEnabled(false);
                connectionErrorText.setText(getApplicationContext().getString(R.string.network_error));
                loginButton.setEnabled(false);
                loginButton.setClickable(false);
                loginButton.setAlpha(.2f);

            }
        }
    };

    public void GCMRegistration() {

        // The receiver is made on the first call and kept, so onPause unregisters the instance
        // that onResume registered.
        if (mRegistrationBroadcastReceiver == null) mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent){
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                // Any registration-complete broadcast enables the login button and marks
                // registration as done.
                loginButton.setEnabled(true);
                loginButton.setClickable(true);
                loginButton.setAlpha(1.0f);
                isRegistered = true;
            }
        };

            GCM gcm = new GCM(getApplicationContext(), this);
            // The registration service only starts when Play Services are available and the
            // network is up; otherwise the button waits for a later broadcast.
            if (gcm.checkPlayServices()) {
                if (NetworkUtil.checkNetwork(getApplicationContext())) {
                    Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
                    startService(intent);
                }
            }

    }

    private void gateInit() {
        // Passes the stored gate password to GatePassManager, as LauncherScreen does for a local
        // gate.
        GatePassManager.getInstance().init(SharedPreferencesHelper.getGatePassword(), SharedPreferencesHelper.getGatePassword());
    }

    /**
     * Left empty so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {

    }
}
