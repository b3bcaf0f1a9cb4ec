package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;

/**
 * Reports the result of joining a live broadcast and hands over each remote live video or audio
 * stream received.
 */
public interface JoinLiveCallBack {

    /**
     * 加入直播成功
     */
    void onSuccess();

    /**
     * 加入直播失败
     * @param errorCode 错误码
     */
    void onFailed(RTCErrorCode errorCode);

    /**
     * 收到直播大小流的视频流
     * @param remoteLiveStream  远端大小流音视频流对象
     */
    void onVideoStreamReceived(RongRTCLiveAVInputStream remoteLiveStream);

    /**
     * 收到直播大小流的音频流
     * @param remoteLiveStream  远端大小流音视频流对象
     */
    void onAudioStreamReceived(RongRTCLiveAVInputStream remoteLiveStream);

}
