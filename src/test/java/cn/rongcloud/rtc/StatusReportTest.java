/*
 * Tests the connection status report in two ways. End to end, a joined room that publishes camera
 * and audio and subscribes to bob hears a report about once a second through a registered
 * listener. Directly, StatusReportParser is fed hand-built StatsReport arrays. The parser keeps
 * counters between calls, so rates and loss come from differences between successive calls, and
 * rates are checked only from a parser's second call on. The helpers pair, audioSent and
 * audioReceived build the minimal stats entries the parser reads.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.engine.report.StatusBean;
import cn.rongcloud.rtc.engine.report.StatusReport;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Status report. */
public class StatusReportTest extends RtcTestBase {

    @Test
    public void everySecondTheRoomHearsRatesTrackFiguresAndLevels() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCCapture.getInstance().startCameraCapture();
        publish(room);
        RongRTCRemoteUser bob = memberPublishes(room, "bob");
        Result<Void> subscribed = new Result<>();
        // Subscribing to bob gives received stats, so bitRateRcv and statusVideoRcvs below have
        // entries.
        room.subscribeAvStream(bob.getRemoteAVStreams(), ui(subscribed));
        await(subscribed);
        // The lists are synchronized because the listener fills them from the report thread while
        // waitUntil reads them on the test thread.
        final List<StatusReport> reports = Collections.synchronizedList(new ArrayList<StatusReport>());
        final List<Long> times = Collections.synchronizedList(new ArrayList<Long>());
        final List<String> levels = Collections.synchronizedList(new ArrayList<String>());
        RongRTCStatusReportListener listener = new RongRTCStatusReportListener() {
            public void onAudioReceivedLevel(HashMap<String, String> audioLevel) {
                levels.add("received " + audioLevel);
            }

            public void onAudioInputLevel(String audioLevel) {
                levels.add("input " + audioLevel);
            }

            public void onConnectionStats(StatusReport statusReport) {
                reports.add(statusReport);
                times.add(SystemClock.uptimeMillis());
            }
        };
        room.registerStatusReportListener(listener);
        try {
            // the report thread's delays run on the Android clock: keep it in step with real time
            final long[] clock = {System.currentTimeMillis()};
            waitUntil(() -> {
                long now = System.currentTimeMillis();
                // Each poll moves the Robolectric clock by the real time elapsed since the last
                // poll, so pending delays expire at their real pace.
                ShadowSystemClock.advanceBy(now - clock[0], TimeUnit.MILLISECONDS);
                clock[0] = now;
                return reports.size() >= 3;
            });
        } finally {
            // Unregistering and stopping capture happen even if the wait fails, so later tests get
            // no stray reports or frames.
            room.unregisterStatusReportListener(listener);
            RongRTCCapture.getInstance().stopCameraCapture();
        }
        // times holds the advanced uptime clock; three reports span two intervals, so at least
        // 1500 ms rules out a burst.
        assertTrue("one a second", times.get(2) - times.get(0) >= 1500);
        StatusReport report = reports.get(2);
        assertTrue(report.bitRateSend > 100 && report.bitRateRcv > 0);
        // Sent entries are keyed by user id plus _RongCloudRTC_audio or _RongCloudRTC_video.
        StatusBean audio = report.statusAudioSends.get(ME + "_RongCloudRTC_audio");
        assertTrue("about 31 kbit a second: " + audio.bitRate, audio.bitRate >= 20 && audio.bitRate <= 45);
        StatusBean video = report.statusVideoSends.get(ME + "_RongCloudRTC_video");
        // 640x480 is the size the camera capture asked for; the capturer sends frames of exactly
        // the size it was started with.
        assertEquals(640, video.frameWidth);
        assertEquals(480, video.frameHeight);
        assertEquals(ME, video.uid);
        boolean bobHeard = false;
        for (StatusBean received : report.statusVideoRcvs.values()) {
            // Passes if any received video entry is from bob, is 176 wide and has a non-zero rate.
            bobHeard |= "bob".equals(received.uid) && received.frameWidth == 176 && received.bitRate > 0;
        }
        assertTrue(bobHeard);
        assertTrue(levels.toString(), levels.contains("input 5") && levels.contains("received {bob=5}"));
    }

    @Test
    public void parserRatesAreDifferencesAndLevelsAreSteps() {
        StatusReportParser parser = new StatusReportParser();
        HashMap<String, String> uids = new HashMap<>();
        // The first call primes the counters, checked only for its level: 12000 maps to step 6.
        parser.getParseResult(new StatsReport[]{pair(64000), audioSent(4096, 100, 0, 12000)}, uids);
        assertEquals("6", parser.getAudioInputLevel());
        StatusReport report = parser.getParseResult(new StatsReport[]{pair(192000), audioSent(8192, 190, 10, 40000)}, uids);
        // Rates are byte differences times 8 over 1024: (192000 - 64000) * 8 / 1024 = 1000 kbit
        // for the pair, and (8192 - 4096) * 8 / 1024 = 32 for audio.
        assertEquals(1000, report.bitRateSend);
        StatusBean audio = report.statusAudioSends.get("a1");
        assertEquals(32, audio.bitRate);
        // Loss is lost over sent plus lost since the last call: 10 / (90 + 10) = 10 percent.
        assertEquals(10, audio.packetLostRate);
        assertEquals("a level beyond the table is skipped", "6", parser.getAudioInputLevel());
        report = parser.getParseResult(new StatsReport[]{pair(192000), audioSent(8192, 190, 10, 0)}, uids);
        assertEquals(0, report.bitRateSend);
        // With no new packets sent or lost, the loss rate comes out as 100, not 0, and the
        // unchanged byte counts give a rate of 0.
        assertEquals(100, report.statusAudioSends.get("a1").packetLostRate);
        assertEquals("0", parser.getAudioInputLevel());
    }

    @Test
    public void byteCountersPastTheIntRangeGiveTheirRates() {
        StatusReportParser parser = new StatusReportParser();
        HashMap<String, String> uids = new HashMap<>();
        // 200 MB, then 300 MB (8 * bytes past the int range), then 3 GB (past the int range itself)
        long[] bytes = {200000000L, 300000000L, 3000000000L};
        // (300000000 - 200000000) * 8 / 1024 = 781250, and (3000000000 - 300000000) * 8 / 1024 =
        // 21093750; no value is given for the first call.
        long[] kbit = {0, 781250, 21093750};
        for (int i = 0; i < bytes.length; i++) {
            StatusReport report = parser.getParseResult(new StatsReport[]{pair(bytes[i]),
                    audioSent(bytes[i], 100 * i, 0, 0), audioReceived(bytes[i], 100 * i)}, uids);
            if (i > 0) {
                assertEquals(kbit[i], report.bitRateSend);
                assertEquals(kbit[i], report.bitRateRcv);
                assertEquals(kbit[i], report.statusAudioSends.get("a1").bitRate);
                assertEquals(kbit[i], report.statusAudioRcvs.get("b1").bitRate);
            }
        }
    }

    private static StatsReport pair(long bytes) {
        // The active candidate pair supplies the connection-wide bytes behind bitRateSend and
        // bitRateRcv.
        return new StatsReport("c", "googCandidatePair", 0, new StatsReport.Value[]{
                new StatsReport.Value("googActiveConnection", "true"), new StatsReport.Value("bytesSent", "" + bytes),
                new StatsReport.Value("bytesReceived", "" + bytes)});
    }

    private static StatsReport audioReceived(long bytes, int packets) {
        // Keyed by googTrackId: b1 is the key read from statusAudioRcvs, even with an empty uid
        // map.
        return new StatsReport("r", "ssrc", 0, new StatsReport.Value[]{new StatsReport.Value("googTrackId", "b1"),
                new StatsReport.Value("mediaType", "audio"), new StatsReport.Value("bytesReceived", "" + bytes),
                new StatsReport.Value("packetsReceived", "" + packets)});
    }

    private static StatsReport audioSent(long bytes, int packets, int lost, int level) {
        // Track a1 is the key read from statusAudioSends; audioInputLevel drives
        // getAudioInputLevel.
        return new StatsReport("s", "ssrc", 0, new StatsReport.Value[]{new StatsReport.Value("googTrackId", "a1"),
                new StatsReport.Value("mediaType", "audio"), new StatsReport.Value("bytesSent", "" + bytes),
                new StatsReport.Value("packetsSent", "" + packets), new StatsReport.Value("packetsLost", "" + lost),
                new StatsReport.Value("audioInputLevel", "" + level)});
    }
}
