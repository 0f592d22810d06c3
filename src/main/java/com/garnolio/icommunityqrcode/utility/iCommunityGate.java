/*
 * The app's Application class. Its constructor stores a static reference to itself, and
 * getInstance returns that reference. attachBaseContext runs first: it wraps the base context in
 * an Arabic locale on API 24 and up, then configures BoofCV. onCreate then sets up the preferences
 * helper, the locale, the shared SoundManager and a connectivity receiver. It also holds a
 * Bluetooth object that other code sets and reads.
 */
package com.garnolio.icommunityqrcode.utility;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;

import com.garnolio.icommunityqrcode.BuildConfig;
import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.appLocal.AppLocal;
import com.garnolio.icommunityqrcode.appLocal.BuildUtils;
import com.garnolio.icommunityqrcode.appLocal.LocaleContextWrapper;
import com.garnolio.icommunityqrcode.boofCVScanner.BoofCvConfig;

import java.util.Locale;

import me.aflak.bluetooth.Bluetooth;

import org.acra.annotation.AcraCore;

@AcraCore(buildConfigClass = BuildConfig.class)
public class iCommunityGate extends Application {
    private static iCommunityGate applicationInstance;

    public Bluetooth getGateBluetooth() {
        return gateBluetooth;
    }

    public void setGateBluetooth(Bluetooth gateBluetooth) {
        this.gateBluetooth = gateBluetooth;
    }

    /**
     * Public and also reachable through the getter and setter; null until setGateBluetooth is
     * called.
     */
    public Bluetooth gateBluetooth;

    SoundManager soundManager;

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public iCommunityGate() {
        applicationInstance = this;
    }

    public static iCommunityGate getInstance() {
        return applicationInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This has to run before configureAppLocale, which reads the default language through
        // SharedPreferencesHelper.
        new SharedPreferencesHelper(getApplicationContext()); // Create instance of our SharePreferencesHelper helper class.
        configureAppLocale();
        soundManager = SoundManager.getInstance(getApplicationContext());
        // Registered on the application context, so the receiver lives as long as the process.
        registerReceiver(new NetworkUtil.StatusSender(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //reset required locale due to new configuration changes
        configureAppLocale();
    }

    private Locale getAppLocale() {
        String defaultLanguage = SharedPreferencesHelper.getDefaultLanguage();
        return new Locale(defaultLanguage);
    }

    //Configure required locale
    public void configureAppLocale() {
        // LOCALE follows the stored language, while AppLocal is given the Arabic string resource
        // whatever is stored.
        Constants.AppConfig.LOCALE = getAppLocale();
        AppLocal.setDefaultLanguage(this, getString(R.string.arabic));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // On API 24 and up the base context always gets Arabic, whatever language is stored.
        if (BuildUtils.isAtLeast24Api())
            super.attachBaseContext(LocaleContextWrapper.wrap(base, new Locale("ar")));
        else
            super.attachBaseContext(base);
        BoofCvConfig.boofCvConfig(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
