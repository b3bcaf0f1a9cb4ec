/*
 * Same shape as the data callback, used for user attribute results: a typed value or an error
 * code.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;

/**
 * 用户属性结果回调，在调用方线程返回
 */
public interface RongRTCUsersResultCallBack<T> {

    void onSuccess(T data);

    void onFailed(RTCErrorCode errorCode);
}
