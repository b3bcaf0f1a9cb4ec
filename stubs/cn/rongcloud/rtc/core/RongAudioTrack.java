// Stand-in for the media engine: the speaker player of remote audio. No device exists; it holds
// whether the speaker is muted, which silences what remote tracks play.
package cn.rongcloud.rtc.core;

public class RongAudioTrack {
    private volatile boolean speakerMute;

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    boolean isSpeakerMute() {
        return speakerMute;
    }
}
