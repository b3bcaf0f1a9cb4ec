/*
 * Forwards every message the IM host routes to this module straight to the CenterManager
 * singleton, with no filtering here.
 */
package cn.rongcloud.rtc;

import io.rong.imlib.ModuleManager;
import io.rong.imlib.model.Message;

/**
 * Hands each message of an RTC room that the IM host receives to {@link CenterManager}.
 */
public class RongRTCMessageRouter implements ModuleManager.MessageRouter {

    @Override
    public void onReceived(Message message) {
        CenterManager.getInstance().onReceivedMessage(message);
    }
}
