/*
 * Lets a user request a password reset by email. Submit validates the trimmed address, and only a
 * valid one reaches forgetPassword, which sends it as a User's username. A "success" message in
 * the response returns the user to login. A network-status broadcast, registered between onResume
 * and onPause, shows or hides an error header. onCreate also shows that header when the first
 * connectivity check fails.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.VerifyCode;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.NetworkUtil;
import com.garnolio.icommunityqrcode.utility.TypeFaces;
import com.garnolio.icommunityqrcode.utility.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgetPasswordScreen extends AbstractActivity {
    EditText email;
    TextView title;
    TextView credentialsText;
    TextView connectionErrorText;
    Button submit;
    ProgressBar progressBar;

    RelativeLayout connectionHeaderError;
    /**
     * Holds the result of the last validation; it is set only when submit is clicked.
     */
    boolean isEmailValid;

    BroadcastReceiver mMyBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connected hides the header. Otherwise the header shows the network error and the
            // spinner is hidden, so a pending request does not leave it spinning.
            String networkStatus = intent.getStringExtra("InternetStatus");
            if ((networkStatus.contains("Mobile data enabled")
                    || networkStatus.contains("Wifi enabled"))) {
                connectionHeaderError.setVisibility(View.GONE);
            } else {
                connectionHeaderError.setVisibility(View.VISIBLE);
                connectionHeaderError.setEnabled(false);
                connectionErrorText.setText(getApplicationContext().getString(R.string.network_error));
                progressBar.setVisibility(View.GONE);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_screen);
        connectionHeaderError = findViewById(R.id.header_error);
        connectionErrorText = findViewById(R.id.connection_error_text);

        // Covers the state at launch, since the receiver only reacts to broadcasts after onResume
        // registers it.
        if (!NetworkUtil.checkNetwork(getApplicationContext())) {
            connectionHeaderError.setVisibility(View.VISIBLE);
        }

        title = findViewById(R.id.title);
        title.setTypeface(TypeFaces.regularArabic(getApplicationContext()));
        credentialsText = findViewById(R.id.credentials);
        credentialsText.setTypeface(TypeFaces.regularArabic(getApplicationContext()));
        progressBar = findViewById(R.id.loading);

        email = findViewById(R.id.email);
        email.setTypeface(TypeFaces.regularArabic(getApplicationContext()));

        submit = findViewById(R.id.submit);
        submit.setTypeface(TypeFaces.regularArabic(getApplicationContext()));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utils utils = new Utils(getApplicationContext());
                isEmailValid = utils.isEmailValid(email.getText().toString().trim());
                if (isEmailValid) {
                    forgetPassword();
                } else {
                    // An invalid address only shows a toast; no request is sent.
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.valid_email), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void forgetPassword() {
        progressBar.setVisibility(View.VISIBLE);
        User user = new User();
        // Sends the same trimmed text that passed validation, placed in the username field.
        user.setUsername(email.getText().toString().trim());
        AccountSettingsApis.forgetPassword(user, new Callback<VerifyCode>() {
            @Override
            public void success(VerifyCode verification, Response response) {
                // Only the exact message "success" moves to login; any other message just hides
                // the spinner and leaves the user here.
                if (verification.message.equals("success")) {
                    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.email_msg), Toast.LENGTH_SHORT).show();
                    Utils utils = new Utils(getApplicationContext());
                    utils.navigateToLoginScreen();
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void failure(RetrofitError error) {
                progressBar.setVisibility(View.GONE);
                // The returned status code is not used; unlike the gate screens, there is no token
                // refresh or retry.
                ApiErrorHandler.getHttpStatusCode(error, ForgetPasswordScreen.this, getApplicationContext(), false, false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same action the other screens listen on for network status.
        IntentFilter intentFilter = new IntentFilter("my-event");

        // register the network status receiver
        registerReceiver(mMyBroadcastReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // unregister the network status receiver
        unregisterReceiver(mMyBroadcastReceiver);
    }
}
