/*
 * Tests publishing a media file as a custom stream through CenterManager. With no network the send
 * fails at once. In a room it starts a stream tagged RongRTCFileVideo, sends the file's 16x16
 * video until the file ends, and then unpublishes it without being asked. Starting a second file
 * completes the first before the second starts. addMovie registers the shadow extractor track and
 * decoder the file needs, and named builds listeners that log events into a shared list so their
 * order can be checked.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.custom.OnSendListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Send a media file. */
public class MediaFileTest extends RtcTestBase {
    private static final String MOVIE = "/sdcard/movie.mp4";
    private final AudioTest.Probe probe = new AudioTest.Probe();

    @After
    public void removeProbe() {
        probe.remove();
    }

    @Test
    public void fileIsSentAsACustomStreamUntilItsEnd() throws Exception {
        addMovie(1000);
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        final Result<RongRTCAVOutputStream> started = new Result<>();
        OnSendListener listener = new OnSendListener() {
            public void onSendStart(RongRTCAVOutputStream stream) {
                started.ok(stream);
            }

            public void onSendComplete(RongRTCAVOutputStream stream) {
                heard.add("complete " + stream.getTag());
            }

            public void onSendFailed() {
                heard.add("failed");
            }
        };
        CenterManager manager = CenterManager.getInstance();
        // With the IM status set to network unavailable, the call must report onSendFailed before
        // it returns, which is why heard is checked right away. The finally block restores
        // CONNECTED and drains pending work, so the later part and other tests see a connected
        // client.
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        try {
            manager.publishMediaStream(MOVIE, 0, listener);
            assertEquals(Collections.singletonList("failed"), heard);
        } finally {
            RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
            idle();
        }
        // Cleared so the final check sees only events from the in-room send.
        heard.clear();

        RongRTCRoom room = publish(join("r1"));
        probe.open();
        manager.publishMediaStream(MOVIE, 0, listener);
        probe.close();
        RongRTCAVOutputStream stream = await(started);
        assertEquals("RongRTCFileVideo", stream.getTag());
        assertTrue(room.getLocalUser().getLocalAVStreams().contains(stream));
        assertFalse(stream.getMediaUrl().isEmpty());
        probe.await("+10000");
        final Result<String> video = new Result<>();
        // Polls connection stats until a report for the file's video track, named from ME and the
        // tag, shows a sent frame width of 16, the width of the shadow video track.
        waitUntil(() -> {
            RongRTCPubSubClient.getInstance().getStatus(reports -> {
                for (StatsReport report : reports) {
                    String values = report.toString();
                    if (values.contains("[googTrackId: " + ME + "_RongRTCFileVideo_video]") && values.contains("[googFrameWidthSent: 16]")) {
                        video.ok(values);
                    }
                }
            }, null);
            return video.done;
        });

        // When the file ends, the listener hears complete, an UnpublishResource message goes out
        // and the stream leaves the local list, all without any call from the test.
        waitUntil(() -> heard.contains("complete RongRTCFileVideo"));
        waitUntil(() -> sentByMe().contains("RCRTC:UnpublishResource"));
        assertFalse(room.getLocalUser().getLocalAVStreams().contains(stream));
        Result<RongRTCAVOutputStream> unpublished = new Result<>();
        // Unpublishing after the automatic release still yields the same stream object and adds no
        // second complete.
        manager.unPublishMediaStream(data(unpublished));
        assertSame(stream, await(unpublished));
        assertEquals(Collections.singletonList("complete RongRTCFileVideo"), heard);
    }

    @Test
    public void sendingAFileAgainReleasesTheFileBeingSent() throws Exception {
        // A 60000 ms movie keeps the first send running when the second starts. The logged order
        // then shows the second publish completing the first before starting itself.
        addMovie(60000);
        RongRTCRoom room = publish(join("r1"));
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        CenterManager manager = CenterManager.getInstance();
        manager.publishMediaStream(MOVIE, 0, named("first", heard));
        waitUntil(() -> heard.contains("start first"));
        manager.publishMediaStream(MOVIE, 0, named("second", heard));
        waitUntil(() -> heard.contains("start second"));
        assertEquals(Arrays.asList("start first", "complete first", "start second"), heard);
        Result<RongRTCAVOutputStream> unpublished = new Result<>();
        manager.unPublishMediaStream(data(unpublished));
        assertFalse(room.getLocalUser().getLocalAVStreams().contains(await(unpublished)));
        // The fourth event, which arrives after unpublish, is the completion of the second send.
        assertEquals("complete second", heard.get(3));
    }

    private static void addMovie(int ms) {
        AudioTest.addAudioFile(MOVIE, 10000, ms);
        // The video track is 16x16, and its sample holds 384*3 bytes. Since 16*16*3/2 = 384 is one
        // 4:2:0 frame, the sample holds three frames.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(MOVIE), MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[384 * 3]);
        // The shadow decoder uses 384-byte buffers and copies each input straight to the output,
        // so decoded frames equal the stored bytes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(384, 384, (in, out) -> out.put(in)));
    }

    private static OnSendListener named(final String name, final List<String> heard) {
        return new OnSendListener() {
            public void onSendStart(RongRTCAVOutputStream stream) {
                heard.add("start " + name);
            }

            public void onSendComplete(RongRTCAVOutputStream stream) {
                heard.add("complete " + name);
            }

            public void onSendFailed() {
                heard.add("failed " + name);
            }
        };
    }
}
