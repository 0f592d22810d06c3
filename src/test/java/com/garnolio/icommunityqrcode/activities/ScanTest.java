/*
 * Drives the real scanner end to end. A signed-in gate opens ScannerScreen from LauncherScreen. QR
 * codes rendered with BoofCV are written into NV21 preview frames and pushed through the shadow
 * camera's preview callback until the scanner starts a result screen. Detection runs on the
 * scanner's worker executor, so the helpers feed frames repeatedly and idle the main looper rather
 * than expecting an immediate result. The tests also cover repeat suppression, a frame caught
 * across pause and resume, the scanner's menu and back buttons, and ScanningErrorScreen's message,
 * sound and timed return.
 */
package com.garnolio.icommunityqrcode.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.cipher.QrPayloads;
import com.garnolio.icommunityqrcode.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import boofcv.alg.fiducial.qrcode.QrCodeEncoder;
import boofcv.alg.fiducial.qrcode.QrCodeGeneratorImage;
import boofcv.struct.image.GrayU8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends PassTest {

    @Test
    public void aQrCodeInACameraFrameOpensItsScreenWithTheDetectSound() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        // Registers a camera so the scanner has one to open when it resumes.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LauncherScreen home = Robolectric.setupActivity(LauncherScreen.class);
        home.findViewById(R.id.qrscanner).performClick();
        // The scanner is built from the intent the launcher actually sent, so any extras it
        // carries are kept.
        ActivityController<ScannerScreen> controller = Robolectric.buildActivity(ScannerScreen.class, nextScreen(home, ScannerScreen.class)).setup();
        ScannerScreen scanner = controller.get();
        // The camera the scanner opened when it resumed.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");

        String guest = "{\"code\":\"GUEST-001\",\"cid\":\"c1\"}";
        // The guest code is shown encrypted but arrives decrypted in scanResult. The owner code is
        // shown as plain JSON and arrives unchanged.
        assertEquals(guest, scan(scanner, camera, QrPayloads.encrypt(guest), GuestScreen.class));
        String owner = "{\"code\":\"OWNER-001\",\"type_user\":\"5\",\"cid\":\"c1\",\"creation_time\":\"1\"}";
        assertEquals(owner, scan(scanner, camera, owner, OwnerScreen.class));
        String outlet = "{\"code\":\"OUTLET-001\",\"type_user\":\"6\",\"outlet_id\":\"out1\",\"_id\":\"ot1\"}";
        scan(scanner, camera, QrPayloads.encrypt(outlet), OutletScreen.class);
        // An owner code without creation_time is routed to ScanningErrorScreen.
        scan(scanner, camera, "{\"code\":\"OWNER-001\",\"type_user\":\"5\",\"cid\":\"c1\"}", ScanningErrorScreen.class);
        // Each handed-on code plays one detect clip, four in all, the error case included.
        assertEquals(Collections.nCopies(4, R.raw.detect), sounds());
        // Each clip's player is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(4, released());

        // A code already seen is not handed on again.
        byte[] seen = frame(owner, camera);
        // Twenty rounds of about 50 ms give the worker roughly a second to report the repeated
        // owner code. Sleeping lets the worker run, and idling delivers anything it posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(camera).invokePreviewCallback(seen);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertEquals(4, sounds().size());

        // A frame taken before the scanner paused hands on nothing; once back, its code is detected.
        String next = "{\"code\":\"OWNER-002\",\"type_user\":\"5\",\"cid\":\"c1\",\"creation_time\":\"1\"}";
        // Awaiting an empty task on the worker, then idling the main looper, settles earlier
        // frames so the next frame is the only work in flight.
        ExecutorService worker = ReflectionHelpers.getField(scanner, "worker");
        worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // The frame is queued and the scanner paused before its result can be delivered, so
        // nothing may be started afterwards.
        shadowOf(camera).invokePreviewCallback(frame(next, camera));
        controller.pause();
        worker.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(scanner).getNextStartedActivity());
        controller.resume();
        // The camera field is read again because resuming opens the camera anew. The same code
        // then goes through as a fresh detection, which makes the fifth sound.
        assertEquals(next, scan(scanner, ReflectionHelpers.getField(scanner, "camera"), next, OwnerScreen.class));
        assertEquals(5, sounds().size());

        // The menu's more entry leads to SettingsScreen and the back button to LauncherScreen.
        // nextScreen consumes each started intent, so the second check sees only the back
        // navigation.
        scanner.findViewById(R.id.more).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.more).performClick();
        nextScreen(scanner, SettingsScreen.class);
        scanner.findViewById(R.id.back).performClick();
        nextScreen(scanner, LauncherScreen.class);
    }

    @Test
    public void theScanErrorScreenShowsWhyPlaysTheErrorSoundAndGoesBackToTheScanner() {
        Activity scanner = Robolectric.setupActivity(Activity.class);
        // Type 5 with no creation_time picks the error screen whose no-timestamp title and body
        // are checked below.
        Utils.navigateToScanResultScreen("{\"code\":\"OWNER-001\",\"type_user\":\"5\"}", scanner);
        Intent started = nextScreen(scanner, ScanningErrorScreen.class);
        ScanningErrorScreen screen = Robolectric.buildActivity(ScanningErrorScreen.class, started).setup().get();

        assertEquals(screen.getString(R.string.scanner_code_with_no_timestamp_error_title), text(screen, R.id.errorMessageTitle));
        assertEquals(screen.getString(R.string.scanner_code_with_no_timestamp_error_body), text(screen, R.id.errorMessage));
        assertEquals(Collections.singletonList(R.raw.generaic_error_scan), sounds());
        // At 2900 ms the screen has not yet gone back to the scanner. backToScannerAfterTime then
        // lets the configured delay pass and expects that return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(screen).getNextStartedActivity());
        backToScannerAfterTime(screen);
    }

    /** Shows the camera a frame holding text as a QR code; returns the payload the screen gets. */
    private static String scan(ScannerScreen scanner, Camera camera, String text, Class<?> screen) {
        byte[] frame = frame(text, camera);
        Intent[] next = new Intent[1];
        // Detection is asynchronous, so the same frame is fed on every poll until the scanner
        // starts a screen. The one-element array holds the intent because a lambda cannot assign a
        // local variable.
        waitUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return (next[0] = shadowOf(scanner).getNextStartedActivity()) != null;
        });
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0].getStringExtra("scanResult");
    }

    /** An NV21 preview frame of the camera's size: white, with the QR code near its corner. */
    private static byte[] frame(String text, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Renders the text at 4 pixels per module into a gray image with one byte per pixel.
        GrayU8 qr = new QrCodeGeneratorImage(4).render(new QrCodeEncoder().addAutomatic(text).fixate()).getGray();
        // The buffer is NV21: a width×height luma plane followed by half as many chroma bytes, so
        // a 640×480 preview gives 460800 bytes. Every byte starts at 255, which makes the
        // background white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.height; y++) {
            // Each QR row lands in the luma plane 20 rows down and 20 columns in, so row y starts
            // at (y + 20) * width + 20. The QR plus this margin must fit inside the preview size.
            System.arraycopy(qr.data, y * qr.width, frame, (y + 20) * size.width + 20, qr.width);
        }
        return frame;
    }
}
