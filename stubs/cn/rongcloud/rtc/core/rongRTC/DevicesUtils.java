// Stand-in for the media engine: device settings the library hands to the engine. The stand-in
// reads the H264 profile (SDP) and the audio bit rate (sent audio sizes); it has no codec, camera
// or recorder to apply the others to, so it only holds them.
package cn.rongcloud.rtc.core.rongRTC;

import cn.rongcloud.rtc.RongRTCConfig;

import java.util.Map;

public class DevicesUtils {
    private static volatile boolean highProfile;
    private static volatile int enCodeColor;
    private static volatile int deCodeColor;
    private static volatile RongRTCConfig.VideoBitrateMode enCodeBitRateMode;
    private static volatile boolean texture;
    private static volatile boolean useAudioRecoder;
    private static volatile int audioSource;
    private static volatile int audioSampleRate;
    private static volatile boolean audioStereo;
    private static volatile int audioBitRate;
    private static volatile Map<String, String> customizedCameraParameter;

    public static void setHighProfile(boolean highProfile) {
        DevicesUtils.highProfile = highProfile;
    }

    public static boolean isHighProfile() {
        return highProfile;
    }

    public static void setEnCodeColor(int enCodeColor) {
        DevicesUtils.enCodeColor = enCodeColor;
    }

    public static void setDeCodeColor(int deCodeColor) {
        DevicesUtils.deCodeColor = deCodeColor;
    }

    public static void setEnCodeBitRateMode(RongRTCConfig.VideoBitrateMode enCodeBitRateMode) {
        DevicesUtils.enCodeBitRateMode = enCodeBitRateMode;
    }

    public static void setTexture(boolean texture) {
        DevicesUtils.texture = texture;
    }

    public static void setUseAudioRecoder(boolean useAudioRecoder) {
        DevicesUtils.useAudioRecoder = useAudioRecoder;
    }

    public static void setAudioSource(int audioSource) {
        DevicesUtils.audioSource = audioSource;
    }

    public static void setAudioSampleRate(int audioSampleRate) {
        DevicesUtils.audioSampleRate = audioSampleRate;
    }

    public static void setAudioStereo(boolean audioStereo) {
        DevicesUtils.audioStereo = audioStereo;
    }

    /** In kbps; 0 or less leaves the engine's default. */
    public static void setAudioBitRate(int audioBitRate) {
        DevicesUtils.audioBitRate = audioBitRate;
    }

    public static int getAudioBitRate() {
        return audioBitRate;
    }

    public static void setCustomizedCameraParameter(Map<String, String> customizedCameraParameter) {
        DevicesUtils.customizedCameraParameter = customizedCameraParameter;
    }
}
