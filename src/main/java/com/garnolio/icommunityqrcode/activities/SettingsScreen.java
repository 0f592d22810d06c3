/*
 * Unlocks gate selection once a server check accepts the gate password, then lets the user pick a
 * paired Bluetooth device to connect to the gate. onCreate registers a receiver for adapter state
 * changes, asks the Bluetooth helper to enable the adapter, and fills the device list. The list
 * layout stays hidden until verifyGatePassword succeeds. Picking a device saves its name and
 * initializes the GatePassManager singleton. It then either opens the scanner straight away when a
 * gate connection exists and is not flagged disconnected, or starts a connection and shows a
 * progress bar. The connection callbacks hide the progress bar and move to the scanner.
 */
package com.garnolio.icommunityqrcode.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.apiResponse.ApiStatus;
import com.garnolio.icommunityqrcode.bluetooth.BluetoothScan;
import com.garnolio.icommunityqrcode.bluetooth.GatePassManager;
import com.garnolio.icommunityqrcode.models.GatePass;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Constants;
import com.garnolio.icommunityqrcode.utility.DialogHelper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import java.util.ArrayList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.pulltorefresh.PullToRefresh;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingsScreen extends AbstractActivity implements PullToRefresh.OnRefreshListener, GatePassManager.IGateCallback {

    private PullToRefresh refresh;
    private Bluetooth gateBluetooth;
    private ListView listView;
    /**
     * Cached paired devices; item clicks query getPairedDevices again instead of reading this
     * list.
     */
    private List<BluetoothDevice> paired;
    private Button not_found;
    /**
     * Set right after registerReceiver and cleared in onDestroy so unregisterReceiver runs only
     * once; unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean registered = false;
    private EditText password;
    /**
     * Reacts only to adapter state changes. STATE_OFF disables the list and shows a toast,
     * STATE_ON rebuilds and re-enables it, and the two turning states do nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver () {
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is absent, and it matches no case.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        // Turn on bluetooth
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.setEnabled(false);
                            }
                        });
                        Toast.makeText(SettingsScreen.this, "Turn on bluetooth", Toast.LENGTH_LONG).show();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Turning off bluetooth...
                        break;
                    case BluetoothAdapter.STATE_ON:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addDevicesToList();
                                listView.setEnabled(true);
                            }
                        });

                        // Ready to start
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // Turning on bluetooth...
                        break;
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_screen);

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver is registered before enableBluetooth so the STATE_ON broadcast caused by
        // enabling refills the list.
        registerReceiver(mReceiver, filter);
        registered = true;

        gateBluetooth = new Bluetooth(this);
        gateBluetooth.enableBluetooth();

        refresh = findViewById(R.id.pull_to_refresh);
        listView = findViewById(R.id.list);
        not_found = findViewById(R.id.not_in_list);
        refresh.setListView(listView);
        refresh.setOnRefreshListener(this);
        refresh.setSlide(500);

        findViewById(R.id.listLayout).setVisibility(View.GONE);

        password = findViewById(R.id.password);
        Button button = findViewById(R.id.submit);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // verify input
                if (password.getText().toString().length() < 1) {
                    return;
                }

                verifyGatePassword(getApplicationContext(), password.getText().toString());
            }
        });

        // Created with this activity for both arguments; the item click listener below captures it
        // to start connections.
        GatePassManager gatePassManager = new GatePassManager(this, this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // pos indexes a fresh getPairedDevices result, so it relies on that list being in
                // the same order as when the adapter was built; position 0 is the first name
                // shown.
                SharedPreferencesHelper.saveSelectedBluetoothDevice(gateBluetooth.getPairedDevices().get(pos).getName());
                // Both init arguments are the stored gate password.
                GatePassManager.getInstance().init(SharedPreferencesHelper.getGatePassword(),SharedPreferencesHelper.getGatePassword());
                if(iCommunityGate.getInstance().getGateBluetooth() != null && !SharedPreferencesHelper.isDeviceDisConnected())
                {
                    Utils.navigateToScannerScreen(getApplicationContext());
                }
                else
                {
                    gatePassManager.connectToGate(gateBluetooth.getPairedDevices().get(pos).getName());
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                }

            }
        });

        not_found.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsScreen.this, BluetoothScan.class);
                startActivity(intent);
            }
        });

        addDevicesToList();
    }

    /**
     * Rebuilds the name list off the current paired devices. Setting the adapter and updating
     * paired are posted to the UI thread, while refreshComplete is called right after posting.
     */
    @Override
    public void onRefresh() {
        List<String> list = new ArrayList<>();
        for (BluetoothDevice bt : gateBluetooth.getPairedDevices()) {
            list.add(bt.getName());
        }
        final String[] array = list.toArray(new String[list.size()]);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, array);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
                paired = gateBluetooth.getPairedDevices();
            }
        });
        refresh.refreshComplete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(registered){
            unregisterReceiver(mReceiver);
            registered = false;
        }
    }

    /**
     * Any exception while reading devices is printed and the list keeps its previous adapter.
     * not_found is enabled only when the listing succeeds.
     */
    private void addDevicesToList() {
        try {
            paired = gateBluetooth.getPairedDevices();


            List<String> list = new ArrayList<>();
            for (BluetoothDevice bt : paired) {
                list.add(bt.getName());
            }
            final String[] array = list.toArray(new String[list.size()]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, android.R.id.text1, array);

            listView.setAdapter(adapter);
            not_found.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the password as a GatePass. On success, only a status equal to STATUS_SUCCESS swaps
     * the password form for the device list; other statuses change nothing. On failure, the HTTP
     * code comes from ApiErrorHandler, and only 401 gets further handling here.
     */
    private void verifyGatePassword(final Context context, final String password) {
        final GatePass gatePass = new GatePass();
        gatePass.setPassword(password);

        com.garnolio.icommunityqrcode.apis.GatePass.verifyGatePassword(gatePass, new Callback<ApiStatus>() {
            @Override
            public void success(ApiStatus apiStatus, Response response) {
                if (apiStatus.status.equals(Constants.STATUS_SUCCESS)) {
                    findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.passwordLayout).setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(RetrofitError e) {
                int httpStatusCode = ApiErrorHandler.getHttpStatusCode(e, SettingsScreen.this, context, false, false);

                if (httpStatusCode == 401) {
                    // A 401 triggers a token refresh; other failure codes end here.
                    new Utils(context).refreshToken(new Callback<User>() {
                        @Override
                        public void success(User user, Response response) {
                            // Retries the same check after a successful refresh, so repeated 401s
                            // keep cycling through refresh and retry.
                            verifyGatePassword(context, password);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(context, context.getString(R.string.need_to_login), Toast.LENGTH_SHORT)
                                    .show();
                            // The login screen opens 2000 ms later, while the short toast is
                            // showing.
                            new Handler().postDelayed(() -> new Utils(context).navigateToLoginScreen(), 2000);

                        }
                    });
                }



            }
        });
    }



    /**
     * Only the progress bar change is posted to the UI thread; navigation to the scanner is called
     * directly on the callback's thread.
     */
    @Override
    public void onGateConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                findViewById(R.id.progressBar).setVisibility(View.GONE);

            }
        });
        Utils.navigateToScannerScreen(getApplicationContext());


    }

    /**
     * A disconnect still moves to the scanner, then shows the gate connection error dialog unless
     * this activity is finishing.
     */
    @Override
    public void onGateDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Utils.navigateToScannerScreen(getApplicationContext());
                if (!isFinishing()) {
                    DialogHelper.showDialog(getString(R.string.gate_connection_error), SettingsScreen.this, false, true, false, true);
                }

            }
        });
    }

    /**
     * Default back handling runs first. If the password form is still visible, meaning the
     * password was never accepted, the scanner is also opened. Once the device list is shown, back
     * does only the default.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (findViewById(R.id.passwordLayout).getVisibility() == View.VISIBLE) {
            Utils.navigateToScannerScreen(this);
        }

    }
}
