/*
 * Splits join-room results by thread: failures are posted to the CenterManager UI handler before
 * reaching onUiFailed, while success is handed straight through.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

/**
 * 加入房间回调，失败结果在UI线程返回
 */
public abstract class JoinRoomUICallBack implements JoinRoomCallBack {
    @Override
    public void onSuccess(RongRTCRoom room) {
        // Runs on whatever thread invoked onSuccess; a subclass must switch threads itself before
        // touching views.
        onUiSuccess(room);
    }

    @Override
    public void onFailed(final RTCErrorCode errorCode) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }

    protected abstract void onUiSuccess(RongRTCRoom room);

    protected abstract void onUiFailed(RTCErrorCode code);

}
