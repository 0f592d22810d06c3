/*
 * Runs a discovery scan through the Bluetooth library with this screen as its callback. Each newly
 * found device is appended to a device list and a label list together, a tap pairs the device at
 * the tapped position, and a successful pair closes the screen. Discovery stops when the screen is
 * destroyed.
 */
package com.garnolio.icommunityqrcode.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.activities.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;

/**
 * Opened from Settings ("not in list"): lists the devices that discovery finds and pairs the one
 * picked, then closes. Settings shows it among the paired devices on its next refresh.
 */
public class BluetoothScan extends AbstractActivity implements Bluetooth.DiscoveryCallback {

    private Bluetooth bluetooth;
    private TextView status;
    private ArrayAdapter<String> adapter;
    /**
     * Kept parallel to adapter: row i of the adapter is the label for devices.get(i), which the
     * click handler relies on to find the device.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_scan);

        status = findViewById(R.id.scan_status);
        ListView list = findViewById(R.id.scan_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                status.setText("Pairing with " + adapter.getItem(pos) + "…");
                // Pairing finishes in onPair, which closes the screen.
                bluetooth.pair(devices.get(pos));
            }
        });

        // The callback is registered before scanning starts, so the first results already have a
        // receiver.
        bluetooth = new Bluetooth(this);
        bluetooth.setDiscoveryCallback(this);
        bluetooth.startScanning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops discovery when the screen goes, whether or not a device was paired.
        bluetooth.stopScanning();
    }

    @Override
    public void onDevice(BluetoothDevice device) {
        // Discovery can report a device more than once; the check keeps one row per device.
        if (devices.contains(device)) return;
        devices.add(device);
        // A device without a name is listed by its hardware address.
        adapter.add(device.getName() != null ? device.getName() : device.getAddress());
    }

    @Override
    public void onFinish() {
        // Runs when discovery ends; an empty list means nothing was found.
        status.setText(devices.isEmpty() ? "No devices found" : "Pick a device to pair");
    }

    @Override
    public void onPair(BluetoothDevice device) {
        finish();
    }

    @Override
    public void onError(String message) {
        status.setText(message);
    }
}
