// Stand-in for the IM SDK's RTC room client: the calls of the current user to the in-memory
// IMServer. Every call answers off the caller's thread, in order.
package io.rong.imlib;

import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IMLibRTCClient {

    private static final IMLibRTCClient INSTANCE = new IMLibRTCClient();
    private static volatile RTCRoomActionListener roomActionListener;

    public interface RTCRoomActionListener {
        void onJoining(String roomId);

        void onJoined(String roomId, List<RTCUser> users);

        void onExited(String roomId);

        void onError(String roomId, RongIMClient.ErrorCode code);
    }

    public static IMLibRTCClient getInstance() {
        return INSTANCE;
    }

    public static void setRtcRoomActionListener(RTCRoomActionListener listener) {
        roomActionListener = listener;
    }

    private static String me() {
        return RongIMClient.getInstance().getCurrentUserId();
    }

    private static RongIMClient.ErrorCode notConnected() {
        return RongIMClient.getInstance().notConnected();
    }

    /** On reconnection: onJoined with the members for each room userId is still in. */
    void onReconnected(String userId) {
        RTCRoomActionListener listener = roomActionListener;
        if (listener == null || userId == null) {
            return;
        }
        for (String roomId : IMServer.getInstance().roomsOf(userId)) {
            listener.onJoined(roomId, IMServer.getInstance().members(roomId));
        }
    }

    /** Joins; answers the members with their data and {rtcToken, sessionId}. */
    public void joinRTCRoomAndGetData(final String roomId, int roomType, int liveType,
                                      final IRongCallback.IRTCJoinRoomCallbackEx<String[]> callback) {
        // roomType and liveType are not used in this stub, unlike the IM SDK, which sends them
        // with its join request.
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e != null) {
                    callback.onError(e);
                    return;
                }
                List<RTCUser> users = IMServer.getInstance().join(me(), roomId);
                callback.onSuccess(users, new String[]{newToken(), IMServer.getInstance().getSessionId(roomId)});
            }
        });
    }

    public void exitRTCRoom(final String roomId, final RongIMClient.OperationCallback callback) {
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e == null && !IMServer.getInstance().leave(me(), roomId)) {
                    e = RongIMClient.ErrorCode.RC_RTC_NOT_IN_ROOM;
                }
                done(callback, e);
            }
        });
    }

    /** Fails with RC_RTC_NOT_IN_ROOM once the user is no longer a member. */
    public void sendRTCPing(final String roomId, final RongIMClient.OperationCallback callback) {
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e == null && !IMServer.getInstance().isMember(me(), roomId)) {
                    e = RongIMClient.ErrorCode.RC_RTC_NOT_IN_ROOM;
                }
                done(callback, e);
            }
        });
    }

    /** Stores the user's datum (type 2) or the room's (type 1), then sends objectName/content to the room. */
    public void rtcPutInnerDatum(String roomId, int type, String key, String value, String objectName,
                                 String content, RongIMClient.OperationCallback callback) {
        putData(roomId, type, true, null, key, value, objectName, content, callback);
    }

    /** Stores an attribute: the room's (type 1) or the user's (type 2), then sends objectName/content. */
    public void rtcPutOuterDatum(String roomId, int type, String key, String value, String objectName,
                                 String content, RongIMClient.OperationCallback callback) {
        putData(roomId, type, false, null, key, value, objectName, content, callback);
    }

    public void rtcDeleteOuterData(String roomId, int type, String[] keys, String objectName, String content,
                                   RongIMClient.OperationCallback callback) {
        putData(roomId, type, false, keys, null, null, objectName, content, callback);
    }

    private void putData(final String roomId, final int type, final boolean inner, final String[] deleteKeys,
                         final String key, final String value, final String objectName, final String content,
                         final RongIMClient.OperationCallback callback) {
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e == null && !IMServer.getInstance().putData(roomId, me(), type, inner, deleteKeys, key, value, objectName, content)) {
                    e = RongIMClient.ErrorCode.RC_RTC_NOT_IN_ROOM;
                }
                done(callback, e);
            }
        });
    }

    /** The attributes of the room (type 1) or the user (type 2) under keys; null keys = all. */
    public void rtcGetOuterData(final String roomId, final int type, final String[] keys,
                                final IRongCallback.IRtcIODataCallback callback) {
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                Map<String, String> data = e != null ? null : IMServer.getInstance().getOuterData(roomId, me(), type, keys);
                if (e == null && data == null) {
                    e = RongIMClient.ErrorCode.RC_RTC_NOT_IN_ROOM;
                }
                if (e == null) {
                    callback.onSuccess(data);
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /** The members of a room the user is in, with their data. */
    public void getRTCUserData(final String roomId, final RongIMClient.ResultCallback<List<RTCUser>> callback) {
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e == null && !IMServer.getInstance().isMember(me(), roomId)) {
                    e = RongIMClient.ErrorCode.RC_RTC_NOT_IN_ROOM;
                }
                if (e == null) {
                    callback.onSuccess(IMServer.getInstance().members(roomId));
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /** A new RTC token for the media server. */
    public void getRTCToken(String roomId, int roomType, int liveType, final RongIMClient.ResultCallback<String> callback) {
        // roomId, roomType and liveType are ignored in this stub, unlike the IM SDK, which asks
        // its server for a token for that room.
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e == null) {
                    callback.onSuccess(newToken());
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /** The RTC config JSON the server holds ("" by default) and its version. */
    public void getRTCConfig(String model, String osVersion, long timestamp, String sdkVersion,
                             final IRongCallback.IRTCConfigCallback callback) {
        // model, osVersion, timestamp and sdkVersion are ignored in this stub, unlike the IM SDK,
        // which sends them with its request.
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                RongIMClient.ErrorCode e = notConnected();
                if (e == null) {
                    callback.onSuccess(IMServer.getInstance().getRTCConfig(), IMServer.getInstance().getRTCConfigVersion());
                } else {
                    callback.onError(e);
                }
            }
        });
    }

    /** The navigation info: the RTC engine's media server, "" while the server has none. */
    public String getVoIPInfo() {
        return IMServer.getInstance().getVoIPInfo();
    }

    private static String newToken() {
        // The token is made locally from the user id, a hyphen and a random UUID, unlike the IM
        // SDK, where its server issues it.
        return me() + "-" + UUID.randomUUID();
    }

    private static void done(RongIMClient.OperationCallback callback, RongIMClient.ErrorCode e) {
        if (callback == null) {
            return;
        }
        if (e == null) {
            callback.onSuccess();
        } else {
            callback.onError(e);
        }
    }
}
