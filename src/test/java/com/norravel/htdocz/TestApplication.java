/*
 * Resets JVM-wide singletons, registers a playable default ringtone, then runs DataApplication's
 * own startup last.
 */
package com.norravel.htdocz;

import android.media.RingtoneManager;

import androidx.work.impl.WorkManagerImpl;

import com.onesignal.OneSignal;
import com.onesignal.internal.OneSignalImp;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as each test starts it. OneSignal, WorkManager and the ringing are JVM-wide and would
 * keep the first test's application, so they start anew before DataApplication runs; and the
 * phone has a ringtone that MediaPlayer can play.
 */
public class TestApplication extends DataApplication {

    @Override
    public void onCreate() {
        // OneSignal keeps its instance in a lazy delegate, so swapping the delegate's stored value
        // gives this application a fresh, uninitialized OneSignalImp.
        Object oneSignal = ReflectionHelpers.getStaticField(OneSignal.class, "oneSignal$delegate");
        ReflectionHelpers.setField(oneSignal, "_value", new OneSignalImp());
        // Both WorkManagerImpl instances must be null, or WorkManager stays bound to an earlier
        // test's application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        CallSoundManager.stop(this);
        // Robolectric's MediaPlayer only plays sources registered here; this one reports a 30000
        // ms duration and zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Runs after every reset, so DataApplication starts against fresh singletons.
        super.onCreate();
    }
}
