/*
 * Receives room events: remote users publishing, unpublishing, muting or toggling streams, users
 * coming and going, remote video tracks and their first drawn frames, leaving after a failure,
 * room messages and attribute changes. Every callback except onRoomAttributeChanged is abstract,
 * so a subclass must implement all the others and may ignore attribute changes, whose default does
 * nothing.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.model.Message;

import java.util.List;

/**
 * 房间事件监听，在主线程回调。An abstract class, so onRoomAttributeChanged may be left out.
 */
public abstract class RongRTCEventsListener {

    /**
     * 远端用户发布了资源
     */
    public abstract void onRemoteUserPublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> publishResource);

    /**
     * 远端用户音频静音状态改变
     */
    public abstract void onRemoteUserAudioStreamMute(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean mute);

    /**
     * 远端用户视频开关状态改变
     */
    public abstract void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser remoteUser, RongRTCAVInputStream avInputStream, boolean enable);

    /**
     * 远端用户取消发布资源
     */
    public abstract void onRemoteUserUnpublishResource(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> unPublishResource);

    /**
     * These user callbacks carry only the remote user, unlike the stream callbacks above.
     */
    public abstract void onUserJoined(RongRTCRemoteUser remoteUser);

    public abstract void onUserLeft(RongRTCRemoteUser remoteUser);

    public abstract void onUserOffline(RongRTCRemoteUser remoteUser);

    /**
     * 远端视频轨道已添加
     */
    public abstract void onVideoTrackAdd(String userId, String tag);

    /**
     * 远端视频首帧已渲染
     */
    public abstract void onFirstFrameDraw(String userId, String tag);

    /**
     * 因异常（如重连失败）离开房间
     */
    public abstract void onLeaveRoom();

    /**
     * 收到房间内的其他消息
     */
    public abstract void onReceiveMessage(Message message);

    /**
     * 房间属性改变
     *
     * @param keys 改变了的属性 key
     */
    public void onRoomAttributeChanged(List<String> keys) {
    }
}
