/*
 * Outcome of a quit: onSuccess, or onFailed with an RTCErrorCode.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Result of leaving the media server (room exit or live exit).
 */
public interface QuitCallback {
    void onSuccess();

    void onFailed(RTCErrorCode errorCode);
}
