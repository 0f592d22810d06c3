/*
 * Checks the app's first launch, with no server involved. The application object is the app's own
 * class, the default language is Arabic, and the launcher entry is the sign-in screen. That screen
 * opens with its fields and button shown, the button disabled, and an Arabic locale applied.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.iCommunityGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenStartTest {

    @Test
    public void appStartsOnTheSignInScreenInArabic() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof iCommunityGate);
        // The stored default language is read before any screen starts, so Arabic holds with no
        // user choice made yet.
        assertEquals("ar", SharedPreferencesHelper.getDefaultLanguage());

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginScreen.class.getName(), launch.getComponent().getClassName());
        // The screen is built from the launch intent itself, as a home-screen tap would build it.
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, launch).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.email).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login).getVisibility());
        // Enabled only once push registration or the network status says so.
        assertFalse(screen.findViewById(R.id.login).isEnabled());
        // The screen's own configuration is checked, not only the stored setting, so its resources
        // really resolve in Arabic.
        assertEquals("ar", screen.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
