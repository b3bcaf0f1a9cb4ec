/*
 * Connects the IM host's lifecycle calls to the RTC core. Init sets up CenterManager and registers
 * the four RTC message types, login passes on the user id and token, and connection status changes
 * are forwarded.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;

import io.rong.imlib.RongIMClient;

/**
 * The RTC module that the IM host starts by class name: it hands the host's init, login and
 * connection status to {@link CenterManager}.
 */
public class RongRTCModule {

    public void onInitialized(Context context, String appKey) {
        // CenterManager is initialised before the message types are registered, and the later
        // callbacks reach CenterManager through getInstance.
        CenterManager.init(context, appKey);
        // Registered with the IM client during init, before any login, so these message classes
        // are known by the time room messages arrive.
        RongIMClient.registerMessageType(PublishResourceMessage.class);
        RongIMClient.registerMessageType(UnPublishResourceMessage.class);
        RongIMClient.registerMessageType(ModifyResourceMessage.class);
        RongIMClient.registerMessageType(RoomUserStateMessage.class);
    }

    public void onConnected(String userId, String token) {
        CenterManager.getInstance().onLogin(userId, token);
    }

    public void onConnectionStatusChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        CenterManager.getInstance().onIMConnectChanged(status);
    }
}
