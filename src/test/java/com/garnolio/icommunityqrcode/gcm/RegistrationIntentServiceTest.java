/*
 * Checks the push-registration path with Play services made to look present: the sign-in screen
 * starts RegistrationIntentService and keeps its sign-in button disabled, then the test runs that
 * service on the started intent and expects a saved device token, the sentTokenToServer flag set
 * and the button enabled once the main looper has run.
 */
package com.garnolio.icommunityqrcode.gcm;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RegistrationIntentServiceTest extends ServerTest {

    @Test
    public void pushRegistrationSavesTheTokenAndEnablesSignIn() {
        // Installs a package under the Play services name in Robolectric's package manager before
        // the screen is built, so the screen's Play services check finds it.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertFalse(screen.findViewById(R.id.login).isEnabled());

        // buildService(...).create() only creates the service, so onHandleIntent is called
        // directly with the intent the screen started. The idle that follows runs whatever the
        // service posted back to the main thread.
        Robolectric.buildService(RegistrationIntentService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.findViewById(R.id.login).isEnabled());
        assertFalse(SharedPreferencesHelper.getDeviceToken().isEmpty());
        // The flag is read from the default shared preferences with false as the fallback, so a
        // missing key fails the test.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("sentTokenToServer", false));
    }
}
