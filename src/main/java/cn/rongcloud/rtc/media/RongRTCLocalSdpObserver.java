/*
 * Observer for both steps of setting a local offer. When the offer is created, it rewrites the
 * description to prefer the configured video codecs and sets it on the connection with itself as
 * observer. When that set succeeds, it hands the rewritten description to the listener.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * Takes a created offer, prefers the configured video codec in it, sets it as the local
 * description and then tells the listener.
 */
public class RongRTCLocalSdpObserver implements SdpObserver {
    private static final String TAG = "RongRTCLocalSdpObserver";
    private final RongCenterConfig config;
    private final PeerConnection connection;
    private final SdpLocalSetListener listener;
    /**
     * Set in onCreateSuccess and read in onSetSuccess, so one instance serves one create-then-set
     * sequence.
     */
    private SessionDescription localSdp;

    public RongRTCLocalSdpObserver(RongCenterConfig config, PeerConnection connection, SdpLocalSetListener listener) {
        this.config = config;
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        String description = RongRTCConnectionClient.preferCodec(config, sdp.description, String.valueOf(config.getVideoCodecs()), false, false);
        localSdp = new SessionDescription(sdp.type, description);
        // Passing this makes the same observer receive onSetSuccess or onSetFailure for this set.
        connection.setLocalDescription(this, localSdp);
    }

    @Override
    public void onSetSuccess() {
        listener.onLocalSdpSetSuccess(localSdp);
    }

    @Override
    public void onCreateFailure(String error) {
        FinLog.e(TAG, "create local sdp error: " + error);
        // Create and set failures reach the listener through the same method, told apart only by
        // the message.
        listener.onLocalSetError(error);
    }

    @Override
    public void onSetFailure(String error) {
        FinLog.e(TAG, "set local sdp error: " + error);
        listener.onLocalSetError(error);
    }

    public interface SdpLocalSetListener {
        void onLocalSdpSetSuccess(SessionDescription localSdp);

        void onLocalSetError(String error);
    }
}
