/*
 * Covers the room lifecycle through the public engine: joining with and without a room config, and
 * refusing bad ids, a missing IM connection, a second join and a navigation without a media
 * server. It also covers clearing streams the server still lists for the local user, quitting, and
 * sending a room message of the app's own type. Each test checks the IM host's and the media
 * server's records as well as the returned room.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMServer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import org.junit.Test;

import java.util.List;

/** Join a room, quit a room, room message. */
public class RoomTest extends RtcTestBase {

    /** A message body of the app's own kind. */
    @MessageTag("Test:Note")
    public static class Note extends MessageContent {
        /**
         * Fixed JSON body, compared byte for byte with what the IM host stored.
         */
        @Override
        public byte[] encode() {
            return "{\"text\":\"hi\"}".getBytes();
        }
    }

    @Test
    public void joinHandsTheRoomWithTheMembersAlreadyThere() throws Exception {
        String uris = urisOf("r1", "bob", "RongCloudRTC");
        IMServer.getInstance().join("bob", "r1");
        IMServer.getInstance().putUris("bob", "r1", uris, null, null);

        RongRTCRoom room = join("r1");

        assertEquals("r1", room.getRoomId());
        assertEquals(2, room.getRemoteUser("bob").getRemoteAVStreams().size());
        assertTrue(IMServer.getInstance().isMember(ME, "r1"));
    }

    @Test
    public void joinWithoutARoomConfigUsesTheDefaultOne() throws Exception {
        Result<RongRTCRoom> joined = new Result<>();
        RongRTCEngine.getInstance().joinRoom("r1", null, joinCallback(joined));
        assertEquals("r1", await(joined).getRoomId());
        assertTrue(IMServer.getInstance().isMember(ME, "r1"));
    }

    /**
     * Returns the code the join reported, or null if the join succeeded, so a success fails the
     * caller's comparison.
     */
    private RTCErrorCode joinError(String roomId) throws InterruptedException {
        Result<RongRTCRoom> r = new Result<>();
        RongRTCEngine.getInstance().joinRoom(roomId, joinCallback(r));
        return (RTCErrorCode) waitFor(r).error;
    }

    @Test
    public void joinRejectsBadRoomIdsNoImAndASecondJoin() throws Exception {
        // Sixty-four 'a' characters; with one more appended the id is too long.
        String id64 = new String(new char[64]).replace('\0', 'a');
        // The bad ids are: empty, 65 characters, one with a space, one with a slash, and one with
        // non-ASCII characters.
        for (String bad : new String[]{"", id64 + "a", "r 1", "r/1", "房间"}) {
            assertEquals(bad, RTCErrorCode.RongRTCCodeParameterError, joinError(bad));
        }
        RongIMClient.getInstance().setConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
        idle();
        assertEquals(RTCErrorCode.RongRTCCodeSignalServerNotConnect, joinError("r1"));
        RongIMClient.getInstance().setConnectionStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        idle();
        // A join refused for lack of an IM connection must not leave the user in the IM room.
        assertFalse(IMServer.getInstance().isMember(ME, "r1"));

        // A 64-character id of letters, digits and - _ + = is accepted: the 8-character prefix
        // plus 56 'a's.
        join("A-z_0+9=" + id64.substring(8));
        // Already in a room, so any other join is refused as a repeat and does not touch the IM
        // room.
        assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, joinError("r2"));
        assertFalse(IMServer.getInstance().isMember(ME, "r2"));
    }

    @Test
    public void joinWithoutMediaServerOnTheNavigationFails() throws Exception {
        // With no media server URL in the navigation, the join fails after the IM side has joined.
        IMServer.getInstance().setMediaServerUrl(null);
        assertEquals(RTCErrorCode.RongRTCCodeVoIPNotAvailable, joinError("r1"));
        idle();
        assertNull(CenterManager.getInstance().getRongRTCRoom());
        // The IM join itself succeeded (see RongIMSignalWrapper.onJoinRoomSuccess): leave it.
        Result<Void> quit = new Result<>();
        RongRTCEngine.getInstance().quitRoom("r1", ui(quit));
        waitFor(quit);
    }

    @Test
    public void joinUnpublishesStreamsTheServerStillListsForMe() throws Exception {
        // The local user is already listed with two resources from before, as if a previous
        // session had not cleaned up.
        IMServer.getInstance().join(ME, "r1");
        IMServer.getInstance().putUris(ME, "r1", urisOf("r1", ME, "RongCloudRTC"), null, null);

        RongRTCRoom room = join("r1");

        List<Message> sent = IMServer.getInstance().getSentMessages(ME);
        // The first message the local user sends unpublishes both stale resources.
        assertEquals("RCRTC:UnpublishResource", sent.get(0).getObjectName());
        assertEquals(2, ((UnPublishResourceMessage) sent.get(0).getContent()).getUnPublishResource().size());
        for (RTCUser u : IMServer.getInstance().members("r1")) {
            // Every member, the local user included, ends with an empty uris array.
            assertEquals("[]", u.getData().get("uris"));
        }
        // The local user's own stale entry never shows up as a remote user.
        assertTrue(room.getRemoteUsers().isEmpty());
    }

    @Test
    public void quitLeavesTheImRoomAndTheMediaServer() throws Exception {
        join("r1");
        Result<Void> quit = new Result<>();
        RongRTCEngine.getInstance().quitRoom("r1", ui(quit));
        await(quit);
        idle();

        assertFalse(IMServer.getInstance().isMember(ME, "r1"));
        // The exit request is the last one the media server received.
        assertEquals("/exit", mediaServer.getRequests().get(mediaServer.getRequests().size() - 1).path);
        assertEquals(null, CenterManager.getInstance().getRongRTCRoom());
        assertFalse(CenterManager.getInstance().isInRoom());
    }

    @Test
    public void sendMessageGoesToTheRoom() throws Exception {
        RongRTCRoom room = join("r1");
        final Result<Message> sent = new Result<>();
        room.sendMessage("Test:Note", new Note(), new IRongCallback.ISendMessageCallback() {
            public void onSuccess(Message message) {
                sent.ok(message);
            }

            public void onError(Message message, RongIMClient.ErrorCode e) {
                sent.fail(e);
            }
        });
        await(sent);

        Message m = IMServer.getInstance().getSentMessages(ME).get(0);
        assertEquals("r1", m.getTargetId());
        assertEquals("Test:Note", m.getObjectName());
        assertEquals("{\"text\":\"hi\"}", new String(m.getContent().encode()));
    }

    @Test
    public void roomWithoutRemoteUsersOrTheirStreamsIgnoresVideoAndReleases() {
        // Built directly with null arguments; adding video for an unknown user, after release, and
        // for a user without streams must not throw.
        RongRTCRoom room = new RongRTCRoom("r1", null, null, "s1");
        room.addRemoteVideo("bob", "RongCloudRTC", MediaType.VIDEO, null);
        room.release();
        room.addRemoteUser(new RongRTCRemoteUser("bob", "", null));
        room.addRemoteVideo("bob", "RongCloudRTC", MediaType.VIDEO, null);
    }
}
