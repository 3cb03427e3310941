/*
 * Feeds pushes to OneSignal's FCMBroadcastReceiver in the shape Firebase delivers them, then waits
 * with Phone.await for what the app's OneSignal callbacks produce. The tests cover notification
 * channels, call pushes that ring and open IncomingCallActivity, cancel pushes that end the call,
 * title handling, clicks that open MainActivity on a launch URL, foreground logging and storing
 * the push subscription id. Every effect crosses threads, so each check polls rather than
 * asserting at once.
 */
package com.norravel.htdocz;

import static com.norravel.htdocz.Phone.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.preference.PreferenceManager;

import com.onesignal.OneSignal;
import com.onesignal.common.services.IServiceProvider;
import com.onesignal.notifications.activities.NotificationOpenedActivity;
import com.onesignal.notifications.receivers.FCMBroadcastReceiver;
import com.onesignal.user.internal.subscriptions.SubscriptionModel;
import com.onesignal.user.internal.subscriptions.SubscriptionModelStore;
import com.onesignal.user.internal.subscriptions.SubscriptionType;
import com.sun.net.httpserver.HttpServer;

import kotlin.Lazy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

/** Pushes handed to OneSignal's own receiver as Firebase delivers them; OneSignal calls the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    private void push(String title, String body, JSONObject data, String launchUrl) throws Exception {
        // OneSignal reads its payload from the custom JSON. i is the notification id, fresh for
        // every push; a holds the additional data and u the launch URL. putOpt leaves a key out
        // when its value is null.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString()).putOpt("a", data).putOpt("u", launchUrl);
        // The action and google.* extras are those of a Firebase message; title and alert carry
        // the visible title and body.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("custom", custom.toString())
                .putExtra("title", title)
                .putExtra("alert", body)
                .putExtra("from", "123456")
                .putExtra("google.message_id", "0:" + UUID.randomUUID())
                .putExtra("google.sent_time", String.valueOf(System.currentTimeMillis()))
                .putExtra("google.ttl", "2419200");
        // Called directly rather than broadcast, so OneSignal processes the intent as if the
        // system had delivered it.
        new FCMBroadcastReceiver().onReceive(app, intent);
    }

    private Notification awaitShown() throws InterruptedException {
        await("a notification", () -> notifications.getActiveNotifications().length > 0);
        // Exactly one notification is expected, so a push that posts two fails here.
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    /**
     * Additional data shaped as a call push. putOpt omits call_url when it is null, which
     * exercises the fallback.
     */
    private static JSONObject call(String callUrl) throws Exception {
        return new JSONObject().put("type", "call").put("call_id", "12_34").put("caller_id", "12")
                .put("caller_name", "Ayşe").put("call_type", "audio").putOpt("call_url", callUrl);
    }

    private Intent awaitCallScreenStart() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Assigned inside the lambda through a one-element array, because a lambda cannot write a
        // local variable.
        await("the call screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(IncomingCallActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void startCreatesTheChannelsAndStartsOneSignal() {
        // Nothing is set up in the test itself, so the channels and OneSignal must come from
        // application start.
        NotificationChannel calls = notifications.getNotificationChannel(DataApplication.CHANNEL_CALLS);
        assertEquals("Aramalar", calls.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, calls.getImportance());
        assertTrue(calls.shouldVibrate());
        assertNotNull(calls.getSound());
        NotificationChannel messages = notifications.getNotificationChannel(DataApplication.CHANNEL_MESSAGES);
        assertEquals("Mesajlar", messages.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, messages.getImportance());
        NotificationChannel general = notifications.getNotificationChannel(DataApplication.CHANNEL_NOTIFICATIONS);
        assertEquals("Bildirimler", general.getName());
        // The general channel is the only one at default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, general.getImportance());
        assertTrue(OneSignal.isInitialized());
    }

    @Test
    public void callPushRingsAndShowsTheCallNotificationAndScreen() throws Exception {
        HttpServer server = Phone.avatarServer();
        try {
            push("Arama", "Ayşe arıyor", call("https://kampus.example/oda/7")
                    .put("caller_avatar", "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png"), null);
            Intent screen = awaitCallScreenStart();
            assertEquals("12_34", screen.getStringExtra("call_id"));
            assertEquals("https://kampus.example/oda/7", screen.getStringExtra("call_url"));
            Notification shown = awaitShown();
            StatusBarNotification posted = notifications.getActiveNotifications()[0];
            // Only one notification is active and it carries the helper's id, so the app's call
            // notification stands in place of OneSignal's own display of the push.
            assertEquals(CallNotificationHelper.CALL_NOTIFICATION_ID, posted.getId());
            assertEquals(DataApplication.CHANNEL_CALLS, shown.getChannelId());
            assertEquals("Ayşe", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Gelen Sesli Arama...", shown.extras.getString(Notification.EXTRA_TEXT));
            // Decline comes first and answer second among the actions.
            assertEquals("Reddet", shown.actions[0].title);
            assertEquals("Kabul Et", shown.actions[1].title);
            assertNotNull(shown.getLargeIcon());
            assertTrue(CallSoundManager.isPlaying());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void callNotificationIsShownWhenTheAvatarHostNeverAnswers() throws Exception {
        // Backlog 1 and no accept(): a connection can be queued but is never answered, so the
        // avatar load can only time out.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            push("Arama", "Ayşe arıyor", call(null).put("caller_avatar", "http://127.0.0.1:" + silent.getLocalPort() + "/avatar.png"), null);
            // The notification must still appear, just without a large icon.
            assertNull(awaitShown().getLargeIcon());
        }
    }

    @Test
    public void callPushWithoutUrlOpensTheSite() throws Exception {
        push("Arama", "Ayşe arıyor", call(null), null);
        // The fallback is the site's root, as on the call screen.
        assertEquals("https://kampus.example", awaitCallScreenStart().getStringExtra("call_url"));
    }

    @Test
    public void cancelPushEndsTheRingingCall() throws Exception {
        push("Arama", "Ayşe arıyor", call(null), null);
        ActivityController<IncomingCallActivity> screen = Phone.openCallScreen(awaitCallScreenStart());
        awaitShown();

        // The cancel push carries only its type, with no call id, yet it must close the screen
        // opened for call 12_34.
        push("İptal", "Arama bitti", new JSONObject().put("type", "call_cancel"), null);
        await("the call screen to close", () -> screen.get().isFinishing());
        Phone.assertTornDown(screen);
        // By the time a later push shows, the cancel push would have been shown too.
        push("Sonraki", "Sonraki bildirim", null, null);
        // Exactly one notification shows after the cancel, and it is the later one, so the cancel
        // push itself was not displayed.
        assertEquals("Sonraki", awaitShown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushTitledNullIsShownAsKampus() throws Exception {
        // The literal string "null" as a title must be replaced by Kampüs, while the body is kept.
        push("null", "Yeni bir yorum var", new JSONObject().put("type", "comment"), null);
        Notification shown = awaitShown();
        assertEquals("Kampüs", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yeni bir yorum var", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWithTitleIsShownAsSent() throws Exception {
        push("Yeni mesaj", "Merhaba", null, null);
        Notification shown = awaitShown();
        assertEquals("Yeni mesaj", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Merhaba", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void clickOpensTheLaunchUrlInMainActivity() throws Exception {
        push("Duyuru", "Yeni duyuru", null, "https://kampus.example/duyuru/3");
        Notification shown = awaitShown();
        // Creating OneSignal's open activity with the notification's saved content intent
        // simulates a tap; OneSignal then runs the click listeners.
        Robolectric.buildActivity(NotificationOpenedActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).create();

        Intent[] opened = new Intent[1];
        await("MainActivity on the launch URL", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Other started activities are skipped until one carries openURL.
            if (next != null && next.hasExtra("openURL")) opened[0] = next;
            return opened[0] != null;
        });
        // The captured intent is used to really create MainActivity, checking that it loads the
        // launch URL.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opened[0]).setup().get();
        assertEquals("https://kampus.example/duyuru/3", shadowOf(main.<android.webkit.WebView>findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void clickWithoutLaunchUrlOpensNothingMore() throws Exception {
        push("Duyuru", "Yeni duyuru", null, null);
        Notification shown = awaitShown();
        boolean[] clicked = new boolean[1];
        // Listeners are called in the order they were added: this one runs after the app's.
        OneSignal.getNotifications().addClickListener(event -> clicked[0] = true);
        Robolectric.buildActivity(NotificationOpenedActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).create();
        // Once this later listener has run, the app's listener has run too, so every start it made
        // is already queued.
        await("the click listeners", () -> clicked[0]);
        // Drains all started intents; none may carry openURL.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(next.hasExtra("openURL"));
        }
    }

    @Test
    public void foregroundPushIsLoggedAndStillShown() throws Exception {
        // A resumed MainActivity puts the app in the foreground for the push that follows.
        Robolectric.buildActivity(MainActivity.class).setup();
        push("Canlı", "Uygulama açıkken", null, null);
        assertEquals("Canlı", awaitShown().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ShadowLog.getLogsForTag("OneSignal").stream()
                .anyMatch(log -> log.msg.equals("Uygulama açıkken bildirim alındı: Canlı")));
    }

    @Test
    public void pushSubscriptionIdIsStoredAsToken() throws Exception {
        // Kotlin's by lazy keeps OneSignal's internal service provider in the oneSignal$delegate
        // field. Reading that field reaches the subscription store, which has no public API.
        Lazy<?> oneSignal = ReflectionHelpers.getStaticField(OneSignal.class, "oneSignal$delegate");
        SubscriptionModelStore store = ((IServiceProvider) oneSignal.getValue()).getService(SubscriptionModelStore.class);
        SubscriptionModel push = store.list().stream().filter(m -> m.getType() == SubscriptionType.PUSH).findFirst().get();
        // Sets the id as OneSignal would after registering; the app must then save it under
        // onesignal_token in the default preferences.
        push.setId("a1b2c3d4-push");
        await("the token", () -> "a1b2c3d4-push".equals(
                PreferenceManager.getDefaultSharedPreferences(app).getString("onesignal_token", null)));
    }
}
