/*
 * Result callback with no data: success, or failure with an RTCErrorCode.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * 操作结果回调，在调用方线程返回
 */
public interface RongRTCResultCallBack {

    void onSuccess();

    void onFailed(RTCErrorCode errorCode);
}
