/*
 * Checks the password-reset screen against the test server. Its offline banner follows the network
 * status broadcast, and a malformed address is refused locally with a toast. A well-formed address
 * is trimmed and recorded by the server, and the screen then returns to sign-in.
 */
package com.garnolio.icommunityqrcode.activities;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static com.garnolio.icommunityqrcode.activities.LoginScreenTest.networkBecomes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ForgetPasswordScreenTest extends ServerTest {

    @Test
    public void aValidAddressGetsTheResetMailAndGoesBackToSignIn() throws Exception {
        // Starting offline shows that the banner is already set when the screen is created, before
        // any broadcast; networkBecomes is shared from LoginScreenTest.
        networkBecomes(null);
        ForgetPasswordScreen screen = Robolectric.buildActivity(ForgetPasswordScreen.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.header_error).getVisibility());
        networkBecomes(ConnectivityManager.TYPE_WIFI);
        assertEquals(View.GONE, screen.findViewById(R.id.header_error).getVisibility());

        EditText email = screen.findViewById(R.id.email);
        email.setText("gate2@community");
        screen.findViewById(R.id.submit).performClick();
        assertEquals(screen.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());

        // The spaces around the address are typed on purpose, because the server record checked
        // below holds the address without them.
        email.setText(" gate2@community.test ");
        screen.findViewById(R.id.submit).performClick();
        // peekNextStartedActivity waits without consuming the intent, so getNextStartedActivity
        // below still finds it.
        waitUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(screen.getString(R.string.email_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("gate2@community.test", serverState().getAsJsonArray("password_resets").get(0).getAsJsonObject().get("email").getAsString());
    }
}
