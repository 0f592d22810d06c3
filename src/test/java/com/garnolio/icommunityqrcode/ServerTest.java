package com.garnolio.icommunityqrcode;

import android.content.Intent;
import android.os.Looper;

import com.garnolio.icommunityqrcode.apiResponse.UserData;
import com.garnolio.icommunityqrcode.apis.AccountSettingsApis;
import com.garnolio.icommunityqrcode.models.User;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;
import com.garnolio.icommunityqrcode.utility.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the stub server (stubs/server), which the README's command
 * starts: each test begins with the server's data as shipped, and the sounds playable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    @Before
    public void resetServerAndSounds() throws Exception {
        request("POST", "/_reset");
        // The host's part: Robolectric plays no media until it is told what the media holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** The server's recorded state: records, passes, rejections, sessions. */
    public static JsonObject serverState() throws Exception {
        return JsonParser.parseString(request("GET", "/_state")).getAsJsonObject();
    }

    private static String request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.SERVER_URL_AUTH + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream())) {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.append(buffer, 0, n);
            return body.toString();
        }
    }

    /** Runs the main looper (where Retrofit delivers its answers) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The next line the peer (a gate, a controller) reads from the app, once it has come. */
    public static String line(BufferedReader in) throws IOException {
        waitUntil(() -> {
            try {
                return in.ready();
            } catch (IOException e) {
                return false;
            }
        });
        return in.readLine();
    }

    /** The first screen of that class started since the last look, or null. */
    public static Intent started(Class<?> screen) {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    /** Signs in through the app's own API call and saves the account as the sign-in screen does. */
    public static void signIn(String email, String password) {
        User user = new User("community-security-gate", password, email, "password", "", "android");
        AccountSettingsApis.login(user, new Callback<UserData>() {
            @Override
            public void success(UserData userData, Response response) {
                new Utils(RuntimeEnvironment.getApplication()).saveUserData(userData, email);
            }

            @Override
            public void failure(RetrofitError error) {
                fail("sign-in failed: " + error);
            }
        });
        waitUntil(() -> !SharedPreferencesHelper.getUserAccessToken().isEmpty());
    }
}
