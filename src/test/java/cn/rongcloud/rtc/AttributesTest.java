/*
 * Checks that room attributes and the local user's attributes are stored, read back and deleted
 * independently. It also checks that the one write carrying a message sends it. Helpers wrap each
 * async call in a Result and block on await. The test joins r1, writes two room keys and one user
 * key, and reads them with and without a key filter. It then deletes color from the room and from
 * the user in turn, checking after each step that the other side is untouched.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.user.RongRTCLocalUser;

import io.rong.imlib.IMServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Room and user attributes. */
public class AttributesTest extends RtcTestBase {

    private static final List<String> COLOR = Collections.singletonList("color");

    /**
     * The tests pass null here to read every room attribute, and a list to read only those keys.
     */
    private Map<String, String> roomAttributes(RongRTCRoom room, List<String> keys) throws InterruptedException {
        Result<Map<String, String>> r = new Result<>();
        room.getRoomAttributes(keys, data(r));
        return await(r);
    }

    private Map<String, String> userAttributes(RongRTCLocalUser user) throws InterruptedException {
        final Result<Map<String, String>> r = new Result<>();
        // An anonymous RongRTCUsersResultCallBack completes r with the data or the error code.
        user.getAttributes(Arrays.asList("color", "size"), new RongRTCUsersResultCallBack<Map<String, String>>() {
            public void onSuccess(Map<String, String> data) {
                r.ok(data);
            }

            public void onFailed(RTCErrorCode errorCode) {
                r.fail(errorCode);
            }
        });
        return await(r);
    }

    /**
     * Builds a map from alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void attributesAreReadBackAndDeletedApartForRoomAndUser() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCLocalUser me = room.getLocalUser();
        // All three writes are issued before any await, and each Result collects its own
        // completion.
        Result<Void> a = new Result<>(), b = new Result<>(), c = new Result<>();
        room.setRoomAttributeValue("color", "red", new RoomTest.Note(), plain(a));
        room.setRoomAttributeValue("size", "L", null, plain(b));
        me.setAttributeValue("color", "blue", null, plain(c));
        await(a);
        await(b);
        await(c);

        assertEquals(map("color", "red"), roomAttributes(room, COLOR));
        assertEquals(map("color", "red", "size", "L"), roomAttributes(room, null));
        assertEquals(map("color", "blue"), userAttributes(me));
        // Only the first write carried a message, so this user sent exactly one message, of type
        // Test:Note.
        assertEquals(Collections.singletonList("Test:Note"), sentByMe());

        Result<Void> d = new Result<>(), e = new Result<>();
        // Deleting the room's color must leave the user's attribute of the same name untouched, as
        // the next checks show.
        room.deleteRoomAttributes(COLOR, null, plain(d));
        await(d);
        assertEquals(map("size", "L"), roomAttributes(room, null));
        assertEquals(map("color", "blue"), userAttributes(me));

        me.deleteAttributes(COLOR, null, plain(e));
        await(e);
        assertTrue(userAttributes(me).isEmpty());
        // A server-side check: after both deletions, only the room's size remains in what IMServer
        // holds for r1.
        assertEquals(map("size", "L"), IMServer.getInstance().getOuterData("r1", ME, 1, null));
    }
}
