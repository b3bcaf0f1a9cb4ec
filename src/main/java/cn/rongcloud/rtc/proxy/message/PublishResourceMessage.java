/*
 * Carries newly published resources under the RCRTC:PublishResource tag. Outgoing messages are
 * built from a list and incoming ones are decoded from bytes, with ResourceMessage doing the JSON
 * work.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * Tells the room the resources a member published.
 */
@MessageTag("RCRTC:PublishResource")
public class PublishResourceMessage extends ResourceMessage {

    public PublishResourceMessage(List<MediaResourceInfo> resources) {
        super(resources);
    }

    public PublishResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getPublishResource() {
        return resources;
    }
}
