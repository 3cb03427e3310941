/*
 * Checks CallSoundManager's static ringing state. start plays a looping MediaPlayer with a
 * repeating vibration, and a second start keeps the same player. stop releases the player and ends
 * the vibration.
 */
package com.norravel.htdocz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallSoundManagerTest {

    @Test
    public void ringsLoopingAndVibratingUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));

        CallSoundManager.start(app);
        // Read by reflection from the static field mediaPlayer, so the player itself can be
        // inspected.
        MediaPlayer player = ReflectionHelpers.getStaticField(CallSoundManager.class, "mediaPlayer");
        assertTrue(CallSoundManager.isPlaying());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertTrue(vibrator.isVibrating());
        // Android's pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms; a repeat index of 0
        // loops it from the start.
        assertArrayEquals(new long[] {0, 1000, 1000}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());

        CallSoundManager.start(app);
        assertSame(player, ReflectionHelpers.getStaticField(CallSoundManager.class, "mediaPlayer"));

        CallSoundManager.stop(app);
        assertFalse(CallSoundManager.isPlaying());
        // END is the state after release(), so stop frees the player rather than only pausing it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(vibrator.isVibrating());
    }
}
