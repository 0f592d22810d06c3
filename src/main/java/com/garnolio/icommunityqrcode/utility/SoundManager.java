package com.garnolio.icommunityqrcode.utility;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import com.garnolio.icommunityqrcode.R;

/**
 * Single app-wide holder of one MediaPlayer field. Every play call replaces that field, so
 * stopSound only ever reaches the most recently created player.
 */
public class SoundManager {
    private static SoundManager soundManagerInstance;
    private Context context;
    private MediaPlayer mediaPlayer;

    /**
     * The first caller fixes the instance. It stores the application context, so no Activity
     * passed here is kept alive.
     */
    public static SoundManager getInstance(Context context) {
        if (soundManagerInstance == null) {
            soundManagerInstance = new SoundManager(context.getApplicationContext());
        }
        return soundManagerInstance;
    }

    private SoundManager(Context context) {
        this.context = context;
    }

    public void detectedQRCode(Activity activity) {
        // Creates a new player on every call and overwrites the field; each player is released
        // once it has finished.
        mediaPlayer = MediaPlayer.create(activity, R.raw.detect);
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();
    }

    public void correctQRCode(Activity activity) {
        mediaPlayer = MediaPlayer.create(activity, R.raw.correct);
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();
    }

    public void wrongQRCode(Activity activity) {
        mediaPlayer = MediaPlayer.create(activity, R.raw.error);
        mediaPlayer.setOnCompletionListener(this::release);
        mediaPlayer.start();
    }

    /**
     * Maps a gate status string to a clip, and several statuses share one clip. Keys must match
     * exactly, including the space in "static badge". An unlisted message leaves the field
     * unchanged, so start() acts on the last player while it plays, and nothing plays once it has
     * finished or been stopped.
     */
    public void gateSoundMessage(String message, Activity activity) {
        switch (message) {
            case "scan_success":
                mediaPlayer = MediaPlayer.create(activity, R.raw.successful_scan_gate);
                break;
            case "gate_connected":
                mediaPlayer = MediaPlayer.create(activity, R.raw.correct);
                break;
            case "gate_disconnected":
                mediaPlayer = MediaPlayer.create(activity, R.raw.error);
                break;
            case "wrong_qr":
                mediaPlayer = MediaPlayer.create(activity, R.raw.invitation_different_compound);
                break;
            case "financially_blocked":
                mediaPlayer = MediaPlayer.create(activity, R.raw.financial_block);
                break;
            case "code_expired":
            case "static badge":
                mediaPlayer = MediaPlayer.create(activity, R.raw.identity_badge_screen_shot);
                break;
            case "scan_error":
            case "general_error":
                mediaPlayer = MediaPlayer.create(activity, R.raw.generaic_error_scan);
                break;
            case "already_used":
                mediaPlayer = MediaPlayer.create(activity, R.raw.beach_pass_or_identity_in_used_already);
                break;
            case "unit_rented":
                mediaPlayer = MediaPlayer.create(activity, R.raw.access_denied_to_beach_becuase_theunit_is_rented_to_others);
                break;
            case "management_approval":
                mediaPlayer = MediaPlayer.create(activity, R.raw.error);
                break;
            case "owner_not_in":
                mediaPlayer = MediaPlayer.create(activity, R.raw.unit_owners_did_not_sign_in_beach_beach_invitation_rejected);
                break;
            default:
        }
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(this::release);
            mediaPlayer.start();
        }
    }

    /**
     * Only a player that is still playing gets stopped, released and cleared; a finished player
     * has already been released and cleared.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void release(MediaPlayer player) {
        player.release();
        if (mediaPlayer == player) {
            mediaPlayer = null;
        }
    }
}
