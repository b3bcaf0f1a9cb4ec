/*
 * Holds one room's id, session id, local user and a map of remote users keyed by user id, and
 * makes sure a random id is stored in RongRTCSessionManager when the room is built. Room attribute
 * calls (set, delete, get) go to IMLibRTCClient for this room id with type 1. Their IM callbacks
 * are wrapped into RTC callbacks, and IM error codes are mapped through RTCErrorCode.valueOf.
 * Listener registration goes to CenterManager, stream subscription goes to RongRTCPubSubClient,
 * and messages go through RongIMClient. The remote-user map may be null until addRemoteUser
 * creates it, and lookup, removal and release all treat a null map as empty.
 */
package cn.rongcloud.rtc.room;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.events.RongRTCEglEventListener;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 房间对象,其中包含本地用户信息和房间内其他用户信息
 */
public class RongRTCRoom {
    private static final String TAG = "RongRTCRoom";
    private RongRTCLocalUser localUser;
    private String roomId;
    /**
     * Stored as the caller's own map instance, so getRemoteUsers and the caller share it, and
     * changes through either side are seen by this room. It may start as null.
     */
    private Map<String, RongRTCRemoteUser> remoteUsers;
    private String sessionId;
    /**
     * Key under which initUUID keeps the generated id in RongRTCSessionManager.
     */
    public static final String RONG_RTC_UUID = "RongRTC_uuid";

    public RongRTCRoom(String roomId, RongRTCLocalUser localUser, Map<String, RongRTCRemoteUser> remoteUserList,
                       String sessionId) {
        this.roomId = roomId;
        this.remoteUsers = remoteUserList;
        this.localUser = localUser;
        this.sessionId = sessionId;
        // Runs on every construction but only writes when nothing is stored yet, so an existing
        // value is left untouched.
        initUUID();
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    public String getRoomId() {
        return roomId;
    }

    public Map<String, RongRTCRemoteUser> getRemoteUsers() {
        return remoteUsers;
    }

    /**
     * 获取房间内其他用户.
     *
     * @param userId 远端用户 id
     * @return {@link RongRTCRemoteUser} 远端用户对象
     */
    public RongRTCRemoteUser getRemoteUser(String userId) {
        // Returns null both when the map is absent and when the id is not in it. addRemoteVideo
        // treats either case as an unknown user.
        if (remoteUsers != null)
            return remoteUsers.get(userId);
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void addRemoteUser(RongRTCRemoteUser remoteUser) {
        // Lazily creates the map so a room built with a null map can still take users.
        if (remoteUsers == null)
            remoteUsers = new HashMap<>();
        // An entry with the same user id is replaced by the new object.
        remoteUsers.put(remoteUser.getUserId(), remoteUser);
    }

    public RongRTCRemoteUser removeRemoteUser(String userId) {
        if (remoteUsers == null)
            return null;
        // The removed user is handed back to the caller and is not released here.
        RongRTCRemoteUser user = remoteUsers.remove(userId);
        return user;
    }

    private void initUUID() {
        String storedUuid = RongRTCSessionManager.getInstance().getString(RONG_RTC_UUID);
        // A null or empty stored value both count as "not yet stored".
        if (!TextUtils.isEmpty(storedUuid)) return;

        String uuId = UUID.randomUUID().toString();
        // Replacing each dash with '0' keeps the length at 36 but leaves only hex digits. For
        // example, "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e45670e89b012d30a4560426614174000".
        uuId = uuId.replaceAll("-", "0");
        RongRTCSessionManager.getInstance().put(RONG_RTC_UUID, uuId);
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        this.localUser = localUser;
    }

    /**
     * Releases every remote user, but the map itself keeps its entries. Without a map there is
     * nothing to release.
     */
    public void release() {
        if (remoteUsers == null)
            return;
        // Calls release on each user object but does not clear the map, so getRemoteUser still
        // finds the released users.
        for (RongRTCRemoteUser remoteUser : remoteUsers.values()) {
            remoteUser.release();
        }
    }

    /**
     * Attaches a received video track to the first stream of this user whose media type is VIDEO
     * and whose tag equals the given tag. It does nothing if the user is unknown, the user has no
     * streams, or the given type is not VIDEO.
     */
    public void addRemoteVideo(String userId, final String tag, MediaType type, VideoTrack videoTrack) {
        FinLog.i(TAG, "addRemoteVideo() userID = " + userId + " ," + "tag = " + tag);
        RongRTCRemoteUser remoteUser = getRemoteUser(userId);
        if (remoteUser == null) {
            FinLog.e(TAG, "addRemoteVideo() remoteUser is null");
            return;
        }

        List<RongRTCAVInputStream> remoteStreams = remoteUser.getRemoteAVStreams();
        // A null stream list is logged as size 0.
        FinLog.i(TAG, "addRemoteVideo() list size :" + (remoteStreams == null ? 0 : remoteStreams.size()));
        if (remoteStreams != null && remoteStreams.size() > 0) {
            for (RongRTCAVInputStream inputStream : remoteStreams) {
                FinLog.i(TAG, "stream :" + inputStream.getMediaType() + " mediaType = " + type + " streamTag :" + inputStream.getTag() + ", tag :" + tag);
                // The type argument is checked inside the loop, so for a non-VIDEO type each
                // stream is only logged. The break means only the first matching stream receives
                // the track.
                if (type == MediaType.VIDEO && inputStream.getMediaType() == MediaType.VIDEO && inputStream.getTag().equals(tag)) {
                    inputStream.setRongRTCVideoTrack(videoTrack);
                    break;
                }
            }
        }
    }

    /**
     * 设置房间属性
     *
     * @param key      属性 key
     * @param value    属性 value
     * @param message  附带的消息内容, 可为 null
     * @param callback 设置房间属性结果回调
     * @see RongRTCEventsListener#onRoomAttributeChanged(List)
     */
    @SuppressWarnings("unchecked")
    public void setRoomAttributeValue(String key, String value,
                                      MessageContent message, final RongRTCResultCallBack callback) {
        // 默认设置的类型为扩展类型 type=1
        RongIMClient.OperationCallback operationCallback = null;
        // Both values stay null when no message is given, and nulls are what the IM call receives.
        String objectName = null;
        String content = null;
        if (message != null) {
            // The object name comes from the MessageTag annotation on the message's runtime class.
            MessageTag messageTag = message.getClass().getAnnotation(MessageTag.class);
            objectName = messageTag.value();
            // The encoded bytes are turned into a String with the platform default charset.
            content = new String(message.encode());
        }

        // Without a callback a null OperationCallback is passed, so the result is not reported.
        if (callback != null) {
            operationCallback = new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    // The IM error's integer value picks the RTCErrorCode.
                    callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            };
        }

        // Scoped to this room's id, and it uses the same type 1 that deleteRoomAttributes and
        // getRoomAttributes use, so those calls see keys written here.
        IMLibRTCClient.getInstance().rtcPutOuterDatum(getRoomId(),
                1, key, value, objectName, content, operationCallback);
    }


    /**
     * 删除房间内的属性,支持批量删除
     *
     * @param list        房间属性key 集合
     * @param message     附带的消息内容, 可为 null
     * @param callBack 删除属性结果回调
     */
    @SuppressWarnings("unchecked")
    public void deleteRoomAttributes(List<String> list, MessageContent message,
                                           final RongRTCResultCallBack callBack) {
        RongIMClient.OperationCallback operationCallback = null;
        String objectName = null;
        String content = null;
        if (message != null) {
            MessageTag messageTag = message.getClass().getAnnotation(MessageTag.class);
            objectName = messageTag.value();
            content = new String(message.encode());
        }

        // The list must be non-null, because its size sizes the key array. An empty list sends a
        // zero-length array.
        String[] keyArray = new String[list.size()];
        list.toArray(keyArray);

        // The same wrapping as in setRoomAttributeValue: success is passed on, and errors are
        // mapped through RTCErrorCode.valueOf.
        if (callBack != null) {
            operationCallback = new RongIMClient.OperationCallback() {
                @Override
                public void onSuccess() {
                    callBack.onSuccess();
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                }
            };
        }

        IMLibRTCClient.getInstance().rtcDeleteOuterData(getRoomId(), 1,
                keyArray, objectName, content, operationCallback);
    }


    /**
     * 获取房间属性,如果key 为null，返回该房间集合中全部的 key/value 值
     *
     * @param keys     需要获取属性的 key 数组
     * @param callback 获取房间属性结果回调
     */
    @SuppressWarnings("unchecked")
    public void getRoomAttributes(List<String> keys, final RongRTCDataResultCallBack<Map<String, String>> callback) {

        // A null list stays a null array instead of becoming an empty one. An empty list gives a
        // zero-length array.
        String[] keyArray = null;
        if (keys != null) {
            keyArray = new String[keys.size()];
            keys.toArray(keyArray);
        }

        // Unlike the set and delete methods, the callback is used without a null check, so it must
        // be supplied.
        IMLibRTCClient.getInstance().rtcGetOuterData(getRoomId(), 1,
                keyArray, new IRongCallback.IRtcIODataCallback() {
                    @Override
                    public void onSuccess(Map<String, String> map) {
                        // The map from the IM layer is handed on as is.
                        callback.onSuccess(map);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));

                    }
                });

    }

    /**
     * 注册事件监听器
     *
     * @param eventsListener 事件监听
     */
    public void registerEventsListener(RongRTCEventsListener eventsListener) {
        // The listener is stored by the CenterManager instance and not in any field of this room.
        CenterManager.getInstance().registerEventsListener(eventsListener);
    }

    /**
     * 反注册事件监听器
     *
     * @param eventsListener 事件监听
     */
    public void unregisterEventsListener(RongRTCEventsListener eventsListener) {
        CenterManager.getInstance().unRegisterEventListener(eventsListener);
    }

    /**
     * 反注册事件监听器
     *
     * @param eventsListener 事件监听
     */
    public void unRegisterEventsListener(RongRTCEventsListener eventsListener) {
        // Alias with different capitalization, and it behaves the same as
        // unregisterEventsListener.
        unregisterEventsListener(eventsListener);
    }

    /**
     * 注册统计报告
     *
     * @param listener 统计回调
     */
    public void registerStatusReportListener(RongRTCStatusReportListener listener) {
        CenterManager.getInstance().registerStatusReportListener(listener);
    }

    /**
     * 反注册统计报告
     *
     * @param listener 统计回调
     */
    public void unregisterStatusReportListener(RongRTCStatusReportListener listener) {
        CenterManager.getInstance().unRegisterStatusReportListener(listener);
    }

    /**
     * 反注册统计报告
     *
     * @param listener 统计回调
     */
    public void unRegisterStatusReportListener(RongRTCStatusReportListener listener) {
        // Alias that forwards to unregisterStatusReportListener.
        unregisterStatusReportListener(listener);
    }

    /**
     * 发送消息
     *
     * @param content  自定义消息内容
     * @param callback 发送结果回调 {@link IRongCallback.ISendMessageCallback}
     */
    public void sendMessage(String objectName, MessageContent content,
                            final IRongCallback.ISendMessageCallback callback) {
        // The message is sent to this room with the RTC_ROOM conversation type; content is passed
        // through unchanged.
        RongIMClient.getInstance().sendMessage(Conversation.ConversationType.RTC_ROOM,
                getRoomId(), content, "", "", callback);
    }

    /**
     * 改变视频的尺寸
     *
     * @param videoProfile 视频尺寸, 参考 {@link RongRTCConfig.RongRTCVideoProfile}
     */
    public void changeVideoSize(RongRTCConfig.RongRTCVideoProfile videoProfile) {
        // Applies through CenterManager and takes no room id.
        CenterManager.getInstance().changeVideoSize(videoProfile);
    }

    /**
     * 订阅音、视频流
     *
     * @param streams  远端音、视频流 {@link RongRTCAVInputStream}
     * @param callBack 结果回调 {@link RongRTCResultUICallBack}
     */
    public void subscribeAvStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        // The streams and callback are passed straight to the shared RongRTCPubSubClient instance.
        RongRTCPubSubClient.getInstance().subscribeResources(streams, callBack);
    }

    /**
     * 退订远端音、视频流
     *
     * @param streams  远端音、视频流 {@link RongRTCAVInputStream}
     * @param callBack 结果回调 {@link RongRTCResultUICallBack}
     */
    public void unsubscribeAVStream(List<RongRTCAVInputStream> streams, RongRTCResultUICallBack callBack) {
        RongRTCPubSubClient.getInstance().unSubscribeResources(streams, callBack);
    }

    /**
     * 注册EGl事件监听器
     *
     * @param eventListener EGl事件监听
     */
    public void registerEglEventsListener(RongRTCEglEventListener eventListener) {
        CenterManager.getInstance().registerEglEventsListener(eventListener);
    }

    /**
     * 反注册事件监听器
     *
     * @param eventListener 事件监听
     */
    public void unRegisterEglEventsListener(RongRTCEglEventListener eventListener) {
        CenterManager.getInstance().unRegisterEglEventListener(eventListener);
    }

    /**
     * 反注册事件监听器
     *
     * @param eventListener 事件监听
     */
    public void unregisterEglEventsListener(RongRTCEglEventListener eventListener) {
        // Same call as unRegisterEglEventsListener, with lowercase spelling.
        CenterManager.getInstance().unRegisterEglEventListener(eventListener);
    }
}
