package com.talvira.screening;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;

/**
 * Browsing, file upload, the Native bridge, network change and full screen, through MainActivity
 * as the app joins them; no storage, so that nothing else starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebAppInterface bridge;

    @Before
    public void launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        bridge = (WebAppInterface) shadowWebView.getJavascriptInterface("Native");
    }

    @Test
    public void progressBarFollowsLoadingAndLinksGoToWebViewOrApp() {
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        WebViewClient client = shadowWebView.getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8080/other"));
        assertEquals("http://127.0.0.1:8080/other", shadowWebView.getLastLoadedUrl());

        assertFalse(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")), dialer);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void fileChooserHandsThePickToThePageOrToastsWithoutPicker() {
        WebChromeClient chrome = shadowWebView.getWebChromeClient();
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> page = value -> picked[0] = value;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };

        assertTrue(chrome.onShowFileChooser(webView, page, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://media/1");
        // the system's WebView parses the picker's result: its part, as Robolectric has none
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        try {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertArrayEquals(new Uri[]{file}, picked[0]);

        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(webView, page, params));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenSizeIsInInches() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealWidth(1000);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(2000);
        activity.getResources().getDisplayMetrics().xdpi = 100;
        activity.getResources().getDisplayMetrics().ydpi = 400;
        assertEquals("{10.0,5.0}", bridge.getScreenSize());
    }

    @Test
    public void restartSchedulesTheLauncherAndExits() {
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
            public void checkPermission(java.security.Permission permission) { }
        });
        try {
            bridge.restartApplication();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installApkOpensTheInstallerOnlyInsideNodeDir() throws Exception {
        File nodeDir = new File(Environment.getExternalStorageDirectory(), "com.talvira.screening/.project");
        nodeDir.mkdirs();
        NodeService.NODE_DIR = nodeDir.getPath();

        bridge.installApk("/update.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.talvira.screening.fileprovider/external/com.talvira.screening/.project/update.apk",
                install.getData().toString());

        bridge.installApk("/../../elsewhere.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void networkComingBackCallsThePageOnce() {
        BroadcastReceiver receiver = shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .map(wrapper -> wrapper.broadcastReceiver)
                .filter(r -> r instanceof NetworkReceiver).findFirst().get();
        String call = "javascript:NativeNetworkChange();";

        receiver.onReceive(activity, wifi(NetworkInfo.State.CONNECTED));
        assertNull(shadowWebView.getLastEvaluatedJavascript());
        receiver.onReceive(activity, wifi(NetworkInfo.State.DISCONNECTED));
        receiver.onReceive(activity, wifi(NetworkInfo.State.CONNECTED));
        assertEquals(call, shadowWebView.getLastEvaluatedJavascript());
        webView.evaluateJavascript("", null);
        receiver.onReceive(activity, wifi(NetworkInfo.State.CONNECTED));
        assertEquals("", shadowWebView.getLastEvaluatedJavascript());

        receiver.onReceive(activity, hotspot(13));
        assertEquals("", shadowWebView.getLastEvaluatedJavascript());
        receiver.onReceive(activity, hotspot(11));
        receiver.onReceive(activity, hotspot(13));
        assertEquals(call, shadowWebView.getLastEvaluatedJavascript());
    }

    private static Intent wifi(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    private static Intent hotspot(int state) {
        return new Intent(NetworkReceiver.WIFI_AP_STATE_CHANGED_ACTION).putExtra("wifi_state", state);
    }

    @Test
    public void systemBarsHideOnFocusAndWhenTheKeyboardHides() {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);

        decor.setSystemUiVisibility(0);
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        int height = content.getRootView().getHeight();
        display.setHeight(height / 2);  // the keyboard shows
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(height / 2, content.getLayoutParams().height);
        assertEquals(0, decor.getSystemUiVisibility());

        display.setHeight(height);  // and hides
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
    }
}
