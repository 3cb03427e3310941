/*
 * Plays the default ringtone in a loop plus a repeating vibration while a call rings, and stops
 * both. State lives in static fields, and the synchronized start and stop guard it with the class
 * lock. The notification extension, the call screen and the action receiver therefore share one
 * player, and at most one exists at a time.
 */
package com.norravel.htdocz;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Arama geldiğinde ses ve titreşim çalan, iptal/cevaplama durumunda durduran
 * global ses yöneticisi.
 */
public class CallSoundManager {

    private static final String TAG = "CallSoundManager";
    /**
     * Both are null whenever nothing is ringing, because stop releases and clears them.
     */
    private static MediaPlayer mediaPlayer;
    private static Vibrator vibrator;
    private static boolean isPlaying = false;

    /**
     * Sesi ve titreşimi başlatır.
     */
    public static synchronized void start(Context context) {
        // A second start while ringing is ignored, so duplicate call pushes do not stack players
        // or vibrations.
        if (isPlaying) return;

        try {
            Context appContext = context.getApplicationContext();

            // 1. Ses çalma
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            // Falls back to the default notification sound when no default ringtone is set.
            if (notificationSound == null) {
                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(appContext, notificationSound);
            
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
            mediaPlayer.setLooping(true);
            // prepare blocks until the player is ready, and start is valid only after it.
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The flag turns true only when the sound actually started. A failed sound therefore
            // leaves the next start free to retry, and vibration is still attempted below either
            // way.
            isPlaying = true;
            Log.d(TAG, "Arama zil sesi başlatıldı.");
        } catch (Exception e) {
            Log.e(TAG, "Zil sesi başlatma hatası: " + e.getMessage());
            // The failed player is released here, as the next start replaces the reference.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        try {
            // 2. Titreşim çalma
            vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The repeat index 0 passed to vibrate loops the waveform from its first entry
                // until stop calls cancel.
                long[] pattern = {0, 1000, 1000}; // Bekle, 1 sn titre, 1 sn bekle...
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Titreşim başlatma hatası: " + e.getMessage());
        }
    }

    /**
     * Sesi ve titreşimi durdurur.
     */
    public static synchronized void stop(Context context) {
        // The flag is cleared first, so a later start is allowed even if releasing fails.
        isPlaying = false;
        
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // reset before release returns the player to its idle state. Nulling the reference
                // makes the next start create a fresh player.
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "Arama zil sesi durduruldu.");
            }
        } catch (Exception e) {
            Log.e(TAG, "Zil sesi durdurma hatası: " + e.getMessage());
        }

        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Titreşim durdurma hatası: " + e.getMessage());
        }
    }

    /**
     * Reads the flag without taking the class lock.
     */
    public static boolean isPlaying() {
        return isPlaying;
    }
}
