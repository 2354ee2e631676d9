/*
 * Runs an embedded Node script as a bound service in the app's process. Creating the service sets
 * the shared NODE_DIR path on external storage and starts a worker thread. That thread clears the
 * old server-info file, refreshes the project files from the APK assets when the package update
 * time has changed, and then blocks in the native startNodeWithArguments call on index.js.
 * MainActivity binds to the service and polls the server-info file in NODE_DIR, and
 * WebAppInterface resolves install paths against the same directory.
 */
package com.talvira.screening;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.talvira.screening.util.AssetUtil;
import com.talvira.screening.util.FileUtil;

import java.io.File;

public class NodeService extends Service {
    public static final String PROJECT_NAME = "project";
    public static final String SERVER_INFO_FILENAME = "/data/serverInfo.json";
    /**
     * Set in onCreate and null until the service is first created; MainActivity.getServerInfo and
     * WebAppInterface read it, so they rely on the service having been created in this process.
     */
    public static String NODE_DIR;

    private static final String TAG;

    static {
        System.loadLibrary("native-lib");
        System.loadLibrary("node");

        TAG = NodeService.class.getSimpleName();
    }

    private Thread mServiceThread;
    /**
     * Its binder is what onBind returns; MainActivity wraps it as mService.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    private static class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return  mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // For example, with external storage at /storage/emulated/0 this becomes
        // /storage/emulated/0/com.talvira.screening/.project.
        NODE_DIR = Environment.getExternalStorageDirectory().getPath() + "/" + getPackageName() + "/." + PROJECT_NAME;

        this.runNode();

        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // mServiceThread is set in onCreate, which runs before any start command, so it is
        // non-null here.
        Log.d(TAG, "is alive:" + this.mServiceThread.isAlive());

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        Log.d(TAG, "is alive:" + this.mServiceThread.isAlive());

        this.mServiceThread = null;

        stopSelf();

        super.onDestroy();

        // force kill to stop node service
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Blocks the calling thread until the Node instance exits and returns its exit code, which is
     * why runNode calls it on mServiceThread rather than the main thread.
     */
    public native Integer startNodeWithArguments(String[] arguments);


    private void runNode() {
        this.mServiceThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "new thread run");
                Log.d(TAG, "nodeDir:" + NodeService.NODE_DIR);

                // Removes the previous run's server-info file, so MainActivity's polling only
                // finds a file written after this point.
                File file = new File(NODE_DIR + SERVER_INFO_FILENAME);
                file.delete();

                // After an APK change, everything in NODE_DIR except the data folder is removed
                // and the assets are copied again, which keeps the data folder across updates. The
                // new update time is saved only after the copy, so a copy cut short is repeated on
                // the next start.
                if (wasAPKUpdated()) {
                    File nodeDirReference = new File(NODE_DIR);
                    if (nodeDirReference.exists()) {
                        FileUtil.deleteFolderRecursivelyExclude(nodeDirReference, new String[]{"data"});
                    }

                    AssetUtil.copyAssetFolder(getApplicationContext().getAssets(), PROJECT_NAME, NODE_DIR);
                    saveLastUpdateTime();
                }

                Log.d(TAG, "Start Node");
                // Arguments in the order Node expects: the program name first, then the script
                // path.
                String[] args = {"node", NODE_DIR + "/index.js"};

                try {
                    Integer exitCode = startNodeWithArguments(args);
                    Log.d(TAG, "Exit code:" + exitCode);
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e);
                    e.printStackTrace();
                }
            }
        });
        this.mServiceThread.start();
    }

    /**
     * Compares the package's lastUpdateTime with the value saved by saveLastUpdateTime. If the
     * lookup fails, the default of previous plus one never equals previous, so an update is
     * reported; on first run the saved 0 also differs from any real time.
     */
    private boolean wasAPKUpdated() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
        long previousLastUpdateTime = sharedPreferences.getLong("NODEJS_MOBILE_APK_LastUpdateTime", 0);
        long lastUpdateTime = previousLastUpdateTime + 1;
        try {
            lastUpdateTime = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return (lastUpdateTime != previousLastUpdateTime);
    }

    /**
     * Stores the current lastUpdateTime; if the lookup fails it stores the saved value plus one,
     * so a saved 0 becomes 1. apply() writes asynchronously.
     */
    private void saveLastUpdateTime() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("NODEJS_MOBILE_PREFS",Context.MODE_PRIVATE);
        long lastUpdateTime = 1;
        try {
            lastUpdateTime = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            lastUpdateTime = sharedPreferences.getLong("NODEJS_MOBILE_APK_LastUpdateTime", 0)+1;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("NODEJS_MOBILE_APK_LastUpdateTime", lastUpdateTime);
        editor.apply();
        Log.d(TAG, "lastUpdateTime:" + lastUpdateTime);
    }
}
