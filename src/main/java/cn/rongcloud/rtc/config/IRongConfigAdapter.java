/*
 * One setter for each setting the server may control, each writing one RongConfigField of
 * RongServerConfig. Some method names differ from the field they set: setEchoFilter writes
 * echoCancelFilterEnable, enableVideoTextureEnable writes textureEnable, and setAudioBitrate
 * writes audioBitRate. The JSON path in RongServerConfig is keyed by field names, not these method
 * names, so renaming a field changes the JSON key it accepts but not these setters.
 */
package cn.rongcloud.rtc.config;

import cn.rongcloud.rtc.RongRTCConfig;

/**
 * Setters of the server-controllable settings. The local adapter pins what it sets; the server
 * adapter sets only what is not pinned.
 */
public interface IRongConfigAdapter {

    /**
     * 视频最小码率 (kbps)
     */
    void setMinRate(int minRate);

    /**
     * 视频最大码率 (kbps)
     */
    void setMaxRate(int maxRate);

    /**
     * Defaults for width, height and fps come from one video profile in
     * RongServerConfig.initWithDefault.
     */
    void setVideoWidth(int videoWidth);

    void setVideoHeight(int videoHeight);

    void setVideoFPS(int videoFPS);

    void setAudioSampleRate(int audioSampleRate);

    /**
     * 音频码率 (kbps)
     */
    void setAudioBitrate(int audioBitrate);

    void enableStereo(boolean stereoEnable);

    void enableAGCControl(boolean agcControl);

    void setAGCTargetdbov(int agcTargetDBOV);

    void setAGCCompression(int agcCompression);

    void enableHighPass(boolean highPass);

    void enablePreAmplifier(boolean preAmplifier);

    void setPreAmplifierLevel(float preAmplifierLevel);

    void setEchoCancel(RongRTCConfig.AECMode echoCancel);

    void setEchoFilter(boolean echoFilter);

    void setNoiseSuppression(RongRTCConfig.NSMode noiseSuppression);

    void setNoiseSuppressionLevel(RongRTCConfig.NSLevel noiseSuppressionLevel);

    void enableVideoTextureEnable(boolean videoTextureEnable);

    void enableHardWareEncodeHighProfile(boolean highProfile);

    void enableHardWareEncode(boolean hwEncode);

    void enableHardWareDecode(boolean hwDecode);

    void setHardWareEncodeColor(int encodeColor);

    void setHardWareDecodeColor(int decodeColor);

    /**
     * Separate from setVideoFPS: it writes hwEncoderFrameRate, which starts at the profile's fps
     * but is then independent.
     */
    void setHardWareEncoderFrameRate(int hardWareEncoderFrameRate);

    void setHardWareEncoderKeyFrameInterval(int hardWareEncoderKeyFrameInterval);

    void setEncodeBitRateMode(RongRTCConfig.VideoBitrateMode encodeBitRateMode);

    void enableUseAudioRecoder(boolean useAudioRecoder);

    /**
     * @param audioSource an android.media.MediaRecorder.AudioSource value
     */
    void setAudioSource(int audioSource);
}
