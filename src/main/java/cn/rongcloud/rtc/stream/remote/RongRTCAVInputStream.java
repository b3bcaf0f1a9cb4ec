/*
 * Holds one remote media resource's video track and the view it is drawn into, and joins the two
 * through the shared RongRTCVideoViewManager. Each setter renders as soon as the other value is
 * already present, so the track and the view may arrive in either order. Setting the input state
 * back to INIT releases and drops the view, so a new view must be supplied before rendering can
 * happen again. Display changes are posted to the view's own queue. A simulcast string is only
 * stored and returned.
 */
package cn.rongcloud.rtc.stream.remote;

import android.util.Log;

import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCStream;
import cn.rongcloud.rtc.utils.FinLog;

/**
 * 远端媒体资源
 */
public class RongRTCAVInputStream extends RongRTCStream {
    private final static String TAG = "RongRTCAVInputStream";
    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;
    private VideoTrack videoTrack;
    private RongRTCVideoView rongRTCVideoView;

    /**
     * Only stored and returned by this class; it stays "2" until setSimulcast replaces it.
     */
    private String simulcast = "2";

    /**
     * 远端媒体资源构造函数
     *
     * @param mediaId       媒体资源 id
     * @param mediaType     媒体资源类型
     * @param mediaUrl      媒体资源 url
     * @param mediaTag      媒体资源 tag
     * @param userId        用户 id
     * @param resourceState 媒体资源发布状态
     */
    public RongRTCAVInputStream(String mediaId, MediaType mediaType, String mediaUrl, String mediaTag,
                                String userId, ResourceState resourceState) {
        super(mediaId, mediaType, mediaUrl, mediaTag, userId, resourceState);
    }

    /**
     * 远端视频数据属性
     */
    public void setRongRTCVideoTrack(VideoTrack track) {
        Log.i(TAG, "setRongRTCVideoTrack()");
        this.videoTrack = track;
        // When no view has been set yet, rendering waits until setRongRTCVideoView supplies one
        // and makes the same call.
        if (rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, this.rongRTCVideoView,
                    this.getUserId(), this.getTag());
        }
    }

    /**
     * 设置渲染的视频视图
     *
     * @param rongRTCVideoView 渲染视图
     */
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        FinLog.i(TAG, "setRongRTCVideoView()" +
                "  userID : " + getUserId() + " , tag: " + this.getTag());
        this.rongRTCVideoView = rongRTCVideoView;
        // This mirrors setRongRTCVideoTrack: a view set before any track is remembered and is
        // rendered once the track arrives.
        if (videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, this.rongRTCVideoView,
                    this.getUserId(), this.getTag());
        }
    }

    /**
     * 获取渲染的视频视图
     */
    public RongRTCVideoView getRongRTCVideoView() {
        return rongRTCVideoView;
    }

    /**
     * 设置是否渲染视频内容
     *
     * @param isDisplay 是否渲染视频
     */
    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if (this.rongRTCVideoView != null) {
            // The work runs later on the view's queue. It reads the field, not a copy, so it sees
            // a null set by setAVInputStreamState(INIT) in the meantime.
            this.rongRTCVideoView.post(new Runnable() {
                @Override
                public void run() {
                    if (rongRTCVideoView != null) {
                        rongRTCVideoView.setAllowRenderer(isDisplay);
                        // The screen is cleared after every change, whether rendering is switched
                        // on or off.
                        rongRTCVideoView.clearScreen();
                    }
                }
            });
        }
    }

    /**
     * 释放所有资源。在资源不再使用的时候需要调用
     */
    @Override
    public void release() {
        // The base resource is released first, then the view. The field is kept, unlike the INIT
        // path in setAVInputStreamState, which also nulls it.
        super.release();
        if (this.rongRTCVideoView != null) {
            this.rongRTCVideoView.release();
        }
    }

    public String getSimulcast() {
        return simulcast;
    }

    public void setSimulcast(String simulcast) {
        this.simulcast = simulcast;
    }

    /**
     * 获取远端媒体资源状态
     */
    public RongRTCAVInputStreamState getAVInputStreamState() {
        return inputStreamState;
    }


    /**
     * 设置远端媒体资源状态
     *
     * @param inputStreamState 远端媒体资源状态 @see {@link RongRTCAVInputStreamState}
     */
    public void setAVInputStreamState(RongRTCAVInputStreamState inputStreamState) {
        // The state is stored before the check. Only INIT releases and forgets the view, so a
        // later setRongRTCVideoTrack renders nothing until a new view is set. Other states leave
        // the view alone.
        this.inputStreamState = inputStreamState;
        if (inputStreamState == RongRTCAVInputStreamState.INIT && rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }
    }

}
