/*
 * Exercises the gate's Bluetooth side using Robolectric's Bluetooth shadows. SettingsScreen
 * unlocks its list of paired devices with a password, refreshes it on a pull and connects the
 * device picked. BluetoothScan discovers and pairs a new device, and LauncherScreen reconnects the
 * saved one. What the app writes to the gate is read from the shadow socket's output sink, and the
 * server's recorded state confirms rejections.
 */
package com.garnolio.icommunityqrcode.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.activities.EntryPassScreen;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.OutletScreen;
import com.garnolio.icommunityqrcode.activities.ScannerScreen;
import com.garnolio.icommunityqrcode.activities.SettingsScreen;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, BluetoothScan and the local gate; Robolectric's Bluetooth shadows play the gate. */
public class GateBluetoothTest extends ServerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes a shadow device with the given address and the name that the lists show.
     */
    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Replaces the whole bonded set, so a later call with fewer devices removes the rest.
     */
    private static void paired(BluetoothDevice... devices) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
    }

    /** What the gate receives: Robolectric gives every device the same RFCOMM socket. */
    private static BufferedReader gateInput(BluetoothDevice gate) throws IOException {
        // The reader is opened before the app connects. Whatever the app writes to any device's
        // socket is read from here.
        return new BufferedReader(new InputStreamReader(shadowOf(
                gate.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink()));
    }

    /**
     * Opens settings and unlocks it with the password the tests accept, waiting until the device
     * list is shown.
     */
    private SettingsScreen settingsWithList() {
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ((EditText) settings.findViewById(R.id.password)).setText("1111");
        settings.findViewById(R.id.submit).performClick();
        waitUntil(() -> settings.findViewById(R.id.listLayout).getVisibility() == View.VISIBLE);
        return settings;
    }

    /**
     * A synthetic vertical drag at x = 100: down at from, a move through the midpoint, a move to
     * to, then up, 10 ms apart. pull(view, 10, 700) passes through 10, 355 and 700.
     */
    private static void pull(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (from + to) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, to, 0));
    }

    @Test
    public void settingsChecksThePasswordListsPairedDevicesAndConnectsThePickedOne() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        // Addresses run from 00:11:22:33:45:11 to 00:11:22:33:45:39, so all 30 are distinct.
        BluetoothDevice[] many = new BluetoothDevice[30]; // more than the rows on screen
        many[0] = device("00:11:22:33:44:55", "Gate");
        for (int i = 1; i < many.length; i++) many[i] = device("00:11:22:33:45:" + (10 + i), "Gate " + i);
        paired(many);
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
        ((EditText) settings.findViewById(R.id.password)).setText("9999");
        settings.findViewById(R.id.submit).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(View.GONE, settings.findViewById(R.id.listLayout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.passwordLayout).getVisibility());

        ((EditText) settings.findViewById(R.id.password)).setText("1111");
        settings.findViewById(R.id.submit).performClick();
        waitUntil(() -> settings.findViewById(R.id.listLayout).getVisibility() == View.VISIBLE);
        ListView list = settings.findViewById(R.id.list);
        // The adapter holds every paired device, not only the rows on screen.
        assertEquals(30, list.getAdapter().getCount());

        // Dropping the last device and pulling to refresh must reload the list from the bonded
        // set.
        paired(Arrays.copyOf(many, 29));
        pull(settings.findViewById(R.id.pull_to_refresh), 10, 700);
        ShadowLooper.idleMainLooper();
        assertEquals(29, list.getAdapter().getCount());

        // The bonded set is a HashSet, so the row of "Gate" is searched for rather than assumed.
        int gate = 0;
        while (!"Gate".equals(list.getAdapter().getItem(gate))) gate++;
        // Picking a device saves its name, connects it, starts the scanner and hides the progress
        // bar.
        shadowOf(list).performItemClick(gate);
        assertEquals("Gate", SharedPreferencesHelper.getSelectedBluetoothDevice());
        waitUntil(() -> started(ScannerScreen.class) != null);
        assertTrue(iCommunityGate.getInstance().getGateBluetooth().isConnected());
        assertFalse(SharedPreferencesHelper.isDeviceDisConnected());
        assertEquals(View.GONE, settings.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void anUnreachableGateReportsItsError() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        BluetoothDevice gate = device("00:11:22:33:44:55", "Gate");
        paired(gate);
        // The connect failure is set on the socket that all devices share, so the connection the
        // app attempts fails.
        shadowOf(gate.createRfcommSocketToServiceRecord(UUID.randomUUID())).setConnectException(new IOException("no answer"));
        gate.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        SettingsScreen settings = settingsWithList();

        // A failed connection shows gate_connection_error, flags the device as disconnected and
        // leaves no gate connection behind.
        shadowOf((ListView) settings.findViewById(R.id.list)).performItemClick(0);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(settings.getString(R.string.gate_connection_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(SharedPreferencesHelper.isDeviceDisConnected());
        assertEquals(null, iCommunityGate.getInstance().getGateBluetooth());
    }

    @Test
    public void notInListOpensTheScanWhichPairsThePickedDevice() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        SettingsScreen settings = settingsWithList();
        settings.findViewById(R.id.not_in_list).performClick();
        // The intent for the scan screen is taken from the application's started activities.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothScan.class.getName(), open.getComponent().getClassName());

        BluetoothScan scan = Robolectric.buildActivity(BluetoothScan.class, open).setup().get();
        // Opening BluetoothScan starts discovery. The two broadcasts then deliver one found device
        // and the end of discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = device("00:11:22:33:44:77", "New gate");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        ShadowLooper.idleMainLooper();
        ListView list = scan.findViewById(R.id.scan_list);
        assertEquals("New gate", list.getAdapter().getItem(0));
        assertEquals("Pick a device to pair", ((TextView) scan.findViewById(R.id.scan_status)).getText().toString());

        // With a bond allowed, clicking the found device bonds it and the scan screen finishes.
        shadowOf(found).setCreatedBond(true); // the device accepts
        shadowOf(list).performItemClick(0);
        assertEquals(BluetoothDevice.BOND_BONDED, found.getBondState());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void homeConnectsTheSavedGateAndThePassScreensSignalIt() throws Exception {
        signIn("gate2@community.test", "gate2pass"); // guests in two steps: the entry pass waits for a button
        BluetoothDevice gate = device("00:11:22:33:44:55", "Gate");
        paired(gate);
        SharedPreferencesHelper.saveSelectedBluetoothDevice("Gate");
        // The reader is taken before LauncherScreen connects the saved device "Gate", so nothing
        // written is missed.
        BufferedReader received = gateInput(gate);
        Robolectric.buildActivity(LauncherScreen.class).setup();
        waitUntil(() -> iCommunityGate.getInstance().getGateBluetooth() != null);
        assertTrue(iCommunityGate.getInstance().getGateBluetooth().isConnected());

        // An outlet pass opens at once (GET /outlet/verifyQr), then the gate gets "open".
        Robolectric.buildActivity(OutletScreen.class, new Intent(app, OutletScreen.class).putExtra("scanResult",
                "{\"type_user\":\"6\",\"code\":\"OUTLET-001\",\"outlet_id\":\"out1\",\"_id\":\"ot1\"}")).setup();
        // Opening an outlet pass writes an open command to the gate.
        assertEquals("open:2222", line(received));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // openGateCallBack's return to the scanner
        assertTrue(started(ScannerScreen.class) != null);

        EntryPassScreen pass = Robolectric.buildActivity(EntryPassScreen.class, new Intent(app, EntryPassScreen.class)
                .putExtra("id", "g1").putExtra("invitation_code", "GUEST-001")).setup().get();
        // Cancelling the entry pass writes a close command and shows a popup whose submit records
        // a rejection for g1 on the server.
        pass.findViewById(R.id.cancel).performClick();
        assertEquals("close:2222", line(received));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.submit).performClick();
        waitUntil(() -> !popup.isShowing());
        assertEquals("g1", serverState().getAsJsonArray("rejections").get(0).getAsJsonObject().get("id").getAsString());
        // rejectCallBack let cancel ask again
        pass.findViewById(R.id.cancel).performClick();
        // A new popup appears, so the first rejection left cancel usable again.
        assertNotSame(popup, shadowOf(app).getLatestPopupWindow());
    }
}
