/*
 * Shows the site in a WebView with JavaScript on. It loads the openURL extra, or
 * UrlActivity.websiteurl when that extra is absent or empty. A later intent delivered to the
 * running screen reloads the page only when it carries a non-empty openURL.
 */
package com.norravel.htdocz;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Siteyi WebView içinde gösteren ana ekran. Bildirimler ve aramalar açılacak sayfayı "openURL"
 * ile verir.
 */
public class MainActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Bağlantılar tarayıcıda değil, uygulamanın içinde açılsın
        webView.setWebViewClient(new WebViewClient());

        String openURL = getIntent().getStringExtra("openURL");
        // An empty extra counts as absent, so an intent with a blank openURL still opens the start
        // page.
        webView.loadUrl(openURL != null && !openURL.isEmpty() ? openURL : UrlActivity.websiteurl);
    }

    /**
     * CLEAR_TOP | SINGLE_TOP and REORDER_TO_FRONT starts reach a running MainActivity here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent() returns this intent rather than the one that first created
        // the screen.
        setIntent(intent);
        String openURL = intent.getStringExtra("openURL");
        // Unlike onCreate there is no fallback here: without a URL the page already shown stays.
        if (openURL != null && !openURL.isEmpty()) {
            webView.loadUrl(openURL);
        }
    }
}
