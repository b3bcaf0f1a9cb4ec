/*
 * Exposes the RTC engine as a single process-wide object whose room, live-stream, server-URL, view
 * and client-id calls each forward their arguments unchanged to CenterManager's instance. Callers
 * get the engine through getInstance(). Join, quit and live-stream outcomes arrive through the
 * supplied UI callbacks; only createVideoView and getClientId return values directly.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;

public class RongRTCEngine implements EngineInterface {

    /**
     * Holder idiom: the instance is created when SingleHolder is first initialized, on the first
     * getInstance() call, and JVM class initialization runs that creation once even with
     * concurrent callers.
     */
    private static class SingleHolder {
        static RongRTCEngine instance = new RongRTCEngine();
    }

    public static RongRTCEngine getInstance() {
        return SingleHolder.instance;
    }

    public void joinRoom(String roomId, RongRTCRoomConfig roomConfig, JoinRoomUICallBack joinRoomUICallBack) {
        CenterManager.getInstance().joinRoom(roomId, roomConfig, joinRoomUICallBack);
    }

    @Override
    public void joinRoom(String roomId, JoinRoomUICallBack joinRoomUICallBack) {
        CenterManager.getInstance().joinRoom(roomId, joinRoomUICallBack);
    }


    @Override
    public void quitRoom(String roomId, RongRTCResultUICallBack rongRTCResultUICallBack) {
        CenterManager.getInstance().quitRoom(roomId, rongRTCResultUICallBack);
    }

    @Override
    public void subscribeLiveAVStream(String roomId, RongRTCRoomConfig.LiveType liveType, JoinLiveUICallBack joinLiveUICallBack) {
        CenterManager.getInstance().subscribeLiveAVStream(roomId,liveType,joinLiveUICallBack);
    }

    @Override
    public void unsubscribeLiveAVStream(String roomId, RongRTCResultUICallBack rongRTCResultUICallBack) {
        CenterManager.getInstance().unsubscribeLiveAVStream(roomId,rongRTCResultUICallBack);
    }

    @Override
    public void setMediaServerUrl(String url) {
        CenterManager.getInstance().setMediaServerUrl(url);
    }

    @Override
    public RongRTCVideoView createVideoView(Context context) {
        return CenterManager.getInstance().createVideoView(context);
    }

    public String getClientId() {
        return CenterManager.getInstance().getClientId();
    }
}
