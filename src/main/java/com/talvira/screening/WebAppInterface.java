/*
 * Methods that MainActivity exposes to page JavaScript as Native: restarting the app, reporting
 * the physical screen size, and opening an APK under NODE_DIR with the system installer. The
 * context must be the hosting Activity, because getScreenSize casts it.
 */
package com.talvira.screening;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;

public class WebAppInterface {
    private Context mContext;

    WebAppInterface(Context c) {
        this.mContext = c;
    }

    @JavascriptInterface
    public void restartApplication() {
        // Schedules the launch activity for 100 ms from now through AlarmManager, then exits the
        // process; FLAG_CANCEL_CURRENT replaces any earlier pending restart that uses the same
        // request code.
        Intent mStartActivity = this.mContext.getPackageManager().getLaunchIntentForPackage(this.mContext.getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(this.mContext, 123456, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) this.mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    @JavascriptInterface
    public String getScreenSize() {
        Point point = new Point();
        ((Activity)this.mContext).getWindowManager().getDefaultDisplay().getRealSize(point);

        DisplayMetrics displayMetrics = this.mContext.getResources().getDisplayMetrics();

        // Divides the real pixel size by pixels per inch to get inches; for example, 1080 px at
        // 400 dpi gives 2.7. The result is a brace-wrapped pair such as {2.7,4.8}, not a JSON
        // object.
        return "{" + point.x/displayMetrics.xdpi + "," + point.y/displayMetrics.ydpi + "}";
    }

    private static final String getFileProviderName(Context context) {
        return context.getPackageName()+".fileprovider";
    }

    /**
     * Canonical paths resolve .. and symbolic links, and the trailing separator stops a sibling
     * such as .project2 from matching; lookup errors count as outside.
     */
    private static boolean isInsideNodeDir(File file) {
        try {
            String base = new File(NodeService.NODE_DIR).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void installApk(String path) {
        // path is appended as is, so it needs a leading separator, for example /data/update.apk;
        // anything that resolves outside NODE_DIR is ignored.
        File file = new File(NodeService.NODE_DIR+path);
        if (!isInsideNodeDir(file)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;

        // From Android N on, a FileProvider content URI with a read grant is used, and
        // getUriForFile needs a provider declared with this authority; older versions use a plain
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(this.mContext, getFileProviderName(this.mContext), file);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");

        this.mContext.startActivity(intent);
    }
}
