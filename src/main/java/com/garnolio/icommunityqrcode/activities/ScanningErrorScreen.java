/*
 * Shows a scan failure using the title and message passed as intent extras. It plays the
 * scan_error gate sound and asks Utils to go back to the scanner after a delay. The button leads
 * to the launcher instead.
 */
package com.garnolio.icommunityqrcode.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

public class ScanningErrorScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_error_screen);
        TextView tvErrorMessage=findViewById(R.id.errorMessage);
        // The extra keys must match the literal strings the sender uses; a missing extra gives
        // null, which TextView shows as empty text.
        tvErrorMessage.setText(getIntent().getStringExtra("should show error message"));
        TextView errorMessageTitle=findViewById(R.id.errorMessageTitle);
        errorMessageTitle.setText(getIntent().getStringExtra("should show error message title"));
        Button back = findViewById(R.id.submit);
        back.setOnClickListener(v-> {
                Utils.navigateToLauncherScreen(getApplicationContext());
        });
        iCommunityGate.getInstance().getSoundManager().gateSoundMessage("scan_error", this);
        // The timed return to the scanner is scheduled whether or not the button is pressed.
        new Utils(getApplicationContext()).navigateToScannerAfterTime(this);
    }
}
