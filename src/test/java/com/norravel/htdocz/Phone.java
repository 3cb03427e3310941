/*
 * Test helpers that play the device and its network. await waits for work on background threads by
 * advancing the shared looper clock and polling. ringingCall and openCallScreen put a call into
 * the state a push leaves it in, and assertTornDown checks that the call ended. server answers on
 * loopback and records request lines. The Kampus rule routes the site's https host to such a
 * server, installing a JVM-wide URL handler once and repointing it each test through the
 * kampus.port property.
 */
package com.norravel.htdocz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the tests do as the phone and its network: wait for background work, ring, serve. */
final class Phone {

    private Phone() {}

    /**
     * Lets time pass on the main looper's clock, which the other loopers share, until the condition
     * holds, as OneSignal, Picasso and the app work on other threads.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds: each moves the looper clock 50 ms and then sleeps 50 ms of real time
        // for other threads, so a condition gets about 10 s of each before the test fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for: " + what);
    }

    /** The call screen as a ringing phone opens it: over the locked keyguard. */
    static ActivityController<IncomingCallActivity> openCallScreen(Intent intent) {
        // Locking the keyguard first means the screen is created as it would be on a locked phone.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup();
    }

    /** The call is over: its screen closes, the ringing stops and its notification goes. */
    static void assertTornDown(ActivityController<IncomingCallActivity> screen) {
        assertTrue(screen.get().isFinishing());
        assertFalse(CallSoundManager.isPlaying());
        assertEquals(0, RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    /** A voice call from Ayşe as the call push leaves it: ringing, its notification shown, its screen open. */
    static ActivityController<IncomingCallActivity> ringingCall(String callUrl) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        CallSoundManager.start(app);
        CallNotificationHelper.showCallNotification(app, "12_34", "12", "audio", "Ayşe", "", "", callUrl);
        // showCallNotification must itself start IncomingCallActivity. That intent is captured and
        // then really opened, so the screen gets exactly the extras the helper set.
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        // The notification appears asynchronously, so it is awaited rather than asserted at once.
        await("the call notification", () -> app.getSystemService(NotificationManager.class).getActiveNotifications().length == 1);
        return openCallScreen(screen);
    }

    /** A server on this machine that answers every request with body and records it as "GET /path?query". */
    static HttpServer server(byte[] body, Queue<String> requests) throws IOException {
        // Port 0 lets the system pick a free loopback port; callers read it back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Recorded before answering, so the request is already queued by the time the client
            // gets its response.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A server on this machine that answers every request with the app's avatar image. */
    static HttpServer avatarServer() throws IOException {
        // The path is relative to the working directory, so tests must run from the module root.
        return server(Files.readAllBytes(Paths.get("src/main/res/drawable/avatar.png")), new ConcurrentLinkedQueue<>());
    }

    /**
     * The site's server on this machine for one test: https://kampus.example, which the app names,
     * is routed to it through a URL handler that is installed once for the JVM. Other https hosts
     * get no connection, as here there is no network.
     */
    static final class Kampus extends ExternalResource {
        private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        private HttpServer server;

        @Override
        protected void before() throws IOException {
            server = server("ok".getBytes(), requests);
            // Updated for every test, because the handler below is installed only once while the
            // server port changes each time.
            System.setProperty("kampus.port", String.valueOf(server.getAddress().getPort()));
            // URL.setURLStreamHandlerFactory may be called only once per JVM and throws an Error
            // on a second call. A system property therefore marks it done across test classes.
            if (System.getProperty("kampus.routed") != null) return;
            System.setProperty("kampus.routed", "true");
            // Returning null for other protocols leaves http and the rest to the JDK's own
            // handlers, so the local servers stay reachable.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!"kampus.example".equals(url.getHost())) throw new UnknownHostException(url.getHost());
                    // Keeps the path and query from url.getFile() and swaps the scheme, host and
                    // port, so the recorded line reads as the app asked for it.
                    return new URL("http", "127.0.0.1", Integer.getInteger("kampus.port"), url.getFile()).openConnection();
                }
            });
        }

        @Override
        protected void after() {
            server.stop(0);
        }

        /** The next request the site gets, or null if none comes within three seconds. */
        String nextRequest() throws InterruptedException {
            return requests.poll(3, TimeUnit.SECONDS);
        }
    }
}
