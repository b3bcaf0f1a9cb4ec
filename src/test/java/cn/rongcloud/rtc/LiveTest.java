/*
 * Tests live rooms end to end against the test media server. A publisher joins a LIVE room,
 * publishes the default camera stream as live and leaves, and a viewer then subscribes by the
 * returned live URL. publishLive and watch are the two halves. watch builds a view inside an
 * Activity and relies on watcher, whose callback binds the incoming video stream to that view
 * before reporting it, so frame counts can be checked there. Each test ends by unsubscribing and
 * going idle so no live subscription leaks into the next test.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.room.RongRTCLiveInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Live: publish a live stream, watch it by its URL, stop watching. */
public class LiveTest extends MediaTestBase {

    @Test
    public void aViewerWithTheLiveUrlGetsTheVideo() throws Exception {
        String liveUrl = publishLive("live1");
        // The URL starts with the media server's address, then /live/<room>/<user>_RongCloudRTC/,
        // followed by a suffix this check does not pin.
        assertTrue(liveUrl, liveUrl.startsWith(mediaServer.getUrl() + "/live/live1/alice_RongCloudRTC/"));
        RongRTCLiveAVInputStream video = watch(liveUrl);
        assertEquals("alice", video.getUserId());
        // The subscribe request body must carry the same URL the viewer passed.
        assertEquals(liveUrl, new JSONObject(lastRequest("/broadcast/subscribe").body).getString("liveUrl"));

        Result<Void> stopped = new Result<>();
        RongRTCEngine.getInstance().unsubscribeLiveAVStream(liveUrl, ui(stopped));
        await(stopped);
        // Unsubscribing posts the same URL to /broadcast/exit.
        assertEquals(liveUrl, new JSONObject(lastRequest("/broadcast/exit").body).getString("liveUrl"));
        idle();
    }

    @Test
    public void aFailedLiveSubscribeLeavesNoneBehind() throws Exception {
        String liveUrl = publishLive("live3");
        Result<Void> refused = new Result<>();
        // An empty URL must fail through onUiFailed with error value 50001. The valid URL
        // subscribed right afterwards must still succeed, which shows the refused attempt left
        // nothing half-open.
        RongRTCEngine.getInstance().subscribeLiveAVStream("", RongRTCRoomConfig.LiveType.AUDIO_VIDEO,
                watcher(refused, new Result<RongRTCLiveAVInputStream>(), null));
        assertEquals(50001, ((RTCErrorCode) waitFor(refused).error).getValue());
        watch(liveUrl);

        Result<Void> stopped = new Result<>();
        RongRTCEngine.getInstance().unsubscribeLiveAVStream(liveUrl, ui(stopped));
        await(stopped);
        idle();
    }

    /** Publishes the camera as a live stream in the room, leaves it and returns the live URL. */
    private String publishLive(String roomId) throws Exception {
        Result<RongRTCRoom> joined = new Result<>();
        RongRTCEngine.getInstance().joinRoom(roomId, new RongRTCRoomConfig.Builder()
                .setRoomType(RongRTCRoomConfig.RoomType.LIVE).build(), joinCallback(joined));
        RongRTCRoom room = await(joined);
        RongRTCCapture.getInstance().startCameraCapture();
        Result<RongRTCLiveInfo> live = new Result<>();
        room.getLocalUser().publishDefaultLiveAVStream(data(live));
        assertEquals(roomId, await(live).getRoomId());
        Result<Void> quit = new Result<>();
        // The publisher quits before anyone watches, so the returned URL must stay viewable
        // without the publisher in the room.
        RongRTCEngine.getInstance().quitRoom(roomId, ui(quit));
        await(quit);
        idle();
        // live.value was filled by the await above, so it is read safely after quitting.
        return live.value.getLiveUrl();
    }

    /** Subscribes the live URL into a view and waits for success and the first frames there. */
    private RongRTCLiveAVInputStream watch(String liveUrl) throws Exception {
        // The activity is built and set up so that setContentView attaches the view to a window;
        // frames are then counted on that view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RongRTCVideoView view = RongRTCEngine.getInstance().createVideoView(activity);
        activity.setContentView(view);
        Result<Void> watching = new Result<>();
        Result<RongRTCLiveAVInputStream> video = new Result<>();
        RongRTCEngine.getInstance().subscribeLiveAVStream(liveUrl, RongRTCRoomConfig.LiveType.AUDIO_VIDEO,
                watcher(watching, video, view));
        await(watching);
        await(video);
        // Success and a video stream are not enough: this waits until at least one frame has
        // actually reached the view.
        waitUntil(new Check() {
            public boolean ok() {
                return view.getFrameCount() > 0;
            }
        });
        return video.value;
    }

    /**
     * Turns the UI callback into Results: success or an error code completes watching, and a
     * received video stream is bound to view before video completes, so anyone waiting on video
     * can rely on the binding. Audio streams are ignored.
     */
    private JoinLiveUICallBack watcher(final Result<Void> watching, final Result<RongRTCLiveAVInputStream> video,
                                       final RongRTCVideoView view) {
        return new JoinLiveUICallBack() {
            public void onUiSuccess() {
                watching.ok(null);
            }

            public void onUiFailed(RTCErrorCode errorCode) {
                watching.fail(errorCode);
            }

            public void onUiVideoStreamReceived(RongRTCLiveAVInputStream stream) {
                stream.setRongRTCVideoView(view);
                video.ok(stream);
            }

            public void onUiAudioStreamReceived(RongRTCLiveAVInputStream stream) {
            }
        };
    }

    @Test
    public void aCustomLiveStreamPublishedTwiceLeavesWithOneUnpublish() throws Exception {
        Result<RongRTCRoom> joined = new Result<>();
        RongRTCEngine.getInstance().joinRoom("live2", new RongRTCRoomConfig.Builder()
                .setRoomType(RongRTCRoomConfig.RoomType.LIVE).build(), joinCallback(joined));
        RongRTCRoom room = await(joined);
        RongRTCAVOutputStream custom = new RongRTCAVOutputStream(MediaType.VIDEO, "screen");
        // The same custom stream object is published twice, each time awaited. A single unpublish
        // must still remove it from the local stream list.
        for (int i = 0; i < 2; i++) {
            Result<RongRTCLiveInfo> live = new Result<>();
            room.getLocalUser().publishLiveAVStream(custom, data(live));
            await(live);
        }

        Result<Void> unpublished = new Result<>();
        room.getLocalUser().unpublishAVStream(custom, ui(unpublished));
        await(unpublished);
        assertFalse(room.getLocalUser().getLocalAVStreams().contains(custom));
    }
}
