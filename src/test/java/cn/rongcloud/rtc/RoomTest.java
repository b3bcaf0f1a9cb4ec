package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMServer;

import org.junit.Test;

/** J2 join a room, J3 quit a room. */
public class RoomTest extends RtcTestBase {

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
    public void quitLeavesTheImRoomAndTheMediaServer() throws Exception {
        join("r1");
        Result<Void> quit = new Result<>();
        RongRTCEngine.getInstance().quitRoom("r1", ui(quit));
        await(quit);
        idle();

        assertFalse(IMServer.getInstance().isMember(ME, "r1"));
        assertEquals("/exit", mediaServer.getRequests().get(mediaServer.getRequests().size() - 1).path);
        assertEquals(null, CenterManager.getInstance().getRongRTCRoom());
        assertFalse(CenterManager.getInstance().isInRoom());
    }
}
