/*
 * Drives IncomingCallActivity directly and checks its type and caller labels, the answer and
 * decline buttons, the 45-second timeout and the avatar loaded through Picasso. Ringing calls come
 * from Phone.ringingCall, which leaves the ring, the notification and the screen in place. Each
 * way of ending the call is then checked with Phone.assertTornDown, while the Kampus rule records
 * what the site's server receives.
 */
package com.norravel.htdocz;

import static com.norravel.htdocz.Phone.assertTornDown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final Phone.Kampus kampus = new Phone.Kampus();

    @Test
    public void showsTheCallTypeAndCaller() {
        Intent call = new Intent(app, IncomingCallActivity.class).putExtra("call_type", "audio").putExtra("caller_name", "Ayşe");
        IncomingCallActivity screen = Phone.openCallScreen(call).get();
        assertEquals("Gelen Sesli Arama", ((TextView) screen.findViewById(R.id.tvCallType)).getText().toString());
        assertEquals("Ayşe", ((TextView) screen.findViewById(R.id.tvCallerName)).getText().toString());
        // The screen must keep the display on while it is open.
        assertNotEquals(0, screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // call_type is matched regardless of case, so "VIDEO" gets the video label. With no
        // caller_name the generic user label is shown.
        IncomingCallActivity unnamed = Phone.openCallScreen(new Intent(app, IncomingCallActivity.class).putExtra("call_type", "VIDEO")).get();
        assertEquals("Gelen Görüntülü Arama", ((TextView) unnamed.findViewById(R.id.tvCallType)).getText().toString());
        assertEquals("Kampüs Kullanıcısı", ((TextView) unnamed.findViewById(R.id.tvCallerName)).getText().toString());
    }

    @Test
    public void answerOpensTheCallUrlOrTheSite() throws Exception {
        ActivityController<IncomingCallActivity> screen = Phone.ringingCall("https://kampus.example/oda/7");
        screen.get().findViewById(R.id.btnAnswer).performClick();
        assertTornDown(screen);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("https://kampus.example/oda/7", main.getStringExtra("openURL"));

        // Without a call_url, answering falls back to the site's root URL.
        ActivityController<IncomingCallActivity> withoutUrl = Phone.ringingCall(null);
        withoutUrl.get().findViewById(R.id.btnAnswer).performClick();
        assertEquals("https://kampus.example", shadowOf(app).getNextStartedActivity().getStringExtra("openURL"));
        // Answering sends no decline request; nextRequest waits three seconds for one and gets
        // null.
        assertNull(kampus.nextRequest());
    }

    @Test
    public void declineTearsDownAndTellsTheSite() throws Exception {
        ActivityController<IncomingCallActivity> screen = Phone.ringingCall(null);
        screen.get().findViewById(R.id.btnDecline).performClick();
        assertTornDown(screen);
        // ringingCall uses call id 12_34 from caller 12 with type audio, which is why these are
        // the query values.
        assertEquals("GET /mobileapp/decline_call.php?call_id=12_34&caller_id=12&type=audio", kampus.nextRequest());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unansweredCallIsDeclinedAfter45Seconds() throws Exception {
        ActivityController<IncomingCallActivity> screen = Phone.ringingCall(null);
        // idleFor advances the looper clock, so 44 s of looper time pass without real waiting. The
        // screen must still be open then, and the next second crosses the 45-second limit, which
        // declines just as the button does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(screen.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTornDown(screen);
        assertEquals("GET /mobileapp/decline_call.php?call_id=12_34&caller_id=12&type=audio", kampus.nextRequest());
    }

    @Test
    public void avatarPlaceholderShowsWhilePicassoLoads() throws Exception {
        // Sets up Picasso's provider under the authority built from the app package, so Picasso
        // has a context when the screen asks it to load.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.norravel.htdocz.com.squareup.picasso");
        HttpServer avatars = Phone.avatarServer();
        try {
            Intent call = new Intent(app, IncomingCallActivity.class)
                    .putExtra("caller_avatar", "http://127.0.0.1:" + avatars.getAddress().getPort() + "/ayse.png");
            ImageView avatar = Phone.openCallScreen(call).get().findViewById(R.id.ivCallerAvatar);
            // Right after setup the placeholder resource is shown, because the download has not
            // finished yet.
            assertEquals(R.drawable.avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
            // Picasso sets a PicassoDrawable once the image arrives from the local server; it is
            // compared by its simple name.
            Phone.await("the loaded avatar", () -> avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        } finally {
            // Stopped with no delay, so the port is released even when an assertion above fails.
            avatars.stop(0);
        }
    }
}
