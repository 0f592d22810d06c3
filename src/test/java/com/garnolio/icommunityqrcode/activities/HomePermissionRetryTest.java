/*
 * Checks the home screen after one of its requested permissions is denied. The scanner button
 * stays disabled, and the snackbar's action asks again for the same permissions in the same order.
 * Once every answer is a grant, the button is enabled.
 */
package com.garnolio.icommunityqrcode.activities;

import com.garnolio.icommunityqrcode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePermissionRetryTest {

    @Test
    public void theRetryAsksInTheOrderTheAnswerIsRead() {
        LauncherScreen home = Robolectric.buildActivity(LauncherScreen.class).setup().get();
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        // Results are matched to the asked permissions by position, so the third one is the
        // denial; the retry must keep the same order for these positions to line up.
        home.onRequestPermissionsResult(3, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED});
        // Idling the main looper applies posted UI work, such as the snackbar, before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(home.findViewById(R.id.qrscanner).isEnabled());

        home.findViewById(R.id.snackbar_action).performClick();
        assertArrayEquals(asked, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        home.onRequestPermissionsResult(3, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertTrue(home.findViewById(R.id.qrscanner).isEnabled());
    }
}
