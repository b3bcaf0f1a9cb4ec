/*
 * Result callback that carries a typed value on success or an RTCErrorCode on failure.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * 带数据的操作结果回调，在调用方线程返回
 */
public interface RongRTCDataResultCallBack<T> {

    void onSuccess(T data);

    void onFailed(RTCErrorCode errorCode);
}
