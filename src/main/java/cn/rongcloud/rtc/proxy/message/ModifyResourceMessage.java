/*
 * Carries the resources whose state changed, under the RCRTC:ModifyResource tag. The list
 * constructor builds an outgoing message and the byte constructor decodes an incoming one, both
 * through ResourceMessage.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import io.rong.imlib.MessageTag;

import java.util.List;

/**
 * Tells the room the resources a member changed the state of.
 */
@MessageTag("RCRTC:ModifyResource")
public class ModifyResourceMessage extends ResourceMessage {

    public ModifyResourceMessage(List<MediaResourceInfo> resources) {
        super(resources);
    }

    public ModifyResourceMessage(byte[] data) {
        super(data);
    }

    public List<MediaResourceInfo> getModifyResource() {
        return resources;
    }
}
