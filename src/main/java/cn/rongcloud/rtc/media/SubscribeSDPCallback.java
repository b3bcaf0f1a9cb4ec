/*
 * A subscribe attempt ends in one of two ways: a session description on success, or an
 * RTCErrorCode on failure.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;

/**
 * Result of a subscribe request: the remote SDP the media server returned.
 */
public interface SubscribeSDPCallback {
    void onSuccess(SessionDescription remoteSdp);

    void onFailed(RTCErrorCode errorCode);
}
