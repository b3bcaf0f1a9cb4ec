// Stand-in for the media engine: the voice engine's microphone switch; while muted the recorder
// delivers silence.
package cn.rongcloud.rtc.core.voiceengine;

public class RongRtcAudioRecord {
    private static volatile boolean microphoneMute;

    public static void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    public static boolean isMicrophoneMute() {
        return microphoneMute;
    }
}
