/*
 * Wraps the IM library's RTC room calls to join and leave a room and to keep a heartbeat going
 * while in one. A join saves the room id and type, gets the users already in the room plus extra
 * data, stores the RTC token and starts the ping timer. It then builds a RongRTCRoom for the
 * caller, first unpublishing any local streams the server still lists on a first join. Each timer
 * tick sends an RTC ping; a success after a recorded timeout or invalid-channel error runs stream
 * repair through ReConnectTool, while failures may trigger a rejoin or quit the room. The join
 * callbacks and the ping callbacks share roomId, mRoomType, localUser, mPingErrorCode and
 * pingFailedCount.
 */
package cn.rongcloud.rtc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Signaling Channel wrapper
 * The state channel is used to synchronize the status of the user in the room. Uses a periodic ping
 * to maintain heartbeat
 */

public class RongIMSignalWrapper {

    private static final String TAG = "RongIMSignalWrapper";

    /**
     * Ping period in milliseconds; the timer sends the first ping at once (delay 0) and then one
     * every 10 seconds.
     */
    private static final int PING_PERIOD = 10 * 1000;

    /**
     * Replaced on each startPing and set to null by stopPing; a cancelled java.util.Timer cannot
     * be scheduled again, so a new one is created every time.
     */
    private Timer pingTimer;

    /**
     * Save the ID of the current room
     */
    private String roomId;

    /**
     * Save the type of current room
     */
    private RongRTCRoomConfig.RoomType mRoomType;

    /**
     * Taken from CenterManager when a join succeeds; onJoinRoomSuccess puts it into the new
     * RongRTCRoom.
     */
    private RongRTCLocalUser localUser;

    /**
     * Last ping error code, 0 meaning none recorded; the next successful ping reads it to decide
     * whether stream repair runs, and it is reset to 0 when repair starts, the room is rejoined or
     * the room is quit.
     */
    private int mPingErrorCode = 0;

    /**
     * The number of failed heartbeat transmissions; at 4 the room is quit unless auto reconnect is enabled
     */
    private int pingFailedCount;

    /**
     * This first timer is cancelled and replaced by startPing before any ping is scheduled.
     */
    public RongIMSignalWrapper() {
        this.pingTimer = new Timer();
    }

    /**
     * Saves roomId and the room type before the request, because the heartbeat and reJoinRoom read
     * them later. With isReJoin true, streams the server lists for the local user are kept instead
     * of being unpublished.
     */
    public void sendJoinRoomMessage(String roomId, RongRTCRoomConfig.RoomType roomType, RongRTCRoomConfig.LiveType type, final boolean isReJoin, final JoinRoomCallBack callBack) {
        FinLog.d(TAG, "sendJoinRoomMessage() ");
        this.roomId = roomId;
        this.mRoomType = roomType;
        // Passes the enum values of the room and live type; on success the callback gets the users
        // already in the room and a String array of extra data.
        IMLibRTCClient.getInstance().joinRTCRoomAndGetData(roomId, roomType.value(), type.value(), new IRongCallback.IRTCJoinRoomCallbackEx<String[]>() {
            @Override
            public void onSuccess(List<RTCUser> list, String[] data) {
                localUser = CenterManager.getInstance().getLocalUser();
                // Without a local user nothing further runs: no ping starts and callBack is not
                // called.
                if (localUser == null) return;
                // The ping error handler reads this flag to choose between rejoining and quitting.
                CenterManager.getInstance().setInRoom(true);
                String mcuUrl = null;
                if (data != null) {
                    if (data.length >= 1) {
                        // data[0] is RTCToken
                        RongMediaSignalClient.getInstance().setRtcToken(data[0]);
                    }
                    if (data.length >= 2) {
                        // The second element, when present, becomes the MCU URL handed to the
                        // room; with fewer than two elements it stays null.
                        mcuUrl = data[1];
                    }
                }
                // The heartbeat starts before the user list is processed, so it is already running
                // even if the join callback later reports failure.
                startPing();
                // Remote users already in the room, handed to the join callback
                Map<String, RongRTCRemoteUser> remoteUsers = new HashMap<>();
                List<RongRTCAVOutputStream> localAVStreams = null;
                if (list != null) {
                    FinLog.d(TAG, "RTCUser size : " + list.size());
                    for (RTCUser rtcUser : list) {
                        String userId = rtcUser.getUid();
                        Map<String, String> map = rtcUser.getData();
                        String jsonStr = null;
                        if (map != null) {
                            // A user's published streams come as a JSON string under "uris"; a
                            // user without data gets null passed to the parser.
                            jsonStr = map.get("uris");
                        }
                        // The local user's own entry never goes into remoteUsers; on a first join
                        // its streams are parsed so they can be unpublished, on a rejoin they are
                        // left alone.
                        if (localUser != null && localUser.getUserId().equals(userId)) {
                            if (!isReJoin) {
                                localAVStreams = RongRTCLocalUser.parseOutputStreams(userId, jsonStr);
                            }
                            continue;
                        }
                        FinLog.v(TAG, "json = " + jsonStr);
                        remoteUsers.put(userId, RongRTCRemoteUser.parseRemoteUsers(userId, jsonStr));
                    }
                }
                // Example: if the server still lists two streams for the local user, an
                // UnpublishResource message for both is sent and the join completes in its
                // callback; with none listed, the join completes at once.
                if (null != localAVStreams && !localAVStreams.isEmpty()) {
                    sendUnpublishCmd(localAVStreams, remoteUsers, roomId, mcuUrl, callBack);
                } else {
                    onJoinRoomSuccess(remoteUsers, roomId, mcuUrl, callBack);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                FinLog.e(TAG, "getRTCUserData onError .ErrorCode: " + e);
                if (null != callBack) {
                    callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                }
            }
        });

    }

    /**
     * Builds one MediaResourceInfo per stream, encodes them as an UnPublishResourceMessage and
     * writes it as the user's publish-resource datum with "[]" as the value. Success and error
     * both continue to onJoinRoomSuccess, so a failed unpublish never fails the join.
     */
    private void sendUnpublishCmd(List<RongRTCAVOutputStream> streams, final Map<String, RongRTCRemoteUser> remoteUserMap, final String roomId, final String mcuUrl, final JoinRoomCallBack callBack) {
        List<MediaResourceInfo> mediaResourceInfoList = new ArrayList<>();
        for (RongRTCAVOutputStream out : streams) {
            mediaResourceInfoList.add(new MediaResourceInfo(out));
        }
        UnPublishResourceMessage message = new UnPublishResourceMessage(mediaResourceInfoList);
        // new String(byte[]) decodes the encoded bytes with the platform default charset.
        String messageStr = new String(message.encode());
        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, RongRTCPubSubClient.TYPE_USER, RongRTCPubSubClient.PUBLISH_RESOURCE_DATA_KEY,
                "[]", "RCRTC:UnpublishResource", messageStr, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        onJoinRoomSuccess(remoteUserMap, roomId, mcuUrl, callBack);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        onJoinRoomSuccess(remoteUserMap, roomId, mcuUrl, callBack);
                    }
                });
    }

    /**
     * Success depends only on the IM library reporting non-empty VoIP info; otherwise the caller
     * gets RongRTCCodeVoIPNotAvailable, although the server join itself has already gone through
     * and the heartbeat is running.
     */
    private void onJoinRoomSuccess(Map<String, RongRTCRemoteUser> remoteUserMap, String roomId, String mcuUrl, JoinRoomCallBack callBack) {
        RongRTCRoom currentRoom = new RongRTCRoom(roomId, localUser, remoteUserMap, mcuUrl);
        if (null != callBack) {
            if (!TextUtils.isEmpty(IMLibRTCClient.getInstance().getVoIPInfo())) {
                FinLog.v(TAG, "getRTCUserData success remoteUsers size : " + currentRoom.getRemoteUsers().size());
                callBack.onSuccess(currentRoom);
            } else {
                callBack.onFailed(RTCErrorCode.RongRTCCodeVoIPNotAvailable);
            }
        }
    }

    /**
     * Stops the heartbeat before the exit request, so the timer schedules no further pings for
     * this room. roomId is cleared only when the exit succeeds; on error it keeps its value.
     */
    public void sendLeaveRoomMessage(String roomId, final RongRTCResultCallBack callBack) {
        stopPing();
        IMLibRTCClient.getInstance().exitRTCRoom(roomId, new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                FinLog.d(TAG, "exitRTCRoom success ");
                // With roomId cleared, any timer tick still running skips its ping, because run()
                // checks for an empty id.
                RongIMSignalWrapper.this.roomId = null;
                if (null != callBack) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                FinLog.e(TAG, "exitRTCRoom error = " + e);
                if (null != callBack) {
                    callBack.onFailed(RTCErrorCode.valueOf(e.getValue()));
                }
            }
        });
    }

    public String getCurrentUserId() {
        // Read from RongIMClient on each call; nothing is cached here.
        return RongIMClient.getInstance().getCurrentUserId();
    }

    /**
     * Always drops the current timer and schedules a fresh task, so a rejoin never leaves two
     * heartbeats running. Timer.schedule with a period runs at fixed delay on the timer's
     * background thread.
     */
    private void startPing() {
        if (pingTimer == null) {
            pingTimer = new Timer();
        } else {
            pingTimer.cancel();
            pingTimer = new Timer();
        }
        pingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A null or empty roomId makes the tick do nothing; the timer itself keeps running
                // until stopPing.
                if (!TextUtils.isEmpty(roomId)) {
                    IMLibRTCClient.getInstance().sendRTCPing(roomId, new RongIMClient.OperationCallback() {
                        @Override
                        public void onSuccess() {
                            // The repair logic is wrapped so that an exception is only logged and
                            // pingFailedCount is still reset below.
                            try {
                                FinLog.v(TAG, "sendRTCPing() success.");
                                if (mPingErrorCode != 0) {
                                    FinLog.e(TAG, "sendRTCPing() success. mPingErrorCode : " + mPingErrorCode + ", IM SDK_VERSION : 2.10.2");
                                }
                                // Repair runs only when the previous failure was an invalid
                                // network channel while in a room, or a response timeout whatever
                                // the room state; any other earlier error code stays in
                                // mPingErrorCode.
                                if ((CenterManager.getInstance().isInRoom() && mPingErrorCode == RongIMClient.ErrorCode.RC_NET_CHANNEL_INVALID.getValue())
                                        || (mPingErrorCode == RongIMClient.ErrorCode.RC_MSG_RESP_TIMEOUT.getValue())) {
                                    mPingErrorCode = 0;
                                    // The tags from ReConnectTool.differStream pick the repair
                                    // steps; need_Publish, need_unPublish and need_modify_Resource
                                    // are handled and removed from the list, and any other tag is
                                    // only logged.
                                    final List<String> differTags = ReConnectTool.differStream();
                                    if (differTags != null && differTags.size() > 0) {
                                        for (int i = 0; i < differTags.size(); i++) {
                                            String differTag = differTags.get(i);
                                            FinLog.e(TAG, "differStream tag :" + differTag);
                                            if ("need_Publish".equals(differTag)) {
                                                differTags.remove(i--); // the next tag moves to index i
                                                // Republishes through mediaServerHasChanged; on
                                                // success a need_modify_Resource tag still in the
                                                // list is consumed here and modifyResource runs,
                                                // otherwise the current local streams become the new
                                                // baseline through changeOldLocalAvStreams. If the
                                                // loop has already removed that tag, the baseline
                                                // branch runs instead.
                                                ReConnectTool.mediaServerHasChanged(true, new RongRTCResultUICallBack() {
                                                    @Override
                                                    public void onUiSuccess() {
                                                        FinLog.v(TAG, "Reconnect . publishResource->onUiSuccess");
                                                        ReConnectTool.getRTCUserData();
                                                        if (differTags.contains("need_modify_Resource")) {
                                                            differTags.remove("need_modify_Resource");
                                                            ReConnectTool.modifyResource();
                                                        } else {
                                                            if (CenterManager.getInstance().getLocalUser() != null) {
                                                                CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onUiFailed(RTCErrorCode errorCode) {
                                                        FinLog.e(TAG, "Reconnect . publishResource->onUiFailed :" + errorCode);
                                                    }
                                                });
                                            } else if ("need_unPublish".equals(differTag)) {
                                                RongRTCRoom currentRoom = CenterManager.getInstance().getRongRTCRoom();
                                                // A missing room or local user ends the whole tag
                                                // loop, so tags after this one stay unprocessed in
                                                // this tick.
                                                if (currentRoom == null) break;
                                                if (currentRoom.getLocalUser() == null) break;
                                                differTags.remove(i--);
                                                // Streams in the saved old list but not in the
                                                // current local list are the ones to unpublish; e.g.
                                                // old [A, B, C] and current [A, C] give
                                                // removedStreams [B].
                                                List<RongRTCAVOutputStream> oldList = CenterManager.getInstance().getOldLocalAvStreams();
                                                List<RongRTCAVOutputStream> currentList = currentRoom.getLocalUser().getLocalAVStreams();
                                                List<RongRTCAVOutputStream> removedStreams = new ArrayList<>();
                                                for (RongRTCAVOutputStream avOutputStream : oldList) {
                                                    if (!currentList.contains(avOutputStream)) {
                                                        removedStreams.add(avOutputStream);
                                                    }
                                                }
                                                FinLog.i(TAG, "Reconnect-> start unPublishResource.removedStreams size :" + removedStreams.size());
                                                if (removedStreams.size() > 0) {
                                                    // Each removed stream is taken out of the local
                                                    // user's list and unpublished in its own request;
                                                    // only a callback that still finds
                                                    // need_modify_Resource runs modifyResource, and the
                                                    // others reset the baseline.
                                                    for (int j = 0; j < removedStreams.size(); j++) {
                                                        CenterManager.getInstance().getLocalUser().getLocalAVStreams().remove(removedStreams.get(j));
                                                        List<RongRTCAVOutputStream> streams = new ArrayList<>();
                                                        streams.add(removedStreams.get(j));
                                                        RongRTCPubSubClient.getInstance().unPublishResource(false, streams, new RongRTCResultUICallBack() {
                                                            @Override
                                                            public void onUiSuccess() {
                                                                FinLog.i(TAG, "Reconnect->unPublishResource() onUiSuccess.");
                                                                if (differTags.contains("need_modify_Resource")) {
                                                                    differTags.remove("need_modify_Resource");
                                                                    ReConnectTool.modifyResource();
                                                                } else {
                                                                    if (CenterManager.getInstance().getLocalUser() != null) {
                                                                        CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                                                    }
                                                                }
                                                                ReConnectTool.getRTCUserData();
                                                            }

                                                            @Override
                                                            public void onUiFailed(RTCErrorCode errorCode) {
                                                                FinLog.i(TAG, "Reconnect->unPublishResource()->errorCode :" + errorCode);
                                                            }
                                                        });
                                                    }
                                                }
                                            } else if ("need_modify_Resource".equals(differTag)) {
                                                // The tag is removed before the null check, so
                                                // without a connection client the loop ends with
                                                // this tag already consumed.
                                                differTags.remove(i--);
                                                if (RongRTCPubSubClient.getInstance().getRongRTCConnectionClient() == null)
                                                    break;
                                                // On success resources are modified again and user
                                                // data is refreshed; a failed SDP exchange is only
                                                // logged.
                                                RongRTCPubSubClient.getInstance().getRongRTCConnectionClient().exchangeRemoteSDP(true, new RongRTCConnectionClient.ExchangeSDPCallBack() {
                                                    @Override
                                                    public void onSuccess(List<MediaResourceInfo> resourceInfoList, Object extra) {
                                                        FinLog.v(TAG, "Reconnect,need_modify_Resource->exchangeRemoteSDP  onSuccess.");
                                                        ReConnectTool.modifyResource();
                                                        ReConnectTool.getRTCUserData();
                                                    }

                                                    @Override
                                                    public void onFailed(RTCErrorCode errorCode) {
                                                        FinLog.e(TAG, "Reconnect,need_modify_Resource->exchangeRemoteSDP. errorCode :" + errorCode.getValue());
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        FinLog.i(TAG, "differTags == null.");
                                        // With no tags, a full SDP exchange and user-data sync
                                        // runs, but only while in a room and with a connection
                                        // client present.
                                        if (CenterManager.getInstance().isInRoom() && RongRTCPubSubClient.getInstance().getRongRTCConnectionClient() != null) {
                                            FinLog.i(TAG, "exchangeRemoteSDPAndSyncUserData.");
                                            ReConnectTool.exchangeRemoteSDPAndSyncUserData();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                FinLog.e(TAG, e.getMessage());
                            }
                            // Any successful ping ends the failure streak, whether or not repair
                            // ran or threw.
                            pingFailedCount = 0;
                        }

                        @Override
                        public void onError(RongIMClient.ErrorCode e) {
                            // Kept so the next successful ping can decide whether repair is
                            // needed.
                            mPingErrorCode = e.getValue();
                            pingFailedCount++;

                            FinLog.e(TAG, "sendRTCPing() error =  " + mPingErrorCode + " , pingFailedCount :" + pingFailedCount +
                                    " , netWorkAvailable = " + RongIMSignalWrapper.this.isNetWorkAvailable() + " ,IM connectionStatus = "
                                    + RongIMClient.getInstance().getCurrentConnectionStatus() + " , isInRoom : " + CenterManager.getInstance().isInRoom());

                            // With auto reconnect the failure count is not checked against a
                            // limit. A not-in-room or no-matched-room answer while the IM link is
                            // connected and the session still counts as in a room leads to a
                            // rejoin.
                            if (ReConnectTool.isEnableAutoReconnect()) {
                                if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED &&
                                        CenterManager.getInstance().isInRoom() && (e.getValue() == RTCErrorCode.RongRTCCodeNotInRoom.getValue() || e.getValue() == RTCErrorCode.RongRTCCodeNoMatchedRoom.getValue())) {
                                    mPingErrorCode = 0;
                                    pingFailedCount = 0;
                                    reJoinRoom();
                                }
                                // Once the session is no longer in a room, the heartbeat ends
                                // through onExceptionalQuit no matter how many pings have failed.
                                if (!CenterManager.getInstance().isInRoom()) {
                                    mPingErrorCode = 0;
                                    CenterManager.getInstance().onExceptionalQuit();
                                    stopPing();
                                    FinLog.e(TAG, "Not in the room, stop Ping.");
                                }
                            } else {
                                // Example: with the 10 s period, a success at t=0 followed by
                                // failures at 10, 20, 30 and 40 s quits on the fourth failure; one
                                // success in between resets the count to 0.
                                if (pingFailedCount >= 4) {
                                    mPingErrorCode = 0;
                                    pingFailedCount = 0;
                                    FinLog.e(TAG, "The number of heartbeats has arrived.");
                                    CenterManager.getInstance().onExceptionalQuit();
                                    stopPing();
                                }
                            }
                        }
                    });
                }
            }
        },0,PING_PERIOD);
    }

    private boolean isNetWorkAvailable(){
        // Used only in the ping error log; no active network info counts as unavailable.
        ConnectivityManager cm = ((ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private void stopPing() {
        // Nulling the field lets startPing build a fresh timer on the next join; a second call
        // finds null and does nothing.
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Rejoins the saved room with isReJoin true. On success, local resources are republished and
     * user data is synced. On failure, the error is only logged.
     */
    private void reJoinRoom() {
        // The live type comes from CenterManager's current room config, while roomId and mRoomType
        // are the values the last join saved; this join also restarts the ping timer.
        sendJoinRoomMessage(roomId, mRoomType, CenterManager.getInstance().getRoomConfig().getLiveType(), true, new JoinRoomCallBack() {
            @Override
            public void onSuccess(RongRTCRoom room) {
                FinLog.i(TAG, "Rejoin the room. sendJoinRoomMessage->onSuccess");
                ReConnectTool.reJoinRoomPublishLocalResource();
                ReConnectTool.getRTCUserData();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "Rejoin the room. sendJoinRoomMessage->RTCErrorCode :" + errorCode);
            }
        });
    }

}
