/*
 * Calls the page's NativeNetworkChange function; the context must be a MainActivity, or the cast
 * fails.
 */
package com.talvira.screening;

import android.content.Context;

public class WebCallBack {
    private Context mContext;     //得到上下文
    WebCallBack(Context context) {
        this.mContext = context;
    }

    public void networkChange() {
        MainActivity activity = (MainActivity) this.mContext;
        activity.evaluateJavascript("javascript:NativeNetworkChange();", null);
    }
}
