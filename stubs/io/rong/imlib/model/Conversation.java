// Stand-in for the IM SDK's conversation types; the stand-in carries RTC room messages only.
package io.rong.imlib.model;

public class Conversation {

    /**
     * Only RTC_ROOM exists here; the SDK's ConversationType also has PRIVATE, GROUP, CHATROOM and
     * more.
     */
    public enum ConversationType {
        RTC_ROOM
    }
}
