/*
 * Holds a remote live video resource's track and render view, and joins them through the shared
 * RongRTCVideoViewManager. The constructor fixes the media type, URL and resource state. Each
 * setter renders once the other value is present, so the track and the view may be set in either
 * order. Returning the state to INIT releases and drops the view, and release() frees the base
 * resource and then the view.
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
 * 远端直播媒体资源，媒体类型为视频
 */
public class RongRTCLiveAVInputStream extends RongRTCStream{
    /**
     * Logs under the same tag text as RongRTCAVInputStream, so log lines from both classes look
     * alike.
     */
    private final static String TAG = "RongRTCAVInputStream";
    private RongRTCAVInputStreamState inputStreamState = RongRTCAVInputStreamState.INIT;
    private VideoTrack videoTrack;
    private RongRTCVideoView rongRTCVideoView;

    /**
     * 远端媒体资源构造函数
     *
     * @param mediaId       媒体资源 id
     * @param tag           媒体资源 tag
     * @param userId        用户 id
     */
    public RongRTCLiveAVInputStream(String mediaId, String tag, String userId) {
        // A live stream is always VIDEO, with an empty URL and NORMAL state, whatever the caller
        // passes.
        super(mediaId, MediaType.VIDEO, "", tag, userId, ResourceState.NORMAL);
    }

    /**
     * 远端视频数据属性
     */
    public void setRongRTCVideoTrack(VideoTrack track){
        Log.i(TAG,"setRongRTCVideoTrack()");
        this.videoTrack = track;
        // With no view yet, the track is only kept; setRongRTCVideoView renders it later with the
        // same manager call.
        if(rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, this.rongRTCVideoView,
                    this.getUserId(), this.getTag());
        }
    }

    /**
     * 设置渲染的视频视图
     *
     * @param rongRTCVideoView  渲染视图
     */
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView){
        FinLog.i(TAG, "setRongRTCVideoView()" +
                "  userID : " + getUserId() + " , tag: " + this.getTag());
        this.rongRTCVideoView = rongRTCVideoView;
        // This is the counterpart of setRongRTCVideoTrack: a view set first waits here until a
        // track arrives.
        if(videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderRemoteVideoView(videoTrack, this.rongRTCVideoView,
                    this.getUserId(), this.getTag());
        }
    }

    /**
     * 获取渲染的视频视图
     */
    public RongRTCVideoView getRongRTCVideoView(){
        return this.rongRTCVideoView;
    }

    /**
     * 设置是否渲染视频内容
     * @param isDisplay 是否渲染视频
     */
    public void setVideoDisplayRenderer(final boolean isDisplay) {
        if(this.rongRTCVideoView != null) {
            // Posted to the view's queue; the null check inside run() matters because
            // setAVInputStreamState(INIT) can null the field before the task runs.
            this.rongRTCVideoView.post(new Runnable() {
                @Override
                public void run() {
                    if(rongRTCVideoView != null) {
                        rongRTCVideoView.setAllowRenderer(isDisplay);
                        rongRTCVideoView.clearScreen();
                    }
                }
            });
        }
    }

    /**
     * 释放所有资源。在资源不在使用的时候需要调用
     */
    @Override
    public void release() {
        // The base is released before the view. The field is not cleared, so the object still
        // refers to the released view afterwards.
        super.release();
        if(this.rongRTCVideoView != null) {
            this.rongRTCVideoView.release();
        }
    }

    /**
     * 获取远端媒体资源状态
     */
    public RongRTCAVInputStreamState getAVInputStreamState() {
        return inputStreamState;
    }


    /**
     * 设置远端媒体资源状态
     * @param inputStreamState    远端媒体资源状态 @see {@link RongRTCAVInputStreamState}
     */
    public void setAVInputStreamState(RongRTCAVInputStreamState inputStreamState) {
        this.inputStreamState = inputStreamState;
        // Only a move back to INIT releases and nulls the view. Any renderer call after that needs
        // a fresh setRongRTCVideoView.
        if (inputStreamState == RongRTCAVInputStreamState.INIT && rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }
    }

}
