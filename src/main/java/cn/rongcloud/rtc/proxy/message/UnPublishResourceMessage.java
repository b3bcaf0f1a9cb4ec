/*
 * Message tagged RCRTC:UnpublishResource that tells a room which media resources a member stopped
 * publishing; it is built from a resource list or from encoded bytes, both handed to
 * ResourceMessage, and read back through getUnPublishResource.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * Tells the room the resources a member unpublished.
 */
@MessageTag("RCRTC:UnpublishResource")
public class UnPublishResourceMessage extends ResourceMessage {

    public UnPublishResourceMessage(List<MediaResourceInfo> resources) {
        super(resources);
    }

    public UnPublishResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getUnPublishResource() {
        return resources;
    }
}
