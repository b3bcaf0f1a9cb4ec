// Stand-in for the IM SDK's message: a room (target), its sender, object name and decoded body.
package io.rong.imlib.model;

/**
 * Carries only room, sender, object name and body; the SDK's Message also has a message id, sent
 * time and conversation type.
 */
public class Message {

    private final String targetId;
    private final String senderUserId;
    private final String objectName;
    private final MessageContent content;

    public Message(String targetId, String senderUserId, String objectName, MessageContent content) {
        this.targetId = targetId;
        this.senderUserId = senderUserId;
        this.objectName = objectName;
        this.content = content;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getObjectName() {
        return objectName;
    }

    public MessageContent getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Message{" + objectName + " from " + senderUserId + " to " + targetId + "}";
    }
}
