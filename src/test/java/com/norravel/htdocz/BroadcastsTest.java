/*
 * Sends broadcasts through the application and drains the main looper so the declared receivers
 * run, then checks their effects. Each call test starts from a call set up by Phone.ringingCall,
 * so teardown by Phone.assertTornDown is observable. Decline reports to the site's server,
 * captured by the Kampus rule. Answer starts MainActivity on the call URL. A boot broadcast is
 * logged.
 */
package com.norravel.htdocz;

import static com.norravel.htdocz.Phone.assertTornDown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Broadcasts as the system delivers them to the receivers that the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final Phone.Kampus kampus = new Phone.Kampus();

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver before the assertions look at its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The explicit component lets the broadcast reach CallActionReceiver even with a null action.
     * The extras describe a video call, which is why the expected decline request says type=video.
     */
    private Intent callAction(String action) {
        return new Intent(app, CallActionReceiver.class).setAction(action)
                .putExtra("call_id", "12_34").putExtra("caller_id", "12").putExtra("call_type", "video")
                .putExtra("call_url", "https://kampus.example/oda/7");
    }

    @Test
    public void declineTearsDownAndTellsTheSite() throws Exception {
        ActivityController<IncomingCallActivity> screen = Phone.ringingCall(null);
        broadcast(callAction(CallActionReceiver.ACTION_DECLINE));
        assertTornDown(screen);
        assertEquals("GET /mobileapp/decline_call.php?call_id=12_34&caller_id=12&type=video", kampus.nextRequest());
    }

    @Test
    public void answerTearsDownAndOpensTheCallUrl() throws Exception {
        ActivityController<IncomingCallActivity> screen = Phone.ringingCall(null);
        broadcast(callAction(CallActionReceiver.ACTION_ANSWER));
        assertTornDown(screen);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://kampus.example/oda/7", main.getStringExtra("openURL"));
        // Answering must not hit the decline endpoint; nextRequest waits three seconds before it
        // returns null.
        assertNull(kampus.nextRequest());
    }

    @Test
    public void noActionChangesNothingAndAnUnknownOneOnlyTearsDown() throws Exception {
        ActivityController<IncomingCallActivity> screen = Phone.ringingCall(null);
        // A null action must leave the ringing, the single notification and the screen exactly as
        // they were.
        broadcast(callAction(null));
        assertTrue(CallSoundManager.isPlaying());
        assertEquals(1, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertFalse(screen.get().isFinishing());

        // Any other non-null action still tears the call down, but it neither starts an activity
        // nor reports to the site.
        broadcast(callAction("com.norravel.htdocz.ACTION_CALL_HOLD"));
        assertTornDown(screen);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(kampus.nextRequest());
    }

    @Test
    public void bootIsLogged() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(ShadowLog.getLogsForTag("BootReceiver").isEmpty());
    }
}
