/*
 * Quality snapshot of one parsing pass: connection-wide values plus per-stream StatusBean maps
 * keyed by track id, split by video or audio and by send or receive. The parser keeps the previous
 * snapshot so that the package-private cumulative totals can be turned into per-interval bit
 * rates.
 */
package cn.rongcloud.rtc.engine.report;

import java.util.HashMap;

/**
 * 用户质量报告
 * */
public class StatusReport {
    public String ipAddress;//ip地址
    public String networkType;//网络类型
    public int rtt;//往返时延
    public long bitRateSend;//发送码率(kbit)
    public long bitRateRcv;//接收码率(kbit)
    long bitRateTotalSend;//累计发送量(kbit)
    long bitRateTotalRcv;//累计接收量(kbit)
    public String packetsDiscardedOnSend;
    public String googAvailableReceiveBandwidth;//可用接收带宽
    public String googAvailableSendBandwidth;//可用发送带宽
    public HashMap<String,StatusBean> statusVideoSends = new HashMap<>();//单个音视频流发送质量
    public HashMap<String,StatusBean> statusAudioSends = new HashMap<>();
    public HashMap<String,StatusBean> statusVideoRcvs = new HashMap<>();//单个音视频流接收质量
    public HashMap<String,StatusBean> statusAudioRcvs = new HashMap<>();
}
