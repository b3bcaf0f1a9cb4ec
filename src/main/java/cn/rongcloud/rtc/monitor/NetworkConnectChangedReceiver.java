/*
 * Maps the active network to a NetState and forwards it. No active network, or one that is not
 * connected, gives NONE. Wi-Fi gives WIFI. Every other connected type, Ethernet for example, is
 * reported as MOBILE.
 */
package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * On each broadcast it is registered for, reads the active network and hands its state to
 * RongRTCPubSubClient, which restarts ICE when the network changed while in a room.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkConnectChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The intent's extras are not read. The state always comes from ConnectivityManager at the
        // moment the broadcast is handled.
        NetworkInfo info = manager.getActiveNetworkInfo();
        NetState state;
        if (info == null || !info.isConnected()) {
            state = NetState.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            state = NetState.WIFI;
        } else {
            state = NetState.MOBILE;
        }
        FinLog.i(TAG, intent.getAction() + " -> " + state);
        // Nothing is filtered here: every broadcast forwards a state, even one equal to the last
        // state forwarded.
        RongRTCPubSubClient.getInstance().onNetStateChanged(state);
    }
}
