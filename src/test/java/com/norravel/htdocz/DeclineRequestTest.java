/*
 * Calls CallNotificationHelper.sendDeclineRequest against the Kampus rule's server and checks the
 * exact request line it receives.
 */
package com.norravel.htdocz;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeclineRequestTest {

    @Rule
    public final Phone.Kampus kampus = new Phone.Kampus();

    @Test
    public void sendsEncodedValuesWithTheirFallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallNotificationHelper.sendDeclineRequest(app, "12_34 ö&x", "12", "audio");
        // Values are form-encoded: the space becomes +, ö becomes its UTF-8 bytes %C3%B6, and &
        // becomes %26 so it cannot split the query.
        assertEquals("GET /mobileapp/decline_call.php?call_id=12_34+%C3%B6%26x&caller_id=12&type=audio", kampus.nextRequest());

        CallNotificationHelper.sendDeclineRequest(app, "12_34", null, null);
        // A null caller id falls back to 12 and a null type falls back to video.
        assertEquals("GET /mobileapp/decline_call.php?call_id=12_34&caller_id=12&type=video", kampus.nextRequest());

        // No call id sends nothing: the next request the site gets is the one after it.
        CallNotificationHelper.sendDeclineRequest(app, null, "12", "audio");
        CallNotificationHelper.sendDeclineRequest(app, "", "12", "audio");
        // An empty caller id is sent empty rather than replaced, so only null triggers the caller
        // fallback.
        CallNotificationHelper.sendDeclineRequest(app, "56", "", "video");
        assertEquals("GET /mobileapp/decline_call.php?call_id=56&caller_id=&type=video", kampus.nextRequest());
    }
}
