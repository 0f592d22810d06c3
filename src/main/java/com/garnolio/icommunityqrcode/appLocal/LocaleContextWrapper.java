/*
 * Builds a context whose configuration carries the given locale, and also makes that locale the
 * process-wide default.
 */
package com.garnolio.icommunityqrcode.appLocal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use the given locale.
 */
public class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        // createConfigurationContext leaves the passed context untouched; only the returned
        // wrapper sees the new locale.
        return new LocaleContextWrapper(context.createConfigurationContext(config));
    }
}
