package com.garnolio.icommunityqrcode.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The pass screens' tests: sounds played, screens opened with a scanned payload. */
abstract class PassTest extends ServerTest {

    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void recordSounds() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** The raw resources played so far, in order. */
    List<Integer> sounds() {
        List<Integer> ids = new ArrayList<>();
        for (ShadowMediaPlayer p : players) ids.add(p.getSourceResId());
        return ids;
    }

    /** How many of the players made so far have been released. */
    int released() {
        int n = 0;
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.END) n++;
        return n;
    }

    /** The screen as the scanner starts it, with the payload in "scanResult". */
    static <T extends Activity> T open(Class<T> screen, String payload) {
        return Robolectric.buildActivity(screen, new Intent().putExtra("scanResult", payload)).setup().get();
    }

    /** The first record of a list in the server's state ("passes", "rejections"). */
    static JsonObject first(String list) throws Exception {
        return serverState().getAsJsonArray(list).get(0).getAsJsonObject();
    }

    static int count(String list) {
        try {
            return serverState().getAsJsonArray(list).size();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether the result banner shows the colour `colour`. */
    static boolean banner(Activity screen, int colour) {
        int shown = ((ColorDrawable) screen.findViewById(R.id.scanResultView).getBackground()).getColor();
        return shown == ContextCompat.getColor(RuntimeEnvironment.getApplication(), colour);
    }

    /** Lets number_of_seconds_before_scanning pass; the screen must then start the scanner. */
    static void backToScannerAfterTime(Activity screen) {
        int delay = screen.getResources().getInteger(R.integer.number_of_seconds_before_scanning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
        nextScreen(screen, ScannerScreen.class);
    }

    static CharSequence dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
    }

    /** Runs the main looper until the activity starts another screen, which must be `screen`. */
    static Intent nextScreen(Activity activity, Class<?> screen) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }
}
