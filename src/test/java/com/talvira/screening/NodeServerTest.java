package com.talvira.screening;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NodeServerTest {

    @Test
    public void nodeServiceCopiesTheProjectKeepingDataAndStartsNode() throws Exception {
        Host.grantStorage();
        File nodeDir = new File(android.os.Environment.getExternalStorageDirectory(), "com.talvira.screening/.project");
        new File(nodeDir, "data").mkdirs();
        Files.write(new File(nodeDir, "data/keep").toPath(), "kept".getBytes());
        Files.write(new File(nodeDir, "old.js").toPath(), "old".getBytes());

        Host.createNodeService();

        File serverInfo = new File(nodeDir, "data/serverInfo.json");
        assertTrue(Host.runUntil(serverInfo::exists));
        assertTrue(new File(nodeDir, "index.js").exists());
        assertFalse(new File(nodeDir, "old.js").exists());
        assertTrue(new File(nodeDir, "data/keep").exists());
        assertTrue(MainActivity.getServerInfo().mPort > 0);
    }

    @Test
    public void webViewLoadsTheServedPage() throws Exception {
        Host.grantStorage();
        Host.createNodeService();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);

        assertTrue(Host.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/desktop#/"));
        assertFalse(activity.getNoButtonAlertDialog().isShowing());
        try (java.io.InputStream page = new java.net.URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes()).contains("NativeNetworkChange"));
        }
    }

    @Test
    public void serverInfoErrorsGiveTheirMessages() throws Exception {
        Host.grantStorage();
        NodeService.NODE_DIR = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        File serverInfo = new File(NodeService.NODE_DIR + NodeService.SERVER_INFO_FILENAME);
        serverInfo.getParentFile().mkdirs();

        Files.write(serverInfo.toPath(), "not json".getBytes());
        assertEquals("解析服务器配置文件出错", MainActivity.getServerInfo().mMsg);

        Files.write(serverInfo.toPath(), "{\"port\": -1, \"message\": \"listen EADDRINUSE\"}".getBytes());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(Host.runUntil(() -> activity.getAlertDialog().isShowing()));
        assertEquals("listen EADDRINUSE", MainScreenTest.message(activity.getAlertDialog()));
    }
}
