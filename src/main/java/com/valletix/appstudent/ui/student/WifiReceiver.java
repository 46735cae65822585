/*
 * On each connectivity broadcast it receives, posts an EnableHolder on the event bus that is true
 * only when the active network is a connected Wi-Fi network.
 */
package com.valletix.appstudent.ui.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valletix.appstudent.holder.EnableHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * Tells, on each connectivity change, whether Wi-Fi is connected.
 */
class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // With no active network the info is null and false is posted, as it is for a connected
        // mobile network.
        boolean connected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        EventBus.getDefault().post(new EnableHolder(connected));
    }
}
