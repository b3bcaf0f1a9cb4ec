package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.engine.report.StatusReport;

import java.util.HashMap;

/**
 * 媒体质量上报监听，在主线程回调
 */
public interface RongRTCStatusReportListener {

    /**
     * @param audioLevel 远端用户 id 到音量等级 (0-9) 的映射
     */
    void onAudioReceivedLevel(HashMap<String, String> audioLevel);

    /**
     * @param audioLevel 本地输入音量等级 (0-9)
     */
    void onAudioInputLevel(String audioLevel);

    /**
     * 连接质量报告
     */
    void onConnectionStats(StatusReport statusReport);
}
