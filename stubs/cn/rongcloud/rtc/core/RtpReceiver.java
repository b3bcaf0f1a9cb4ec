// Stand-in for the media engine: the receiving end of one remote track.
package cn.rongcloud.rtc.core;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
