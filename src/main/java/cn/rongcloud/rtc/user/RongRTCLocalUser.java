/*
 * Represents the local user in one room and owns the list of local output streams. The list starts
 * with a default video stream taken from RongRTCCapture.getInstance() and a new audio stream, and
 * the same list object is handed to CenterManager on construction and on release. The non-live
 * publish and unpublish methods stop with a network-unavailable error when the IM client reports
 * NETWORK_UNAVAILABLE. Otherwise they update the list and pass streams with the caller's callback
 * to RongRTCPubSubClient. The attribute methods send or read key/value data for this room through
 * IMLibRTCClient and convert IM error codes to RTCErrorCode. parseOutputStreams turns a JSON array
 * into output streams.
 */
package cn.rongcloud.rtc.user;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.callback.RongRTCUsersResultCallBack;
import cn.rongcloud.rtc.room.RongRTCLiveInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地用户
 */
public class RongRTCLocalUser extends RongRTCUser {
    private final static String TAG = "RongRTCLocalUser";
    /**
     * The getters return this list itself, not a copy, so callers and CenterManager see every
     * change made here.
     */
    private List<RongRTCAVOutputStream> localAvStreams;
    private String roomId;
    /**
     * This comes from RongRTCCapture.getInstance(), so the same object can also be reached outside
     * this user.
     */
    private RongRTCAVOutputStream defaultVideoStream;
    private RongRTCAVOutputStream defaultAudioStream;

    /**
     * 本地用户构造函数
     *
     * @param roomId       房间 id
     * @param userId       用户 id
     * @param extra        扩展信息
     */
    public RongRTCLocalUser(String roomId, String userId, String extra) {
        super(userId, extra);
        this.roomId = roomId;
        localAvStreams = new ArrayList<RongRTCAVOutputStream>();
        //创建默认视频Stream对象
        defaultVideoStream = RongRTCCapture.getInstance();

        //创建默认音频Stream对象
        defaultAudioStream = new RongRTCAVOutputStream(MediaType.AUDIO, "RongCloudRTC");

        // The media type is set to VIDEO on the capture instance, whatever it held before.
        defaultVideoStream.setMediaType(MediaType.VIDEO);
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
        // CenterManager gets the same list object that later publish and unpublish calls change.
        CenterManager.getInstance().changeOldLocalAvStreams(localAvStreams);

    }

    /**
     * 释放所有资源。如果用户不再使用本地资源，需要把资源都释放，不然会占用系统资源
     */
    @Override
    public void release() {
        Log.i(TAG, "release()");
        // Every stream is released, the defaults included. The list is then reset to just the two
        // defaults, which are reused by later publish calls in their released state.
        for (RongRTCAVOutputStream stream: localAvStreams) {
            stream.release();
        }
        localAvStreams.clear();
        localAvStreams.add(defaultVideoStream);
        localAvStreams.add(defaultAudioStream);
        // Hands the reset list to CenterManager again, as the constructor does.
        CenterManager.getInstance().changeOldLocalAvStreams(localAvStreams);
    }

    /**
     * 获取本地资源对象集合
     */
    public List<RongRTCAVOutputStream> getLocalAVStreams() {
        return localAvStreams;
    }

    /**
     * 获取本地资源对象集合
     */
    public List<RongRTCAVOutputStream> getLocalAvStreams() {
        return getLocalAVStreams();
    }

    /**
     * 判断本地资源集合是否包含某一资源
     * @return true 存在
     */
    public boolean contains(RongRTCAVOutputStream stream) {
        // Matches by media id, not by object identity or equals as the publish methods do. The
        // argument's media id must be non-null, or the equals call throws.
        for (RongRTCAVOutputStream outputStream : localAvStreams) {
            String mediaId = outputStream.getMediaId();
            if (stream.getMediaId().equals(mediaId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 发布默认音视频资源
     *
     * @param callBack   回调
     */
    public void publishDefaultAVStream(RongRTCResultUICallBack callBack) {
        // Only NETWORK_UNAVAILABLE stops the call; every other connection status goes ahead. A
        // null callback simply gets no failure report.
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }

        //确保包含默认视频Stream对象
        if (!localAvStreams.contains(defaultVideoStream)) {
            localAvStreams.add(defaultVideoStream);
        }

        //确保包含默认音频Stream对象
        if (!localAvStreams.contains(defaultAudioStream)) {
            localAvStreams.add(defaultAudioStream);
        }

        FinLog.v(TAG, "publishDefaultAVStream()");
        // The whole list is published, including any custom streams added earlier by
        // publishAVStream or publishLiveAVStream.
        RongRTCPubSubClient.getInstance().publishResource(localAvStreams, callBack);
    }

    /**
     * 撤销默认音视频资源
     * @param callBack  回调
     */
    public void unPublishDefaultAVStream(RongRTCResultUICallBack callBack) {
        unpublishDefaultAVStream(callBack);
    }



    /**
     * 发布直播资源
     * @param callBack   回调
     */
    public void publishDefaultLiveAVStream(RongRTCDataResultCallBack<RongRTCLiveInfo> callBack) {
        // Unlike publishDefaultAVStream, there is no network check and the defaults are not
        // re-added. It logs under the non-live method's name.
        FinLog.v(TAG, "publishDefaultAVStream()");
        RongRTCPubSubClient.getInstance().publishLiveResource(this.localAvStreams, callBack);
    }

    /**
     * 撤销默认音视频资源
     * @param callBack  回调
     */
    public void unpublishDefaultAVStream(RongRTCResultUICallBack callBack) {
        // This is the same early exit as in publishDefaultAVStream: the callback, if any, gets
        // RongRTCCodeNetworkUnavailable and nothing is sent.
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }

        FinLog.v(TAG, "unPublishDefaultAVStream()");
        // Every listed stream is unpublished, but the list itself is left unchanged.
        RongRTCPubSubClient.getInstance().unPublishResource(this.localAvStreams, callBack);
    }

    /**
     * 发布自定义音视频资源
     *
     * @param localAVStream 本地资源音视频
     * @param callBack      回调
     */
    public void publishAVStream(RongRTCAVOutputStream localAVStream, RongRTCResultUICallBack callBack) {

        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }

        // List.contains prevents the same stream from being listed twice. Only this one stream is
        // sent, not the whole list.
        if (!localAvStreams.contains(localAVStream)) {
            this.localAvStreams.add(localAVStream);
        }
        List<RongRTCAVOutputStream> streams = new ArrayList<RongRTCAVOutputStream>();
        streams.add(localAVStream);
        RongRTCPubSubClient.getInstance().publishResource(streams, callBack);
    }

    /**
     * 发布自定义音视频资源
     *
     * @param localAVStream 本地资源音视频
     * @param callBack      回调
     */
    public void publishLiveAVStream(RongRTCAVOutputStream localAVStream, RongRTCDataResultCallBack callBack) {

        // The defaults are never added here, and a stream already listed is not added again.
        if (localAVStream != defaultAudioStream && localAVStream != defaultVideoStream && !localAvStreams.contains(localAVStream)) {
            this.localAvStreams.add(localAVStream);
        }

        // Only this stream is passed to publishLiveResource. There is no connection check here.
        List<RongRTCAVOutputStream> streams = new ArrayList<RongRTCAVOutputStream>();
        streams.add(localAVStream);
        RongRTCPubSubClient.getInstance().publishLiveResource(streams, callBack);
    }

    /**
     * 取消发布自定义音视频资源
     * @param localAVStream 本地资源音视频
     * @param callBack      回调
     */
    public void unPublishAVStream(RongRTCAVOutputStream localAVStream, RongRTCResultUICallBack callBack) {
        unpublishAVStream(localAVStream, callBack);
    }

    /**
     * 取消发布自定义音视频资源
     * @param localAVStream 本地资源音视频
     * @param callBack      回调
     */
    public void unpublishAVStream(RongRTCAVOutputStream localAVStream,
                                  RongRTCResultUICallBack callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            }
            return;
        }

        // The stream leaves the list before the request is sent, so it is gone even if the
        // unpublish then fails. The removal does nothing if the stream was not listed.
        this.localAvStreams.remove(localAVStream);
        List<RongRTCAVOutputStream> streams = new ArrayList<RongRTCAVOutputStream>();
        streams.add(localAVStream);
        RongRTCPubSubClient.getInstance().unPublishResource(streams, callBack);
    }

    /**
     * 上报自定义的属性信息，通过属性key 的方式表述
     *
     * @param key       属性key 标示
     * @param value     属性值
     * @param content   消息内容
     * @param callBack  回调
     */
    public void setAttributeValue(String key, String value, MessageContent content, final RongRTCResultCallBack callBack) {
        String msgType = null;
        String contentStr = null;
        if (content != null) {
            // The content's class must carry @MessageTag, or getAnnotation returns null and this
            // line throws. The encoded bytes become a string in the platform's default charset.
            msgType = content.getClass().getAnnotation(MessageTag.class).value();
            contentStr = new String(content.encode());
        }
        // A null callBack passes a null IM callback on. Otherwise IM success and error are
        // forwarded to callBack.
        RongIMClient.OperationCallback operationCallback = callBack == null ? null : new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callBack != null) {
                    // The IM error's integer value is looked up in RTCErrorCode, so both enums
                    // must share that code.
                    callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                }
            }
        };
        // The data is stored under the room id given to the constructor.
        IMLibRTCClient.getInstance().rtcPutOuterDatum(roomId, 2, key,
                value, msgType, contentStr, operationCallback);
    }

    /**
     * 删除自定义属性集合
     *
     * @param attributeKeys  kv对的key集合
     * @param content        消息内容
     * @param callBack       回调
     */
    public void deleteAttributes(List<String> attributeKeys, MessageContent content, final RongRTCResultCallBack callBack) {
        String msgType = null;
        String contentStr = null;
        if (content != null) {
            // This has the same @MessageTag requirement as setAttributeValue.
            msgType = content.getClass().getAnnotation(MessageTag.class).value();
            contentStr = new String(content.encode());
        }

        // attributeKeys must be non-null; an empty list sends an empty key array.
        String[] keys = new String[attributeKeys.size()];
        attributeKeys.toArray(keys);

        RongIMClient.OperationCallback operationCallback = callBack == null ? null : new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                }
            }
        };
        IMLibRTCClient.getInstance().rtcDeleteOuterData(roomId, 2, keys,
                msgType, contentStr, operationCallback);
    }

    /**
     * 获取自定义属性集合
     *
     * @param attributeKeys  kv对的key集合
     * @param callBack       回调
     */
    public void getAttributes(List<String> attributeKeys, final
    RongRTCUsersResultCallBack<Map<String, String>> callBack) {
        String[] keys = new String[attributeKeys.size()];
        attributeKeys.toArray(keys);

        // Unlike the other two attribute methods, this IM callback is always created. Only the
        // inner checks guard against a null callBack.
        IRongCallback.IRtcIODataCallback ioDataCallback = new IRongCallback.IRtcIODataCallback() {
            @Override
            public void onSuccess(Map<String, String> kvs) {
                if (callBack != null) {
                    callBack.onSuccess(kvs);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                if (callBack != null) {
                    callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                }
            }
        };

        // The keys are read from the same room-scoped store that setAttributeValue writes to.
        IMLibRTCClient.getInstance().rtcGetOuterData(roomId, 2, keys, ioDataCallback);
    }

    public RongRTCAVOutputStream getDefaultVideoStream() {
        return defaultVideoStream;
    }

    public RongRTCAVOutputStream getDefaultAudioStream() {
        return defaultAudioStream;
    }

    /**
     * 解析资源 JSON，跳过 APPLICATION 类型的资源
     */
    public static List<RongRTCAVOutputStream> parseOutputStreams(String userId, String streams) {
        // A null or empty string gives an empty list. A JSONException stops the loop but keeps the
        // streams built so far. For example, if the second of two entries lacks "uri", the result
        // holds one stream.
        List<RongRTCAVOutputStream> list = new ArrayList<>();
        if (!TextUtils.isEmpty(streams)) {
            try {
                JSONArray streamsJsonArray = new JSONArray(streams);
                for (int i = 0; i < streamsJsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) streamsJsonArray.get(i);
                    // The fields "msid", "mediaType", "uri" and "state" are required, because a
                    // missing one throws JSONException and ends parsing. "tag" is optional and
                    // defaults to "".
                    String mediaId = jsonObject.getString("msid");
                    int type = jsonObject.getInt("mediaType");
                    String mediaUrl = jsonObject.getString("uri");
                    String mediaTag = "";
                    if (jsonObject.has("tag")) {
                        mediaTag = jsonObject.getString("tag");
                    }
                    ResourceState stateCode = ResourceState.valueOf(jsonObject.getInt("state"));

                    MediaType mediaType = MediaType.getMediaType(type);
                    // The skip comes after all the fields are read, so an APPLICATION entry with a
                    // missing field still ends parsing.
                    if (mediaType == MediaType.APPLICATION) {
                        continue;
                    }
                    RongRTCAVOutputStream rongRTCAVOutputStream = new RongRTCAVOutputStream();
                    rongRTCAVOutputStream.setMediaId(mediaId);
                    rongRTCAVOutputStream.setMediaType(mediaType);
                    rongRTCAVOutputStream.setMediaUrl(mediaUrl);
                    rongRTCAVOutputStream.setResourceState(stateCode);
                    rongRTCAVOutputStream.setTag(mediaTag);
                    // The user id comes from the argument, not from the JSON.
                    rongRTCAVOutputStream.setUserId(userId);
                    list.add(rongRTCAVOutputStream);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }
}
