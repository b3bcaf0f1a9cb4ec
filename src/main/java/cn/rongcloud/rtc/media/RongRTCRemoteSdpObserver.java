/*
 * Forwards the result of setting a remote session description to an SdpSetRemoteListener. A failed
 * set is logged and then passed on with its error text. The create callbacks do nothing.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Tells the listener whether the remote description was set. The config and connection are the
 * caller's context; the description is already rewritten when it arrives here.
 */
public class RongRTCRemoteSdpObserver implements SdpObserver {
    private static final String TAG = "RongRTCRemoteSdpObserver";
    private final SdpSetRemoteListener listener;

    /**
     * The listener must be non-null, because both set callbacks call it without a check.
     */
    public RongRTCRemoteSdpObserver(RongCenterConfig config, PeerConnection connection, SdpSetRemoteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public void onSetSuccess() {
        listener.onRemoteSdpSetSuccess();
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        // The failure is logged before the listener runs, so the log entry exists even if the
        // listener throws.
        FinLog.e(TAG, "set remote sdp error: " + error);
        listener.onRemoteSetError(error);
    }

    public interface SdpSetRemoteListener {
        void onRemoteSdpSetSuccess();

        void onRemoteSetError(String error);
    }
}
