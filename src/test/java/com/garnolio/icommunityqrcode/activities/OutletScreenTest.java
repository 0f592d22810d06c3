/*
 * Runs an outlet invitation through its scan screen with the second guard signed in. The screen
 * opens the gate at once for one passenger. Afterwards it refuses, on the device, an empty
 * passenger count or one above the invitation's limit. When the count is within the limit but more
 * than the guests left, it shows the server's refusal.
 */
package com.garnolio.icommunityqrcode.activities;

import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class OutletScreenTest extends PassTest {

    @Test
    public void theInvitationOpensTheGateAndPassengerCountsOverTheLimitAreRefused() throws Exception {
        signIn("gate2@community.test", "gate2pass");
        OutletScreen screen = open(OutletScreen.class,
                "{\"code\":\"OUTLET-001\",\"type_user\":\"6\",\"outlet_id\":\"out1\",\"_id\":\"ot1\"}");
        // The confirmation sound and the gate sound together mark the first opening as finished,
        // so waiting for both comes before reading the recorded pass.
        waitUntil(() -> sounds().size() == 2);

        // Read and opened at once for one passenger.
        assertEquals("Mona Ali", text(screen, R.id.inviteeName));
        assertEquals("Beach Club", text(screen, R.id.inviterName));
        assertEquals(Arrays.asList(R.raw.correct, R.raw.successful_scan_gate), sounds());
        JsonObject pass = first("passes");
        assertEquals("ot1", pass.get("id").getAsString());
        assertEquals("1", pass.get("passengers_number").getAsString());

        // Empty, or above the invitation's 3 guests: refused on the screen.
        EditText passengers = screen.findViewById(R.id.numberOfPassengers);
        // Both inputs give the same local message, and no pass is added, as the count of 1 below
        // shows.
        for (String count : new String[]{"", "4"}) {
            passengers.setText(count);
            screen.findViewById(R.id.openBigGate).performClick();
            assertEquals(screen.getString(R.string.number_of_passengers_empty_error), dialogMessage());
        }
        // 3 is within the invitation but only 2 are left: the server's refusal is shown.
        passengers.setText("3");
        screen.findViewById(R.id.openBigGate).performClick();
        // Only the start of the server's message is compared.
        waitUntil(() -> dialogMessage().toString().startsWith("passengers number is more"));
        assertEquals(1, count("passes"));
        backToScannerAfterTime(screen);
    }
}
