/*
 * Decodes the IM server's notice about room members into UserState entries, and can encode them
 * back in the same shape. There is only a byte constructor, so a message is always built from
 * received data.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IM server tells a room that members joined, left or went offline:
 * {@code {"users":[{"userId":..., "state":0 join|1 left|2 offline}, ...]}}.
 */
@MessageTag("RCRTC:RoomUserState")
public class RoomUserStateMessage extends MessageContent {

    private static final String TAG = "RoomUserStateMessage";

    private final List<UserState> userStates = new ArrayList<>();

    public RoomUserStateMessage(byte[] data) {
        try {
            JSONArray users = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                // The state number indexes State in declaration order. encode writes ordinal()
                // back, so reordering the enum would change the numbers on the wire.
                userStates.add(new UserState(user.getString("userId"), UserState.State.values()[user.getInt("state")]));
            }
        } catch (JSONException e) {
            // A malformed entry stops parsing. Entries before it stay in the list, and the error
            // is only logged.
            FinLog.e(TAG, "decode error: " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONArray users = new JSONArray();
        try {
            for (UserState userState : userStates) {
                users.put(new JSONObject().put("userId", userState.getUserId()).put("state", userState.getState().ordinal()));
            }
            return new JSONObject().put("users", users).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the message's own list rather than a copy.
     */
    public List<UserState> getUserStates() {
        return userStates;
    }
}
