/*
 * Checks scan routing and pass rules directly, without the scanner's camera.
 * Utils.navigateToScanResultScreen is driven from a plain Activity acting as the caller, and
 * GateAppSettings' two-step checks get fixed inputs. Utils.isJsonContent is fed QrPayloads.encrypt
 * output, and ApiErrorHandler gets hand-built 403 errors. Sounds and dialogs are read back through
 * PassTest's recorders.
 */
package com.garnolio.icommunityqrcode.activities;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.cipher.QrPayloads;
import com.garnolio.icommunityqrcode.retrofit.ApiErrorHandler;
import com.garnolio.icommunityqrcode.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static com.garnolio.icommunityqrcode.app.GateAppSettings.isGuestTwoSteps;
import static com.garnolio.icommunityqrcode.app.GateAppSettings.isOwnerTwoSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that scanning and the pass screens rest on, beyond the paths their own tests drive. */
public class ScanRulesTest extends PassTest {

    @Test
    public void crmCodesNeedNoCreationTimeAndNothingIsRoutedOffline() {
        // A bare Activity is enough as the caller, since only the screen it starts and the dialog
        // it shows are checked.
        Activity scanner = Robolectric.setupActivity(Activity.class);
        // A CRM code with type_user 8 and no creation_time still reaches OwnerScreen, whereas
        // ScanTest shows an owner code of type 5 without one going to ScanningErrorScreen.
        Utils.navigateToScanResultScreen("{\"code\":\"CRM-001\",\"type_user\":\"8\"}", scanner);
        nextScreen(scanner, OwnerScreen.class);

        // With no active network, routing starts no screen and shows the network_error dialog
        // instead.
        shadowOf((ConnectivityManager) scanner.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Utils.navigateToScanResultScreen("{\"code\":\"GUEST-001\"}", scanner);
        assertNull(shadowOf(scanner).getNextStartedActivity());
        assertEquals(scanner.getString(R.string.network_error), dialogMessage());
    }

    @Test
    public void eachKindOfPassHasItsOwnTwoStepBit() {
        // The asserted cases fit guests reading bit 0 (6 is 110, 1 is 001), owner type 5 reading
        // bit 1 (2 true, 5 false) and owner type 8 reading bit 2 (4 true, 2 false).
        assertFalse(isGuestTwoSteps(6));
        assertTrue(isGuestTwoSteps(1));
        assertTrue(isOwnerTwoSteps(2, "5") && !isOwnerTwoSteps(2, "8"));
        assertTrue(isOwnerTwoSteps(4, "8") && !isOwnerTwoSteps(5, "5"));
    }

    @Test
    public void onlyAnEncryptedJsonObjectIsJsonContent() throws Exception {
        String good = QrPayloads.encrypt("{\"code\":\"GUEST-001\"}");
        assertTrue(Utils.isJsonContent(good));
        // Three inputs are rejected: a truncated cipher text, encrypted text that is not a JSON
        // object, and plain JSON that was never encrypted.
        assertFalse(Utils.isJsonContent(good.substring(0, 20)));
        assertFalse(Utils.isJsonContent(QrPayloads.encrypt("GUEST-001")));
        assertFalse(Utils.isJsonContent("{\"code\":\"GUEST-001\"}"));
    }

    @Test
    public void aRefusedCodesWordPicksItsSoundOrTheErrorDialog() {
        // forbidden, not allow, unit_rented and financial_block: OwnerScreenTest, through the server.
        Activity screen = Robolectric.setupActivity(Activity.class);
        // Both words get 403 back. owner_not_in plays its own rejection clip, while the
        // unrecognised word falls back to the generic error clip and the scan_error dialog, which
        // is why sounds() lists exactly these two in this order.
        assertEquals(403, ApiErrorHandler.getHttpStatusCode(refused("owner_not_in"), screen, screen, false, true));
        assertEquals(403, ApiErrorHandler.getHttpStatusCode(refused("closed today"), screen, screen, false, true));
        assertEquals(Arrays.asList(R.raw.unit_owners_did_not_sign_in_beach_beach_invitation_rejected, R.raw.generaic_error_scan), sounds());
        assertEquals(screen.getString(R.string.scan_error), dialogMessage());
    }

    /**
     * Builds the 403 error that ApiErrorHandler reads: a verifyowner response whose text/plain
     * body is the given word.
     */
    private static RetrofitError refused(String word) {
        Response response = new Response("http://127.0.0.1/qr/verifyowner", 403, "Forbidden", Collections.emptyList(),
                new TypedByteArray("text/plain", word.getBytes()));
        return RetrofitError.httpError(response.getUrl(), response, null, null);
    }
}
