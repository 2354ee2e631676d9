package com.talvira.screening;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

/** Does Android's part around the app under Robolectric, and no more. */
class Host {

    /** Storage mounted and the storage permission granted, as a user would on the system dialog. */
    static void grantStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** NodeService created as a fresh install starts it, and handed to whoever binds it. */
    static NodeService createNodeService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime =
                System.currentTimeMillis();
        NodeService service = Robolectric.setupService(NodeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NodeService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until done, for 60 s at most. */
    static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }
}
