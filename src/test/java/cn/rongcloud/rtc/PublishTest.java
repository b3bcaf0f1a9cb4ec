/*
 * Verifies publishing and unpublishing against the fake media and IM servers. The SDP offer posted
 * to /exchange must name each stream's msid, media URLs come back from the media server, the IM
 * room stores them in the uris datum, and the last IM message names the operation. Custom streams
 * are checked by writing frames straight into their track. The failure paths check that a quit
 * room or a released connection reports one error and sends nothing.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.user.RongRTCLocalUser;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Publish camera and microphone, unpublish, publish a custom video stream. */
public class PublishTest extends MediaTestBase {

    @Test
    public void publishDefaultStreamSendsItsUrisToTheRoom() throws Exception {
        RongRTCRoom room = join("r1");
        publishDefault(room);

        String offer = lastRequest("/exchange").body;
        // Both tracks of the default stream share the msid alice_RongCloudRTC and are told apart
        // by the _video and _audio suffixes.
        assertTrue(offer, offer.contains("a=msid:alice_RongCloudRTC alice_RongCloudRTC_video"));
        assertTrue(offer, offer.contains("a=msid:alice_RongCloudRTC alice_RongCloudRTC_audio"));
        RongRTCLocalUser me = room.getLocalUser();
        assertEquals(uriOf("r1", "RongCloudRTC", "video"), me.getDefaultVideoStream().getMediaUrl());
        assertEquals(uriOf("r1", "RongCloudRTC", "audio"), me.getDefaultAudioStream().getMediaUrl());
        String uris = storedUris("r1");
        // Both default URIs must be stored for the room, and the final message must be
        // PublishResource.
        assertTrue(uris, uris.contains(uriOf("r1", "RongCloudRTC", "video")) && uris.contains(uriOf("r1", "RongCloudRTC", "audio")));
        assertEquals("RCRTC:PublishResource", sentByMe().get(sentByMe().size() - 1));
    }

    @Test
    public void unpublishStoresWhatRemainsAndReleasesTheStreams() throws Exception {
        RongRTCRoom room = join("r1");
        publishDefault(room);
        RongRTCAVOutputStream custom = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        Result<Void> published = new Result<>();
        room.getLocalUser().publishAVStream(custom, ui(published));
        await(published);
        // The custom stream's URI joins the stored datum once publishing succeeds.
        assertTrue(storedUris("r1").contains(uriOf("r1", "screen", "video")));

        Result<Void> unpublished = new Result<>();
        room.getLocalUser().unpublishAVStream(custom, ui(unpublished));
        await(unpublished);
        String uris = storedUris("r1");
        // Unpublishing the custom stream removes only its entry while the default video URI stays.
        // The stream's media URL is also cleared and it leaves the local list.
        assertFalse(uris, uris.contains("alice_screen"));
        assertTrue(uris, uris.contains(uriOf("r1", "RongCloudRTC", "video")));
        assertEquals("RCRTC:UnpublishResource", sentByMe().get(sentByMe().size() - 1));
        assertNull(custom.getMediaUrl());
        assertFalse(room.getLocalUser().getLocalAVStreams().contains(custom));

        Result<Void> unpublishedDefault = new Result<>();
        room.getLocalUser().unpublishDefaultAVStream(ui(unpublishedDefault));
        await(unpublishedDefault);
        // Unpublishing the default streams as well leaves an empty JSON array rather than a
        // missing datum, and clears both default URLs.
        assertEquals("[]", storedUris("r1"));
        assertNull(room.getLocalUser().getDefaultAudioStream().getMediaUrl());
        assertNull(room.getLocalUser().getDefaultVideoStream().getMediaUrl());
    }

    @Test
    public void customStreamIsSentOnItsOwnAndCarriesTheWrittenFrames() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCAVOutputStream custom = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        Result<Void> published = new Result<>();
        room.getLocalUser().publishAVStream(custom, ui(published));
        await(published);

        // A custom stream published alone gets its own msid, built from the user and its tag.
        assertTrue(lastRequest("/exchange").body.contains("a=msid:alice_screen alice_screen_video"));
        assertEquals(uriOf("r1", "screen", "video"), custom.getMediaUrl());
        final List<VideoFrame> frames = new CopyOnWriteArrayList<>();
        RongRTCLocalSourceManager.getInstance().getCustomVideoTrack(custom).addSink(new VideoSink() {
            @Override
            public void onFrame(VideoFrame frame) {
                frames.add(frame);
            }
        });
        // 320*240*3/2 bytes is one 4:2:0 frame at 320x240, and the rotation 90 passes through to
        // the frame. Both writes must reach the sink before returning, because the count is
        // checked right after with no wait.
        custom.writeByteBuffer(new byte[320 * 240 * 3 / 2], 320, 240, 90);
        // A 640x480 texture frame is written, so the second frame seen must be 480 high.
        custom.writeTextureFrame(640, 480, 7, new float[16], 0, 1000L);
        assertEquals(2, frames.size());
        assertEquals(320, frames.get(0).getBuffer().getWidth());
        assertEquals(90, frames.get(0).getRotation());
        assertEquals(480, frames.get(1).getBuffer().getHeight());
    }

    @Test
    public void publishWithoutALocalMediaStreamReportsFailure() throws Exception {
        RongRTCRoom room = join("r1");
        Result<Void> quit = new Result<>();
        // Quitting first leaves the local user with no media stream, so the default publish fails
        // with PublishMediaStreamIsNull.
        RongRTCEngine.getInstance().quitRoom("r1", ui(quit));
        await(quit);
        idle();

        Result<Void> published = new Result<>();
        room.getLocalUser().publishDefaultAVStream(ui(published));
        assertEquals(RTCErrorCode.PublishMediaStreamIsNull, waitFor(published).error);
    }

    @Test
    public void streamsTheClosedConnectionCannotTakeOrDropFailOnceAndSendNothing() throws Exception {
        RongRTCRoom room = join("r1");
        publishDefault(room);
        // Releasing the pub/sub client closes the connection. The request count taken next lets
        // the test prove that neither call reaches the media server.
        RongRTCPubSubClient.getInstance().release();
        int sent = mediaServer.getRequests().size();

        // Publish and then unpublish must each report RongRTCCodeRTCConnectionIsNull exactly once.
        List<Object> published = outcomesOf(false, room);
        assertEquals(Arrays.<Object>asList(RTCErrorCode.RongRTCCodeRTCConnectionIsNull), published);
        List<Object> unpublished = outcomesOf(true, room);
        assertEquals(Arrays.<Object>asList(RTCErrorCode.RongRTCCodeRTCConnectionIsNull), unpublished);
        assertEquals(sent, mediaServer.getRequests().size());
    }

    /** Every outcome the default publish (or unpublish) reports within half a second of the first. */
    private static List<Object> outcomesOf(boolean unpublish, RongRTCRoom room) throws InterruptedException {
        final List<Object> outcomes = new CopyOnWriteArrayList<>();
        RongRTCResultUICallBack callBack = new RongRTCResultUICallBack() {
            public void onUiSuccess() {
                outcomes.add("success");
            }

            public void onUiFailed(RTCErrorCode errorCode) {
                outcomes.add(errorCode);
            }
        };
        if (unpublish) {
            room.getLocalUser().unpublishDefaultAVStream(callBack);
        } else {
            room.getLocalUser().publishDefaultAVStream(callBack);
        }
        waitUntil(new Check() {
            public boolean ok() {
                return !outcomes.isEmpty();
            }
        });
        // After the first outcome, it waits half a second and drains pending work, so a duplicate
        // success or failure would still be captured.
        Thread.sleep(500);
        idle();
        return outcomes;
    }
}
