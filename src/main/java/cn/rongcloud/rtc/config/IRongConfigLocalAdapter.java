/*
 * Declares the app-side setters for capture and video settings, adding options that
 * RongCenterConfig stores as plain fields rather than as server-tunable RongConfigField values.
 */
package cn.rongcloud.rtc.config;

import cn.rongcloud.rtc.RongRTCConfig;

import java.util.Map;

public interface IRongConfigLocalAdapter extends IRongConfigAdapter{
    /**
     * 是否只进行音频采集
     */
    void setAudioOnly(boolean audioOnly);

    /**
     * 设置视频编码类型
     * @param videoCodecs
     */
    void setVideoCodecs(RongRTCConfig.RongRTCVideoCodecs videoCodecs);

    /**
     * 是否开启大小流
     */
    void setEnableTinyStream(boolean enableTinyStream);

    /**
     * 设置CameraDisplayOrientation
     * @param orientation
     */
    void setCameraDisplayOrientation(int orientation);

    /**
     * 设置视频数据帧方向
     * @param orientation
     */
    void setFrameOrientation(int orientation);

    /**
     * 设置视频分辨率
     * @param videoProfile
     */
    void setVideoProfile(RongRTCConfig.RongRTCVideoProfile videoProfile);

    /**
     * 设置camera参数
     *
     * @param customizedCameraParameter
     */
    void setCustomizedCameraParameter(Map<String, String> customizedCameraParameter);

    /**
     * RongCenterConfig implements this as a plain flag that defaults to true, so a caller needs it
     * only to switch reconnection off.
     */
    void enableAutoReconnect(boolean enable);

}
