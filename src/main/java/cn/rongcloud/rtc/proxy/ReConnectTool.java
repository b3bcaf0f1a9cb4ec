/*
 * Static helpers that resync the local user with the room after a reconnect, all reading shared
 * state through CenterManager. differStream decides which actions are needed. The publish helpers
 * send streams again. modifyResource announces state changes and, on success, refreshes the
 * snapshot that differStream compares against. The user-data helpers reconcile remote members.
 * Each helper returns quietly when there is no local user, room id or connection client.
 */
package cn.rongcloud.rtc.proxy;

import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the room back in line after the signalling channel recovers: compares the local streams
 * with the last published snapshot ({@link CenterManager#getOldLocalAvStreams()}), republishes,
 * sends changed states and reads the members' data back.
 */
public class ReConnectTool {

    private static final String TAG = "ReConnectTool";

    /**
     * What differs between the snapshot and the local user's streams (streams match by media type
     * and tag): "need_Publish" for a stream not in the snapshot, "need_unPublish" for a snapshot
     * stream gone, "need_modify_Resource" for a stream whose state changed. Empty when all match.
     */
    public static List<String> differStream() {
        List<String> tags = new ArrayList<>();
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        // Having no local user gives an empty list, the same result as having no differences.
        if (localUser == null) {
            return tags;
        }
        List<RongRTCAVOutputStream> oldList = CenterManager.getInstance().getOldLocalAvStreams();
        List<RongRTCAVOutputStream> currentList = localUser.getLocalAVStreams();
        boolean publish = false;
        boolean modify = false;
        for (RongRTCAVOutputStream stream : currentList) {
            // indexOf relies on the stream's equals to pair a current stream with its snapshot
            // entry.
            int index = oldList.indexOf(stream);
            if (index < 0) {
                publish = true;
            } else if (oldList.get(index).getResourceState() != stream.getResourceState()) {
                modify = true;
            }
        }
        // Each tag appears at most once, in the order publish, unpublish, modify. Example:
        // snapshot {audio, video disabled} and current {video normal, screen}. The new screen
        // stream adds need_Publish, the missing audio adds need_unPublish, and the changed video
        // state adds need_modify_Resource.
        if (publish) {
            tags.add("need_Publish");
        }
        for (RongRTCAVOutputStream stream : oldList) {
            if (!currentList.contains(stream)) {
                tags.add("need_unPublish");
                // One missing stream is enough to add the tag, so the scan stops there.
                break;
            }
        }
        if (modify) {
            tags.add("need_modify_Resource");
        }
        return tags;
    }

    /**
     * Publishes the local streams that are not in the snapshot; with isReconnect the exchange
     * restarts ICE. The snapshot is left for the caller to update.
     */
    public static void mediaServerHasChanged(boolean isReconnect, RongRTCResultUICallBack callBack) {
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser == null) {
            // When there is no local user this returns without calling callBack, so the caller
            // gets no result at all.
            return;
        }
        List<RongRTCAVOutputStream> oldList = CenterManager.getInstance().getOldLocalAvStreams();
        List<RongRTCAVOutputStream> streams = new ArrayList<>();
        for (RongRTCAVOutputStream stream : localUser.getLocalAVStreams()) {
            // Streams already in the snapshot count as published and are left out. For example,
            // snapshot {audio} and current {audio, video} publishes only the video stream.
            if (!oldList.contains(stream)) {
                streams.add(stream);
            }
        }
        RongRTCPubSubClient.getInstance().publishResource(false, isReconnect, streams, callBack, null);
    }

    /**
     * After a rejoin the server has lost the local user's resources: the streams that were
     * published (those with a media URL) are published again, restarting ICE.
     */
    public static void reJoinRoomPublishLocalResource() {
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser == null) {
            return;
        }
        List<RongRTCAVOutputStream> streams = new ArrayList<>();
        for (RongRTCAVOutputStream stream : localUser.getLocalAVStreams()) {
            if (!TextUtils.isEmpty(stream.getMediaUrl())) {
                streams.add(stream);
            }
        }
        // When nothing had been published there is nothing to restore, and no exchange is started.
        if (streams.isEmpty()) {
            return;
        }
        // The outcome is only logged, and nothing here retries.
        RongRTCPubSubClient.getInstance().publishResource(true, true, streams, new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                FinLog.i(TAG, "reJoinRoomPublishLocalResource success");
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "reJoinRoomPublishLocalResource failed: " + errorCode);
            }
        }, null);
    }

    /**
     * Stores the published resources and tells the room those whose state differs from the
     * snapshot; on success the snapshot follows the local streams.
     */
    public static void modifyResource() {
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser == null) {
            return;
        }
        List<RongRTCAVOutputStream> oldList = CenterManager.getInstance().getOldLocalAvStreams();
        List<MediaResourceInfo> resources = new ArrayList<>();
        List<MediaResourceInfo> modified = new ArrayList<>();
        for (RongRTCAVOutputStream stream : localUser.getLocalAVStreams()) {
            // Streams without a media URL are neither stored nor announced.
            if (TextUtils.isEmpty(stream.getMediaUrl())) {
                continue;
            }
            MediaResourceInfo info = new MediaResourceInfo(stream);
            resources.add(info);
            int index = oldList.indexOf(stream);
            // Only streams present in the snapshot can count as modified. A new stream goes into
            // resources but not into modified.
            if (index >= 0 && oldList.get(index).getResourceState() != stream.getResourceState()) {
                modified.add(info);
            }
        }
        RongRTCPubSubClient.getInstance().modifyResource(resources, modified, new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                // The local user is read again because the callback runs later, and the user may
                // be gone by then.
                RongRTCLocalUser user = CenterManager.getInstance().getLocalUser();
                if (user != null) {
                    // The snapshot is replaced only on success. After a failure the next
                    // differStream call still reports need_modify_Resource for the same streams.
                    CenterManager.getInstance().changeOldLocalAvStreams(user.getLocalAVStreams());
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "modifyResource failed: " + errorCode);
            }
        });
    }

    /**
     * Reads the room's members with their data from the IM server and brings the remote users in
     * line with them ({@link CenterManager#diffUsers}) on the main thread.
     */
    public static void getRTCUserData() {
        // This is kept final so the result is matched against the room that was asked about, even
        // if the current room changes before the answer arrives.
        final String roomId = CenterManager.getInstance().getRoomId();
        if (TextUtils.isEmpty(roomId)) {
            return;
        }
        IMLibRTCClient.getInstance().getRTCUserData(roomId, new RongIMClient.ResultCallback<List<RTCUser>>() {
            @Override
            public void onSuccess(final List<RTCUser> users) {
                // Posting to the UI handler runs diffUsers on that handler's thread, whichever
                // thread the IM callback arrives on.
                CenterManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        CenterManager.getInstance().diffUsers(roomId, users);
                    }
                });
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                // Errors are only logged, and the remote users stay as they were.
                FinLog.e(TAG, "getRTCUserData error: " + e);
            }
        });
    }

    /**
     * Exchanges SDP with the media server restarting ICE, then reads the members' data back.
     */
    public static void exchangeRemoteSDPAndSyncUserData() {
        RongRTCConnectionClient client = RongRTCPubSubClient.getInstance().getRongRTCConnectionClient();
        if (client == null) {
            return;
        }
        // Members are read only after the exchange succeeds. On failure neither step is retried
        // here.
        client.exchangeRemoteSDP(true, new RongRTCConnectionClient.ExchangeSDPCallBack() {
            @Override
            public void onSuccess(List<MediaResourceInfo> resourceInfoList, Object extra) {
                getRTCUserData();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "exchangeRemoteSDPAndSyncUserData failed: " + errorCode);
            }
        });
    }

    public static boolean isEnableAutoReconnect() {
        RongCenterConfig config = CenterManager.getInstance().getCenterConfig();
        // A missing center config counts as auto reconnect being off.
        return config != null && config.isEnableAutoReconnect();
    }
}
