/*
 * Tracks which network types are up in a bit set and, through WebCallBack, asks the page to react
 * when a type goes from off to on. Hotspot changes use bit 0, and connectivity changes use the
 * network type plus one, so the two never share a bit.
 */
package com.talvira.screening;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * WiFi AP状态改变
     */
    public static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";

    private static final int STATE_ON = 1;
    private static final int STATE_OFF = 0;
    private static final int TYPE_AP = 0;
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLED = 13;

    /**
     * One up/down bit per type. Starting at -1 sets every bit, so each type reads as on until an
     * off event clears it, and the first connect after registration does not notify.
     */
    private int mType = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {

            int state = intent.getIntExtra("wifi_state", 0);
            if (state == WIFI_AP_STATE_ENABLED) {
                if (!isTypeStateOn(TYPE_AP)) {
                    new WebCallBack(context).networkChange();
                }
                setTypeState(TYPE_AP, STATE_ON);
            } else if (state == WIFI_AP_STATE_DISABLED) {
                setTypeState(TYPE_AP, STATE_OFF);
            }

        } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Shifts by one to keep bit 0 for the hotspot; for example, mobile type 0 uses bit 1
            // and Wi-Fi type 1 uses bit 2.
            int type = networkInfo.getType() + 1;

            if (networkInfo.isConnected()) {
                if (!isTypeStateOn(type)) {
                    new WebCallBack(context).networkChange();
                }
                setTypeState(type, STATE_ON);
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                setTypeState(type, STATE_OFF);
            }
        }
    }

    /**
     * Clears the type's bit, then ORs in state, which must be 0 or 1. Example: with mType 0b0110,
     * setTypeState(1, STATE_OFF) uses mask 0b10, the cleared value is 0b0100, and the result is
     * 0b0100.
     */
    private void setTypeState(int type, int state) {
        int mask = 1 << type;

        mType = (mType & (~mask)) | (state << type);
    }

    private boolean isTypeStateOn(int type) {
        int mask = 1 << type;

        return ((mType & mask)>>type) == STATE_ON;
    }
}
