package com.garnolio.icommunityqrcode.appLocal;

import android.content.Context;
import android.content.res.Configuration;

import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import java.util.Locale;

public class AppLocal {

    /**
     * Saves the language and applies it to the default locale and to the context's resources.
     */
    public static void setDefaultLanguage(Context context, String language) {
        SharedPreferencesHelper.saveAppLocal(language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }
}
