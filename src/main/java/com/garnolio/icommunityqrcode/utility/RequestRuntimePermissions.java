/*
 * Asks in one request for storage read, storage write and camera permissions.
 */
package com.garnolio.icommunityqrcode.utility;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class RequestRuntimePermissions {

    /**
     * Request code 3; LauncherScreen reads the results in this order.
     */
    public static void checkCameraAndFilePermissions(Activity activity) {
        // The grantResults indexes 0, 1 and 2 follow this array's order.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 3);
    }
}
