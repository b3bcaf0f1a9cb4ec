// Stand-in for the media engine: a consumer of video frames.
package cn.rongcloud.rtc.core;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
