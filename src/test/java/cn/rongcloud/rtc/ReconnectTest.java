/*
 * Drives the library's reconnect paths end to end: connectivity broadcasts, heartbeat pings that
 * are answered "not in room" or that fail, IM connection drops, and the snapshot comparison in
 * ReConnectTool. Each test joins a room through the inherited helpers, disturbs one input, then
 * polls with waitUntil or waitLong while idle() drains the IM host and the main looper. It then
 * asserts on the requests the media server recorded or on the messages the local user sent.
 * lastExchange and ufrag read back /exchange requests, myUris reads the uris datum the IM host
 * stores for the local user, and stream plus diff build snapshots for changeOldLocalAvStreams.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.proxy.ReConnectTool;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import mediaserver.MediaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reconnect: network change, heartbeat, IM reconnect, and ReConnectTool's diff rule; remote events on a rejoin. */
public class ReconnectTest extends MediaTestBase {

    /**
     * RongRTCCapture is reached through getInstance, so capture started by one test's publish
     * would otherwise carry over into the next test.
     */
    @After
    public void stopCapture() {
        RongRTCCapture.getInstance().stopCameraCapture();
    }

    @Test
    public void networkChangeInARoomRestartsIce() throws Exception {
        publishDefault(join("net"));
        // ICE username fragment of the newest offer before the outage; only an ICE restart
        // produces a different one, which the last assertion checks.
        String ufrag = ufrag(lastExchange(0));
        // Request count before the outage; the no-network check and the search for the new
        // exchange both start from this index.
        int sent = mediaServer.getRequests().size();
        Application app = RuntimeEnvironment.getApplication();
        // CenterManager registered its receiver with the first test's Application only (the
        // singleton outlives it), so this Application gets one the same way.
        app.registerReceiver(new NetworkConnectChangedReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);

        // A null active network is the no-connection case, and no exchange may be sent for it.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("no network, no exchange", sent, mediaServer.getRequests().size());

        // A connected Wi-Fi network reports the network back, and that must lead to a fresh offer.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final int from = sent;
        waitUntil(new Check() {
            public boolean ok() {
                return lastExchange(from) != null;
            }
        });
        assertNotEquals(ufrag, ufrag(lastExchange(from)));
    }

    @Test
    public void reconnectTheServerKeepsRefusingGivesUpAndFreesTheQueue() throws Exception {
        RongRTCRoom room = join("refused");
        publishDefault(room);
        String token = RongMediaSignalClient.getInstance().getRtcToken();
        // without a token the media server answers every exchange with 41005
        RongMediaSignalClient.getInstance().setRtcToken("");
        try {
            int from = mediaServer.getRequests().size();
            // Going to NONE and back to WIFI starts the reconnect on the pub/sub client directly,
            // without a broadcast.
            RongRTCPubSubClient.getInstance().onNetStateChanged(NetState.NONE);
            RongRTCPubSubClient.getInstance().onNetStateChanged(NetState.WIFI);
            Result<Void> unpublished = new Result<>();
            // The unpublish queues behind the reconnect and only gets its header-missing error
            // once the retries give up, which shows the queue was released rather than left stuck.
            room.getLocalUser().unpublishDefaultAVStream(ui(unpublished));
            assertEquals(RTCErrorCode.RongRTCCodeHeaderMissing, waitFor(unpublished).error);
            // Counted from from: four failed exchanges plus the unpublish request make five.
            assertEquals("four reconnect attempts, then the unpublish", 5, mediaServer.getRequests().size() - from);
        } finally {
            // The signal client is a singleton, so the token is put back even when an assertion
            // fails, or later tests would meet the same refusals.
            RongMediaSignalClient.getInstance().setRtcToken(token);
        }
    }

    @Test
    public void pingAnsweredNotInRoomRejoinsAndRepublishes() throws Exception {
        publishDefault(join("ping"));
        final int sent = mediaServer.getRequests().size();
        // Removes the local user on the IM host only, so the library still believes it is in the
        // room.
        IMServer.getInstance().drop(ME, "ping");
        // the next ping, at most 10 s away, hears "not in room"
        waitLong(25000, new Check() {
            public boolean ok() {
                // Holds once the library has rejoined the IM room, sent a new exchange and stored
                // its two resources (video and audio) in its uris datum again.
                return IMServer.getInstance().isMember(ME, "ping") && lastExchange(sent) != null && myUris("ping") == 2;
            }
        });
        assertTrue(CenterManager.getInstance().isInRoom());
    }

    @Test
    public void fourFailedPingsWithoutAutoReconnectLeaveTheRoom() throws Exception {
        // The built config is discarded, so the test relies on build itself applying the disabled
        // auto reconnect to the next join.
        new RongRTCConfig.Builder().enableAutoReconnect(false).build();
        final Result<RongRTCRoom> joined = new Result<>();
        long start = System.currentTimeMillis();
        RongRTCEngine.getInstance().joinRoom("lost", new cn.rongcloud.rtc.callback.JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(RongRTCRoom room) {
                // runs on the IM thread before the first ping is answered: every ping fails
                IMServer.getInstance().drop(ME, "lost");
                joined.ok(room);
            }

            @Override
            protected void onUiFailed(RTCErrorCode code) {
                joined.fail(code);
            }
        });
        // Registered after the join returns, so the later leaveRoom event lands in heard.
        await(joined).registerEventsListener(events());
        // Allows 45 s because four pings about 10 s apart must fail before the room is left.
        waitLong(45000, new Check() {
            public boolean ok() {
                return heard.contains("leaveRoom");
            }
        });
        assertTrue("pings at 0, 10, 20 and 30 s", System.currentTimeMillis() - start > 25000);
        // The room reference is cleared after the leaveRoom event, so it is polled rather than
        // checked at once.
        waitUntil(new Check() {
            public boolean ok() {
                return CenterManager.getInstance().getRongRTCRoom() == null;
            }
        });
        assertFalse(CenterManager.getInstance().isInRoom());
    }

    @Test
    public void firstPingAfterAnOutageRunsEveryRecoveryStepTheSnapshotCallsFor() throws Exception {
        publishDefault(join("gap"));
        // Live state of the published video, copied into the snapshot so that the camera video
        // entry matches and only presence differs.
        ResourceState video = CenterManager.getInstance().getLocalUser().getLocalAVStreams().get(0).getResourceState();
        // the camera's audio is missing and a screen stream is gone: need_Publish, then need_unPublish
        CenterManager.getInstance().changeOldLocalAvStreams(Arrays.asList(stream(MediaType.VIDEO, "RongCloudRTC", video),
                stream(MediaType.VIDEO, "screen", ResourceState.NORMAL)));
        // Messages already sent; the recovery checks look only past this index.
        final int sent = sentByMe().size();
        final long start = System.currentTimeMillis();
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        // a ping fails while IM is away, the first one after it comes back succeeds
        waitLong(12000, () -> System.currentTimeMillis() - start > 10500);
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
        // Both recovery messages must appear among those sent after the outage: a publish for the
        // missing audio and an unpublish for the stale screen stream.
        waitLong(15000, () -> sentByMe().subList(sent, sentByMe().size()).contains("RCRTC:PublishResource"));
        waitUntil(() -> sentByMe().subList(sent, sentByMe().size()).contains("RCRTC:UnpublishResource"));
    }

    @Test
    public void imReconnectInARoomReportsMembersWhoLeftMeanwhile() throws Exception {
        RongRTCRoom room = join("im");
        IMServer.getInstance().join("bob", "im");
        awaitHeard("joined bob");
        // Bob leaves while the local IM connection is down, so no leave event can arrive; only the
        // comparison of members after the reconnect can report him gone.
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        IMServer.getInstance().drop("bob", "im");
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
        awaitHeard("left bob");
        assertNull(room.getRemoteUser("bob"));
    }

    @Test
    public void imReconnectReportsStreamsListedForAMemberWhoHadNone() throws Exception {
        RongRTCRoom room = join("im");
        IMServer.getInstance().join("bob", "im");
        awaitHeard("joined bob");
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.NETWORK_UNAVAILABLE);
        // Bob's uris change during the outage without any publish message, so the reconnect
        // comparison alone must report his two streams.
        IMServer.getInstance().putUris("bob", "im", urisOf("im", "bob", "RongCloudRTC"), null, null);
        RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
        awaitHeard("publish bob 2");
        List<RongRTCAVInputStream> streams = room.getRemoteUser("bob").getRemoteAVStreams();
        final RongRTCVideoView view = RongRTCEngine.getInstance().createVideoView(RuntimeEnvironment.getApplication());
        // Only the video stream gets the view, so frames counted on it show that media actually
        // flows after the late discovery.
        for (RongRTCAVInputStream stream : streams) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                stream.setRongRTCVideoView(view);
            }
        }
        Result<Void> subscribed = new Result<>();
        room.subscribeAvStream(streams, ui(subscribed));
        await(subscribed);
        assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, streams.get(0).getAVInputStreamState());
        assertEquals(RongRTCAVInputStreamState.SUBSCRIBED, streams.get(1).getAVInputStreamState());
        waitUntil(new Check() {
            public boolean ok() {
                return view.getFrameCount() > 0;
            }
        });
    }

    @Test
    public void differStreamTagsWhatChangedSinceTheSnapshot() throws Exception {
        join("diff");
        List<RongRTCAVOutputStream> mine = CenterManager.getInstance().getLocalUser().getLocalAVStreams();
        ResourceState now = mine.get(0).getResourceState();
        // The opposite of the live state, so changed differs from the live video only in its
        // resource state.
        ResourceState other = now == ResourceState.NORMAL ? ResourceState.DISABLED : ResourceState.NORMAL;
        RongRTCAVOutputStream video = stream(MediaType.VIDEO, "RongCloudRTC", now);
        RongRTCAVOutputStream audio = stream(MediaType.AUDIO, "RongCloudRTC", mine.get(1).getResourceState());
        RongRTCAVOutputStream changed = stream(MediaType.VIDEO, "RongCloudRTC", other);
        RongRTCAVOutputStream gone = stream(MediaType.VIDEO, "screen", ResourceState.NORMAL);

        // Each call replaces the snapshot and compares it with the live camera video and audio.
        // Identical gives nothing, missing audio gives need_Publish, an extra screen stream gives
        // need_unPublish, a different state gives need_modify_Resource, and the last case gives
        // all three in that order.
        assertEquals(Collections.emptyList(), diff(video, audio));
        assertEquals(Arrays.asList("need_Publish"), diff(video));
        assertEquals(Arrays.asList("need_unPublish"), diff(video, audio, gone));
        assertEquals(Arrays.asList("need_modify_Resource"), diff(changed, audio));
        assertEquals(Arrays.asList("need_Publish", "need_unPublish", "need_modify_Resource"), diff(changed, gone));
    }

    private List<String> diff(RongRTCAVOutputStream... snapshot) {
        CenterManager.getInstance().changeOldLocalAvStreams(Arrays.asList(snapshot));
        return ReConnectTool.differStream();
    }

    /**
     * Builds a snapshot entry whose media id comes from the tag; for example, tag "screen" gives
     * "snapshot_screen".
     */
    private static RongRTCAVOutputStream stream(MediaType type, String tag, ResourceState state) {
        RongRTCAVOutputStream s = new RongRTCAVOutputStream();
        s.setMediaType(type);
        s.setTag(tag);
        s.setMediaId("snapshot_" + tag);
        s.setResourceState(state);
        return s;
    }

    /** The last /exchange request at index from or later, or null. */
    private static MediaServer.Received lastExchange(int from) {
        List<MediaServer.Received> all = mediaServer.getRequests();
        // Scans backward so the newest match wins; from bounds the search, and when from equals
        // the list size the result is null at once.
        for (int i = all.size() - 1; i >= from; i--) {
            if ("/exchange".equals(all.get(i).path)) {
                return all.get(i);
            }
        }
        return null;
    }

    private static String ufrag(MediaServer.Received exchange) throws Exception {
        // The request body is JSON whose sdp object carries the SDP text in its own sdp field.
        String sdp = new JSONObject(exchange.body).getJSONObject("sdp").getString("sdp");
        Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(sdp);
        // Fails the test if the offer has no ICE username fragment.
        assertTrue(m.find());
        return m.group(1);
    }

    /** How many resources the local user's stored uris datum in roomId lists (-1 if none). */
    private static int myUris(String roomId) {
        for (RTCUser user : IMServer.getInstance().members(roomId)) {
            // Members without data are treated as having no uris.
            String uris = user.getData() == null ? null : user.getData().get("uris");
            if (ME.equals(user.getUid()) && uris != null) {
                try {
                    // For data shaped like urisOf, with a video and an audio entry, this is 2.
                    return new JSONArray(uris).length();
                } catch (Exception e) {
                    // An entry that is not a JSON array also gives -1, the same as a missing one.
                    return -1;
                }
            }
        }
        return -1;
    }

    /** waitUntil for heartbeat paths that take longer than its 10 s. */
    private static void waitLong(long ms, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms, draining the IM host and the main looper between checks, and fails
        // with an assertion once ms have passed.
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(50);
        }
    }
}
