/*
 * Tests subscribing to a remote member's streams against the test media server. Each subscribe or
 * unsubscribe request carries a subscribeList, which the tests read back from the last request
 * body. Stream states move between INIT and SUBSCRIBED only when the request succeeds. Tiny and
 * normal switches resend the subscription with simulcast flags. Failures from an offline
 * connection or a missing RTC token come back with their error codes and leave states and the
 * request count unchanged.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** Subscribe, unsubscribe, tiny / normal stream, and the subscribe failure branches. */
public class SubscribeTest extends MediaTestBase {

    /**
     * Returns the first VIDEO stream, or null when the user has none.
     */
    private static RongRTCAVInputStream video(RongRTCRemoteUser user) {
        for (RongRTCAVInputStream stream : user.getRemoteAVStreams()) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                return stream;
            }
        }
        return null;
    }

    private static void assertStates(RongRTCAVInputStreamState state, List<RongRTCAVInputStream> streams) {
        for (RongRTCAVInputStream stream : streams) {
            // The media type in the message names which stream has the wrong state.
            assertEquals(stream.getMediaType().toString(), state, stream.getAVInputStreamState());
        }
    }

    /** The subscribe list of the last request sent to the media server. */
    private static JSONArray lastSubscribeList() throws Exception {
        List<mediaserver.MediaServer.Received> requests = mediaServer.getRequests();
        // Reads only the newest request, so it must be called right after the operation under
        // test, before any other request is sent.
        return new JSONObject(requests.get(requests.size() - 1).body).getJSONArray("subscribeList");
    }

    @Test
    public void subscribeRendersTheRemoteVideoAndUnsubscribeReleasesIt() throws Exception {
        // A started activity gives the video view a window to be laid out in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RongRTCRoom room = join("r1");
        RongRTCRemoteUser bob = memberPublishes(room, "bob");
        final RongRTCVideoView view = RongRTCEngine.getInstance().createVideoView(activity);
        activity.setContentView(view);
        RongRTCAVInputStream video = video(bob);
        // The view is attached before subscribing; after unsubscribe, the stream's view is null
        // and the view holds no last frame.
        video.setRongRTCVideoView(view);

        Result<Void> subscribed = new Result<>();
        room.subscribeAvStream(bob.getRemoteAVStreams(), ui(subscribed));
        await(subscribed);
        assertStates(RongRTCAVInputStreamState.SUBSCRIBED, bob.getRemoteAVStreams());
        // Bob's audio and video make two entries in the subscribe list.
        assertEquals(2, lastSubscribeList().length());
        // Waits for bob's track and first-frame events before the view's frame count is read.
        awaitHeard("videoTrack bob RongCloudRTC");
        awaitHeard("firstFrame bob RongCloudRTC");
        assertTrue(view.getFrameCount() > 0);

        Result<Void> unsubscribed = new Result<>();
        room.unsubscribeAVStream(bob.getRemoteAVStreams(), ui(unsubscribed));
        await(unsubscribed);
        assertStates(RongRTCAVInputStreamState.INIT, bob.getRemoteAVStreams());
        // After unsubscribe, the last request carries an empty subscribeList.
        assertEquals(0, lastSubscribeList().length());
        assertNull(video.getRongRTCVideoView());
        assertNull(view.getLastFrame());
    }

    @Test
    public void tinyAndNormalSwitchTheSimulcastOfTheNextSubscribe() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCRemoteUser bob = memberPublishes(room, "bob");
        Result<Void> normal = new Result<>();
        // Switching to the normal stream sends a subscription listing both streams.
        bob.exchangeStreamToNormalStream(ui(normal));
        await(normal);
        JSONArray list = lastSubscribeList();
        assertEquals(2, list.length());
        // Normal gives simulcast values summing to 1 and tiny gives 2. The first entry must carry
        // the key, while optInt lets the second omit it and count as 0.
        assertEquals(1, list.getJSONObject(0).getInt("simulcast") + list.getJSONObject(1).optInt("simulcast"));

        Result<Void> tiny = new Result<>();
        bob.exchangeStreamToTinyStream(ui(tiny));
        await(tiny);
        list = lastSubscribeList();
        assertEquals(2, list.getJSONObject(0).optInt("simulcast") + list.getJSONObject(1).optInt("simulcast"));
        assertStates(RongRTCAVInputStreamState.SUBSCRIBED, bob.getRemoteAVStreams());
    }

    @Test
    public void failedSubscribesLeaveTheStreamStatesAsTheyWere() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCRemoteUser bob = memberPublishes(room, "bob");
        // Baseline request count, used to show that the offline calls below send nothing.
        int requests = mediaServer.getRequests().size();

        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        Result<Void> offline = new Result<>();
        bob.subscribeAVStream(bob.getRemoteAVStreams(), ui(offline));
        // waitFor returns the result whether it failed or not; the error must be the network code,
        // raised before any request is made.
        assertSame(RTCErrorCode.RongRTCCodeNetworkUnavailable, waitFor(offline).error);
        Result<Void> offlinePublish = new Result<>();
        room.getLocalUser().publishDefaultAVStream(ui(offlinePublish));
        assertSame(RTCErrorCode.RongRTCCodeNetworkUnavailable, waitFor(offlinePublish).error);
        assertEquals(requests, mediaServer.getRequests().size());
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
        // Back to CONNECTED, and idle lets the status change be handled before the token cases.
        idle();

        String token = RongMediaSignalClient.getInstance().getRtcToken();
        // Without the RTC token the subscribe fails with RongRTCCodeHeaderMissing, and the states
        // must stay INIT.
        RongMediaSignalClient.getInstance().setRtcToken(null);
        Result<Void> refused = new Result<>();
        room.subscribeAvStream(bob.getRemoteAVStreams(), ui(refused));
        assertSame(RTCErrorCode.RongRTCCodeHeaderMissing, waitFor(refused).error);
        assertStates(RongRTCAVInputStreamState.INIT, bob.getRemoteAVStreams());

        RongMediaSignalClient.getInstance().setRtcToken(token);
        Result<Void> subscribed = new Result<>();
        room.subscribeAvStream(bob.getRemoteAVStreams(), ui(subscribed));
        await(subscribed);
        // Now that the streams are subscribed, a failing unsubscribe must leave them SUBSCRIBED.
        RongMediaSignalClient.getInstance().setRtcToken(null);
        Result<Void> notUnsubscribed = new Result<>();
        room.unsubscribeAVStream(bob.getRemoteAVStreams(), ui(notUnsubscribed));
        assertSame(RTCErrorCode.RongRTCCodeHeaderMissing, waitFor(notUnsubscribed).error);
        assertStates(RongRTCAVInputStreamState.SUBSCRIBED, bob.getRemoteAVStreams());
        RongMediaSignalClient.getInstance().setRtcToken(token);
    }
}
