/*
 * Plays the gate controller with a local socket, or drives the link state directly, and checks the
 * app's side of remote-gate mode. The first test follows one link from start to end: the home
 * screen's status, scan button and progress bar, keep-alive lines from KeepAliveService, the
 * filtering of incoming lines so that only an encrypted JSON line opens GuestScreen,
 * disconnecting, linking again, and a second client being turned away. The second test sets
 * SocketsManager.isGateConnected and publishes on RxBus without a socket. It checks guest passes,
 * the entry screen's buttons, and how many sounds each pass screen plays when the gate goes down.
 * The @After method resets both, so each test starts with the gate down.
 */
package com.garnolio.icommunityqrcode.sockets;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.activities.EntryPassScreen;
import com.garnolio.icommunityqrcode.activities.GuestScreen;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.OutletScreen;
import com.garnolio.icommunityqrcode.activities.OwnerScreen;
import com.garnolio.icommunityqrcode.rx.RxBus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.garnolio.icommunityqrcode.cipher.QrPayloads.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gate controller on port 5000, played by a plain socket. SocketsManager is one per process
 * with a fixed port, so only one test here opens the link (the home screen in remote mode).
 */
public class RemoteGateTest extends ServerTest {

    /**
     * The plain guest payload. The tests encrypt it where a scanned code would carry it, and pass
     * screens receive it unencrypted as the "scanResult" extra.
     */
    private static final String GUEST_QR = "{\"code\":\"GUEST-001\",\"cid\":\"c1\"}";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void gateDown() {
        RxBus.publish(false);
        SocketsManager.isGateConnected = false;
    }

    /**
     * The app's listener may not be up yet, so this retries port 5000 for up to 10 s. It runs the
     * main looper between tries so the app can progress. After the deadline, the last IOException
     * fails the test.
     */
    private static Socket controller() {
        for (long end = System.currentTimeMillis() + 10000; ; ) {
            try {
                return new Socket("127.0.0.1", 5000);
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) throw new AssertionError(e);
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /**
     * Counts the scanner-intent broadcasts recorded so far. The first test expects exactly one
     * after three lines are sent, because only one of them is valid.
     */
    private int scannerBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.garnolio.icommunityqrcode.SCANNER.INTENT".equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void theControllerLinksKeepsAliveScansAndLeaves() throws Exception {
        signIn("remote@community.test", "remotepass");
        LauncherScreen home = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        TextView status = home.findViewById(R.id.connected_remote);
        View scan = home.findViewById(R.id.qrscanner);
        // Before any controller links, the home screen shows disconnected and scanning is
        // disabled.
        assertEquals(home.getString(R.string.disconnected_remote), status.getText().toString());
        assertFalse(scan.isEnabled());

        Socket socket = controller();
        BufferedReader fromApp = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter toApp = new PrintWriter(socket.getOutputStream(), true);
        // Connecting the socket alone must flip the status text, enable scanning, hide the
        // progress bar and set the static flag.
        waitUntil(() -> status.getText().toString().equals(home.getString(R.string.connected_remote)));
        assertTrue(scan.isEnabled());
        assertEquals(View.GONE, home.findViewById(R.id.animatedProgressBar).getVisibility());
        assertTrue(SocketsManager.isGateConnected);

        // The link starts the keep-alive service: a signal at once, then every 3 s (a real timer).
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), service.getComponent().getClassName());
        // The service is created by hand from the intent the app started. Its first line should
        // come at once and the next about 3 s later; the 2500 ms bound leaves slack for the timer.
        ServiceController<KeepAliveService> keepAlive = Robolectric.buildService(KeepAliveService.class, service).create();
        assertEquals("keep-alive:3333", line(fromApp));
        long first = System.currentTimeMillis();
        assertEquals("keep-alive:3333", line(fromApp));
        assertTrue(System.currentTimeMillis() - first > 2500);
        keepAlive.destroy();

        // Only an encrypted line that holds JSON is passed on; its encrypted qr_data is routed.
        String scanned = "{\"status\":\"scanned\",\"qr_data\":\"" + encrypt(GUEST_QR) + "\"}";
        // Three lines are sent: plain JSON, encrypted text that is not JSON, and encrypted JSON.
        // Only the last may open GuestScreen and send the single scanner broadcast.
        toApp.println(scanned);
        toApp.println(encrypt("not json"));
        toApp.println(encrypt(scanned));
        Intent[] opened = new Intent[1];
        waitUntil(() -> (opened[0] = started(GuestScreen.class)) != null);
        // qr_data is itself encrypted inside the encrypted line. The screen receives its decrypted
        // form, which is exactly GUEST_QR.
        assertEquals(GUEST_QR, opened[0].getStringExtra("scanResult"));
        assertEquals(1, scannerBroadcasts());

        // Closing the controller's end must undo every linked-state change checked above.
        socket.close();
        waitUntil(() -> status.getText().toString().equals(home.getString(R.string.disconnected_remote)));
        assertFalse(scan.isEnabled());
        assertEquals(View.VISIBLE, home.findViewById(R.id.animatedProgressBar).getVisibility());
        assertFalse(SocketsManager.isGateConnected);

        // The controller links again; a second client meanwhile is closed, and signals keep going
        // to the linked controller.
        Socket linked = controller();
        BufferedReader fromLinked = new BufferedReader(new InputStreamReader(linked.getInputStream()));
        waitUntil(() -> status.getText().toString().equals(home.getString(R.string.connected_remote)));
        // A second client that connects while one is linked must be closed by the app. read() then
        // returns -1; if it were left open, the 10 s timeout would throw instead.
        Socket second = controller();
        second.setSoTimeout(10000);
        assertEquals(-1, second.getInputStream().read());
        // Linking again starts a fresh keep-alive service, and its signal must reach the linked
        // controller.
        keepAlive = Robolectric.buildService(KeepAliveService.class, shadowOf(app).getNextStartedService()).create();
        assertEquals("keep-alive:3333", line(fromLinked));
        keepAlive.destroy();
        linked.close();
    }

    @Test
    public void passScreensFollowTheRemoteGate() throws Exception {
        signIn("remote@community.test", "remotepass"); // guests in one step: the gate opens on the scan
        Intent guest = new Intent(app, GuestScreen.class).putExtra("scanResult", GUEST_QR);
        Robolectric.buildActivity(GuestScreen.class, guest).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(0, serverState().getAsJsonArray("passes").size()); // gate down: nothing opened

        // The entry screen gets an id and invitation code. Its footer buttons stay hidden until
        // the bus reports the gate up.
        EntryPassScreen pass = Robolectric.buildActivity(EntryPassScreen.class, new Intent(app, EntryPassScreen.class)
                .putExtra("id", "g2").putExtra("invitation_code", "GUEST-002")).setup().get();
        View buttons = pass.findViewById(R.id.footer_layout);
        assertEquals(View.GONE, buttons.getVisibility());
        RxBus.publish(true);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, buttons.getVisibility());

        // Sets the flag directly instead of linking a socket. The guest screen's pass is recorded
        // through an asynchronous server call, so the test waits for it.
        SocketsManager.isGateConnected = true;
        Robolectric.buildActivity(GuestScreen.class, guest).setup();
        waitUntil(() -> {
            try {
                return serverState().getAsJsonArray("passes").size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        RxBus.publish(false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, buttons.getVisibility());

        // However often a pass screen resumes, it answers a disconnect once.
        List<Integer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow.getSourceResId()));
        // Each screen is built with the same extras. once is the sound count for the first
        // disconnect after setup; two pause and resume cycles must not change the count for the
        // next disconnect.
        for (Class<? extends Activity> screen : Arrays.asList(EntryPassScreen.class, OutletScreen.class, OwnerScreen.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(app, screen)
                    .putExtra("id", "g2").putExtra("invitation_code", "GUEST-002")).setup();
            int once = soundsOnDisconnect(played);
            controller.pause().resume().pause().resume();
            assertEquals(screen.getSimpleName(), once, soundsOnDisconnect(played));
        }
    }

    /** How many sounds play when the bus reports the gate down (again). */
    private static int soundsOnDisconnect(List<Integer> played) {
        // Counts the players created between publishing false and draining the main looper.
        int before = played.size();
        RxBus.publish(false);
        ShadowLooper.idleMainLooper();
        return played.size() - before;
    }
}
