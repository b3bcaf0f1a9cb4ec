package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;

/**
 * 房间控制接口文件<br>
 * 描述：大小直播中用于公共接口<br>
 */
public interface EngineInterface {
    /**
     * 加入房间
     *
     * @param roomId   房间号 RoomId
     * @param callback 通用回调 {@link JoinRoomUICallBack}
     */
    void joinRoom(String roomId, JoinRoomUICallBack callback);

    /**
     * 退出房间 <br>
     *
     * @param roomId   房间号 roomId
     * @param callback 退出结果回调 {@link RongRTCResultUICallBack}
     */
    void quitRoom(String roomId, RongRTCResultUICallBack callback);

    /**
     * 订阅直播音视频流<br>
     *
     * @param roomId   房间号 roomId
     * @param liveType 直播类型 {@link RongRTCRoomConfig.LiveType}
     * @param callback 订阅直播流回调 {@link JoinLiveUICallBack}
     */
    void subscribeLiveAVStream(String roomId, RongRTCRoomConfig.LiveType liveType, JoinLiveUICallBack callback);

    /**
     * 取消订阅直播音视频流<br>
     *
     * @param roomId   房间号 roomId
     * @param callback 取消订阅直播流回调 {@link RongRTCResultUICallBack}
     */
    void unsubscribeLiveAVStream(String roomId, RongRTCResultUICallBack callback);
    /**
     * 创建视频图像窗口 <br>
     *
     * @param context 上下文环境 Context
     * @return 返回视频图像窗口 {@link RongRTCVideoView}
     */
    RongRTCVideoView createVideoView(Context context);

    /**
     * 设置 rtc 服务器地址 <br>
     *
     * @param url rtc服务器地址
     */
    void setMediaServerUrl(String url);
}
