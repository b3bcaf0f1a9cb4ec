/*
 * Result of a join request: either the joined room or an error code.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

/**
 * 加入房间回调
 */
public interface JoinRoomCallBack {

    void onSuccess(RongRTCRoom room);

    void onFailed(RTCErrorCode errorCode);
}
