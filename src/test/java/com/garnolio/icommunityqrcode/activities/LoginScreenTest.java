/*
 * Tests the sign-in screen against the test server. networkBecomes, which other screen tests
 * share, sets the active network on the shadow connectivity manager and sends the connectivity
 * broadcast. It then idles the main looper so the broadcast has been handled before any check.
 * signInAs fills both fields and taps the button. It waits until a new toast has shown with the
 * loading view hidden, or until another screen has started, and returns the newest toast's text.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenTest extends ServerTest {

    /** The device's network changes (type, or null for none) and the system says so. */
    static void networkBecomes(Integer type) {
        Context app = RuntimeEnvironment.getApplication();
        // A null type clears the active network; any other type is reported as connected and
        // available, as a working Wi-Fi or mobile link would be.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The screen learns of the change through this broadcast, and idling the looper delivers
        // it before the method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNetworkStatusTheAppSendsTogglesTheButton() {
        ActivityController<LoginScreen> controller = Robolectric.buildActivity(LoginScreen.class).setup();
        LoginScreen screen = controller.get();
        View button = screen.findViewById(R.id.login);
        // Without Play services no push registration is started.
        assertNull(shadowOf(screen).getNextStartedService());

        // Mobile data enables the button just as Wi-Fi does.
        networkBecomes(ConnectivityManager.TYPE_MOBILE);
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.header_error).getVisibility());

        networkBecomes(null);
        assertFalse(button.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.header_error).getVisibility());
        // While offline, the banner carries the network error string.
        assertEquals(screen.getString(R.string.network_error), ((TextView) screen.findViewById(R.id.connection_error_text)).getText().toString());

        networkBecomes(ConnectivityManager.TYPE_WIFI);
        assertTrue(button.isEnabled());

        // Once the screen is paused, a push registration that completes no longer reaches it.
        networkBecomes(null);
        // The network is taken away first, so only the registration broadcast could enable the
        // button again; a button still disabled afterwards means the broadcast went unheard.
        controller.pause();
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("registrationComplete"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.isEnabled());
    }

    @Test
    public void signInShowsEachRefusalThenGoesHome() {
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        networkBecomes(ConnectivityManager.TYPE_WIFI);
        EditText password = screen.findViewById(R.id.password);

        // The eye button shows the password, and masks it again.
        screen.findViewById(R.id.view).performClick();
        // Showing the password replaces the password transformation; tapping again restores a
        // PasswordTransformationMethod.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        screen.findViewById(R.id.view).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // The three refusals each give a distinct toast: a one-character password, a wrong
        // password shown as the app's own string, and a removed account shown as literal text.
        assertEquals("Please enter your password", signInAs(screen, "gate1@community.test", "g"));
        assertEquals(screen.getString(R.string.wrong_username), signInAs(screen, "gate1@community.test", "nopass"));
        assertEquals("This account doesn't exist any more", signInAs(screen, "old@community.test", "oldpass"));
        // None of the refusals starts another screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // This account belongs to two communities, stored as a comma-separated list with a
        // trailing comma, as checked below.
        signInAs(screen, "gate2@community.test", "gate2pass");
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(LauncherScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Gate Two", SharedPreferencesHelper.getUserName());
        assertEquals("gate2@community.test", SharedPreferencesHelper.getUserEmail());
        assertEquals("c1,c2,", SharedPreferencesHelper.getCommunities());
        // A session token is stored once sign-in succeeds.
        assertFalse(SharedPreferencesHelper.getUserAccessToken().isEmpty());
        // Neither the password nor the session's token is written to the device log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log message is scanned, so a single line that holds either value
            // fails the test.
            assertFalse(item.msg.contains("gate2pass") || item.msg.contains(SharedPreferencesHelper.getUserAccessToken()));
        }
    }

    /** Types the account, taps sign in and returns the last message once the screen has answered. */
    private static String signInAs(LoginScreen screen, String email, String password) {
        // Counting the toasts before the tap lets the wait tell a new answer from an earlier one,
        // even when the same message repeats.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.login).performClick();
        // A new toast alone does not end the wait, because the loading view must also be hidden,
        // so the request is over; on success a started screen ends the wait even with no new
        // toast.
        waitUntil(() -> ShadowToast.shownToastCount() > toasts && screen.findViewById(R.id.loading).getVisibility() != View.VISIBLE
                || shadowOf(screen).peekNextStartedActivity() != null);
        // After a successful sign-in this may be an older toast, and the caller ignores it.
        return ShadowToast.getTextOfLatestToast();
    }
}
