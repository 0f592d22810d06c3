/*
 * Checks the two ways a gate session ends: an explicit logout from LauncherScreen and a server
 * answer of 401. Both run against ServerTest's server, whose recorded state shows when the session
 * is removed. Both end on LoginScreen with the stored credentials cleared.
 */
package com.garnolio.icommunityqrcode.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SessionEndTest extends ServerTest {

    @Test
    public void logoutTakesTwoConfirmationsAndTheUserName() {
        signIn("gate1@community.test", "gate1pass");
        LauncherScreen home = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        home.findViewById(R.id.logout).performClick();
        // Logout asks twice, and idling after each click lets the next dialog appear before it is
        // read.
        for (int step = 0; step < 2; step++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog askName = ShadowAlertDialog.getLatestAlertDialog();
        EditText userName = askName.findViewById(R.id.userName);
        // A name other than the signed-in user's is refused with a toast, and the server session
        // survives.
        userName.setText("Gate Two");
        askName.findViewById(R.id.submit).performClick();
        assertEquals(home.getString(R.string.logout_username_error), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"gate1@community.test\"]", sessions());

        userName.setText("gate one");
        askName.findViewById(R.id.submit).performClick();
        assertEquals(LoginScreen.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPreferencesHelper.getUserAccessToken());
        assertEquals("", SharedPreferencesHelper.getUserName());
        // The server drops the session asynchronously, hence the wait.
        waitUntil(() -> sessions().equals("[]"));
    }

    /**
     * Wraps the checked exception so the result can be used inside waitUntil's lambda.
     */
    private static String sessions() {
        try {
            return serverState().get("sessions").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aRequestAnsweredUnauthorisedEndsOnSignIn() {
        signIn("gate1@community.test", "gate1pass");
        // An access token the server will refuse makes the first request answer 401.
        SharedPreferencesHelper.saveUserAccessToken("expired");
        InvitationsScreen screen = Robolectric.buildActivity(InvitationsScreen.class).setup().get();
        // The 401 signs out; the refresh then tried with the cleared token fails: the user is told.
        waitUntil(() -> screen.getString(R.string.need_to_login).equals(ShadowToast.getTextOfLatestToast()));
        // The 401 leads to LoginScreen with the refresh token cleared.
        assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPreferencesHelper.getRefreshToken());

        // An entry pass so answered leaves for sign-in, not for the scanner.
        signIn("gate1@community.test", "gate1pass");
        SharedPreferencesHelper.saveUserAccessToken("expired");
        // Counting toasts before the screen opens lets the wait spot a new one even though earlier
        // toasts remain.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(EntryPassScreen.class, new Intent().putExtra("id", "g1").putExtra("invitation_code", "GUEST-001")).setup();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        // Once signed out, EntryPassScreen must not send the gate back to the scanner.
        assertNull(started(ScannerScreen.class));
    }
}
