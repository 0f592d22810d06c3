/*
 * Before any screen is created, its base context is swapped for one whose resources and default
 * locale follow the language saved in preferences.
 */
package com.garnolio.icommunityqrcode.activities;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.garnolio.icommunityqrcode.appLocal.LocaleContextWrapper;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import java.util.Locale;

/**
 * Base of the app's screens: each one shows the saved language.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language string is used as-is as the Locale's language code.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale(SharedPreferencesHelper.getDefaultLanguage())));
    }
}
