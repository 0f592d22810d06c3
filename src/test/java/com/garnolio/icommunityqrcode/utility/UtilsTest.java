package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;

import com.garnolio.icommunityqrcode.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void emailsAreCheckedTrimmedAndAWrongOneIsToldOf() {
        Utils utils = new Utils(context);
        assertTrue(utils.isEmailValid(" gate1@community.test "));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(utils.isEmailValid("gate1@community"));
        assertFalse(utils.isEmailValid("gate1community.test"));
        assertEquals(context.getString(R.string.valid_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyTheSavedCommunitiesAreServed() {
        SharedPreferencesHelper.saveCommunitiesArray(new ArrayList<>(Arrays.asList("c1", "c2")));
        assertEquals("c1,c2,", SharedPreferencesHelper.getCommunities());
        assertTrue(Utils.isCommunityIdExists("c1"));
        assertTrue(Utils.isCommunityIdExists("c2"));
        assertFalse(Utils.isCommunityIdExists("c3"));
        assertFalse(Utils.isCommunityIdExists("c"));
    }

    @Test
    public void apiDatesShowAtUtcPlusTwoOnATwelveHourClock() {
        // Day names stay English; month names follow the language, the app's Arabic by default.
        assertTrue(DateAndTimeUtils.getFullDate("2016-05-18T13:43:22.695Z").startsWith("Wed, مايو 18 , 3:"));
        Locale.setDefault(Locale.US);
        assertEquals("Wed, May 18 , 3:43 PM", DateAndTimeUtils.getFullDate("2016-05-18T13:43:22.695Z"));
        assertEquals("Thu, May 19 , 12:05 AM", DateAndTimeUtils.getFullDate("2016-05-18T22:05:00.000Z"));
        assertEquals("Wed, May 18 , 12:30 PM", DateAndTimeUtils.getFullDate("2016-05-18T10:30:00.000Z"));
        // A date in another form shows nothing.
        assertEquals("", DateAndTimeUtils.getFullDate("2016-05-18T13:43:22Z"));
    }

    @Test
    public void aGateStatusWithNoClipAfterTheSoundStoppedPlaysNothing() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity screen = Robolectric.setupActivity(Activity.class);
        SoundManager sounds = iCommunityGate.getInstance().getSoundManager();
        sounds.correctQRCode(screen);
        sounds.stopSound();
        sounds.gateSoundMessage("gate_opened", screen);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
