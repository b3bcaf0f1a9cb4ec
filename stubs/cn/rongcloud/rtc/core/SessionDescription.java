// Stand-in for the media engine: an SDP text with its type.
package cn.rongcloud.rtc.core;

public class SessionDescription {
    public enum Type {
        /**
         * The engine's enum also has PRANSWER.
         */
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
