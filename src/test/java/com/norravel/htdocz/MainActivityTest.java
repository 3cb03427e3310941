/*
 * Builds MainActivity with and without an openURL extra and reads the WebView shadow's last loaded
 * URL. This checks the start page, the extra, and a URL delivered through newIntent to the same
 * running instance.
 */
package com.norravel.htdocz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's WebView shadow records loadUrl calls, so the last recorded URL is what the
     * screen asked for.
     */
    private static String loaded(ActivityController<MainActivity> controller) {
        WebView webView = controller.get().findViewById(R.id.webView);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void loadsTheSiteThenEachOpenUrl() {
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(UrlActivity.websiteurl, loaded(plain));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("openURL", "https://kampus.example/mesajlar");
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertEquals("https://kampus.example/mesajlar", loaded(opened));

        // Copying the first intent keeps its component, so only the openURL extra differs.
        opened.newIntent(new Intent(intent).putExtra("openURL", "https://kampus.example/oda/7"));
        assertEquals("https://kampus.example/oda/7", loaded(opened));
    }
}
