/*
 * Turns an array of WebRTC-style StatsReport entries into a StatusReport and posts results to one
 * static listener on the UI handler. parse runs a pass that posts the full connection stats and
 * then the audio levels, while getParseResult runs the same pass and only returns the report. Each
 * pass walks the reports once: it fills per-stream beans from ssrc entries and connection values
 * from candidate-pair, local-candidate and VideoBwe entries, then derives per-stream rates by
 * diffing against preStatusReport. preStatusReport and the receive packet counters persist across
 * calls and both entry points advance them, so calls should come in time order.
 */
package cn.rongcloud.rtc.engine.report;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.HashMap;
import java.util.Map;

public class StatusReportParser {
    /**
     * Report type names, value names and bracketed substrings. The bracketed ones are matched
     * against report.toString(), so they depend on the textual form that StatsReport gives its
     * values.
     */
    private final static String VideoBwe = "VideoBwe";
    private final static String netWorkType_loopback = "loopback";
    private final static String netWorkType = "networkType";
    private final static String ipAddress = "ipAddress";
    private final static String mediaType = "mediaType";
    private final static String googActiveConnection_true = "[googActiveConnection: true]";
    private final static String googCandidatePair = "googCandidatePair";
    private final static String googAvailableReceiveBandwidth = "googAvailableReceiveBandwidth";
    private final static String googAvailableSendBandwidth = "googAvailableSendBandwidth";
    private final static String packetsLost = "packetsLost";
    private final static String packetsReceived = "packetsReceived";
    private final static String packetsSentStr = "packetsSent";
    private final static String googFrameRateSent  = "googFrameRateSent";
    private final static String googFrameRateReceived  = "googFrameRateReceived";
    private final static String googFrameWidthSent  = "googFrameWidthSent";
    private final static String googFrameWidthReceived  = "googFrameWidthReceived";
    private final static String googFrameHeightSent  = "googFrameHeightSent";
    private final static String googFrameHeightReceived  = "googFrameHeightReceived";
    private final static String googTrackId = "googTrackId";
    private final static String googRtt = "googRtt";
    private final static String bytesReceived = "bytesReceived";
    private final static String bytesSent = "bytesSent";
    private final static String ssrc = "ssrc";
    private final static String mediaType_audio = "[mediaType: audio]";
    private final static String codecImplementationName = "codecImplementationName";
    private final static String googNacksReceived = "googNacksReceived";
    private final static String googPlisReceived = "googPlisReceived";
    private final static String audioInputLevelStr = "audioInputLevel";
    private final static String audioOutputLevel = "audioOutputLevel";
    private final static String googCodecName = "googCodecName";
    private final static String googFirsReceived = "googFirsReceived";
    private final static String googJitterReceived = "googJitterReceived";
    private final static String googLocalAddress = "googLocalAddress";
    private final static String packetsDiscardedOnSend = "packetsDiscardedOnSend";
    private static final String googLocalCandidateType = "googLocalCandidateType";
    private final static String localcandidate = "localcandidate";
    private final static String googRenderDelayMs = "googRenderDelayMs";

    private String audioInputLevel; //输入音量等级
    /**
     * Latest mapped output level per remote user id. Entries are overwritten on each pass and
     * never removed here, and this same map instance is handed to the listener.
     */
    private HashMap<String,String> audioReceivedLevel = new HashMap<>();
    /**
     * Single static listener shared by every parser instance. parse skips all work while it is
     * null, but getParseResult still runs.
     */
    public static RongRTCStatusReportListener eventsListener = null;
    private int packetSendLossRate = 0;//发送丢包率
    private int packetRcvLossRate = 0;//接收丢包
    /**
     * Set from the most recent sending ssrc entry of a pass, not summed over entries.
     */
    int packetsSent = 0;
    int packetsSendLost = 0;
    int packetsSent_lastTime = 0;
    int packetsSendLost_lastTime = 0;
    /**
     * Receive packet totals summed over all receiving ssrc entries of the current pass. The
     * _lastTime pair keeps the previous pass's totals so that packetRcvLossRate covers only the
     * interval.
     */
    int packetsRcv = 0;
    int packetsRcvLost = 0;
    int packetsRcv_lastTime = 0;
    int packetsRcvLost_lastTime = 0;
    // 将 (音量值 / 1000) 映射为 0-9 的音量等级
    int[] levelTable = new int[] {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6,
            7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9,
            9, 9};
    /**
     * Snapshot from the previous pass, which starts empty. On the first pass no previous beans
     * exist, so calculateBitRate falls back to raw totals and calculateLossRate returns 0.
     */
    private StatusReport preStatusReport = new StatusReport();
    /**
     * The pass itself posts onConnectionStats, and this method then posts the audio levels. Both
     * runnables reach the UI handler in that order. Input level is withheld while local capture
     * audio is muted.
     */
    public void parse(StatsReport[] reports, HashMap<String,String> uids) {
        if (eventsListener != null) {
            parseStatusReport(reports,uids,false);
            CenterManager.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener can be unregistered between posting and
                    // running. It is copied to a local so that both callbacks reach the same
                    // instance. The runnable reads audioReceivedLevel and audioInputLevel when it
                    // runs, so a later pass may already have changed them.
                    if (eventsListener != null) {
                        RongRTCStatusReportListener listener = eventsListener;
                        listener.onAudioReceivedLevel(audioReceivedLevel);
                        if (!RongRTCCapture.getInstance().isMuteAudio()) {
                            listener.onAudioInputLevel(audioInputLevel);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs the same pass without posting connection stats. It still replaces preStatusReport and
     * updates the audio levels and receive counters, so mixing it with parse shortens the interval
     * that the next rates cover.
     */
    public StatusReport getParseResult(StatsReport[] reports, HashMap<String,String> uids) {
        return parseStatusReport(reports,uids,true);
    }

    /**
     * Resets the receive counters and loss rates, then lets every matching block act on each
     * report in turn. An exception in any block is logged and skips the rest of that report, but
     * the loop goes on with the next report. Derived rates are computed after the loop, once all
     * beans exist.
     */
    private StatusReport parseStatusReport(StatsReport[] reports, HashMap<String,String> uids,boolean resultOnly) {
        packetSendLossRate = 0;
        packetRcvLossRate = 0;
        packetsRcv = 0;
        packetsRcvLost = 0;
        // Final so that the posted runnable can capture it. This same object becomes
        // preStatusReport at the end of the pass.
        final StatusReport finalStatusReport = new StatusReport();
        finalStatusReport.bitRateRcv = 0;
        finalStatusReport.bitRateSend = 0;
        for (StatsReport report : reports) {
            // Reset for each report. An ssrc entry with no googTrackId is stored under the empty
            // string.
            String trackID = "";
            try {

                if (report.type.equals(ssrc)) {
                    // A receiving stream is recognised by packetsReceived appearing anywhere in
                    // the report's text. An entry whose text has both packetsReceived and
                    // packetsSent goes through both blocks, and the send block then reuses the
                    // trackID read here unless it reads a new one.
                    if (report.toString().contains(packetsReceived)) {
                        StatusBean averageStatusRcv = new StatusBean();
                        averageStatusRcv.isSend = false;
                        for (StatsReport.Value value : report.values) {
                            switch (value.name) {
                                case googTrackId:
                                    trackID = value.value;
                                    break;
                                case googCodecName:
                                    averageStatusRcv.codecName = value.value;
                                    break;
                                case mediaType:
                                    averageStatusRcv.mediaType = value.value;
                                    break;
                                case googRtt:
                                    averageStatusRcv.rtt = toInt(value.value);
                                    break;
                                case bytesReceived:
                                    averageStatusRcv.totalBitRate = toKbit(value.value);
                                    break;
                                case googFrameRateReceived:
                                    averageStatusRcv.frameRate = toInt(value.value);
                                    break;
                                case googFrameWidthReceived:
                                    averageStatusRcv.frameWidth = toInt(value.value);
                                    break;
                                case googFrameHeightReceived:
                                    averageStatusRcv.frameHeight = toInt(value.value);
                                    break;
                                case packetsLost:
                                    averageStatusRcv.packetsLost = toInt(value.value);
                                    // Summed across all receiving ssrc entries to give the
                                    // connection-wide receive loss rate.
                                    packetsRcvLost += toInt(value.value);
                                    break;
                                case packetsReceived:
                                    averageStatusRcv.packets = toInt(value.value);
                                    packetsRcv += toInt(value.value);
                                    break;
                                case googJitterReceived:
                                    averageStatusRcv.googJitterReceived = toInt(value.value);
                                    break;
                                case googFirsReceived:
                                    averageStatusRcv.googFirsReceived = toInt(value.value);
                                    break;
                                case googRenderDelayMs:
                                    averageStatusRcv.googRenderDelayMs = toInt(value.value);
                                    break;
                                case audioOutputLevel:
                                    averageStatusRcv.audioOutputLevel = value.value;
                                    break;
                                case codecImplementationName:
                                    averageStatusRcv.codecImplementationName = value.value;
                                    break;
                                case googNacksReceived:
                                    averageStatusRcv.googNacksReceived = value.value;
                                    break;
                                case googPlisReceived:
                                    averageStatusRcv.googPlisReceived = value.value;
                                    break;
                                default:
                                    break;
                            }

                        }
                        // With no mapping for the track id, uid stays null.
                        if (uids.containsKey(trackID)) {
                            averageStatusRcv.uid = uids.get(trackID);
                        }

                        averageStatusRcv.id = trackID;
                        // Audio is told apart from video by the bracketed mediaType text. Any
                        // receiving entry without it, including one with no mediaType at all,
                        // lands in the video map.
                        if (report.toString().contains(mediaType_audio)) {
                            // Two receiving entries with the same track id are merged: bytes and
                            // lost packets are added, while packets and every other field come
                            // from the later entry. For example, 100 kbit and 50 kbit give 150
                            // kbit.
                            if (finalStatusReport.statusAudioRcvs.get(averageStatusRcv.id) == null) {
                                finalStatusReport.statusAudioRcvs.put(averageStatusRcv.id, averageStatusRcv);
                            } else {
                                averageStatusRcv.totalBitRate = averageStatusRcv.totalBitRate + finalStatusReport.statusAudioRcvs.get(averageStatusRcv.id).totalBitRate;
                                averageStatusRcv.packetsLost = averageStatusRcv.packetsLost + finalStatusReport.statusAudioRcvs.get(averageStatusRcv.id).packetsLost;
                                finalStatusReport.statusAudioRcvs.put(averageStatusRcv.id, averageStatusRcv);
                            }

                        } else {
                            if (finalStatusReport.statusVideoRcvs.get(averageStatusRcv.id) == null) {
                                finalStatusReport.statusVideoRcvs.put(averageStatusRcv.id, averageStatusRcv);
                            } else {
                                averageStatusRcv.totalBitRate = averageStatusRcv.totalBitRate + finalStatusReport.statusVideoRcvs.get(averageStatusRcv.id).totalBitRate;
                                averageStatusRcv.packetsLost = averageStatusRcv.packetsLost + finalStatusReport.statusVideoRcvs.get(averageStatusRcv.id).packetsLost;
                                finalStatusReport.statusVideoRcvs.put(averageStatusRcv.id, averageStatusRcv);
                            }

                        }

                    }

                    // Sending streams always get the local user id as uid, whatever uids contains.
                    if (report.toString().contains(packetsSentStr)) {
                        StatusBean averageStatusSend = new StatusBean();
                        averageStatusSend.isSend = true;
                        for (StatsReport.Value value : report.values) {
                            switch (value.name) {
                                case googCodecName:
                                    averageStatusSend.codecName = value.value;
                                    break;
                                case googTrackId:
                                    trackID = value.value;
                                    break;
                                case mediaType:
                                    averageStatusSend.mediaType = value.value;
                                    break;
                                case googFrameHeightSent:
                                    averageStatusSend.frameHeight = toInt(value.value);
                                    break;
                                case googFrameRateSent:
                                    averageStatusSend.frameRate = toInt(value.value);
                                    break;
                                case googFrameWidthSent:
                                    averageStatusSend.frameWidth = toInt(value.value);
                                    break;
                                case googRtt:
                                    averageStatusSend.rtt = toInt(value.value);
                                    break;
                                case bytesSent:
                                    averageStatusSend.totalBitRate = toKbit(value.value);
                                    break;
                                case packetsLost:
                                    averageStatusSend.packetsLost = toInt(value.value);
                                    // Overwritten rather than summed, so after the loop these hold
                                    // the counts of the last sending entry.
                                    packetsSendLost = toInt(value.value);
                                    break;
                                case packetsSentStr:
                                    averageStatusSend.packets = toInt(value.value);
                                    packetsSent = toInt(value.value);
                                    break;
                                case googJitterReceived:
                                    averageStatusSend.googJitterReceived = toInt(value.value);
                                    break;
                                case googFirsReceived:
                                    averageStatusSend.googFirsReceived = toInt(value.value);
                                    break;
                                case codecImplementationName:
                                    averageStatusSend.codecImplementationName = value.value;
                                    break;
                                case googNacksReceived:
                                    averageStatusSend.googNacksReceived = value.value;
                                    break;
                                case googPlisReceived:
                                    averageStatusSend.googPlisReceived = value.value;
                                    break;
                                default:
                                    break;

                            }
                        }
                        averageStatusSend.id = trackID;
                        averageStatusSend.uid = CenterManager.getInstance().getUserId();
                        if (report.toString().contains(mediaType_audio)) {
                            // A sending entry with an already-seen track id replaces the earlier
                            // bean without merging.
                            finalStatusReport.statusAudioSends.put(averageStatusSend.id, averageStatusSend);
                        } else {
                            finalStatusReport.statusVideoSends.put(averageStatusSend.id, averageStatusSend);
                        }


                    }

                }
                // Only the active candidate pair supplies connection totals. Bit rates are kbit
                // moved since the last pass, not per second. For example, totals of 5000 and then
                // 5400 give 400, and on the first pass the previous total is 0, so the rate equals
                // the whole total.
                if (report.type.equals(googCandidatePair)) {
                    if (report.toString().contains(googActiveConnection_true)) {
                        for (StatsReport.Value value : report.values) {
                            if (value.name.equals(bytesReceived)) {
                                finalStatusReport.bitRateTotalRcv = toKbit(value.value);
                                finalStatusReport.bitRateRcv = finalStatusReport.bitRateTotalRcv - preStatusReport.bitRateTotalRcv;
                            }
                            if (value.name.equals(bytesSent)) {
                                finalStatusReport.bitRateTotalSend = toKbit(value.value);
                                finalStatusReport.bitRateSend = finalStatusReport.bitRateTotalSend - preStatusReport.bitRateTotalSend;
                            }
                            if (value.name.equals(googRtt)) {
                                finalStatusReport.rtt = toInt(value.value);
                            }
                        }
                    }
                }
                // A second look at the same ssrc entries, this time only to collect audio levels
                // for the listener.
                if (report.type.equals(ssrc)) {
                    if (report.toString().contains(mediaType_audio)) {

                        if (report.toString().contains(packetsReceived)) {
                            StatusRecvAudio recvAudio = new StatusRecvAudio();
                            for (StatsReport.Value value : report.values) {
                                switch (value.name) {
                                    case googTrackId:
                                        recvAudio.googTrackId = value.value;

                                        break;
                                    case audioOutputLevel:
                                        // The level is divided by 1000 and used as an index into
                                        // levelTable, which has 33 entries. 12000 gives index
                                        // 12, which is level 6. A value of 33000 or more falls
                                        // outside the table and throws into the catch below.
                                        int level = Integer.valueOf(value.value)/1000;
                                        recvAudio.audioOutputLevel = String.valueOf(levelTable[level]);
                                        break;
                                }
                            }
                            // If the track id has no mapping, uids.get returns null and HashMap
                            // stores the level under a null key. An entry without audioOutputLevel
                            // stores a null level.
                            recvAudio.userID = uids.get(recvAudio.googTrackId);
                            this.audioReceivedLevel.put(recvAudio.userID,recvAudio.audioOutputLevel);
                        }
                        if (report.toString().contains(packetsSentStr)) {
                            StatusAudio inputAudio = new StatusAudio();
                            for (StatsReport.Value value : report.values) {
                                if (value.name.equals(audioInputLevelStr)) {
                                    // Same levelTable mapping as the output level. When it throws,
                                    // the assignment below is skipped, so audioInputLevel keeps
                                    // its previous value. An entry without audioInputLevel sets it
                                    // to null.
                                    int level = Integer.valueOf(value.value)/1000;
                                    inputAudio.audioInputLevel = String.valueOf(levelTable[level]);
                                }
                            }
                            this.audioInputLevel = inputAudio.audioInputLevel;
                        }

                    }
                }

                // Runs for every candidate pair, active or not, so a later pair overwrites values
                // taken from an earlier one.
                if (report.type.equals(googCandidatePair)) {
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            case googLocalAddress:
                                for (StatsReport.Value v : report.values) {
                                    if (TextUtils.equals(googLocalCandidateType, v.name)) {
                                        // The address is taken only when the same pair's local
                                        // candidate type is prflx. The inner loop scans the whole
                                        // value list, so the two values may come in any order.
                                        if (TextUtils.equals("prflx", v.value)) {
                                            finalStatusReport.ipAddress = value.value;
                                        }
                                    }
                                }
                                break;
                            case packetsDiscardedOnSend:
                                finalStatusReport.packetsDiscardedOnSend = value.value;
                                break;
                        }
                    }

                }

                // Loopback candidates are skipped. Otherwise the last local candidate in the array
                // decides networkType.
                if (report.type.equals(localcandidate)) {
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            case netWorkType:
                                if (!TextUtils.equals(netWorkType_loopback, value.value)) {
                                    finalStatusReport.networkType = value.value;
                                }
                                break;
                        }
                    }
                }

                // The available bandwidths are copied as raw strings with no unit conversion.
                if (report.type.equals(VideoBwe)) {
                    for (StatsReport.Value value : report.values) {
                        switch (value.name) {
                            case googAvailableReceiveBandwidth:
                                finalStatusReport.googAvailableReceiveBandwidth = value.value;
                                break;
                            case googAvailableSendBandwidth:
                                finalStatusReport.googAvailableSendBandwidth = value.value;
                                break;
                        }
                    }

                }
            } catch (Exception e) {
                FinLog.e("StatusReportParser", e.getMessage());
            }
        }

        // Receive loss over the interval is the lost delta times 100 divided by the sum of the
        // received and lost deltas. For example, received going from 1000 to 1200 and lost from 10
        // to 15 gives 500/205 = 2. No new received packets counts as 100. A negative delta leaves
        // the 0 set at the start of the pass.
        if (packetsRcv - packetsRcv_lastTime >= 0 && packetsRcvLost - packetsRcvLost_lastTime >= 0) {
            if ((packetsRcv - packetsRcv_lastTime)==0){
                packetRcvLossRate = 100;
            }else {
                packetRcvLossRate = (packetsRcvLost - packetsRcvLost_lastTime) * 100 / ((packetsRcv - packetsRcv_lastTime) + (packetsRcvLost - packetsRcvLost_lastTime));
            }
        }

        // Stored even when a delta was negative, so the next pass diffs against the new baseline.
        packetsRcv_lastTime = packetsRcv;
        packetsRcvLost_lastTime = packetsRcvLost;
        for (Map.Entry<String, StatusBean> entry : finalStatusReport.statusVideoRcvs.entrySet()) {
            StatusBean statusBeanCurrent = entry.getValue();
            StatusBean statusBeanPre = preStatusReport.statusVideoRcvs.get(entry.getKey());
            // If some data was sent in total but none since the last pass, both receive rates
            // become 0. Otherwise each bean is diffed against the bean with the same key in
            // preStatusReport.
            if (finalStatusReport.bitRateSend == 0 && finalStatusReport.bitRateTotalSend > 0){
                statusBeanCurrent.bitRate = 0;
                statusBeanCurrent.packetLostRate = 0;
            }else {
                statusBeanCurrent.bitRate = calculateBitRate(statusBeanCurrent, statusBeanPre);
                statusBeanCurrent.packetLostRate = calculateLossRate(statusBeanCurrent, statusBeanPre);
            }

        }
        for (Map.Entry<String, StatusBean> entry : finalStatusReport.statusAudioRcvs.entrySet()) {
            StatusBean statusBeanCurrent = entry.getValue();
            StatusBean statusBeanPre = preStatusReport.statusAudioRcvs.get(entry.getKey());
            if (finalStatusReport.bitRateSend == 0 && finalStatusReport.bitRateTotalSend > 0){
                statusBeanCurrent.bitRate = 0;
                statusBeanCurrent.packetLostRate = 0;
            }else {
                statusBeanCurrent.bitRate = calculateBitRate(statusBeanCurrent, statusBeanPre);
                statusBeanCurrent.packetLostRate = calculateLossRate(statusBeanCurrent, statusBeanPre);
            }

        }
        for (Map.Entry<String, StatusBean> entry : finalStatusReport.statusVideoSends.entrySet()) {
            StatusBean statusBeanCurrent = entry.getValue();
            StatusBean statusBeanPre = preStatusReport.statusVideoSends.get(entry.getKey());
            statusBeanCurrent.bitRate = calculateBitRate(statusBeanCurrent, statusBeanPre);
            statusBeanCurrent.packetLostRate = calculateLossRate(statusBeanCurrent, statusBeanPre);
            // For send beans the same stall test instead reports 100% loss and overrides the
            // values computed just above.
            if (finalStatusReport.bitRateSend == 0 && finalStatusReport.bitRateTotalSend > 0){
                statusBeanCurrent.bitRate = 0;
                statusBeanCurrent.packetLostRate = 100;
            }else {
                statusBeanCurrent.bitRate = calculateBitRate(statusBeanCurrent, statusBeanPre);
                statusBeanCurrent.packetLostRate = calculateLossRate(statusBeanCurrent, statusBeanPre);
            }
        }

        for (Map.Entry<String, StatusBean> entry : finalStatusReport.statusAudioSends.entrySet()) {
            StatusBean statusBeanCurrent = entry.getValue();
            StatusBean statusBeanPre = preStatusReport.statusAudioSends.get(entry.getKey());
            statusBeanCurrent.bitRate = calculateBitRate(statusBeanCurrent, statusBeanPre);
            statusBeanCurrent.packetLostRate = calculateLossRate(statusBeanCurrent, statusBeanPre);
            if (finalStatusReport.bitRateSend == 0 && finalStatusReport.bitRateTotalSend > 0){
                statusBeanCurrent.bitRate = 0;
                statusBeanCurrent.packetLostRate = 100;
            }else {
                statusBeanCurrent.bitRate = calculateBitRate(statusBeanCurrent, statusBeanPre);
                statusBeanCurrent.packetLostRate = calculateLossRate(statusBeanCurrent, statusBeanPre);
            }
        }

        // Posted only for calls from parse, never from getParseResult.
        if (eventsListener!= null && !resultOnly) {
            CenterManager.getInstance().getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (eventsListener != null) {
                        eventsListener.onConnectionStats(finalStatusReport);
                    }
                }
            });
        }

        // Replaced after the runnable is posted. The runnable holds its own reference, and later
        // passes build new objects, so what it delivers does not change.
        preStatusReport = finalStatusReport;

        return finalStatusReport;
    }

    // Bytes to kbit, counted in long so totals past 2 GB stay right; 0 when empty or malformed
    private long toKbit(String bytes) {
        try {
            if (!TextUtils.isEmpty(bytes)) {
                // For example, 1280000 bytes gives 8*1280000/1024 = 10000 kbit. Multiplying before
                // dividing avoids truncating early.
                return 8 * Long.parseLong(bytes) / 1024;
            }
        } catch (Exception e) {
            FinLog.e("StatusReportParser",  e.getMessage());
        }
        return 0;
    }

    // 解析为 int，空值或格式错误时返回 0
    private int toInt(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                // Integer.valueOf rejects decimals and values beyond the int range, and both cases
                // end as 0.
                return Integer.valueOf(value);
            }
        } catch (Exception e) {
            FinLog.e("StatusReportParser",  e.getMessage());
        }
        return 0;

    }
    /**
     * Per-stream loss over the interval uses absolute deltas, so a counter that went backwards
     * still gives a non-negative rate. Without a previous bean the result is 0, and with no change
     * in packets it is 100. For example, packets going from 500 to 700 and lost from 2 to 6 gives
     * 400/204 = 1.
     */
    private long calculateLossRate(StatusBean currentStatus, StatusBean preStatus) {
        long result = 0;
        if (currentStatus == null || preStatus == null) {
            return result;
        }

        long delta_receive = Math.abs(currentStatus.packets - preStatus.packets);
        long delta_lost = Math.abs(currentStatus.packetsLost - preStatus.packetsLost);
        if (delta_receive == 0) {
            result = 100;
        } else {
            result = 100 * delta_lost / (delta_receive + delta_lost);
        }

        return result;
    }

    /**
     * Kbit moved since the previous bean; a zero or negative delta gives 0. A stream with no
     * previous bean reports its whole total. For example, 900 and then 1300 kbit gives 400.
     */
    private long calculateBitRate(StatusBean currentStatus, StatusBean preStatus) {
        long result = 0;
        if (preStatus != null) {
            if (currentStatus.totalBitRate - preStatus.totalBitRate > 0) {
                result = currentStatus.totalBitRate - preStatus.totalBitRate;
            }
        } else {
            if (currentStatus.totalBitRate > 0) {
                result = currentStatus.totalBitRate;
            }
        }
        return result;
    }

    /**
     * Last mapped input level. It is null before any sending audio entry has been parsed, or when
     * the last one lacked audioInputLevel.
     */
    public String getAudioInputLevel() {
        return audioInputLevel;
    }
    /**
     * Keeps a single listener and replaces any earlier one.
     */
    public static void registerStatusReportListener(RongRTCStatusReportListener listener){
        if (eventsListener!=listener) {
            eventsListener = listener;
        }
    }

    /**
     * Clears the slot only when the given listener is the current one, so unregistering an old
     * listener cannot remove a newer one.
     */
    public static void unRegisterStatusReportListener(RongRTCStatusReportListener listener){
        if (eventsListener == listener ) {
            eventsListener = null;
        }

    }
}
