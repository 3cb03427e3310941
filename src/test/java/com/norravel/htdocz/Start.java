/*
 * Runs the app under Robolectric the way a launcher would and prints the URL its main screen
 * loaded. It is meant for manual runs and makes no assertions.
 */
package com.norravel.htdocz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as a phone would: the manifest's application class (named here
 * over the tests' own), then the manifest's launcher activity, with -DopenURL as its openURL extra.
 * Prints what the main screen loaded. Not part of the test run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataApplication.class)
public class Start {

    @Test
    public void start() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is looked up from the manifest rather than named, so a change of
        // launcher is followed.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without -DopenURL the intent is left unchanged and the screen loads its default page.
        if (System.getProperty("openURL") != null) {
            launch.putExtra("openURL", System.getProperty("openURL"));
        }
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        System.out.println("Main screen loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
