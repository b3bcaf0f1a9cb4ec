package cn.rongcloud.rtc.events;

/**
 * Sees each captured video frame before it is sent.
 */
public interface ILocalVideoFrameListener {

    /**
     * @return the processed frame (its data for an NV21 frame, its texture id for a texture
     * frame replaces the captured one), or null to send the frame as captured
     */
    RTCVideoFrame processVideoFrame(RTCVideoFrame videoFrame);
}
