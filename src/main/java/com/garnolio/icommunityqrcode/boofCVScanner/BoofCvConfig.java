package com.garnolio.icommunityqrcode.boofCVScanner;

import android.content.Context;

import boofcv.concurrency.BoofConcurrency;

public class BoofCvConfig {

    /**
     * The scanner processes one frame at a time on its own thread, so BoofCV runs without a
     * thread pool of its own.
     */
    public static void boofCvConfig(Context context) {
        BoofConcurrency.USE_CONCURRENT = false;
    }
}
