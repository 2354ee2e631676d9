package com.talvira.screening;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvira.screening.util.AndroidBug5497Workaround;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Local broadcast action sent from onServiceConnected and listened for by
     * NodeBroadcastReceiver; receiving it is what starts LoadTask.
     */
    public final static String Action = "com.talvira.screening.nodeservice.start";
    /**
     * Request code that ties onActivityResult back to the file chooser launched from
     * onShowFileChooser.
     */
    private final static int REQUEST_SELECT_FILE = 100;
    private static final String TAG = "NodeService:Main";

    /**
     * Pending WebView file-chooser callback; at most one is held, and it is cleared after
     * receiving a result so it is not answered twice.
     */
    private ValueCallback<Uri[]> mUploadMessage;

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private AlertDialog mAlertDialog;
    private AlertDialog mNoButtonAlertDialog;
    private NodeBroadcastReceiver mNodeBroadcastReceiver;
    /**
     * True from onServiceConnected until disconnection or unbinding; onDestroy unbinds only when
     * it is set.
     */
    private boolean mBound;
    private NetworkReceiver receiver = null;
    /**
     * Messenger wrapping the binder that NodeService returns from onBind; it is null until
     * connected and again after disconnection.
     */
    private Messenger mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate begin");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);

        this.setupWebView();

        // When the soft keyboard closes, the immersive flags are applied again through
        // hideSystemUI.
        AndroidBug5497Workaround.assistActivity(this, new AndroidBug5497Workaround.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                hideSystemUI();
            }
        });

        // This non-cancelable dialog stays up until LoadTask loads a URL; on failure, alertQuit
        // shows the other dialog instead.
        getNoButtonAlertDialog().show();

        // NODE_DIR is on external storage, so without mounted storage or storage permission the
        // service is never bound and the user can only quit.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AndPermission.with(this)
                    .runtime()
                    .permission(Permission.Group.STORAGE)
                    .onGranted(permissions -> {
                        this.bindService();
                    })
                    .onDenied(permissions -> {
                        // A denial reported by the permission library still leads to binding if
                        // write access is in fact held.
                        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            this.bindService();
                        } else {
                            alertQuit("没有权限读取外部存储");
                        }
                    })
                    .start();
        } else {
            alertQuit("没有外部存储");
        }

        // Listens for connectivity, hotspot and Wi-Fi state changes for the activity's lifetime;
        // the receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(NetworkReceiver.WIFI_AP_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);

        Log.d(TAG, "onCreate end");

    }

    /**
     * The receiver is registered before binding so that the Action broadcast sent from
     * onServiceConnected has a listener. BIND_AUTO_CREATE creates NodeService if needed, and its
     * onCreate starts Node.
     */
    private void bindService() {
        this.mNodeBroadcastReceiver = new NodeBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.mNodeBroadcastReceiver, new IntentFilter(MainActivity.Action));

        Intent intent = new Intent(this, NodeService.class);
        this.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "bindService");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.mNodeBroadcastReceiver);
        this.getAlertDialog().dismiss();
        this.getNoButtonAlertDialog().dismiss();

        // Unbinding is skipped when the connection never completed, because mBound is set only in
        // onServiceConnected.
        if (this.mBound) {
            Log.d(TAG, "unbindService");
            this.unbindService(mConnection);
            this.mBound = false;
        }

        super.onDestroy();

        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
        }

        Log.d(TAG, "onDestroy");
    }

    // 隐藏SystemUI，用户与UI交互的时候复原
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again whenever the window regains focus, for example after a dialog or
        // the file chooser closes.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseResult yields null for a cancelled result, which tells the WebView no file was
        // chosen; the callback is then cleared so a later chooser starts fresh.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (mUploadMessage == null) return;
            mUploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            mUploadMessage = null;
        }
    }

    // Setup WebView
    private void setupWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " [Eyesws-Screening/1.0]");
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // Exposes WebAppInterface's @JavascriptInterface methods to page scripts as Native; its
        // context is this activity, which getScreenSize casts to Activity.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Native");

        mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress runs from 0 to 100; the bar hides at 100 and reappears for the next
                    // load.
                    if (progress == 100) {
                        mProgressBar.setVisibility(View.GONE);
                    } else {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(progress);
                    }
                }
                
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // A still-pending callback is answered with null first, so the earlier request
                    // is not left waiting when a new chooser replaces it.
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }

                    mUploadMessage = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();
                    try {
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        mUploadMessage = null;
                        Toast.makeText(MainActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                        return false;
                    }

                    return true;
                }
        });

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links stay in this WebView, while any other scheme goes to
                // openApp; returning true means the WebView does not handle the URL itself.
                if (url.startsWith("http")) {
                    view.loadUrl(url);

                    return true;
                } else {
                    return openApp(url);
                }
            }

            // True when at least one activity matches the intent with the default category, so
            // startActivity has a target.
            private boolean isInstall(Intent intent) {
                return getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
            }

            // Open a non-web URL with an installed app that can handle it
            private boolean openApp(String url) {
                if (TextUtils.isEmpty(url)) {
                    return false;
                }

                // Any failure, such as an unparsable URI, falls through to false, leaving the URL
                // to the WebView's default handling.
                try {
                    if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (isInstall(intent)) {
                            startActivity(intent);
                            return true;
                        }
                    }
                } catch ( Exception e ){
                    // skip
                }

                return false;
            }
        });
    }

    private void hideSystemUI() {
        // IMMERSIVE_STICKY lets a swipe reveal the bars briefly without clearing these flags, and
        // the LAYOUT flags keep content laid out full-screen so it does not shift when the bars
        // appear.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Reuses the single non-cancelable dialog: the title, message and positive button are replaced
     * on each call, and pressing the button finishes the activity.
     */
    public void alertQuit(String message) {
        this.getAlertDialog().setTitle("退出应用");
        this.getAlertDialog().setMessage(message);
        this.getAlertDialog().setButton(DialogInterface.BUTTON_POSITIVE, "确定", new
            DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            });
        this.getAlertDialog().show();
    }

    /**
     * Runs script in the current page; WebCallBack uses it to signal network changes, and the call
     * is made on the UI thread from NetworkReceiver.
     */
    public void evaluateJavascript(String url, ValueCallback<String> result) {
        mWebView.evaluateJavascript(url, result);
    }

    private String getUrl(String host, int port) {
        return this.getUrl(host, port, "/desktop#/");
    }

    private String getUrl(String host, int port, String path) {
        return "http://" + host + ":" + port + path;
    }

    /**
     * Links binding to loading: on connection it stores the Messenger, sets mBound and broadcasts
     * Action so that NodeBroadcastReceiver starts LoadTask.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            mService = new Messenger(service);
            mBound = true;

            LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(new Intent(MainActivity.Action));
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected");

            mService = null;
            mBound = false;
        }
    };

    /**
     * Lazily built, non-cancelable dialog shared by every alertQuit call and dismissed in
     * onDestroy.
     */
    public AlertDialog getAlertDialog() {
        if (this.mAlertDialog == null) {
            this.mAlertDialog = new AlertDialog.Builder(this).create();
            this.mAlertDialog.setCanceledOnTouchOutside(false);
            this.mAlertDialog.setCancelable(false);
        }

        return this.mAlertDialog;
    }

    /**
     * Lazily built "initializing" dialog with no buttons; because it cannot be cancelled, it
     * blocks the UI until LoadTask dismisses it or the activity is destroyed.
     */
    public AlertDialog getNoButtonAlertDialog() {
        if (this.mNoButtonAlertDialog == null) {
            this.mNoButtonAlertDialog = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("正在初始化")
                    .create();
            this.mNoButtonAlertDialog.setCanceledOnTouchOutside(false);
            this.mNoButtonAlertDialog.setCancelable(false);
        }

        return mNoButtonAlertDialog;
    }

    /**
     * Returns null while the file does not exist, which LoadTask treats as not ready and retries.
     * A read or parse failure instead returns an INVALID port with a message, and that ends
     * polling. For example, {"port":3000,"message":"ok"} gives port 3000, while a file missing
     * either key fails parsing.
     */
    public static ServerInfo getServerInfo() {
        File file = new File(NodeService.NODE_DIR + NodeService.SERVER_INFO_FILENAME);
        if (file.exists()) {
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                in.read(buffer);
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return new ServerInfo(ServerInfo.INVALID, "没有服务器配置文件");
            } catch (IOException e) {
                e.printStackTrace();
                return new ServerInfo(ServerInfo.INVALID, "读取服务器配置文件出错");
            }

            try {
                JSONObject jsonObject = new JSONObject(new String(buffer));
                return new ServerInfo(jsonObject.getInt("port"), jsonObject.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
                return new ServerInfo(ServerInfo.INVALID, "解析服务器配置文件出错");
            }
        }

        return null;
    }

    /**
     * Passes the goAsync handle to LoadTask, so the broadcast stays pending while polling runs in
     * the background; LoadTask finishes it.
     */
    private class NodeBroadcastReceiver extends BroadcastReceiver {
        private MainActivity activity;

        public NodeBroadcastReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive broadcast");

            new LoadTask(this.activity, this.goAsync()).execute();
        }

    }

    /**
     * Port and message read from the server-info file; a port of INVALID means mMsg explains why
     * nothing can be loaded.
     */
    public static class ServerInfo {
        public static final int INVALID = -1;
        public int mPort;
        public String mMsg;

        public ServerInfo(int port, String msg) {
            this.mPort = port;
            this.mMsg = msg;
        }
    }

    /**
     * Polls the server-info file off the UI thread, then on the UI thread either loads the local
     * server URL or shows the quit dialog. It holds the activity weakly, so a pending poll does
     * not keep a destroyed activity reachable.
     */
    private static class LoadTask extends AsyncTask<String, Integer, ServerInfo> {

        private WeakReference<MainActivity> activityReference;
        private BroadcastReceiver.PendingResult pendingResult;

        LoadTask(MainActivity context, final BroadcastReceiver.PendingResult pendingResult) {
            this.activityReference = new WeakReference<>(context);
            this.pendingResult = pendingResult;
        }

        @Override
        protected ServerInfo doInBackground(String... params) {
            MainActivity activity = this.activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            ServerInfo info = null;
            // Makes up to 50 attempts one second apart, giving up after roughly 50 seconds if the
            // file never appears; any non-null result, including INVALID, stops the loop.
            for (int i = 0; i < 50; i++) {
                info = MainActivity.getServerInfo();
                if (info != null) {
                    break;
                }

                Log.d(TAG, "try to read server info, times:" + i);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Exception:" + e);
                }
            }

            // Completes the goAsync broadcast once polling ends, whatever the outcome.
            if (this.pendingResult != null) {
                this.pendingResult.finish();
            }

            return info;
        }

        @Override
        protected void onPostExecute(ServerInfo info) {
            Log.d(TAG, "onPostExecute");

            MainActivity activity = this.activityReference.get();
            // The activity may have finished during the poll of up to 50 seconds; in that case its
            // views are not touched.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String msg = null;
            String url = null;
            // Three outcomes: a valid port loads the URL, INVALID shows the file's error message,
            // and null (the file never appeared) shows a fixed message.
            if (info != null) {
                if (info.mPort != ServerInfo.INVALID) {
                    url = activity.getUrl("127.0.0.1", info.mPort);
                    Log.d(TAG, "try to load:" + url);
                } else {
                    msg = info.mMsg;
                }
            } else {
                msg = "没有读取到服务器配置";
            }

            if (url != null) {
                activity.getNoButtonAlertDialog().dismiss();
                activity.mWebView.loadUrl(url);
            } else {
                activity.alertQuit(msg);
            }
        }
    }
}
