/*
 * Models a remote participant in an RTC session as a list of input streams, deduplicated by media
 * type plus media id. Streams usually arrive through parseRemoteUsers, which turns a JSON array
 * from the media server into streams and feeds each one to addAVStream. Subscribe, unsubscribe and
 * the normal/tiny switches first check the IM connection; when the network is unavailable they
 * report an error to a non-null callback and never reach the pub/sub client. The stream list is
 * shared state: getRemoteAVStreams hands it out directly, and the switch methods change its video
 * streams before resubscribing the whole list.
 */
package cn.rongcloud.rtc.user;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远端用户
 */
public class RongRTCRemoteUser extends RongRTCUser {
    private static final String TAG = "RongRTCRemoteUser";
    /**
     * The three-argument constructor stores the caller's list itself rather than this one, so
     * later adds and removes also change the caller's list.
     */
    private List<RongRTCAVInputStream> remoteAVStreams = new ArrayList<>();

    public RongRTCRemoteUser(String userId, String userName) {
        super(userId, userName);
    }

    public RongRTCRemoteUser(String userId, String name, List<RongRTCAVInputStream> streams) {
        super(userId, name);
        this.remoteAVStreams = streams;
    }

    public void addAVStream(RongRTCAVInputStream stream) {
        // A stream with a null or empty tag records this user id in CenterManager's
        // version2UserIDs map with an empty value, even when the stream turns out to be a
        // duplicate and is not added.
        if (TextUtils.isEmpty(stream.getTag())) {
            CenterManager.getInstance().version2UserIDs.put(getUserId(), "");
            FinLog.d(TAG,"2.0 version's user :: "+getUserId());
        }
        // Duplicates are judged by containsAVInputStream, so a second VIDEO stream with the same
        // media id is dropped even if its tag or URL differs.
        if (!containsAVInputStream(stream)) {
            remoteAVStreams.add(stream);
        }
    }

    public void removeAVStream(RongRTCAVInputStream stream) {
        // Removal is attempted only when a stream with the same type and media id is already
        // present.
        if (containsAVInputStream(stream)) {
            remoteAVStreams.remove(stream);
        }
    }

    public boolean containsAVInputStream(RongRTCAVInputStream stream) {
        if (remoteAVStreams != null) {
            for (RongRTCAVInputStream avInputStream : remoteAVStreams) {
                // Only media type and media id are compared; tag and URL play no part here, unlike
                // getInputStream(MediaResourceInfo).
                if (avInputStream.getMediaType() == stream.getMediaType() && avInputStream.getMediaId().equals(stream.getMediaId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void subscribeAVStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        RongRTCPubSubClient.getInstance().subscribeResources(streams, callBack);
    }

    /**
     * Alternate spelling of subscribeAVStream: after its own connection check it delegates there,
     * where the check runs again.
     */
    public void subscribeAvStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        subscribeAVStream(streams, callBack);
    }

    public void unsubscribeAVStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        RongRTCPubSubClient.getInstance().unSubscribeResources(streams, callBack);
    }

    /**
     * Alternate spelling of unsubscribeAVStream, delegating after the same connection check.
     */
    public void unSubscribeAVStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        unsubscribeAVStream(streams, callBack);
    }

    /**
     * Sets every video stream's simulcast value to "1" and resubscribes all streams of this user,
     * audio included, as one request.
     */
    public void exchangeStreamToNormalStream(RongRTCResultUICallBack callBack) {
        FinLog.e(TAG, "exchangeStreamToNormalStream, userId = " + getUserId());
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        // Streams are changed in place, so the new simulcast value stays on them for later
        // subscribe calls until a switch method changes it again.
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                stream.setSimulcast("1");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, callBack);
    }

    public void exchangeStreamToTinyStream(RongRTCResultUICallBack callBack) {
        FinLog.e(TAG, "exchangeStreamToTinyStream, userId = " + getUserId());
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }
        //将小流属性添加到订阅，请求切换小流
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                // The tiny-stream value "2" replaces the "1" set by exchangeStreamToNormalStream;
                // audio streams are left untouched.
                stream.setSimulcast("2");
            }
        }
        RongRTCPubSubClient.getInstance().subscribeResources(remoteAVStreams, callBack);
    }

    public List<RongRTCAVInputStream> getRemoteAVStreams() {
        // Returns the live list, not a copy; callers that change it change this user's streams.
        return remoteAVStreams;
    }

    public RongRTCAVInputStream getInputStream(String mediaUrl) {
        // A null or empty URL returns null at once; otherwise the first stream whose URL equals it
        // is returned.
        if (remoteAVStreams != null && !TextUtils.isEmpty(mediaUrl)) {
            for (RongRTCAVInputStream stream : remoteAVStreams) {
                if (mediaUrl.equals(stream.getMediaUrl())) {
                    return stream;
                }
            }
        }
        return null;
    }

    public RongRTCAVInputStream getInputStream(MediaResourceInfo resourceInfo) {
        if (resourceInfo == null) return null;
        RongRTCAVInputStream result = null;
        if (remoteAVStreams != null) {
            Iterator<RongRTCAVInputStream> iterator = remoteAVStreams.iterator();
            while (iterator.hasNext()) {
                RongRTCAVInputStream stream = iterator.next();
                // A match needs stream id, media type and tag all equal; a server resource with
                // the same id but a different tag yields null.
                if (stream.getMediaId().equals(resourceInfo.getStreamId())
                        && stream.getMediaType().equals(resourceInfo.getType())
                        && stream.getTag().equals(resourceInfo.getTag())) {
                    result = stream;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void release() {
        // Each stream is released, but the list keeps them; clearAVInputStreams must be called
        // separately to empty it.
        for (RongRTCAVInputStream stream : remoteAVStreams) {
            stream.release();
        }
    }

    public void clearAVInputStreams() {
        if (remoteAVStreams != null) {
            remoteAVStreams.clear();
        }
    }

    @Override
    public boolean equals(Object obj) {
        // When the parent's equality fails, two remote users still count as equal if their user
        // ids match, with null ids equal to each other.
        boolean isSame = super.equals(obj);
        if (!isSame && obj instanceof RongRTCRemoteUser) {
            isSame = TextUtils.equals(this.getUserId(), ((RongRTCRemoteUser) obj).getUserId());
        }
        return isSame;
    }

    public static RongRTCRemoteUser parseRemoteUsers(String userId, String mediaServerMsg) {
        // The user is always created with a null name; a null or empty message yields a user with
        // no streams.
        RongRTCRemoteUser remoteUser = new RongRTCRemoteUser(userId,null);
        if (!TextUtils.isEmpty(mediaServerMsg)) {
            try {
                JSONArray json_resources = new JSONArray(mediaServerMsg);
                for (int i = 0; i < json_resources.length(); i++) {
                    // Each element must carry msid, mediaType, uri and state, or a JSONException
                    // ends parsing; tag is optional and defaults to an empty string.
                    JSONObject object = (JSONObject) json_resources.get(i);
                    String mediaId = object.getString("msid");
                    int type = object.getInt("mediaType");
                    String uri = object.getString("uri");
                    String tag = "";
                    if (object.has("tag")) {
                        tag = object.getString("tag");
                    }
                    int state = object.getInt("state");
                    ResourceState resourceState = ResourceState.valueOf(state);
                    MediaType mediaType = MediaType.getMediaType(type);
                    //丢弃 application 类型的流
                    if (mediaType != MediaType.APPLICATION) {
                        remoteUser.addAVStream(new RongRTCAVInputStream(mediaId, mediaType, uri,
                                tag, userId, resourceState));
                    }
                }
            } catch (JSONException e) {
                // Streams parsed before the failing element remain on the returned user; the
                // exception is only printed.
                e.printStackTrace();
            }
        }
        return remoteUser;
    }
}
