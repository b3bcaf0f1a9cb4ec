/*
 * Converts a resource between a local output stream and its JSON form, in both directions. Both
 * resource message encoding and decoding go through this class. Only the state can change after
 * construction.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One published resource as it travels in the "uris" datum, the resource messages and the media
 * server's publishList: {@code {msid, mediaType (0 audio, 1 video, 2 application), uri, tag,
 * state (0 normal, 1 disabled)}}.
 */
public class MediaResourceInfo {

    private String streamId;
    private MediaType type;
    private String uri;
    private String tag;
    private ResourceState resourceState;

    public MediaResourceInfo(RongRTCAVOutputStream stream) {
        streamId = stream.getMediaId();
        type = stream.getMediaType();
        uri = stream.getMediaUrl();
        tag = stream.getTag();
        resourceState = stream.getResourceState();
    }

    public MediaResourceInfo(JSONObject json) throws JSONException {
        // mediaType is the one required key: getInt throws JSONException when it is missing. msid,
        // uri and tag default to an empty string, and state defaults to 0.
        streamId = json.optString("msid");
        type = MediaType.getMediaType(json.getInt("mediaType"));
        uri = json.optString("uri");
        tag = json.optString("tag");
        resourceState = ResourceState.valueOf(json.optInt("state"));
    }

    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("msid", streamId);
            // Numeric values are written, so the JSON round-trips through the JSON constructor.
            // For example, a disabled video stream becomes mediaType 1 with state 1.
            json.put("mediaType", type.getValue());
            // A null uri or tag removes the key, because org.json's put drops a key whose value is
            // null. Reading it back then gives an empty string.
            json.put("uri", uri);
            json.put("tag", tag);
            json.put("state", resourceState.getValue());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String getStreamId() {
        return streamId;
    }

    public MediaType getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getTag() {
        return tag;
    }

    public ResourceState getResourceState() {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState) {
        this.resourceState = resourceState;
    }

    @Override
    public String toString() {
        return getJsonObject().toString();
    }
}
