package com.garnolio.icommunityqrcode.utility;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's typefaces. The platform's own render Arabic.
 */
public class TypeFaces {

    public static Typeface boldArabic(Context context) {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface regularArabic(Context context) {
        return Typeface.DEFAULT;
    }
}
