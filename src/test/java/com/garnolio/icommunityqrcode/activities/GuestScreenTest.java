/*
 * Drives the guest-invitation screen with scanned JSON payloads that the test server knows. The
 * PassTest helpers sign a guard in, open the screen with a payload, and read texts, banners and
 * the sounds played. They also inspect the passes and rejections the server has recorded. The two
 * guard accounts differ in flow: one opens the gate as soon as a code is read, while the other
 * shows the guest and waits for a gate button. That is why each test signs in before opening a
 * screen.
 */
package com.garnolio.icommunityqrcode.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.garnolio.icommunityqrcode.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GuestScreenTest extends PassTest {

    @Test
    public void oneStepOpensTheGateAtOnceAndGoesBackToTheScanner() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        // The payload carries the invitation code and the community id, and the community must be
        // one this guard serves, as the c2 denial below shows.
        GuestScreen screen = open(GuestScreen.class, "{\"code\":\"GUEST-001\",\"cid\":\"c1\"}");
        waitUntil(() -> text(screen, R.id.inviteeName).equals("Omar Nabil"));

        assertEquals("Sara Adel", text(screen, R.id.inviterName));
        assertEquals("A-101", text(screen, R.id.unit));
        assertEquals(screen.getString(R.string.owner_success_scan), text(screen, R.id.scanResultText));
        assertTrue(banner(screen, R.color.success_scan_bg));
        // The one-step flow plays only the gate sound, with no confirmation sound before it.
        assertEquals(Collections.singletonList(R.raw.successful_scan_gate), sounds());
        assertEquals("g1", first("passes").get("id").getAsString());
        backToScannerAfterTime(screen);
    }

    @Test
    public void twoStepShowsTheGuestFirstThenAGateButtonOpens() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        GuestScreen screen = open(GuestScreen.class, "{\"code\":\"GUEST-002\",\"cid\":\"c1\"}");
        waitUntil(() -> text(screen, R.id.inviteeName).equals("Laila Hassan"));
        // Until a gate button is pressed, no pass is recorded and no sound is played.
        assertEquals(0, count("passes"));
        assertTrue(sounds().isEmpty());

        View bigGate = screen.findViewById(R.id.openBigGate);
        assertTrue(bigGate.isShown() && screen.findViewById(R.id.openSmallGate).isShown());
        ((EditText) screen.findViewById(R.id.carNumber)).setText("ABC 123");
        ((EditText) screen.findViewById(R.id.numberOfPassengers)).setText("2");
        bigGate.performClick();
        waitUntil(() -> count("passes") == 1);
        // In the two-step flow the confirmation sound comes first, then the gate sound.
        assertEquals(Arrays.asList(R.raw.correct, R.raw.successful_scan_gate), sounds());
        JsonObject pass = first("passes");
        assertEquals("g2", pass.get("id").getAsString());
        assertEquals("ABC 123", pass.get("car_number").getAsString());
        // The passenger count reaches the server as the typed string, not as a number.
        assertEquals("2", pass.get("passengers_number").getAsString());
        backToScannerAfterTime(screen);
    }

    @Test
    public void aCommunityNotServedIsDeniedAndUsedOrUnknownCodesShowTheirErrors() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        GuestScreen denied = open(GuestScreen.class, "{\"code\":\"GUEST-004\",\"cid\":\"c2\"}");
        // No wait comes before this check, so the denial is already shown when the screen's setup
        // returns.
        assertEquals(denied.getString(R.string.denied), dialogMessage());
        assertEquals(Collections.singletonList(R.raw.generaic_error_scan), sounds());
        backToScannerAfterTime(denied);

        // Used: the server's 403 message is shown.
        GuestScreen used = open(GuestScreen.class, "{\"code\":\"GUEST-003\",\"cid\":\"c1\"}");
        waitUntil(() -> text(used, R.id.scanResultText).equals(used.getString(R.string.scan_error)));
        assertTrue(banner(used, R.color.error));
        assertEquals("forbidden", dialogMessage());
        assertEquals(used.getString(R.string.scanning_error_not_allow), ShadowToast.getTextOfLatestToast());
        assertEquals(1, sounds().size());

        GuestScreen unknown = open(GuestScreen.class, "{\"code\":\"GUEST-999\",\"cid\":\"c1\"}");
        waitUntil(() -> text(unknown, R.id.scanResultText).equals(unknown.getString(R.string.scan_error)));
        assertEquals(unknown.getString(R.string.scan_error), dialogMessage());
        assertEquals(unknown.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        // The sounds after the first are compared as a set, so the unknown code may play the error
        // sound more than once, but nothing else.
        assertEquals(Collections.singleton(R.raw.generaic_error_scan), new HashSet<>(sounds().subList(1, sounds().size())));
        // None of the three refused scans leaves a pass on the server.
        assertEquals(0, count("passes"));
    }

    @Test
    public void cancelRecordsTheRejectionFromThePopupAndGoesBackToTheScanner() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        GuestScreen screen = open(GuestScreen.class, "{\"code\":\"GUEST-002\",\"cid\":\"c1\"}");
        waitUntil(() -> text(screen, R.id.inviteeName).equals("Laila Hassan"));

        screen.findViewById(R.id.cancel).performClick();
        // The rejection form is a popup window, found through the application's shadow as the
        // latest one shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // No reason is typed, and the note the server records is the fixed text checked below.
        popup.getContentView().findViewById(R.id.submit).performClick();
        waitUntil(() -> !popup.isShowing());

        assertEquals(1, count("rejections"));
        assertEquals("g2", first("rejections").get("id").getAsString());
        assertEquals("NOT APPLICABLE", first("rejections").get("note").getAsString());
        // Cancelling plays only the error sound.
        assertEquals(Collections.singletonList(R.raw.error), sounds());
        nextScreen(screen, ScannerScreen.class);
        assertEquals(0, count("passes"));
    }
}
