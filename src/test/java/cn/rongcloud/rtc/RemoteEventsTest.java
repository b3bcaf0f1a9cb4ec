/*
 * Checks how room activity on the IM host becomes listener events and room state: members join,
 * publish, modify, unpublish, send custom messages, leave and go offline. It also covers messages
 * that arrive while a join is still pending, and the reconciliation diffUsers runs against a
 * member list from the server. Events are compared as the text lines the base class listener
 * records in heard.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;
import io.rong.imlib.model.RawContent;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Remote room events. */
public class RemoteEventsTest extends RtcTestBase {

    @Test
    public void remoteMembersEventsReachTheListener() throws Exception {
        RongRTCRoom room = join("r1");
        IMServer server = IMServer.getInstance();
        server.join("bob", "r1");
        awaitHeard("joined bob");
        String uris = urisOf("r1", "bob", "RongCloudRTC");
        // Storing the uris and sending PublishResource together makes the room create bob's two
        // remote streams.
        server.putUris("bob", "r1", uris, "RCRTC:PublishResource", "{\"uris\":" + uris + "}");
        awaitHeard("publish bob 2");
        assertEquals(2, room.getRemoteUser("bob").getRemoteAVStreams().size());

        // Every state goes from 0 to 1, which is heard as the audio muted and the video disabled.
        server.send("r1", "bob", "RCRTC:ModifyResource", "{\"uris\":" + uris.replace("\"state\":0", "\"state\":1") + "}");
        awaitHeard("audioMute bob true");
        awaitHeard("videoEnabled bob false");

        server.send("r1", "bob", "RCRTC:UnpublishResource", "{\"uris\":" + uris + "}");
        awaitHeard("unpublish bob 2");
        assertTrue(room.getRemoteUser("bob").getRemoteAVStreams().isEmpty());

        server.send("r1", "bob", "Test:Custom", "{}");
        awaitHeard("message Test:Custom");

        server.leave("bob", "r1");
        awaitHeard("left bob");
        assertNull(room.getRemoteUser("bob"));

        server.join("carol", "r1");
        awaitHeard("joined carol");
        // A RoomUserState entry with state 2 is heard as carol going offline, and it removes her
        // from the room.
        server.send("r1", "carol", "RCRTC:RoomUserState", "{\"users\":[{\"userId\":\"carol\",\"state\":2}]}");
        awaitHeard("offline carol");
        assertNull(room.getRemoteUser("carol"));
    }

    @Test
    public void messagesBeforeTheJoinCompletesAreReplayedForThatRoomOnly() throws Exception {
        // Registered on CenterManager because no room exists yet to register on.
        CenterManager.getInstance().registerEventsListener(events());
        // Hold the IM host's thread so the join cannot complete yet.
        final CountDownLatch hold = new CountDownLatch(1);
        IMLibRTCClient.getInstance().getRTCToken("r1", 0, 0, new RongIMClient.ResultCallback<String>() {
            public void onSuccess(String s) {
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }

            public void onError(RongIMClient.ErrorCode e) {
            }
        });
        Result<RongRTCRoom> joined = new Result<>();
        RongRTCEngine.getInstance().joinRoom("r1", joinCallback(joined));
        // Both arrive before the join finishes; the r1 message must be kept for later and the r2
        // one dropped.
        CenterManager.getInstance().onReceivedMessage(new Message("r1", "bob", "Test:Early", new RawContent(new byte[0])));
        CenterManager.getInstance().onReceivedMessage(new Message("r2", "bob", "Test:Other", new RawContent(new byte[0])));
        // Only the main looper runs here, not the IM host, so the held thread stays blocked and
        // the join stays pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());

        hold.countDown();
        await(joined);
        idle();
        // Exactly one line shows that the r1 message was replayed and the r2 message was not.
        assertEquals(Collections.singletonList("message Test:Early"), heard);
    }

    @Test
    public void diffUsersBringsTheMembersInLineWithTheServer() throws Exception {
        RongRTCRoom room = join("r1");
        memberPublishes(room, "bob");
        heard.clear();
        RTCUser carol = new RTCUser("carol", Collections.singletonMap("uris", urisOf("r1", "carol", "RongCloudRTC")));
        RTCUser me = new RTCUser(ME, Collections.singletonMap("uris", urisOf("r1", ME, "RongCloudRTC")));

        // A member list for a different room must change nothing.
        CenterManager.getInstance().diffUsers("r2", Arrays.asList(carol, me));
        assertTrue(heard.isEmpty());
        assertNotNull(room.getRemoteUser("bob"));

        // For r1, bob is missing from the list and is reported left before carol's publish. The
        // local user's own entry never becomes a remote user.
        CenterManager.getInstance().diffUsers("r1", Arrays.asList(carol, me));
        assertEquals(Arrays.asList("left bob", "publish carol 2"), heard);
        assertNull(room.getRemoteUser("bob"));
        assertEquals(2, room.getRemoteUser("carol").getRemoteAVStreams().size());
        assertNull(room.getRemoteUser(ME));
        assertFalse(room.getRemoteUsers().containsKey(ME));
    }
}
