/*
 * Scans owner identity codes built by owner(), which fills a JSON payload with the code, the owner
 * user type, community c1 and a creation time. The first two tests mirror the guest flows for the
 * one-step and two-step guard accounts. The third sends a typed rejection note from the popup. The
 * last checks the sound each server answer plays. The field now is set when each test instance is
 * created, so codes stamped with it carry the current time.
 */
package com.garnolio.icommunityqrcode.activities;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.garnolio.icommunityqrcode.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OwnerScreenTest extends PassTest {

    /**
     * Milliseconds since the epoch as text, the form creation_time takes in the payload.
     */
    private final String now = String.valueOf(System.currentTimeMillis());

    private static String owner(String code, String creationTime) {
        // The values are joined without escaping, so code and creation time must not contain
        // quotes.
        return "{\"code\":\"" + code + "\",\"type_user\":\"5\",\"cid\":\"c1\",\"creation_time\":\"" + creationTime + "\"}";
    }

    @Test
    public void oneStepOpensAtOnceAndShowsTheOwnerWithThePhoto() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        OwnerScreen screen = open(OwnerScreen.class, owner("OWNER-001", now));
        waitUntil(() -> text(screen, R.id.inviteeName).equals("Hany Fawzy"));

        assertEquals("A-101", text(screen, R.id.unit));
        assertEquals("Gate One", text(screen, R.id.gateNumber));
        // Any non-empty last-entry text passes.
        assertFalse(text(screen, R.id.last_dateIn).isEmpty());
        assertTrue(banner(screen, R.color.success_scan_bg));
        assertEquals(Collections.singletonList(R.raw.successful_scan_gate), sounds());
        assertEquals("o1", first("passes").get("id").getAsString());
        // The placeholder (a shape) gives way to the server's owner1.png, fetched from image_base_url.
        ImageView photo = screen.findViewById(R.id.profilePic);
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        backToScannerAfterTime(screen);
    }

    @Test
    public void twoStepVerifiesFirstThenAGateButtonOpens() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        OwnerScreen screen = open(OwnerScreen.class, owner("OWNER-001", now));
        waitUntil(() -> text(screen, R.id.inviteeName).equals("Hany Fawzy"));
        assertEquals(0, count("passes"));

        View bigGate = screen.findViewById(R.id.openBigGate);
        // isShown requires both buttons to be visible up the view hierarchy, not merely present,
        // before the tap.
        assertTrue(bigGate.isShown() && screen.findViewById(R.id.cancel).isShown());
        bigGate.performClick();
        waitUntil(() -> count("passes") == 1);
        assertEquals(Arrays.asList(R.raw.correct, R.raw.successful_scan_gate), sounds());
        assertEquals("o1", first("passes").get("id").getAsString());
        backToScannerAfterTime(screen);
    }

    @Test
    public void cancelRecordsTheRejectionWithTheTypedNote() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        OwnerScreen screen = open(OwnerScreen.class, owner("OWNER-001", now));
        waitUntil(() -> text(screen, R.id.inviteeName).equals("Hany Fawzy"));

        screen.findViewById(R.id.cancel).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.reasons)).setText("no permit");
        popup.getContentView().findViewById(R.id.submit).performClick();
        waitUntil(() -> !popup.isShowing());

        JsonObject rejection = first("rejections");
        assertEquals("o1", rejection.get("id").getAsString());
        // The typed reason reaches the server unchanged, unlike the fixed note sent when nothing
        // is typed.
        assertEquals("no permit", rejection.get("note").getAsString());
        nextScreen(screen, ScannerScreen.class);
    }

    @Test
    public void theServersAnswersEachPlayTheirOwnSound() throws Exception {
        signIn("gate1@community.test", "gate1pass");
        // The cases run in order and share the server's state: the first opens the code, so the
        // second finds it already used. A creation time of 1000 ms and unknown or blocked codes
        // each expect a different sound.
        Object[][] cases = {
                {"OWNER-001", now, R.raw.successful_scan_gate}, // opens, so the same code again is used
                {"OWNER-001", now, R.raw.beach_pass_or_identity_in_used_already},
                {"OWNER-001", "1000", R.raw.identity_badge_screen_shot},
                {"OWNER-004", now, R.raw.generaic_error_scan},
                {"OWNER-002", now, R.raw.access_denied_to_beach_becuase_theunit_is_rented_to_others},
                {"OWNER-003", now, R.raw.financial_block}};
        for (Object[] c : cases) {
            OwnerScreen screen = open(OwnerScreen.class, owner((String) c[0], (String) c[1]));
            // A non-empty result text marks the answer as handled, and its sound is then the last
            // one recorded.
            waitUntil(() -> !text(screen, R.id.scanResultText).isEmpty());
            List<Integer> sounds = sounds();
            // The assertion message names the code and creation time of a failing case.
            assertEquals(c[0] + " " + c[1], c[2], sounds.get(sounds.size() - 1));
        }
    }
}
