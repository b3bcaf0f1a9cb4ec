/*
 * A process-wide singleton that publishes and unpublishes local media, subscribes and unsubscribes
 * remote or live streams, and reconnects, all over one RongRTCConnectionClient built by init. Each
 * public operation checks its input on the calling thread, then wraps the real work in a Task
 * offered to MediaServerRTCManager, and the task's callback paths end by calling taskDone.
 * Publishing and unpublishing attach or detach tracks on the connection, exchange SDP, then write
 * the server's full resource list as a user datum under PUBLISH_RESOURCE_DATA_KEY through
 * IMLibRTCClient, with an encoded notification message of just the changed resources. ICE
 * disconnection and network changes both queue a reconnect task, and ReconnectCallBack retries it
 * a bounded number of times. init must run before the operations that use the connection client,
 * and setLocalUser must run before an SDP exchange succeeds, because initLocalUserMedia throws
 * when no local user is set.
 */
package cn.rongcloud.rtc.stream;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.RongRTCConnectionClient;
import cn.rongcloud.rtc.media.SubscribeSDPCallback;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.media.sdp.Task;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCLiveInfo;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 发布订阅客户端
 */

public class RongRTCPubSubClient {

    private final static String TAG = "RongRTCPubSubClient";
    /**
     * Single shared instance, created lazily by getInstance under a class-level lock.
     */
    private static RongRTCPubSubClient instance;
    /**
     * Recorded by init and handed to the connection client built there.
     */
    private String userId;
    /**
     * Room used for reports and as the datum target in publish and unpublish; modifyResource reads
     * its room id from CenterManager instead.
     */
    private String roomId;
    /**
     * Built by init. The unpublish, subscribe, unsubscribe and live tasks fail with
     * RongRTCCodeRTCConnectionIsNull when it is still null, and release closes it but keeps the
     * reference.
     */
    private RongRTCConnectionClient rongRTCConnectionClient;
    /**
     * Last state passed to onNetStateChanged, kept so the next call can tell whether the state
     * actually changed.
     */
    private NetState netState;
    /**
     * When true, publishing the default-tagged video also adds the tiny (small) stream to the
     * connection and to the stats list.
     */
    private boolean isSupportTinyStream = false;
    /**
     * Set by subscribeLiveResources and cleared by release; when it is non-empty, reconnection
     * resubscribes to this live URL instead of exchanging SDP for the room.
     */
    private String mLiveUrl;
    /**
     * Owner of the local output streams that initLocalUserMedia and makeSurePublishResource update
     * from server resources.
     */
    private RongRTCLocalUser localUser;

    /**
     * Private so the only instance comes from getInstance.
     */
    private RongRTCPubSubClient() {

    }

    /**
     * Double-checked locking: the unsynchronized null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each creating one.
     */
    public static RongRTCPubSubClient getInstance() {
        if (instance == null) {
            synchronized (RongRTCPubSubClient.class) {
                if (instance == null) {
                    instance = new RongRTCPubSubClient();
                }
            }
        }
        return instance;
    }

    /**
     * Replaces any earlier connection client with a new one whose listener acts on only three
     * events: ICE disconnection and the two track-added notifications; the other events are
     * received and ignored.
     */
    public void init(String userId) {
        this.userId = userId;
        rongRTCConnectionClient = new RongRTCConnectionClient(userId, new RongRTCConnectionEvents() {
            @Override
            public void onIceCandidate(String userId, IceCandidate candidate) {
            }

            @Override
            public void onIceConnected(String userId) {
            }

            @Override
            public void onIceDisconnected(String userId) {
                // An ICE drop does not reconnect inline; it queues a reconnect task so it runs
                // through the same task manager as publish and subscribe.
                startReconnected();
            }

            @Override
            public void onIceCandidatesRemoved(String userId, IceCandidate[] candidates) {
            }

            @Override
            public void onRongRTCConnectionClosed(String userId) {
            }

            @Override
            public void onRongRTCConnectionStatsReady(String userId, StatsReport[] reports) {

            }

            @Override
            public void onRongRTCConnectionError(String userId, String errorMessage) {
            }

            @Override
            public void onVideoTrackAdded(String userId, String tag, MediaType mediaType, VideoTrack videoTrack) {
                FinLog.i(TAG, "onVideoTrackAdded() userID: " + userId + " tag: " + tag + " mediaType: " + mediaType + " videoTrack: " + videoTrack);
                // Remote video tracks go to CenterManager keyed by user, tag and media type, so
                // this class keeps no track of its own.
                CenterManager.getInstance().onVideoTrackAdd(userId, tag, mediaType, videoTrack);
            }

            @Override
            public void onAudioTrackAdded(String userId, String tag, MediaType mediaType, AudioTrack audioTrack) {
                FinLog.i(TAG, "onAudioTrackAdded() userID: " + userId + " tag: " + tag + " mediaType: " + mediaType + " audioTrack: " + audioTrack);
                // Remote audio tracks follow the same route as video, through CenterManager.
                CenterManager.getInstance().onAudioTrackAdd(userId, tag, mediaType, audioTrack);
            }
        });
    }

    /**
     * Serializes each resource's JSON object into one JSON array string; a null list gives "[]",
     * and an empty list also gives "[]" since an empty JSONArray prints that way. Two resources
     * give "[{...},{...}]" in list order.
     */
    private String parsePublishData(List<MediaResourceInfo> mediaResourceList) {
        String publishData;
        if (mediaResourceList != null) {
            JSONArray jsonArray = new JSONArray();
            for (MediaResourceInfo resourceInfo : mediaResourceList) {
                jsonArray.put(resourceInfo.getJsonObject());
            }
            publishData = jsonArray.toString();
        } else {
            publishData = "[]";
        }

        return publishData;
    }

    /**
     * 发布直播资源
     */
    public void publishLiveResource(final List<RongRTCAVOutputStream> outputStreamList, final RongRTCDataResultCallBack<RongRTCLiveInfo> callBack) {
        // Live publishing updates the cache, is not a reconnect, and passes only the data
        // callback, so the live URL info taken from the SDP result's extra object reaches the
        // caller through it.
        publishResource(true, false, outputStreamList, null, callBack);

    }

    /**
     * @param isUpdateCache 是否更新本地缓存
     * @param isReconnect   是否是重连
     */
    public void publishResource(boolean isUpdateCache,
                                boolean isReconnect,
                                final List<RongRTCAVOutputStream> outputStreamList,
                                final RongRTCResultUICallBack callBack,
                                final RongRTCDataResultCallBack dataCallBack) {

        // Start event is reported before validation, so even a rejected call leaves a publish
        // attempt in the report log.
        ReportUtil.appReport("publishAVStream", "-T", "roomId", roomId);

        // A null or empty stream list is rejected before any task is queued; the failure is
        // reported and delivered only when at least one callback exists.
        if (outputStreamList == null || outputStreamList.size() == 0) {
            if (callBack != null || dataCallBack != null) {
                ReportUtil.appReportE("publishAVStream", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue());
                onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        // Everything below runs later inside the task; the captured flags and lists are read at
        // that time, not at queue time.
        Task task = new Task() {
            @Override
            public void run() {
                FinLog.d(TAG, "publishResource()");
                // The main and tiny local streams come from the local source manager; the tiny one
                // may be null, and only the main one is required.
                final MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                MediaStream mediaStreamTiny = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();

                // Without a main local stream nothing can be attached, so the publish fails with
                // PublishMediaStreamIsNull and frees the task.
                if (mediaStream == null) {
                    ReportUtil.appReportE("publishAVStream", roomId, RTCErrorCode.PublishMediaStreamIsNull.getValue());
                    onErrorOccur(callBack, dataCallBack, RTCErrorCode.PublishMediaStreamIsNull);
                    taskDone();
                    return;
                }

                // Starts as the caller's output streams; the tiny stream is appended when it is
                // added, and the whole list goes to the stats report once the datum is written.
                final List reportStreams = new ArrayList<>();

                reportStreams.addAll(outputStreamList);

                // Each output stream is attached according to its tag and type; any failed
                // addStream aborts the whole publish and later entries are not attached.
                for (RongRTCAVOutputStream outputStream : outputStreamList) {

                    // 根据tag值判断是否为自定义资源
                    if ("RongCloudRTC".equals(outputStream.getTag()) || outputStream.getMediaType() != MediaType.VIDEO) {

                        // This branch takes default-tagged streams of any type and non-video
                        // streams of any tag. Only default-tagged audio or video that is not
                        // DISABLED gets a track added; for example tag "RongCloudRTC" audio NORMAL
                        // adds the local audio track, while an audio stream with another tag adds
                        // nothing here and only reaches the addStream call below.
                        if (outputStream.getMediaType() == MediaType.AUDIO && "RongCloudRTC".equals(outputStream.getTag()) && outputStream.getResourceState() != ResourceState.DISABLED) {
                            mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getAudioTrack());

                        } else if (outputStream.getMediaType() == MediaType.VIDEO && "RongCloudRTC".equals(outputStream.getTag()) && outputStream.getResourceState() != ResourceState.DISABLED) {
                            // The local video track may not exist yet, so it is attached only when
                            // present; the stream is still added to the connection without it.
                            if (RongRTCLocalSourceManager.getInstance().getVideoTrack() != null) {
                                mediaStream.addTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
                            }
                            // The main stream is added to the connection as soon as the video
                            // track is attached; a false result fails the publish with
                            // RongRTCCodeRTCConnectionIsNull.
                            if (!rongRTCConnectionClient.addStream(mediaStream)) {
                                onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                taskDone();
                                return;
                            }
                            // The tiny video track is attached whenever both it and the tiny
                            // stream exist, independent of isSupportTinyStream; that flag only
                            // decides whether the tiny stream is added to the connection.
                            if (mediaStreamTiny != null && RongRTCLocalSourceManager.getInstance().getTinyVideoTrack() != null) {
                                mediaStreamTiny.addTrack(RongRTCLocalSourceManager.getInstance().getTinyVideoTrack());
                            }
                            if (isSupportTinyStream && mediaStreamTiny != null) {
                                if (rongRTCConnectionClient.addStream(mediaStreamTiny)) {
                                    // Recorded by stream id so the stats report covers the tiny
                                    // stream alongside the caller's streams.
                                    reportStreams.add(new RongRTCStream(mediaStreamTiny.getId(), MediaType.VIDEO));
                                } else {
                                    ReportUtil.appReportE("publishAVStream", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue());
                                    onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                    taskDone();
                                    return;
                                }
                            }
                        }
                    } else {
                        // A video stream with a non-default tag is custom; its own MediaStream is
                        // looked up per output stream, and the lookup may return null.
                        MediaStream customMediaStream = RongRTCLocalSourceManager.getInstance().getCustomMediaStream(outputStream);

                        // With a limit of 5 and 5 streams already on the connection, one more is
                        // refused.
                        if (rongRTCConnectionClient.getPublishedStreamSize() >= RongMediaSignalClient.getInstance().getMaxStreamCount()) {
                            ReportUtil.appReportE("publishAVStream", roomId, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount.getValue());
                            onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount);
                            taskDone();
                            return;
                        }

                        // A null custom stream is skipped silently; only a refused add fails, and
                        // it does so with RongRTCCodeSessionNegotiateSetRemoteError.
                        if (customMediaStream != null && !rongRTCConnectionClient.addStream(customMediaStream)) {
                            ReportUtil.appReportE("publishAVStream", roomId, RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError.getValue());
                            onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                            taskDone();
                            return;
                        }
                    }

                    // Runs after every branch, custom entries included, so the main local stream
                    // is handed to the connection once per list entry, and any false result aborts
                    // the remaining entries.
                    if (!rongRTCConnectionClient.addStream(mediaStream)) {
                        onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                        taskDone();
                        return;
                    }
                }

                // 发布资源
                rongRTCConnectionClient.exchangeRemoteSDP(isReconnect, new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    // Receives the server's complete resource list after negotiation plus an extra
                    // object, which for live publishing is a JSONObject holding the live URLs.
                    @Override
                    public void onSuccess(List<MediaResourceInfo> mediaResourceList, Object extra) {
                        FinLog.i(TAG, "publish-exchangeRemoteSDP success");
                        // Writes server stream ids, URIs and mute states into the matching local
                        // output streams before the datum is written; it throws if no local user
                        // has been set.
                        initLocalUserMedia(mediaResourceList);

                        // The datum always holds the complete server list, replacing whatever was
                        // stored under the key before.
                        String publishData = parsePublishData(mediaResourceList);
                        List<MediaResourceInfo> publishResource = new ArrayList<>();

                        // 筛选出本次发布的流对应的资源
                        for (RongRTCAVOutputStream outputStream : outputStreamList) {
                            // For each output stream the first server resource with the same type
                            // and tag is taken and the inner loop stops; output streams with no
                            // match simply contribute nothing. Publishing default audio and video
                            // against a server list holding both yields two entries.
                            for (MediaResourceInfo mediaResource : mediaResourceList) {
                                if (outputStream.getMediaType() == mediaResource.getType() && TextUtils.equals(outputStream.getTag(), mediaResource.getTag())) {
                                    publishResource.add(mediaResource);
                                    break;
                                }
                            }
                        }
                        // The notification carries only this call's resources, while the datum
                        // carries all of them.
                        PublishResourceMessage publishResourceMessage = new PublishResourceMessage(publishResource);
                        // The encoded bytes become a String with the platform default charset
                        // before being handed to the IM layer.
                        String messageValue = new String(publishResourceMessage.encode());
                        FinLog.d(TAG, "publish = " + publishData);

                        // The datum goes under PUBLISH_RESOURCE_DATA_KEY, and messageValue is the encoded
                        // notification.
                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, PUBLISH_RESOURCE_DATA_KEY, publishData, "RCRTC:PublishResource", messageValue, new RongIMClient.OperationCallback() {
                            @Override
                            public void onSuccess() {

                                // Code 0 marks a successful publish in the report.
                                ReportUtil.appReportR("publishAVStream", roomId, 0);
                                // 更新缓存资源
                                if (isUpdateCache && CenterManager.getInstance().getLocalUser() != null) {
                                    // The local user's current output streams become the cached
                                    // "old" set, so the cache reflects only publishes the server
                                    // accepted.
                                    CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                }

                                // Success stats include the tiny stream if it was added.
                                RongRtcStatMagr.instance.reportPublish(true, reportStreams);

                                // Exactly one outcome is delivered: with an extra object and a
                                // data callback the live info is built; a data callback without
                                // extra fails with LiveInfoIsNull; only when there is no data
                                // callback does the UI callback get onSuccess.
                                if (extra != null && dataCallBack != null) {
                                    JSONObject jsonObject = (JSONObject) extra;

                                    RongRTCLiveInfo liveInfo = new RongRTCLiveInfo();
                                    try {
                                        // A missing "liveUrl" key gives null, and optString gives
                                        // an empty string for a missing "configUrl"; a
                                        // JSONException from getString ends in JsonParseError.
                                        String liveUrl = jsonObject.has("liveUrl") ? jsonObject.getString("liveUrl") : null;
                                        liveInfo.setLiveUrl(liveUrl);
                                        liveInfo.setConfigUrl(jsonObject.optString("configUrl"));
                                        // User and room ids come from CenterManager rather than
                                        // this class's fields.
                                        liveInfo.setUserId(CenterManager.getInstance().getUserId());
                                        liveInfo.setRoomId(CenterManager.getInstance().getRoomId());
                                        dataCallBack.onSuccess(liveInfo);
                                    } catch (Exception e) {
                                        FinLog.e(TAG, e.getMessage());
                                        dataCallBack.onFailed(RTCErrorCode.JsonParseError);
                                    }

                                } else if (dataCallBack != null) {
                                    dataCallBack.onFailed(RTCErrorCode.LiveInfoIsNull);
                                } else if (callBack != null) {
                                    callBack.onSuccess();
                                }

                                taskDone();
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {
                                // The raw IM error value is reported, but the caller receives the
                                // generic RongRTCCodeIMError.
                                ReportUtil.appReportE("publishAVStream", roomId, errorCode.getValue());
                                onErrorOccur(callBack, dataCallBack, RTCErrorCode.RongRTCCodeIMError);

                                taskDone();
                            }
                        });

                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {

                        // Negotiation failures pass their own error code straight through to the
                        // caller.
                        ReportUtil.appReportE("publishAVStream", roomId, errorCode.getValue());
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + errorCode);
                        onErrorOccur(callBack, dataCallBack, errorCode);
                        taskDone();
                    }
                });
            }
        };
        // Only queues the task; results arrive later through the callbacks.
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * The UI callback takes precedence; the data callback is told only when there is no UI
     * callback, so at most one of them hears about a failure.
     */
    private void onErrorOccur(RongRTCResultUICallBack callBack, RongRTCDataResultCallBack dataCallBack, RTCErrorCode errorCode) {
        if (callBack != null) {
            callBack.onFailed(errorCode);
        } else {
            if (dataCallBack != null) {
                dataCallBack.onFailed(errorCode);
            }
        }
    }

    /**
     * Ordinary publish: updates the cache, is not a reconnect, and has no data callback, so
     * success reaches callBack.onSuccess.
     */
    public void publishResource(List<RongRTCAVOutputStream> outputStreamList, final RongRTCResultUICallBack callBack) {

        publishResource(true, false, outputStreamList, callBack, null);
    }


    /**
     * Collects video tracks first, then audio; a null stream gives an empty list instead of
     * failing.
     */
    private List<MediaStreamTrack> getAllTracks(MediaStream stream) {

        List<MediaStreamTrack> list = new ArrayList<>();

        if (stream == null) {
            return list;
        }

        list.addAll(stream.videoTracks);
        list.addAll(stream.audioTracks);

        return list;
    }


    public void unPublishResource(boolean isUpdateCache,
                                  final List<RongRTCAVOutputStream> outputStreamList,
                                  final RongRTCResultUICallBack callBack) {

        // As with publish, the start event is reported before the list is checked.
        ReportUtil.appReport("unpublishAVStream", "-T", "roomId", roomId);
        // Empty or null input fails before queuing, and only when a callback exists to hear it.
        if (outputStreamList == null || outputStreamList.size() == 0) {

            if (callBack != null) {
                ReportUtil.appReportE("unpublishAVStream", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue());
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {
            @Override
            public void run() {
                // Checked inside the task because the client may be replaced or absent by the time
                // the task runs.
                if (rongRTCConnectionClient == null) {
                    ReportUtil.appReportE("unpublishAVStream", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue());
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    taskDone();
                    return;
                }

                // Without a main local stream there is nothing to detach default tracks from, so
                // the call fails with PublishMediaStreamIsNull.
                if (RongRTCLocalSourceManager.getInstance().getMediaStream() == null) {
                    ReportUtil.appReportE("unpublishAVStream", roomId, RTCErrorCode.PublishMediaStreamIsNull.getValue());
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
                    }
                    taskDone();
                    return;
                }

                // Begins with the caller's streams; the tiny stream is added when video is
                // unpublished so the stats report covers it too.
                final List reportStreams = new ArrayList<>();
                reportStreams.addAll(outputStreamList);

                for (RongRTCAVOutputStream outputStream : outputStreamList) {
                    // Default-tagged media is unpublished by removing tracks from the shared main
                    // stream, which stays on the connection; custom media is unpublished by
                    // removing its whole stream.
                    if ("RongCloudRTC".equals(outputStream.getTag())) {
                        // Re-read on every entry rather than reusing the value checked before the
                        // loop.
                        MediaStream mediaStream = RongRTCLocalSourceManager.getInstance().getMediaStream();
                        MediaStream mediaStreamTiny = RongRTCLocalSourceManager.getInstance().getTinyMediaStream();

                        if (mediaStream == null) {
                            if (callBack != null) {
                                callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                            }
                            taskDone();
                            return;
                        }

                        if (outputStream.getMediaType() == MediaType.VIDEO) {
                            if (mediaStream != null && mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
                                // Only the first video track is removed, matching the single video
                                // track that publish attaches.
                                mediaStream.removeTrack(mediaStream.videoTracks.get(0));
                            }

                            if (rongRTCConnectionClient != null) {
                                // 移除小流
                                if (mediaStreamTiny != null) {
                                    // The tiny stream is added to the stats list before removal is
                                    // tried, so it is listed even when removal then fails.
                                    reportStreams.add(new RongRTCStream(mediaStreamTiny.getId(), MediaType.VIDEO));
                                }
                                // Failing to remove the tiny stream aborts the unpublish with
                                // RongRTCCodeRTCConnectionIsNull; entries not yet handled stay
                                // attached.
                                if (mediaStreamTiny != null && !rongRTCConnectionClient.removeStream(mediaStreamTiny)) {
                                    ReportUtil.appReportE("unpublishAVStream", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue());
                                    if (callBack != null) {
                                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                                    }
                                    taskDone();
                                    return;
                                }
                            }

                        } else if (outputStream.getMediaType() == MediaType.AUDIO) {
                            if (mediaStream != null && mediaStream.audioTracks != null && mediaStream.audioTracks.size() > 0) {
                                // Only the first audio track is removed from the main stream.
                                mediaStream.removeTrack(mediaStream.audioTracks.get(0));
                            }
                        }
                    } else {
                        MediaStream customMediaStream = RongRTCLocalSourceManager.getInstance().getCustomMediaStream(outputStream);
                        if (rongRTCConnectionClient != null && customMediaStream != null) {
                            // The result of removing a custom stream is not checked, so a refused
                            // removal does not stop the unpublish.
                            rongRTCConnectionClient.removeStream(customMediaStream);
                        }
                    }
                }

                // Each output stream becomes a MediaResourceInfo for the notification before it is
                // released, since the resource is built from the stream's current fields.
                final List<MediaResourceInfo> unPublishResourceList = new ArrayList<>();

                for (RongRTCAVOutputStream outputStream : outputStreamList) {

                    unPublishResourceList.add(new MediaResourceInfo(outputStream));
                    // 释放 OutputStream
                    outputStream.release();
                }

                // Uses the overload without the reconnect flag, unlike publish which passes
                // isReconnect explicitly.
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> resourceList, Object extra) {
                        // The datum becomes the resources the server still lists after
                        // negotiation, overwriting the key with the reduced set.
                        String publishData = parsePublishData(resourceList);

                        // The notification lists the resources that were removed, not the ones
                        // that remain.
                        UnPublishResourceMessage unPublishResourceMessage = new UnPublishResourceMessage(unPublishResourceList);
                        String messageValue = new String(unPublishResourceMessage.encode());

                        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId, TYPE_USER, PUBLISH_RESOURCE_DATA_KEY, publishData, "RCRTC:UnpublishResource", messageValue,
                                new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ReportUtil.appReportR("unpublishAVStream", roomId, 0);
                                        // False marks the stats entry as an unpublish of the
                                        // collected streams.
                                        RongRtcStatMagr.instance.reportPublish(false, reportStreams);
                                        // 更新缓存资源
                                        if (isUpdateCache && CenterManager.getInstance().getLocalUser() != null) {
                                            // After a successful unpublish the local user's
                                            // remaining streams become the cached set.
                                            CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAVStreams());
                                        }
                                        if (callBack != null) {
                                            callBack.onSuccess();
                                        }
                                        taskDone();
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        ReportUtil.appReportE("unpublishAVStream", roomId, errorCode.getValue());
                                        if (callBack != null) {
                                            // Unlike publish, the IM error value is converted
                                            // through RTCErrorCode.valueOf rather than replaced by
                                            // a generic code.
                                            callBack.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                                        }
                                        taskDone();
                                    }
                                });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE("unpublishAVStream", roomId, errorCode.getValue());
                        FinLog.e(TAG, "setRTCUserData onFailed errorCode: " + errorCode);
                        if (callBack != null) {
                            callBack.onFailed(errorCode);
                        }
                        taskDone();
                    }
                });
            }
        };
        //执行任务
        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Ordinary unpublish that updates the local cache on success.
     */
    public void unPublishResource(final List<RongRTCAVOutputStream> outputStreamList, final RongRTCResultUICallBack callBack) {
        unPublishResource(true, outputStreamList, callBack);
    }

    /**
     * 订阅流
     */
    public void subscribeResources(final List<RongRTCAVInputStream> streams,
                                   final RongRTCResultUICallBack callBack) {

        // The start event uses the room id as its label, like publish and unpublish.
        ReportUtil.appReport("subscribeAVStreams", "-T", "roomId", roomId);

        // An empty or null list fails without queuing; the error is reported only when a callback
        // exists.
        if (streams == null || streams.size() == 0) {

            if (callBack != null) {
                ReportUtil.appReportE("subscribeAVStreams", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue());

                FinLog.d(TAG, "subscribeResources, input stream is empty.");
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {

            @Override
            public void run() {
                // Captured when the task runs, so the logged cost covers negotiation only and not
                // time spent waiting in the queue.
                long startTime = System.currentTimeMillis();
                FinLog.d(TAG, "subscribeResources() run");

                // A missing client fails the subscription without touching any stream's state.
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }

                    ReportUtil.appReportE("subscribeAVStreams", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue());
                    taskDone();
                    return;
                }

                // Only streams in INIT move to SUBSCRIBING; streams already in other states keep
                // them, and the result callbacks below act only on SUBSCRIBING streams.
                for (RongRTCAVInputStream inputStream : streams) {
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.INIT)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBING);
                    }
                    FinLog.i(TAG, "subscribeResources() inputStream.getMediaUrl(): " + inputStream.getMediaUrl() + " type: " + inputStream.getMediaType());
                }

                // subscribeRemoteSDP receives only the callback, not this list; the list is used
                // here just for the state changes around the call.
                rongRTCConnectionClient.subscribeRemoteSDP(new SubscribeSDPCallback() {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {
                        ReportUtil.appReportR("subscribeAVStreams", roomId, 0);
                        FinLog.d(TAG, "subscribeResources onSuccess() costTime = " + (System.currentTimeMillis() - startTime));
                        for (RongRTCAVInputStream inputStream : streams) {
                            // Success promotes only the streams this call moved to SUBSCRIBING,
                            // leaving the others as they were.
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }

                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE("subscribeAVStreams", roomId, errorCode.getValue());
                        FinLog.e(TAG, "subscribeResources onFailed() errorCode: " + errorCode);
                        for (RongRTCAVInputStream inputStream : streams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)) {
                                // Failure returns SUBSCRIBING streams to INIT so a later subscribe
                                // can pick them up again.
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }

                        if (callBack != null) {
                            callBack.onFailed(errorCode);
                        }
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    public void unSubscribeResources(final List<RongRTCAVInputStream> streams, final RongRTCResultUICallBack callBack) {
        // Unsubscribe with the "A-" report prefix.
        onUnSubscribeResources(streams, false, callBack);
    }

    /**
     * 取消订阅流
     */
    public void onUnSubscribeResources(final List<RongRTCAVInputStream> streams, final boolean isLocalMedia, final RongRTCResultUICallBack callBack) {
        // Report names become "L-unsubscribeAVStreams" or "A-unsubscribeAVStreams", so local and
        // other unsubscriptions are counted separately.
        final String prefix = isLocalMedia ? "L-" : "A-";
        final String eventSub = prefix + "unsubscribeAVStreams";
        ReportUtil.report(eventSub + "-T", "roomId", roomId);

        // Empty input fails before queuing; both the callback and the error report depend on a
        // callback being present.
        if (streams == null || streams.size() == 0) {

            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
                ReportUtil.reportE(eventSub, "roomId|code", roomId, RTCErrorCode.RongRTCCodeParameterError.getValue());
            }
            return;
        }

        Task task = new Task() {
            @Override
            public void run() {
                FinLog.i(TAG, "unSubscribeResources run()");
                if (rongRTCConnectionClient == null) {
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }
                    ReportUtil.reportE(eventSub, "roomId|code", roomId, RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue());
                    taskDone();
                    return;
                }

                for (RongRTCAVInputStream inputStream : streams) {
                    // Only SUBSCRIBED streams move to UNSUBSCRIBING; the same subscribeRemoteSDP
                    // renegotiation then applies the change.
                    if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)) {
                        inputStream.setAVInputStreamState(RongRTCAVInputStreamState.UNSUBSCRIBING);
                    }
                }

                rongRTCConnectionClient.subscribeRemoteSDP(new SubscribeSDPCallback() {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {

                        ReportUtil.report(eventSub + "-R", "roomId|code", roomId, 0);

                        for (RongRTCAVInputStream inputStream : streams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                // Success returns unsubscribed streams to INIT, the state
                                // subscribeResources starts from.
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.INIT);
                            }
                        }

                        // The stats report gets the whole input list, including streams that were
                        // not in UNSUBSCRIBING.
                        RongRtcStatMagr.instance.reportUnSubscribe(streams);

                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {

                        ReportUtil.reportE(eventSub, "roomId|code", roomId, errorCode.getValue());


                        for (RongRTCAVInputStream inputStream : streams) {
                            if (inputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.UNSUBSCRIBING)) {
                                // Failure puts the streams back to SUBSCRIBED, since the media is
                                // still flowing.
                                inputStream.setAVInputStreamState(RongRTCAVInputStreamState.SUBSCRIBED);
                            }
                        }

                        if (callBack != null) {
                            callBack.onFailed(errorCode);
                        }

                        FinLog.e(TAG, "unSubscribeResources onFailed() errorCode: " + errorCode);
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Datum key shared by publish, unpublish and modify, so each of them overwrites the same
     * stored resource list.
     */
    public static String PUBLISH_RESOURCE_DATA_KEY = "uris";

    /**
     * Runs directly on the calling thread rather than as a queued Task. The datum gets the full
     * mediaResourceList, while the notification message carries only modifyResourceList.
     */
    public void modifyResource(final List<MediaResourceInfo> mediaResourceList,
                               final List<MediaResourceInfo> modifyResourceList,
                               final RongRTCResultCallBack callback) {

        if (!CenterManager.getInstance().isInRoom()) {
            // Not being in a room fails at once through the callback.
            callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            return;
        }

        String publishData = parsePublishData(mediaResourceList);
        FinLog.i(TAG, "setRTCUserData publish " + publishData);
        // Local output streams are updated before the room checks, so they change even when the
        // call returns early below.
        initLocalUserMedia(mediaResourceList);

        // This local variable hides the roomId field; the room comes from CenterManager here.
        String roomId = null;

        if (CenterManager.getInstance().getRongRTCRoom() == null) {
            // Returns without calling the callback when there is no room object, and likewise
            // below when its id is empty.
            return;
        }

        roomId = CenterManager.getInstance().getRongRTCRoom().getRoomId();

        if (TextUtils.isEmpty(roomId)) {
            return;
        }

        ModifyResourceMessage modifyResourceMessage = new ModifyResourceMessage(modifyResourceList);
        IMLibRTCClient.getInstance().rtcPutInnerDatum(roomId,
                TYPE_USER,
                PUBLISH_RESOURCE_DATA_KEY,
                publishData,
                "RCRTC:ModifyResource",
                new String(modifyResourceMessage.encode()), new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        FinLog.i(TAG, "modifyResource :" + "onSuccess.");
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        FinLog.e(TAG, "modifyResource :" + "ErrorCode :" + errorCode.getValue());
                        if (callback != null) {
                            // The IM error value is converted through RTCErrorCode.valueOf, as in
                            // unpublish.
                            callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                        }
                    }
                });
    }

    /**
     * Cleared when a reconnect task starts and set again by either ReconnectCallBack success path.
     */
    private boolean isConnected;
    /**
     * True only while release is closing the client; reconnect and userLeft tasks that run during
     * that time finish without doing anything.
     */
    private boolean isClosing = false;

    /**
     * Queues a reconnect task; ICE disconnection and onNetStateChanged both call it, so several
     * may be queued.
     */
    private void startReconnected() {
        FinLog.v(TAG, "startReconnected()");
        Task task = new Task() {
            @Override
            public void run() {
                // Marked disconnected before the checks, so a task that returns early leaves the
                // flag false.
                isConnected = false;
                if (rongRTCConnectionClient == null || isClosing) {
                    taskDone();
                    return;
                }

                // Live viewers rebuild their live subscription; room members redo the SDP exchange
                // with the reconnect flag set.
                if (TextUtils.isEmpty(mLiveUrl)) {
                    // The callback holds this task so it can finish it after success or after
                    // giving up on retries.
                    rongRTCConnectionClient.exchangeRemoteSDP(true, new ReconnectCallBack(this));
                } else {
                    rongRTCConnectionClient.subscribeLiveSDP(mLiveUrl, new ReconnectCallBack(this));
                }
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * 用户离开房间
     */
    public void userLeft() {
        // Renegotiates the connection and finishes the task whatever the outcome; no caller is
        // notified.
        FinLog.v(TAG, "userLeft");
        Task task = new Task() {
            @Override
            public void run() {
                if (rongRTCConnectionClient == null || isClosing) {
                    taskDone();
                    return;
                }
                rongRTCConnectionClient.exchangeRemoteSDP(new RongRTCConnectionClient.ExchangeSDPCallBack() {
                    @Override
                    public void onSuccess(List<MediaResourceInfo> resourceList, Object jsonObject) {
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * 开始订阅直播资源
     */
    public void subscribeLiveResources(final String liveUrl, final JoinLiveUICallBack callBack) {

        // Stored before validation, so an empty URL also replaces any earlier live URL and sends
        // later reconnects down the room SDP path.
        mLiveUrl = liveUrl;

        ReportUtil.appReport("subscribeAVStreams", "-T", "roomId", liveUrl);

        if (TextUtils.isEmpty(liveUrl)) {
            // CenterManager is told about the failure even when there is no callback.
            CenterManager.getInstance().onSubscribeLiveFailed();
            if (callBack != null) {
                ReportUtil.appReportE("subscribeAVStreams", "liveUrl is null", RTCErrorCode.RongRTCCodeParameterError.getValue());
                FinLog.d(TAG, "subscribeLiveResources, liveUrl is empty.");
                callBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }

        Task task = new Task() {

            @Override
            public void run() {
                // Captured when the task runs, so the logged cost is negotiation time only.
                long startTime = System.currentTimeMillis();
                FinLog.i(TAG, "subscribeLiveResources() run -- " + liveUrl);

                if (rongRTCConnectionClient == null) {
                    // A missing client fails with RongRTCCodeRTCConnectionIsNull and notifies
                    // CenterManager, like an empty URL.
                    CenterManager.getInstance().onSubscribeLiveFailed();
                    if (callBack != null) {
                        callBack.onFailed(RTCErrorCode.RongRTCCodeRTCConnectionIsNull);
                    }

                    ReportUtil.appReportE("subscribeAVStreams", "Live", RTCErrorCode.RongRTCCodeRTCConnectionIsNull.getValue());
                    taskDone();
                    return;
                }
                rongRTCConnectionClient.subscribeLiveSDP(liveUrl, new SubscribeSDPCallback() {
                    @Override
                    public void onSuccess(SessionDescription sessionDescription) {
                        // Success is reported under "Live::" plus the URL rather than a room id.
                        ReportUtil.appReportR("subscribeAVStreams", ("Live::" + liveUrl), 0);
                        FinLog.d(TAG, "subscribeLiveSDP onSuccess() costTime = " + (System.currentTimeMillis() - startTime));

                        if (callBack != null) {
                            callBack.onSuccess();
                        }
                        taskDone();
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        ReportUtil.appReportE("subscribeAVStreams", roomId, errorCode.getValue());
                        FinLog.e(TAG, "subscribeLiveSDP onFailed() errorCode: " + errorCode);
                        // Every live subscribe failure reaches CenterManager in addition to the
                        // caller.
                        CenterManager.getInstance().onSubscribeLiveFailed();

                        if (callBack != null) {
                            callBack.onFailed(errorCode);
                        }
                        taskDone();
                    }
                });
            }
        };

        MediaServerRTCManager.getInstance().offerTask(task);
    }

    /**
     * Serves both callback kinds, so one object can drive retries on either the SDP exchange path
     * or the live path. It finishes the reconnect task on success, or on failure once the
     * connection or the network is unavailable or four attempts have failed.
     */
    private class ReconnectCallBack implements RongRTCConnectionClient.ExchangeSDPCallBack, SubscribeSDPCallback {

        /**
         * The reconnect task being serviced; it is finished only from the callbacks below.
         */
        private Task task;
        /**
         * Per-callback count, so each reconnect task starts its retry budget from zero.
         */
        private int failedCount = 0;

        public ReconnectCallBack(Task task) {
            this.task = task;
        }

        @Override
        public void onSuccess(List<MediaResourceInfo> resourceList, Object jsonObject) {
            FinLog.v(TAG, "reconnect success()");
            isConnected = true;
            task.taskDone();
        }

        @Override
        public void onSuccess(SessionDescription sessionDescription) {
            FinLog.v(TAG, "reconnect success()");
            isConnected = true;
            task.taskDone();
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            FinLog.e(TAG, "reconnect errorCode: " + errorCode);
            // Retries at once with this same callback while the connection reports available and
            // the device has a connected network, and the task stays unfinished across retries.
            // As with the heartbeat, four failures in a row give up and finish the task.
            failedCount++;
            if (failedCount < 4 && rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable() && isNetWorkAvailable()) {

                if (TextUtils.isEmpty(mLiveUrl)) {
                    rongRTCConnectionClient.exchangeRemoteSDP(true, this);
                } else {
                    rongRTCConnectionClient.subscribeLiveSDP(mLiveUrl, this);
                }
            } else {
                task.taskDone();
            }
        }
    }

    /**
     * No active network yields false; otherwise the active network's connected state decides.
     */
    private boolean isNetWorkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) CenterManager.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    /**
     * Datum type constants; TYPE_USER is what publish, unpublish and modify pass to
     * rtcPutInnerDatum.
     */
    private final static int TYPE_ROOM = 1;
    public final static int TYPE_USER = 2;

    public void setRoomId(String roomId) {
        // Must be set before publish or unpublish, since their datum writes and reports use this
        // id.
        this.roomId = roomId;
    }

    public void setLocalUser(RongRTCLocalUser localUser) {
        // Needed before any SDP exchange succeeds, because initLocalUserMedia throws without it.
        this.localUser = localUser;
    }

    /**
     * 根据媒体资源信息更新本地用户媒体流
     *
     * @param mediaResourceList 媒体资源信息列表
     */
    private void initLocalUserMedia(List<MediaResourceInfo> mediaResourceList) {

        // Fails loudly with a RuntimeException when no local user is set, rather than skipping the
        // update.
        if (localUser == null) {
            throw new RuntimeException("initLocalUserMedia() local User is null !");
        }
        // Every server resource is checked against every local output stream, and each pair with
        // equal type and tag is updated, so several matches are all updated.
        for (MediaResourceInfo resourceInfo : mediaResourceList) {
            for (RongRTCAVOutputStream outputStream : localUser.getLocalAVStreams()) {
                if (resourceInfo.getType() == outputStream.getMediaType() && resourceInfo.getTag().equals(outputStream.getTag())) {
                    updateOutputStreamState(outputStream, resourceInfo);
                }
            }
        }

    }

    /**
     * Updates only matched output streams that lack a media URL while the server resource has a
     * URI; returns true if at least one was updated, false for null inputs or no such pair.
     */
    private boolean makeSurePublishResource(List<MediaResourceInfo> mediaResourceList) {

        boolean isNeedUpdate = false;

        if (localUser != null && mediaResourceList != null) {
            for (MediaResourceInfo resourceInfo : mediaResourceList) {
                for (RongRTCAVOutputStream outputStream : localUser.getLocalAVStreams()) {
                    if (resourceInfo.getType() == outputStream.getMediaType() && resourceInfo.getTag().equals(outputStream.getTag())) {
                        // 如果资源没有 mediaUrl，则表示没有缓存成功，故重新赋值
                        if (TextUtils.isEmpty(outputStream.getMediaUrl()) && !TextUtils.isEmpty(resourceInfo.getUri())) {
                            isNeedUpdate = true;
                            updateOutputStreamState(outputStream, resourceInfo);
                        }
                    }
                }

            }
        }

        return isNeedUpdate;
    }

    /**
     * Copies stream id, type and URI from the resource, then sets mute state on both objects:
     * default-tagged video follows the video mute flag, and audio of any tag follows the audio
     * mute flag; video with another tag keeps its state. For example, with audio muted an audio
     * resource and its stream both become DISABLED.
     */
    private void updateOutputStreamState(RongRTCAVOutputStream outputStream, MediaResourceInfo resourceInfo) {
        outputStream.setMediaId(resourceInfo.getStreamId());
        outputStream.setMediaType(resourceInfo.getType());
        outputStream.setMediaUrl(resourceInfo.getUri());

        if (resourceInfo.getType().equals(MediaType.VIDEO) && TextUtils.equals(resourceInfo.getTag(), "RongCloudRTC")) {
            if (RongRTCCapture.getInstance().isMuteVideo()) {
                resourceInfo.setResourceState(ResourceState.DISABLED);
                outputStream.setResourceState(ResourceState.DISABLED);
            } else {
                resourceInfo.setResourceState(ResourceState.NORMAL);
                outputStream.setResourceState(ResourceState.NORMAL);

            }
        }
        if (resourceInfo.getType().equals(MediaType.AUDIO)) {
            if (RongRTCCapture.getInstance().isMuteAudio()) {
                resourceInfo.setResourceState(ResourceState.DISABLED);
                outputStream.setResourceState(ResourceState.DISABLED);
            } else {
                resourceInfo.setResourceState(ResourceState.NORMAL);
                outputStream.setResourceState(ResourceState.NORMAL);
            }
        }

    }

    /**
     * 释放资源
     */
    public void release() {
        // Returns at once when a close is already in progress, so release is not re-entered.
        if (isClosing) {
            return;
        }
        FinLog.v(TAG, "release rongRTCConnectionClient start");
        if (rongRTCConnectionClient != null) {
            // Raised only around close, so queued reconnect or userLeft tasks that run during it
            // skip their work.
            isClosing = true;
            rongRTCConnectionClient.close();
        }

        // Clearing the live URL makes any later reconnect use the room SDP path; isClosing is then
        // reset so those tasks work again.
        mLiveUrl = null;
        isClosing = false;
        FinLog.v(TAG, "release rongRTCConnectionClient end");
    }

    /**
     * 是否支持大小流
     */
    public void setSupportTinyStream(boolean isSupportTinyStream) {
        // Read when a publish task runs, so it affects publishes executed after it is set.
        this.isSupportTinyStream = isSupportTinyStream;
    }

    public void onNetStateChanged(NetState state) {
        FinLog.v(TAG, "onNetStateChanged state = " + state);
        // Reconnects only when the state differs from the previous one and is not NONE: going to
        // NONE does nothing, leaving NONE for another state reconnects, and repeating the same
        // state does nothing.
        if (netState != state && state != NetState.NONE) {

            // Also requires an existing client and being in a room; otherwise the change is only
            // recorded.
            if (rongRTCConnectionClient != null && CenterManager.getInstance().isInRoom()) {
                startReconnected();
            }
        }

        // Always recorded, NONE included, so the next non-NONE state counts as a change.
        netState = state;
    }

    public NetState getNetState() {
        return netState;
    }

    /**
     * With an available connection the connection client renders the track; otherwise the sink is
     * attached straight to the track and any exception is logged instead of thrown.
     */
    public void renderVideoTrack(VideoTrack videoTrack, VideoSink videoSink) {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            rongRTCConnectionClient.renderVideoTrack(videoTrack, videoSink);
            FinLog.v(TAG, "renderVideoTrack:: " + videoTrack);
        } else {
            FinLog.v(TAG, "renderVideoTrack:: " + videoTrack);
            try {
                videoTrack.addSink(videoSink);
            } catch (Exception ex) {
                FinLog.e(TAG, "addSink error : " + ex.getMessage());
            }
        }
    }

    /**
     * Does nothing when the connection is absent or unavailable, so the observer is then never
     * called.
     */
    public void getStatus(StatsObserver observer, MediaStreamTrack mediaStreamTrack) {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            rongRTCConnectionClient.getStatus(observer, mediaStreamTrack);
        }
    }

    /**
     * Returns null rather than an empty list when the connection is absent or unavailable.
     */
    public List<RtpReceiver> getReceivers() {
        if (rongRTCConnectionClient != null && rongRTCConnectionClient.isConnectionAvailable()) {
            return rongRTCConnectionClient.getReceivers();
        }

        return null;
    }

    /**
     * May be null before init; after release it still returns the closed client.
     */
    public RongRTCConnectionClient getRongRTCConnectionClient() {
        return rongRTCConnectionClient;
    }

    private RongRTCVideoView localVideoView;
    private boolean isIceConnected = false;

}
