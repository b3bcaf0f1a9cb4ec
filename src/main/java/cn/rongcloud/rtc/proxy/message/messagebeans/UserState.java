/*
 * An immutable pair of a user id and what happened to that user. RoomUserStateMessage creates one
 * for each entry it decodes.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

/**
 * A member's change of state in a room, as {@code RoomUserStateMessage} carries it.
 */
public class UserState {

    /** In the message: 0 join, 1 left, 2 offline. */
    public enum State {
        /**
         * The order of these constants is the wire format, since the ordinal is the number sent.
         */
        JOIN, LEFT, OFFLINE
    }

    private final String userId;
    private final State state;

    public UserState(String userId, State state) {
        this.userId = userId;
        this.state = state;
    }

    public String getUserId() {
        return userId;
    }

    public State getState() {
        return state;
    }
}
