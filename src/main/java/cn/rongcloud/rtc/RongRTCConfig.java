/*
 * Defines the media settings of the RTC layer and a builder that applies them. The nested enums
 * pair video profiles (width, height, frame rate, label) and audio, codec, bitrate and room modes
 * with integer codes, and most offer a lookup that turns a raw value back into a constant. Builder
 * fetches the local config adapter from CenterManager when it is constructed and passes setter
 * calls straight into that adapter, so each setting lands there as soon as its setter runs.
 * build() only returns a fresh RongRTCConfig that carries no fields of its own.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.config.IRongConfigLocalAdapter;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.Map;

public class RongRTCConfig {

    /**
     * Tag for the FinLog warnings written by the lookups in the nested enums when a value does not
     * match.
     */
    private static final String TAG = "RongRTCConfig";

    /**
     * Each constant stores its numbers in constructor order (width, height, fps) plus a label.
     * Every width/height/fps triple appears once, so a lookup by triple finds at most one
     * constant.
     */
    public enum RongRTCVideoProfile {
        /**
         * Fallback returned by parseVideoProfile when no other constant matches; all three of its
         * numbers are zero.
         */
        RONGRTC_VIDEO_PROFILE_INVALID(0, 0, 0, ""),

        RONGRTC_VIDEO_PROFILE_144P_15f_2(144, 176, 15, "VD_144x176_15f"),
        RONGRTC_VIDEO_PROFILE_144P_24f_2(144, 176, 24, "VD_144x176_24f"),
        RONGRTC_VIDEO_PROFILE_144P_30f_2(144, 176, 30, "VD_144x176_30f"),

        RONGRTC_VIDEO_PROFILE_144P_15f(144, 256, 15, "VD_144x256_15f"),
        RONGRTC_VIDEO_PROFILE_144P_24f(144, 256, 24, "VD_144x256_24f"),
        RONGRTC_VIDEO_PROFILE_144P_30f(144, 256, 30, "VD_144x256_30f"),

        RONGRTC_VIDEO_PROFILE_240P_15f_1(240, 240, 15, "VD_240x240_15f"),
        RONGRTC_VIDEO_PROFILE_240P_24f_1(240, 240, 24, "VD_240x240_24f"),
        RONGRTC_VIDEO_PROFILE_240P_30f_1(240, 240, 30, "VD_240x240_30f"),

        RONGRTC_VIDEO_PROFILE_240P_15f(240, 320, 15, "VD_240x320_15f"),
        RONGRTC_VIDEO_PROFILE_240P_24f(240, 320, 24, "VD_240x320_24f"),
        RONGRTC_VIDEO_PROFILE_240P_30f(240, 320, 30, "VD_240x320_30f"),

        RONGRTC_VIDEO_PROFILE_360P_15f_1(368, 480, 15, "VD_360x480_15f"),
        RONGRTC_VIDEO_PROFILE_360P_24f_1(368, 480, 24, "VD_360x480_24f"),
        RONGRTC_VIDEO_PROFILE_360P_30f_1(368, 480, 30, "VD_360x480_30f"),

        RONGRTC_VIDEO_PROFILE_360P_15f_3(360, 640, 15, "VD_360x640_15f"),
        RONGRTC_VIDEO_PROFILE_360P_24f_3(360, 640, 24, "VD_360x640_24f"),
        RONGRTC_VIDEO_PROFILE_360P_30f_3(360, 640, 30, "VD_360x640_30f"),

        RONGRTC_VIDEO_PROFILE_360P_15f_2(368, 640, 15, "VD_368x640_15f"),
        RONGRTC_VIDEO_PROFILE_360P_24f_2(368, 640, 24, "VD_368x640_24f"),
        RONGRTC_VIDEO_PROFILE_360P_30f_2(368, 640, 30, "VD_368x640_30f"),

        RONGRTC_VIDEO_PROFILE_480P_15f_1(480, 640, 15, "VD_480x640_15f"),
        RONGRTC_VIDEO_PROFILE_480P_24f_1(480, 640, 24, "VD_480x640_24f"),
        RONGRTC_VIDEO_PROFILE_480P_30f_1(480, 640, 30, "VD_480x640_30f"),

        RONGRTC_VIDEO_PROFILE_480P_15f_2(480, 720, 15, "VD_480x720_15f"),
        RONGRTC_VIDEO_PROFILE_480P_24f_2(480, 720, 24, "VD_480x720_24f"),
        RONGRTC_VIDEO_PROFILE_480P_30f_2(480, 720, 30, "VD_480x720_30f"),

        RONGRTC_VIDEO_PROFILE_480P_15f_3(480, 854, 15, "VD_480x854_15f"),
        RONGRTC_VIDEO_PROFILE_480P_24f_3(480, 854, 24, "VD_480x854_24f"),
        RONGRTC_VIDEO_PROFILE_480P_30f_3(480, 854, 30, "VD_480x854_30f"),

        RONGRTC_VIDEO_PROFILE_720P_15f(720, 1280, 15, "VD_720x1280_15f"),
        RONGRTC_VIDEO_PROFILE_720P_24f(720, 1280, 24, "VD_720x1280_24f"),
        RONGRTC_VIDEO_PROFILE_720P_30f(720, 1280, 30, "VD_720x1280_30f"),

        RONGRTC_VIDEO_PROFILE_1080P_15f(1088, 1920, 15, "VD_1080x1920_15f"),
        RONGRTC_VIDEO_PROFILE_1080P_24f(1088, 1920, 24, "VD_1080x1920_24f"),
        RONGRTC_VIDEO_PROFILE_1080P_30f(1088, 1920, 30, "VD_1080x1920_30f");

        /**
         * Set only in the constructor. Builder reads these fields directly as well as through the
         * getters below.
         */
        private int videoWidth;
        private int videoHeight;
        private int videoFps;
        private String label;

        RongRTCVideoProfile(int videoWidth, int videoHeight, int videoFps, String label) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose three numbers
         * equal the arguments exactly, with no rounding or swapping. For example, (360, 640, 15)
         * gives RONGRTC_VIDEO_PROFILE_360P_15f_3, while (640, 360, 15) matches nothing and falls
         * through to INVALID. The result is never null.
         */
        public static RongRTCVideoProfile parseVideoProfile(int width, int height, int fps) {
            for (RongRTCVideoProfile rongRTCVideoProfile : RongRTCVideoProfile.values()) {
                if (rongRTCVideoProfile.videoHeight == height
                        && rongRTCVideoProfile.videoWidth == width
                        && rongRTCVideoProfile.videoFps == fps)
                    return rongRTCVideoProfile;
            }
            // Reached only on a miss. A call with (0, 0, 0) returns INVALID from inside the loop
            // without logging.
            FinLog.w(TAG, "parse video failed for width:" + width + " height:" + height + " fps:" + fps);
            return RONGRTC_VIDEO_PROFILE_INVALID;
        }

        /**
         * Exact, case-sensitive label match. Unlike parseVideoProfile, a miss returns null, so
         * callers must check the result. A null label matches nothing, because equals(null) is
         * false, and so it also yields null.
         */
        public static RongRTCVideoProfile getRongRTCVideoProfile(String label) {
            for (RongRTCVideoProfile profile : values()) {
                if (profile.label.equals(label)) {
                    return profile;
                }
            }
            return null;
        }
    }

    /**
     * Noise-suppression strength, with codes 0 to 3 in declaration order.
     */
    public enum NSLevel {
        NS_LOW(0), NS_MODERATE(1), NS_HIGH(2), NS_VERYHIGH(3);
        private int value;

        NSLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0..3 to their constants. Any other value, such as -1 or 4, logs a warning and falls
         * back to NS_MODERATE instead of throwing.
         */
        public static NSLevel parseValue(int value) {
            switch (value) {
                case 0:
                    return NS_LOW;
                case 1:
                    return NS_MODERATE;
                case 2:
                    return NS_HIGH;
                case 3:
                    return NS_VERYHIGH;
                default:
                    FinLog.w(TAG, "RongRTCNSLEVEL parse value overflow");
                    return NS_MODERATE;

            }
        }
    }

    /**
     * Echo-cancellation mode, with codes 0 to 2.
     */
    public enum AECMode {
        AEC_MODE0(0), AEC_MODE1(1), AEC_MODE2(2);
        private int value;

        AECMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Only 1 and 2 map to their own constants. 0 and every other int, for example 7 or -3,
         * yield AEC_MODE0 without any log.
         */
        public static AECMode parseValue(int value) {
            switch (value) {

                case 1:
                    return AEC_MODE1;
                case 2:
                    return AEC_MODE2;
                case 0:
                default:
                    return AEC_MODE0;

            }
        }
    }

    public enum NSMode {
        NS_MODE0(0), NS_MODE1(1), NS_MODE2(2), NS_MODE3(3);
        private int value;

        NSMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;

        }

        /**
         * An out-of-range value silently gives NS_MODE0, whereas NSLevel logs a warning and picks
         * its second level.
         */
        public static NSMode parseValue(int value) {
            switch (value) {
                case 0:
                    return NS_MODE0;
                case 1:
                    return NS_MODE1;
                case 2:
                    return NS_MODE2;
                case 3:
                    return NS_MODE3;
                default:
                    return NS_MODE0;
            }
        }
    }

    /**
     * Encoder bitrate mode, with codes 0 to 2; Builder.setHardWareEncodeBitrateMode passes one of
     * these to the adapter.
     */
    public enum VideoBitrateMode {
        CQ(0x0),
        VBR(0x1),
        CBR(0x2);

        private int value;

        VideoBitrateMode(int value) {
            this.value = value;
        }

        /**
         * This int overload sits beside the String valueOf that Java generates for every enum. 0
         * gives CQ and 1 gives VBR; anything else, including negatives such as -1, gives CBR.
         */
        public static VideoBitrateMode valueOf(int value) {
            switch (value) {
                case 0:
                    return CQ;
                case 1:
                    return VBR;
                default:
                    return CBR;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Codec choice; getVideoCodec exposes 0 for VP8 and 1 for H264.
     */
    public enum RongRTCVideoCodecs {
        VP8(0),
        H264(1);
        private int val;

        RongRTCVideoCodecs(int val) {
            this.val = val;
        }

        public int getVideoCodec() {
            return val;
        }
    }

    /**
     * Room kind; getRoomType exposes 0 for NORMAL and 1 for LIVE.
     */
    public enum RoomType {
        NORMAL(0x0), LIVE(0x1);

        private int roomType;

        RoomType(int type) {
            this.roomType = type;
        }

        public int getRoomType() {
            return roomType;
        }
    }

    /**
     * Every setter returns this so calls can be chained. Apart from enableAGCLimiter, each one
     * writes to the adapter immediately; nothing is buffered for build(), so values reach the
     * adapter even if build() is never called.
     */
    public static class Builder {
        private IRongConfigLocalAdapter localConfigAdapter;

        public Builder() {
            // Precondition: CenterManager must be able to supply its center config when a Builder
            // is created. The adapter is captured once here, and every later setter writes to that
            // same object.
            localConfigAdapter = CenterManager.getInstance().getCenterConfig().getLocalConfig();
        }

        public Builder setAudioOnly(boolean enable) {
            localConfigAdapter.setAudioOnly(enable);
            return this;
        }

        public Builder videoCodecs(RongRTCVideoCodecs codecs) {
            localConfigAdapter.setVideoCodecs(codecs);
            return this;
        }

        public Builder enableTinyStream(boolean enable) {
            localConfigAdapter.setEnableTinyStream(enable);
            return this;
        }

        /**
         * Besides storing the bound, this raises the static RongRTCUtils.customRate flag.
         */
        public Builder setMinRate(int minRate) {
            localConfigAdapter.setMinRate(minRate);
            // Nothing in this class resets customRate, so one call to setMinRate or setMaxRate
            // leaves it true.
            RongRTCUtils.customRate = true;
            return this;
        }

        public Builder setMaxRate(int maxRate) {
            localConfigAdapter.setMaxRate(maxRate);
            RongRTCUtils.customRate = true;

            return this;
        }

        /**
         * The value is passed through without any range check; the same holds for
         * setFrameOrientation.
         */
        public Builder setCameraDisplayOrientation(int degrees) {
            localConfigAdapter.setCameraDisplayOrientation(degrees);
            return this;
        }

        public Builder setFrameOrientation(int degrees) {
            localConfigAdapter.setFrameOrientation(degrees);
            return this;
        }

        /**
         * @deprecated use {@link RongRTCConfig.Builder#setVideoProfile(RongRTCVideoProfile)}
         */
        @Deprecated
        public Builder videoProfile(RongRTCVideoProfile profile) {
            // This path writes only width, height and fps. Unlike setVideoProfile, it does not
            // store the profile object itself. A null profile is ignored.
            if (profile != null) {
                localConfigAdapter.setVideoWidth(profile.videoWidth);
                localConfigAdapter.setVideoHeight(profile.videoHeight);
                localConfigAdapter.setVideoFPS(profile.videoFps);
            }
            return this;
        }

        /**
         * Stores the profile object and also copies its fps, height and width into the adapter. A
         * null profile returns without changing anything, but INVALID is not filtered out and
         * writes three zeros.
         */
        public Builder setVideoProfile(RongRTCVideoProfile profile) {
            if (profile == null) {
                return this;
            }
            localConfigAdapter.setVideoProfile(profile);
            localConfigAdapter.setVideoFPS(profile.videoFps);
            localConfigAdapter.setVideoHeight(profile.videoHeight);
            localConfigAdapter.setVideoWidth(profile.videoWidth);
            return this;
        }

        /**
         * The returned object holds no state; the effective settings are whatever earlier setter
         * calls wrote into the adapter.
         */
        public RongRTCConfig build() {
            RongRTCConfig config = new RongRTCConfig();
            return config;
        }

        public Builder enableStereo(boolean enable) {
            localConfigAdapter.enableStereo(enable);
            return this;
        }

        public Builder setAudioSampleRate(int sampleRate) {
            localConfigAdapter.setAudioSampleRate(sampleRate);
            return this;
        }

        public Builder setAudioBitrate(int audioBitrate) {
            localConfigAdapter.setAudioBitrate(audioBitrate);
            return this;
        }

        public Builder setNoiseSuppression(NSMode nsMode) {
            localConfigAdapter.setNoiseSuppression(nsMode);
            return this;
        }

        public Builder setNoiseSuppressionLevel(NSLevel nsLevel) {
            localConfigAdapter.setNoiseSuppressionLevel(nsLevel);
            return this;
        }

        public Builder setEchoCancel(AECMode aecMode) {
            localConfigAdapter.setEchoCancel(aecMode);
            return this;
        }

        public Builder enableEchoFilter(boolean enable) {
            localConfigAdapter.setEchoFilter(enable);
            return this;
        }

        public Builder enableAGCControl(boolean enable) {
            localConfigAdapter.enableAGCControl(enable);
            return this;
        }

        // Has no effect.
        public Builder enableAGCLimiter(boolean enable) {
            return this;
        }

        public Builder enablePreAmplifier(boolean enable) {
            localConfigAdapter.enablePreAmplifier(enable);
            return this;
        }

        /**
         * The float is passed through as given; no range check is made here.
         */
        public Builder setPreAmplifierLevel(float microVolume) {
            localConfigAdapter.setPreAmplifierLevel(microVolume);
            return this;
        }

        public Builder enableHardWareEncodeHighProfile(boolean enable) {
            localConfigAdapter.enableHardWareEncodeHighProfile(enable);
            return this;
        }

        public Builder enableHardWareEncode(boolean enable) {
            localConfigAdapter.enableHardWareEncode(enable);
            return this;
        }

        public Builder enableHardWareDecode(boolean enable) {
            localConfigAdapter.enableHardWareDecode(enable);
            return this;
        }

        public Builder setHardWareEncodeColor(int color) {
            localConfigAdapter.setHardWareEncodeColor(color);
            return this;
        }

        /**
         * Sets the encoder's frame rate separately from the profile's fps written by
         * setVideoProfile or setVideoFPS.
         */
        public Builder setHardWareEncodeFrameRate(int frameRate) {
            localConfigAdapter.setHardWareEncoderFrameRate(frameRate);
            return this;
        }

        public Builder setHardWareEncodeKeyFrameInterval(int interval) {
            localConfigAdapter.setHardWareEncoderKeyFrameInterval(interval);
            return this;
        }

        public Builder enableVideoTexture(boolean enable) {
            localConfigAdapter.enableVideoTextureEnable(enable);
            return this;
        }

        public Builder setHardWareDecodeColor(int color) {
            localConfigAdapter.setHardWareDecodeColor(color);
            return this;
        }

        public Builder enableUseAudioRecoder(boolean enable) {
            localConfigAdapter.enableUseAudioRecoder(enable);
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            localConfigAdapter.setAudioSource(audioSource);
            return this;
        }

        /**
         * The map reference is handed straight to the adapter.
         */
        public Builder setCustomizedCameraParameter(Map<String, String> extraParameter) {
            localConfigAdapter.setCustomizedCameraParameter(extraParameter);
            return this;
        }

        /**
         * Takes the enum constant itself; VideoBitrateMode.getValue supplies its integer code
         * where one is needed.
         */
        public Builder setHardWareEncodeBitrateMode(VideoBitrateMode bitrateMode) {
            localConfigAdapter.setEncodeBitRateMode(bitrateMode);
            return this;
        }

        public Builder setAGCTargetdbov(int targetdbov) {
            localConfigAdapter.setAGCTargetdbov(targetdbov);
            return this;
        }

        public Builder setAGCCompression(int compression) {
            localConfigAdapter.setAGCCompression(compression);
            return this;
        }

        public Builder enableHighPassFilter(boolean enable) {
            localConfigAdapter.enableHighPass(enable);
            return this;
        }

        /**
         * Changes only the fps, leaving the width, height and stored profile from an earlier
         * setVideoProfile untouched.
         */
        public Builder setVideoFPS(int fps) {
            localConfigAdapter.setVideoFPS(fps);
            return this;
        }

        public Builder enableAutoReconnect(boolean enable) {
            localConfigAdapter.enableAutoReconnect(enable);
            return this;
        }
    }
}
