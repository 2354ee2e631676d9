package com.talvira.screening;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;

/** The start (see README): launches the app as the launcher does and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.grantStorage();
        Host.createNodeService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        Host.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null || activity.getAlertDialog().isShowing());

        if (activity.getAlertDialog().isShowing()) {
            System.out.println("Dialog: " + MainScreenTest.message(activity.getAlertDialog()));
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded: " + url);
        if (url != null) {
            try (InputStream page = new URL(url).openStream()) {
                System.out.println(new String(page.readAllBytes(), "UTF-8"));
            }
        }
    }
}
