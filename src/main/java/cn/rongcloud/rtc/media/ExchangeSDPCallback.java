/*
 * Two-way outcome of an SDP exchange; extra is typed Object, so callers cast it and must allow for
 * null.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * Result of an SDP exchange with the media server: the remote SDP, the published resources and
 * the optional "urls" JSON object (null when the server sent none).
 */
public interface ExchangeSDPCallback {
    void onSuccess(SessionDescription remoteSdp, List<MediaResourceInfo> resourceInfoList, Object extra);

    void onFailed(RTCErrorCode errorCode);
}
