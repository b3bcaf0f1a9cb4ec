/*
 * A shared JSON codec for the publish, unpublish and modify resource messages. Subclasses add only
 * a message tag and a getter over the common resources list. Outgoing messages copy the list they
 * are given, incoming messages parse it from bytes, and encode writes it back in the same order.
 */
package cn.rongcloud.rtc.proxy.message;

import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the resource messages: {@code {"uris":[resource, ...]}}, each resource as in the "uris"
 * datum.
 */
abstract class ResourceMessage extends MessageContent {

    private static final String TAG = "ResourceMessage";

    final List<MediaResourceInfo> resources = new ArrayList<>();

    ResourceMessage(List<MediaResourceInfo> resources) {
        // A null list gives a message with no resources. The list is copied, so later changes to
        // the caller's list do not reach the message.
        if (resources != null) {
            this.resources.addAll(resources);
        }
    }

    ResourceMessage(byte[] data) {
        try {
            JSONArray array = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("uris");
            for (int i = 0; i < array.length(); i++) {
                resources.add(new MediaResourceInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Malformed data is logged rather than thrown. Resources parsed before the bad entry
            // are kept, so a bad third entry leaves two.
            FinLog.e(TAG, "decode error: " + e.getMessage());
        }
    }

    @Override
    public byte[] encode() {
        JSONArray array = new JSONArray();
        for (MediaResourceInfo resource : resources) {
            array.put(resource.getJsonObject());
        }
        try {
            return new JSONObject().put("uris", array).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // put with a fixed key and an array value cannot fail, so the checked exception is
            // only rethrown as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
