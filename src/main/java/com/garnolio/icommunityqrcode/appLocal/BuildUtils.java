/*
 * Tells whether the device runs API level 24 (Android N) or newer.
 */
package com.garnolio.icommunityqrcode.appLocal;

import android.os.Build;

public class BuildUtils {

    public static boolean isAtLeast24Api() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
