/*
 * Coordinates one RTC session on top of the IM client: a lazily created singleton holds the app
 * key, user, room config, local user, current room and the listeners. init wires the capture,
 * media-server and signalling subsystems, and onLogin stores credentials and starts a server
 * config fetch. joinRoom validates its input, prepares local sources and the pub/sub client, and
 * sends a join over IM signalling; the room object is stored only when that join succeeds.
 * Signalling messages and room-member lists are moved onto the main thread, buffered until the
 * matching room exists, and turned into remote user and stream changes reported to the single
 * events listener. Quitting, a failed join, live unsubscribe and an exceptional quit all end in
 * releaseAll, which tears the session down on the main thread.
 */
package cn.rongcloud.rtc;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomCallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.config.RongServerConfig;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaCodecProperties;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.voiceengine.RongRtcAudioRecord;
import cn.rongcloud.rtc.custom.OnSendListener;
import cn.rongcloud.rtc.custom.RongRTCMediaFileSender;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.RongRTCEglEventListener;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.events.RongRTCStatusReportListener;
import cn.rongcloud.rtc.media.QuitCallback;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.media.sdp.MediaServerRTCManager;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.proxy.RongIMSignalWrapper;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.proxy.message.PublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.RoomUserStateMessage;
import cn.rongcloud.rtc.proxy.message.UnPublishResourceMessage;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.UserState;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.utils.RongRTCUtils;
import cn.rongcloud.rtc.utils.UUID22;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RTCUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CenterManager of RongRTC, the class provides the most commonly used API
 * interfaces. <br>
 * Including initialization, join/exit room, event listeners and
 * local/remote media streams. <br>
 */
public class CenterManager {

    /**
     * Length limit checked by joinRoom before the regex runs, so a 65-character id fails here with
     * a parameter error whatever its characters are.
     */
    private static final int MAX_ROOM_ID_LENGTH = 64;
    /**
     * Anchored pattern that needs one or more characters, each an ASCII letter, a digit or one of
     * + = - _. "room_1" matches; "room 1" fails because of the space, and "房间" fails because the
     * letters are not ASCII.
     */
    private static final String ROOM_ID_REGEX = "^[A-Za-z0-9+=\\-_]+$";

    /**
     * Log tag used by every FinLog, RLog and Log call in this class.
     */
    private static String TAG = "CenterManager";
    /**
     * Set by initRTC and used for receiver registration, local source init, capture init and the
     * media file sender, so every method that reaches those paths needs init to have run first.
     */
    private Context context;
    /**
     * Set by joinRoom once the id passes its checks, which is before the join reply arrives, and
     * cleared by releaseAll. It can therefore be non-null while a join is still pending.
     */
    private String roomId;
    /**
     * Kept so that registerNetWorkReceiver can unregister the previous receiver before it
     * registers a new one.
     */
    private NetworkConnectChangedReceiver networkConnectChangedReceiver;

    /**
     * Built in initRTC from the session manager. joinRoom, subscribeLiveAVStream, changeVideoSize
     * and doGetConfig dereference it, so calling any of them before init throws a
     * NullPointerException.
     */
    private RongCenterConfig mCenterConfig;

    public boolean tinyStreamEnable = true;

    /**
     * Single events listener slot; a new registration replaces the old one, and every call site
     * checks it for null before calling.
     */
    private RongRTCEventsListener mEventsListener;
    /**
     * Read only inside the runnable posted by onCreateEglFailed, so a listener removed before that
     * runnable runs receives nothing.
     */
    private RongRTCEglEventListener mEglListener;
    /**
     * initRTC sets a default so the getter is never null after init. joinRoom replaces it with the
     * given or default config, and subscribeLiveAVStream replaces it with a LIVE config.
     */
    private RongRTCRoomConfig mRoomConfig;
    /**
     * Non-null only between a successful join and releaseAll. joinRoom treats non-null as a
     * repeated join, and handleRTCMessage treats null as a reason to buffer the message.
     */
    private RongRTCRoom rongRTCRoom;
    /**
     * Created in joinRoom before the join is sent, and released and cleared in releaseAll.
     */
    private RongRTCLocalUser localUser;

    /**
     * publishMediaStream releases the current sender before it replaces it, and
     * unPublishMediaStream releases it and sets it to null.
     */
    private RongRTCMediaFileSender mMediaFileSender;
    /**
     * Created once by createAudioSender; later calls return this instance whatever sample rate and
     * channel count they pass.
     */
    private RongRTCAudioSender rongRTCAudioSender;

    /**
     * Written only inside runnables posted by setInRoom, so it changes on the main thread some
     * time after setInRoom returns.
     */
    private boolean isInRoom;

    public static final String RONG_TAG = "RongCloudRTC";

    /**
     * Concurrent map, so callers on other threads need no extra locking; releaseAll empties it
     * when a session ends.
     */
    public ConcurrentHashMap<String, String> version2UserIDs = new ConcurrentHashMap<>();

    /**
     * Stored by initRTC and returned by getAppKey.
     */
    private String appKey;
    /**
     * Set by onLogin, then overwritten in joinRoom with the IM client's current user id, which is
     * the value diffUsers compares against to skip the local user.
     */
    private String userId;
    /**
     * Stored by onLogin and returned by getToken.
     */
    private String token;
    /**
     * Non-null marks a live subscription in progress; a second subscribeLiveAVStream fails while
     * it is set. onSubscribeLiveFailed and unsubscribeLiveAVStream clear it, and the track
     * callbacks hand live streams to it when no room exists.
     */
    private JoinLiveUICallBack joinLiveUICallBack;
    /**
     * Last status passed to onIMConnectChanged. It is null until the first change, and joinRoom
     * refuses any value other than CONNECTED, null included.
     */
    private RongIMClient.ConnectionStatusListener.ConnectionStatus IMStatus;
    /**
     * Snapshot rebuilt by changeOldLocalAvStreams; the getter hands out this list itself, not a
     * copy.
     */
    List<RongRTCAVOutputStream> oldLocalAvStreams = new ArrayList<>();
    public static final String PROFILE = "h264Profile";

    /**
     * Registered with IMLibRTCClient after a join succeeds and removed in releaseAll. Only
     * onJoined does any work; it passes the server's member list on to diffUsers.
     */
    private IMLibRTCClient.RTCRoomActionListener roomActionListener =
            new IMLibRTCClient.RTCRoomActionListener() {
                @Override
                public void onJoining(String roomId) {

                }

                @Override
                public void onJoined(final String roomId, final List<RTCUser> users) {

                    // diffUsers is posted to the main thread so that it changes the room's users
                    // on the same thread as handleRTCMessage and releaseAll, and so it runs in
                    // order with them.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 主动拉取房间成员
                            diffUsers(roomId, users);
                        }
                    });
                }

                @Override
                public void onExited(String roomId) {

                }

                @Override
                public void onError(String roomId, RongIMClient.ErrorCode code) {

                }
            };

    /**
     * Main-looper handler. Signalling, member sync, track events and teardown are all posted here,
     * so they run one at a time in the order they were posted.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Sends the join and leave signalling and supplies the current IM user id.
     */
    private RongIMSignalWrapper IMSignalWrapper = new RongIMSignalWrapper();

    /**
     * Holds at most one join requested while sniffing was running. A second request made before
     * sniffing ends replaces the first, and the first callback is then never called.
     */
    private DelayJoinRunnable mDelayJoinRunnable;

    /**
     * Buffer for signalling messages that arrive before the join completes or that target another
     * room. It is cleared when a join starts and in releaseAll, and drained by handlePendingMsg
     * once the room exists. Only the main thread touches it, because every path that adds or
     * drains is posted to uiHandler.
     */
    private LinkedList<Message> mPendingMsg = new LinkedList<Message>();

    static {
        // Runs once, when the class is first initialized and before any instance exists, so the
        // native library is in place before any method here runs.
        try {
                System.loadLibrary("_RongRTC_so");
                FinLog.d(TAG, "'lib_RongRTC_so.so' loaded!");
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
            // Rethrowing makes the failure surface as an error from class initialization, not just
            // as a log line.
            throw new RuntimeException("load 'lib_RongRTC_so.so' failed!!");
        }
    }

    /**
     * Private constructor; only SingletonHolder creates the instance.
     */
    private CenterManager() {
    }

    /**
     * IM连接状态变化
     *
     * @param status IM连接状态
     */
    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
        // The media signalling client receives the new status before the cached copy that joinRoom
        // checks is updated.
        RongMediaSignalClient.getInstance().onIMConnectChanged(status);
        IMStatus = status;
    }

    /**
     * 接收到消息
     *
     * @param message 消息
     */
    public void onReceivedMessage(final Message message) {
        // Messages can arrive on any thread. Posting them keeps handleRTCMessage and mPendingMsg
        // on the main thread, and keeps them in arrival order.
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        handleRTCMessage(message);
                    }
                });
    }

    public RongIMSignalWrapper getIMSignalWrapper() {
        return IMSignalWrapper;
    }

    /**
     * 初始化
     *
     * @param context 上下文
     * @param appKey 融云注册的AppKey
     */
    protected static void init(Context context, String appKey) {
        // The first getInstance call here creates the singleton; initRTC then runs after the
        // sniffer is initialized, and the message router is added last.
        Log.d(TAG, "init: ");
        SnifferManager.getInstance().init(context);
        getInstance().initRTC(context, appKey);
        ModuleManager.addMessageRouter(new RongRTCMessageRouter());
    }

    private void initRTC(Context context, String appKey) {
        Log.d(TAG, "initRTC: ");
        this.context = context;
        this.appKey = appKey;

        // Default config so that getRoomConfig returns non-null before any join.
        mRoomConfig = new RongRTCRoomConfig.Builder().build();

        // Needs this.context, which is why context is assigned first.
        registerNetWorkReceiver();
        // init the utils of config.
        RongRTCSessionManager manager = RongRTCSessionManager.getInstance();
        // The session manager is initialized before RongCenterConfig, which receives it, and
        // before getClientId can read from it.
        manager.init(this.context);

        mCenterConfig = new RongCenterConfig(this.context, manager);

        RongRTCCapture.getInstance().init(context);

        MediaServerRTCManager.getInstance().init();

        RongMediaSignalClient.getInstance().init(context);

        MediaCodecProperties.init();

        FinLog.i(TAG, "RongRTCLib SDK Version 3.1.7");
    }

    /**
     * 登录初始化
     *
     * @param userId 用户id
     * @param token 登录凭证
     */
    public void onLogin(String userId, String token) {
        // doGetConfig dereferences mCenterConfig, so init must come before onLogin. The fetch is
        // asynchronous, while the token and user id are stored at once.
        doGetConfig();
        cacheToken(token);
        setUserId(userId);
    }

    private void registerNetWorkReceiver() {

        try {
            // Unregistering the earlier receiver first means repeated init never leaves two
            // receivers registered.
            if (networkConnectChangedReceiver != null) {
                context.unregisterReceiver(networkConnectChangedReceiver);
            }
            networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
            // Listens for connectivity changes, for a custom "action_reconnect" broadcast and for
            // the device being unlocked.
            final IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("action_reconnect");
            filter.addAction("android.intent.action.USER_PRESENT");
            context.registerReceiver(networkConnectChangedReceiver, filter);
        }catch (Exception e){
            RLog.e(TAG, "registerNetWorkReceiver failed: " + e.getMessage());
        }

    }

    private void cacheToken(String token) {
        this.token = token;
    }

    private void setUserId(String userId){
        this.userId = userId;
    }

    /**
     * Holder class: the JVM creates the instance when getInstance first touches this class, which
     * makes creation lazy and safe under concurrent first calls.
     */
    private static class SingletonHolder {
        static CenterManager sInstance = new CenterManager();
    }

    public static CenterManager getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Null before a successful join and after releaseAll has run.
     */
    public RongRTCRoom getRongRTCRoom() {
        return rongRTCRoom;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getToken() {
        return token;
    }

    public RongRTCRoomConfig getRoomConfig() {
        return mRoomConfig;
    }


    /**
     * EGL 创建失败,在主线程回调给 EGL 事件监听
     *
     * @param userId 用户id
     * @param streamId 流标识
     * @param e 异常
     */
    public void onCreateEglFailed(final String userId, final String streamId, final Exception e) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, not when the failure is
                    // reported.
                    if (mEglListener != null) {
                        mEglListener.onCreateEglFailed(userId, streamId, e);
                    }
                }
            });
        }
    }

    public RongRTCLocalUser getLocalUser() {
        return localUser;
    }

    public RongCenterConfig getCenterConfig() {
        return mCenterConfig;
    }

    /**
     * 加入房间,使用默认房间配置
     *
     * @param id               房间ID。最长64位,只能由大小写字母、数字及 + = - _ 组成,否则回调参数错误
     * @param joinRoomUICallBack 加入房间回调
     */
    public void joinRoom(String id, JoinRoomUICallBack joinRoomUICallBack) {
        // While sniffing runs, the request is stored and this returns without any callback.
        // onSnifferCompleted replays it through this same overload, so the sniffing check runs
        // again then.
        if (RongMediaSignalClient.getInstance().isSniffing()) { // 嗅探结束后再加入
            mDelayJoinRunnable = new DelayJoinRunnable(id, joinRoomUICallBack);
            return;
        }
        // Only this default-config overload defers during sniffing; a call made with an explicit
        // config goes straight on.
        joinRoom(id, new RongRTCRoomConfig.Builder().build(), joinRoomUICallBack);
    }

    /**
     * 加入房间
     *
     * @param id               房间ID。最长64位,只能由大小写字母、数字及 + = - _ 组成,否则回调参数错误
     * @param config 房间配置
     * @param joinRoomUICallBack    加入房间回调
     */
    public void joinRoom(final String id, RongRTCRoomConfig config, final JoinRoomUICallBack joinRoomUICallBack) {
        FinLog.i(TAG, "joinRoom id:" + id + " RoomType :" + (config == null ? null : config.getRoomType().name()));
        // check param.
        if (TextUtils.isEmpty(id) || id.length() > MAX_ROOM_ID_LENGTH || !id.matches(ROOM_ID_REGEX)) {
            if (joinRoomUICallBack != null) {
                joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
            return;
        }
        FinLog.v(TAG, "joinRoom IMConnectionStatus: "+ IMStatus);

        ReportUtil.appReport("joinRoom", "-T", "roomId", id);
        // A null IMStatus, before any status change has been reported, also fails here with
        // signal-server-not-connected.
        if (IMStatus != RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            ReportUtil.appReportE("joinRoom", id, RTCErrorCode.RongRTCCodeSignalServerNotConnect.getValue());
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeSignalServerNotConnect);
            return;
        }

        // rongRTCRoom is set only when a join succeeds, so this rejects a room that is already
        // joined; a join whose reply is still pending does not trip it.
        if (rongRTCRoom != null) {
            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            ReportUtil.appReportE("joinRoom", id, RTCErrorCode.RongRTCCodeJoinRepeatedRoom.getValue());
            return;
        }
        // The IM client's current user wins over the id given to onLogin; an empty id means IM is
        // not logged in and the join fails with an IM error.
        userId = IMSignalWrapper.getCurrentUserId();

        if (TextUtils.isEmpty(userId)){

            joinRoomUICallBack.onFailed(RTCErrorCode.RongRTCCodeIMError);
            ReportUtil.appReportE("joinRoom", id, RTCErrorCode.RongRTCCodeIMError.getValue());
            return;
        }

        // A null config falls back to the default, the same one the two-argument overload builds.
        RongRTCRoomConfig roomConfig = config;
        if (null == roomConfig) {
            roomConfig = new RongRTCRoomConfig.Builder().build();
        }

        FinLog.i(TAG, "start joinRoom userId "+userId);
        // 记录房间ID
        this.roomId = id;
        // Session state is prepared before the join is sent: room id, config, local sources, the
        // local user and the pub/sub client. If the join fails, releaseAll undoes all of it.
        this.mRoomConfig = roomConfig;
        // Local sources are initialized with the center config before the local user and the
        // pub/sub client are set up.
        RongRTCLocalSourceManager.getInstance().init(context, mCenterConfig);
        localUser = new RongRTCLocalUser(id, userId, null);
        // The pub/sub client is initialized with the user id first and then given the tiny-stream
        // flag, the room id and the local user.
        RongRTCPubSubClient.getInstance().init(userId);
        RongRTCPubSubClient.getInstance().setSupportTinyStream(mCenterConfig.isEnableTinyStream());

        RongRTCPubSubClient.getInstance().setRoomId(id);
        RongRTCPubSubClient.getInstance().setLocalUser(localUser);

        FinLog.i(TAG, "joinRoom id:" + id + " RoomType :" + roomConfig.getRoomType().name()+"  LiveType:"+roomConfig.getLiveType().name());
        // Join room through the IM signal.
        mPendingMsg.clear();
        // The pending buffer was emptied just before this, so messages left from an earlier
        // session are dropped, and anything that arrives while the join is in flight is queued
        // until the room exists.
        IMSignalWrapper.sendJoinRoomMessage(id, roomConfig.getRoomType(), roomConfig.getLiveType(), false, new JoinRoomCallBack() {
            @Override
            public void onSuccess(RongRTCRoom room) {
                ReportUtil.appReportR("joinRoom", id, 0);
                FinLog.e(TAG, "joinRoom onSuccess roomId "+ id);

                // The room is stored before handlePendingMsg, which reads it to match each queued
                // message's target id and then hands matches to handleRTCMessage.
                rongRTCRoom = room;
                handlePendingMsg();
                // setInRoom posts its change, so isInRoom can still read false right after
                // joinRoomUICallBack.onSuccess returns.
                setInRoom(true);

                // From here on, the IM client's onJoined member lists reach diffUsers; releaseAll
                // removes the listener again.
                IMLibRTCClient.setRtcRoomActionListener(roomActionListener);

                RongRtcStatMagr.instance.setRoomId(rongRTCRoom.getRoomId());
                // joinRoom succeed
                joinRoomUICallBack.onSuccess(rongRTCRoom);
            }

            @Override
            public void onFailed(RTCErrorCode errCode) {
                ReportUtil.appReportE("joinRoom", id, errCode.getValue());
                FinLog.e(TAG, "joinRoom Failed errorCode: " + errCode);
                joinRoomUICallBack.onFailed(errCode);
                // The caller hears of the failure first. releaseAll then posts the cleanup of the
                // state that joinRoom prepared, so the cleanup runs after this callback returns.
                releaseAll();
            }
        });

    }

    /**
     * Replays the stored join on the caller's thread, then drops it; with nothing stored it only
     * clears the field.
     */
    public void onSnifferCompleted(){
        if(mDelayJoinRunnable != null) {
            mDelayJoinRunnable.run();
        }
        mDelayJoinRunnable = null;
    }

    /**
     * Captures only the id and the callback, so a replayed join always uses the default room
     * config.
     */
    private class DelayJoinRunnable implements Runnable {
        private String roomId;
        private JoinRoomUICallBack joinRoomUICallBack;

        public DelayJoinRunnable(String roomId, JoinRoomUICallBack joinRoomUICallBack){
            this.roomId = roomId;
            this.joinRoomUICallBack = joinRoomUICallBack;
        }

        @Override
        public void run() {
            joinRoom(roomId, joinRoomUICallBack);
        }
    }

    /**
     * Drains the queue in arrival order. Messages whose target differs from the current room are
     * discarded, not kept; for a queue [A for room r1, B for room r2] with room r2 joined, A is
     * dropped and B is handled. handleRTCMessage re-queues a message only when the room is null or
     * the target differs, and both are ruled out here, so the loop always ends.
     */
    private void handlePendingMsg(){
        if(mPendingMsg.isEmpty()){
            return;
        }
        while (!mPendingMsg.isEmpty()){
            Message msg = mPendingMsg.removeFirst();
            if(!TextUtils.equals(msg.getTargetId(), rongRTCRoom.getRoomId())){
                continue;
            }
            handleRTCMessage(msg);
        }
    }

    public interface Callback {
        void onSuccess();
        void onError(int code);
    }

    /**
     * 退出房间
     *
     * @param id       要退出的房间
     * @param callback 退出房间回调
     */
    public void quitRoom(final String id, final RongRTCResultUICallBack callback) {
        // Teardown is posted before anything else, so local state is released whether or not the
        // leave signalling works.
        FinLog.i(TAG, "quitRoom roomId =  " + id);
        releaseAll();// data clean.
        // With an empty id no leave is sent, and the callback reports success at once.
        if (TextUtils.isEmpty(id)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }
        ReportUtil.appReport("leaveRoom", "-T", "roomId", id);
        // Both the success and the failure branches go on to mediaQuit, so the caller's result
        // reflects only the media-server quit; a failed IM leave is just reported and logged.
        IMSignalWrapper.sendLeaveRoomMessage(id, new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                ReportUtil.appReportR("leaveRoom", id, 0);
                mediaQuit(id, callback);
                FinLog.i(TAG, "im server quit rongRTCRoom success, roomId = " + id);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.appReportE("leaveRoom", id, errorCode.getValue());
                mediaQuit(id, callback);
                FinLog.e(TAG, "im server quit error. errCode = " + errorCode);
            }
        });

    }

    private void signalQuit(String id, final RongRTCResultUICallBack callback) {
    }

    private void mediaQuit(final String id, final RongRTCResultUICallBack callback) {
        // Asks the media signalling client to leave the room and passes its result on to the
        // optional callback.
        RongMediaSignalClient.getInstance().quit(id, new QuitCallback() {
            @Override
            public void onSuccess() {
                FinLog.i(TAG, "media server quit rongRTCRoom success, roomId = " + id);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "media server quit rongRTCRoom error, errorCode = " + errorCode);
                if (callback != null) {
                    callback.onFailed(errorCode);
                }
            }
        });
    }


    public void subscribeLiveAVStream(String liveId, RongRTCRoomConfig.LiveType liveType,
                                      JoinLiveUICallBack joinLiveUICallBack) {
        // A null live type returns with only a log line; the callback is never called.
        if (liveType == null) {
            FinLog.e(TAG, "liveType can not be null!");
            return;
        }
        // The repeat failure goes to the new callback; the one already stored stays in place.
        if (this.joinLiveUICallBack != null) {
            joinLiveUICallBack.onFailed(RTCErrorCode.RongRTCCodeJoinRepeatedRoom);
            return;
        }
        // Local sources are initialized and their media stream is requested before subscribing.
        RongRTCLocalSourceManager.getInstance().init(context,mCenterConfig);
        RongRTCLocalSourceManager.getInstance().getMediaStream();
        // 使用本地保存的客户端ID
        RongRTCPubSubClient.getInstance().init(getClientId());
        // The pub/sub client above uses the persisted client id, not the IM user id, and the
        // stored room config becomes LIVE with the given live type.
        mRoomConfig = new RongRTCRoomConfig.Builder()
                .setRoomType(RongRTCRoomConfig.RoomType.LIVE)
                .setLiveType(liveType)
                .build();
        // Stored before subscribing so that the track callbacks, which read this field on the main
        // thread, can deliver streams for this subscription.
        this.joinLiveUICallBack = joinLiveUICallBack;
        RongRTCPubSubClient.getInstance().subscribeLiveResources(liveId, joinLiveUICallBack);
    }

    /** A live subscribe that failed leaves no live subscription, so the next one is not a repeat. */
    public void onSubscribeLiveFailed() {
        joinLiveUICallBack = null;
    }

    public void unsubscribeLiveAVStream(String liveId, final RongRTCResultUICallBack callBack) {
        // The field is cleared before quitLive is sent, so a track that arrives later is no longer
        // delivered to the live callback.
        joinLiveUICallBack = null;
        RongMediaSignalClient.getInstance().quitLive(liveId, new QuitCallback() {
            @Override
            public void onSuccess() {
                if (callBack != null) {
                    callBack.onSuccess();
                }
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                if (callBack != null) {
                    callBack.onFailed(errorCode);
                }
            }
        });
        // Session teardown is posted right away; it does not wait for quitLive's result.
        releaseAll();
    }


    /**
     * 在主线程释放房间相关的全部资源
     */
    public void releaseAll() {
        // Posted rather than run inline, so it runs after any work already queued on the main
        // thread, and callers on other threads do not touch this state directly.
        uiHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        FinLog.v(TAG, "releaseAll() start");

                        // Statistics are released first.
                        RongRtcStatMagr.instance.release();

                        // Emptying the buffer keeps messages from the ending session from being
                        // handled in the next one.
                        mPendingMsg.clear();
                        // The custom rate and fps flags return to false so the next session starts
                        // with them off.
                        RongRTCUtils.customRate = false;
                        version2UserIDs.clear();
                        RongRTCUtils.customFPS = false;
                        // Any mute left from the last session is lifted.
                        RongRtcAudioRecord.setMicrophoneMute(false);
                        // The local audio, local video and remote audio frame listeners are all
                        // detached.
                        RongRTCCapture.getInstance().setLocalAudioPCMBufferListener(null);
                        RongRTCCapture.getInstance().setLocalVideoFrameListener(true, null);
                        RongRTCCapture.getInstance().setRemoteAudioPCMBufferListener(null);

                        // This posts again, so isInRoom turns false only after this runnable has
                        // finished.
                        setInRoom(false);
                        MediaServerRTCManager.getInstance().clearTask();

                        // The local user is released and cleared before the room, and both are
                        // null-checked, so running teardown with no session in place skips these
                        // steps.
                        if(localUser != null) {
                            localUser.release();
                            localUser = null;
                        }
                        // After this, joinRoom no longer sees a repeated join, and
                        // handleRTCMessage buffers incoming messages again.
                        if (rongRTCRoom != null) {
                            rongRTCRoom.release();
                            rongRTCRoom = null;
                        }
                        // Camera capture stops before the pub/sub client and the local source
                        // manager are released and uninitialized.
                        RongRTCCapture.getInstance().stopCameraCapture();
                        RongRTCPubSubClient.getInstance().release();
                        RongRTCLocalSourceManager.getInstance().release();
                        RongRTCLocalSourceManager.getInstance().unInit();

                        RongRTCVideoViewManager.getInstance().release();
                        roomId = null;
                        // Removing the action listener stops the IM client's onJoined callbacks
                        // from reaching diffUsers.
                        IMLibRTCClient.setRtcRoomActionListener(null);
                        // -1 clears the stored camera id so the next session chooses its own.
                        RongRTCUtils.cameraId = -1; // reset the id of camera.

                        FinLog.v(TAG, "releaseAll() end");
                    }
                });
    }

    /**
     * 【重要】从服务端拉取房间人数成功后，主动同步本地的人员列表与服务器保持一致
     *
     * @param roomId 区分房间的ID
     * @param onLineUser 在线人员列表
     */
    public void diffUsers(String roomId, List<RTCUser> onLineUser) {
        // Lists for any room other than the current one, or arriving while no room exists, are
        // ignored.
        if (rongRTCRoom == null || !rongRTCRoom.getRoomId().equals(roomId)) { //roomId diff. drop
            return;
        }

        Map<String, RongRTCRemoteUser> existingUsers = rongRTCRoom.getRemoteUsers();
        // Nothing to reconcile when both the server list and the local map are null.
        if(onLineUser == null && existingUsers == null) {
            return;
        }

        /**
         * 1. 将已经离开的人的状态进行处理，按照正常离开处理。
         * 2. 处理新加入的人，加入到当前列表中
         */

        final ArrayList<RongRTCRemoteUser> leftUsers = new ArrayList<>();

        // A null server list means nobody is online, so every known remote user is handled as
        // having left.
        if(onLineUser == null && existingUsers != null){
            leftUsers.addAll(existingUsers.values());
            onUserLeft(leftUsers);
            return;
        }

        // A local user whose id appears nowhere in the server list has left. With local {a, b} and
        // server {a, c}, b is marked as left.
        if(existingUsers != null){
            for(RongRTCRemoteUser existingUser : existingUsers.values()){
                boolean isExist = false;
                for(RTCUser rtcUser : onLineUser){
                    if(rtcUser.getUid().equals(existingUser.getUserId())){
                        isExist = true;
                        break;
                    }
                }

                if(!isExist){
                    leftUsers.add(existingUser);
                }
            }
        }



        final ArrayList<RongRTCRemoteUser> newUsers = new ArrayList<>();
        // Each server entry is parsed from its uid and the "uris" value in its data map; a null
        // data map gives null uris.
        for(RTCUser rtcUser : onLineUser){
            String uris = null;
            if(rtcUser.getData() != null) {
                uris = (String) rtcUser.getData().get("uris");
            }

            RongRTCRemoteUser parsedUser = RongRTCRemoteUser.parseRemoteUsers(rtcUser.getUid(), uris);
            // A user already known to the room keeps its object, and only its streams are
            // reconciled against the parsed ones.
            if(existingUsers != null && existingUsers.containsKey(parsedUser.getUserId())){ // exist, diff avstream
                RongRTCRemoteUser rongRTCRemoteUser = existingUsers.get(parsedUser.getUserId());
                differStream(rongRTCRemoteUser, parsedUser.getRemoteAVStreams(), rongRTCRemoteUser.getRemoteAVStreams());
            }else{
                // The local user appears in the server list as well and is never added as a remote
                // user.
                if(!parsedUser.getUserId().equals(getUserId())) { //diff self.
                    newUsers.add(parsedUser);
                }
            }
        }

        // Departures are applied before additions. In the example above, b leaves and then c is
        // added and reported with its streams.
        onUserLeft(leftUsers);
        onAddNewUser(newUsers);
    }

    // 批量加入
    private void onAddNewUser(ArrayList<RongRTCRemoteUser> newUsers){
        // Adds each user to the room, then reports the user's streams as published; no
        // onUserJoined event comes from this path.
        if(rongRTCRoom == null || isNullOrEmpty(newUsers)){
            return;
        }

        // Callback joined Callback
        for(RongRTCRemoteUser newUser : newUsers){
            // The user is in the room before the listener hears of it, so a listener that looks
            // the user up finds it.
            rongRTCRoom.addRemoteUser(newUser);

            // Callback publish resource
            if(mEventsListener != null){
                mEventsListener.onRemoteUserPublishResource(newUser, newUser.getRemoteAVStreams());
            }
        }
    }

    private void onUserLeft(List<RongRTCRemoteUser> leftUsers){
        // For each user: remove from the room, notify the listener, release the user, then tell
        // the pub/sub client a user left. The listener receives the object before it is released.
        if(rongRTCRoom == null || isNullOrEmpty(leftUsers)){
            return;
        }
        // Callback user left
        for(RongRTCRemoteUser leftUser : leftUsers){

            rongRTCRoom.removeRemoteUser(leftUser.getUserId());

            if (mEventsListener != null) {
                mEventsListener.onUserLeft(leftUser);
            }
            leftUser.release();

            RongRTCPubSubClient.getInstance().userLeft();
        }
    }

    /**
     * Compares one remote user's server stream list with the local one. If the new list is empty,
     * every old stream is reported as unpublished. If the old list is empty, the new streams are
     * added to the user and reported in a publish event. Otherwise state and URL changes are
     * copied onto the existing objects. Streams found only in the new list are skipped here, and
     * streams found only in the old list stay.
     */
    private void differStream(RongRTCRemoteUser remoteUser, List<RongRTCAVInputStream> newItems, List<RongRTCAVInputStream> oldItems){
        if(isNullOrEmpty(newItems)){ // 全部取消发布
            if(mEventsListener != null){
                mEventsListener.onRemoteUserUnpublishResource(remoteUser, oldItems);
            }
        }else if(isNullOrEmpty(oldItems)){ // 全部发布
            for(RongRTCAVInputStream newStream : newItems){
                remoteUser.addAVStream(newStream);
            }
            if(mEventsListener != null){
                mEventsListener.onRemoteUserPublishResource(remoteUser, newItems);
            }
        } else {
            // 对比状态和地址
            boolean differUri = false;
            for(RongRTCAVInputStream newStream : newItems){
                // Streams are matched through the stream's own equals, using indexOf.
                int index = oldItems.indexOf(newStream);
                if(index < 0){// 在旧的中不存在
                    continue;
                }

                RongRTCAVInputStream exist = oldItems.get(index);
                // Only a change of state fires an event. Audio is reported as muted when the new
                // state is anything but NORMAL; video is reported as enabled only when it is
                // NORMAL.
                if(newStream.getResourceState() != exist.getResourceState()) {// 状态变化需要回调

                    exist.setResourceState(newStream.getResourceState());
                    if(mEventsListener != null){
                        if(exist.getMediaType().equals(MediaType.AUDIO)) {
                            mEventsListener.onRemoteUserAudioStreamMute(remoteUser, exist,
                                    !exist.getResourceState().equals(ResourceState.NORMAL));
                        } else if(exist.getMediaType().equals(MediaType.VIDEO)) {
                            mEventsListener.onRemoteUserVideoStreamEnabled(remoteUser, exist,
                                    exist.getResourceState().equals(ResourceState.NORMAL));
                        }
                    }
                }

                if(!TextUtils.equals(newStream.getMediaUrl(), exist.getMediaUrl())){
                    differUri = true;
                    exist.setMediaUrl(newStream.getMediaUrl());
                }
            }


            // One re-subscribe covers the whole old list with no callback, even when only one of
            // its URLs changed.
            if(differUri) {// 地址变化,重新订阅
                remoteUser.subscribeAVStream(oldItems, null);
            }
        }
    }

    /**
     * Treats null and an empty collection the same.
     */
    private boolean isNullOrEmpty(Collection collection){
        if(collection == null || collection.isEmpty()){
            return true;
        }

        return false;
    }


    /**
     * 创建RongRTCVideoView
     *
     * @param context 上下文
     * @return RongRTCVideoView
     */
    public RongRTCVideoView createVideoView(Context context) {
        // Plain factory; the view is not attached to any stream here.
        return new RongRTCVideoView(context);
    }

    /**
     * 切换视频流的 分辨率
     *
     * @param videoProfile 视频分辨率
     */
    public void changeVideoSize(RongRTCConfig.RongRTCVideoProfile videoProfile) {

        // Only width and height are compared, so a profile that differs only in fps is rejected.
        // For example, 640x480 at 30 fps is dropped while the config already holds 640x480.
        if (videoProfile == null
                || (videoProfile.getVideoWidth() == mCenterConfig.getVideoWidth()
                && videoProfile.getVideoHeight() == mCenterConfig.getVideoHeight())) {
            FinLog.e(TAG,"videoProfile is null or is the same with previous settings");
            return;
        }



        new RongRTCConfig.Builder().setVideoProfile(videoProfile);
        // The capture format comes from mCenterConfig's video profile and is passed as height,
        // width, fps in that order.
        RongRTCLocalSourceManager
                .getInstance()
                .changeCaptureFormat(mCenterConfig.getVideoProfile().getVideoHeight(),mCenterConfig.getVideoProfile().getVideoWidth(),mCenterConfig.getVideoProfile().getVideoFps());
        // The tiny video track is changed after the main capture format.
        RongRTCLocalSourceManager.getInstance().changeTinyVideoTrack();

        // 上报分辨率变更消息到媒体服务器
        if (rongRTCRoom != null) {
            // The resolution change goes to the media server only while a room exists.
            RongMediaSignalClient.getInstance().onResolutionChanged(rongRTCRoom.getRoomId());
        }
    }

    public String getUserId() {
        return userId;
    }

    public void registerEglEventsListener(RongRTCEglEventListener eglEventListener) {
        // Single slot: registering replaces any earlier listener.
        if (mEglListener != eglEventListener) {
            mEglListener = eglEventListener;
        }
    }

    public void unRegisterEglEventListener(RongRTCEglEventListener eglEventListener) {
        // Only the listener currently registered is removed; passing any other one does nothing.
        if (mEglListener == eglEventListener) {
            mEglListener = null;
        }
    }

    public void registerEventsListener(RongRTCEventsListener eventsListener) {
        // A null listener throws at once. Otherwise the new one replaces the previous listener,
        // and every later event goes to it alone.
        if (eventsListener == null) {
            throw new RuntimeException("registerEventsListener can't be null !");
        }
        if (mEventsListener != eventsListener) {
            this.mEventsListener = eventsListener;
        }
    }

    public void unRegisterEventListener(RongRTCEventsListener eventsListener) {
        if (eventsListener == null) {
            throw new RuntimeException("unRegisterEventListener can't be null !");
        }
        // As with EGL, unregistering a listener that is not the current one leaves the current one
        // in place.
        if (mEventsListener == eventsListener) {
            mEventsListener = null;
        }
    }

    /**
     * 开始录音
     *
     * @param path 录音文件路径
     * @return 处理结果,-1 表示失败
     */
    public int startAudioRecording(String path) {
        // Returns -1 when the manager instance is null; otherwise it returns the manager's own
        // result.
        int ret = -1;

        if (RongRTCLocalSourceManager.getInstance() != null) {
            ret = RongRTCLocalSourceManager.getInstance().startAudioRecording(path);
        }

        return ret;
    }

    /**
     * 停止录音
     *
     * @return 处理结果,-1 表示失败
     */
    public int stopAudioRecording() {
        int ret = -1;

        if (RongRTCLocalSourceManager.getInstance() != null) {
            ret = RongRTCLocalSourceManager.getInstance().stopAudioRecording();
        }

        return ret;
    }

    /**
     * 创建发送音频
     *
     * @param sampleRate 采样率
     * @param channel 声道
     * @return 自定义的RongRTCAudioSender
     */
    public RongRTCAudioSender createAudioSender(int sampleRate, int channel) {
        // The arguments of the first call win: after create(48000, 2), a later create(16000, 1)
        // returns the 48000 Hz stereo sender.
        if (rongRTCAudioSender == null) {
            rongRTCAudioSender = new RongRTCAudioSender(sampleRate, channel);
        }
        return rongRTCAudioSender;
    }

    public RongRTCAudioSender getAudioSender() {
        return rongRTCAudioSender;
    }

    /**
     * 发送本地视频文件
     *
     * @param path 视频文件路径
     * @param rotation 旋转角度
     * @param onSendListener 发送结果监听
     */
    public synchronized void publishMediaStream(String path, int rotation, OnSendListener onSendListener) {
        publishMediaStream(path, rotation, 1, onSendListener, true);
    }

    /**
     * 发送本地视频文件
     *
     * @param path 视频文件路径
     * @param rotation 旋转角度
     * @param loops 循环次数
     * @param onSendListener 发送结果监听
     * @param playback 是否本地回播
     */
    public synchronized void publishMediaStream(final String path, final int rotation, final int loops, OnSendListener onSendListener, final boolean playback) {
        // Checks the IM client's live status, not the cached IMStatus, and blocks only
        // NETWORK_UNAVAILABLE; every other status goes on. Synchronized with unPublishMediaStream,
        // so the sender is swapped under the instance lock.
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (onSendListener != null) {
                onSendListener.onSendFailed();
            }
            return;
        }
        // Releasing the earlier sender first leaves at most one file sender active.
        if (mMediaFileSender != null) {
            mMediaFileSender.release();
        }
        // The new sender gets its init, listener and playback flag before start is called.
        mMediaFileSender = new RongRTCMediaFileSender(path);
        mMediaFileSender.init(context, 2, 1);
        mMediaFileSender.setOnSendListener(onSendListener);

        mMediaFileSender.setPlayback(playback);
        mMediaFileSender.start();
    }

    /**
     * 取消发送本地视频文件
     *
     * @param callBack 结果回调
     */
    public synchronized void unPublishMediaStream(final RongRTCDataResultCallBack<RongRTCAVOutputStream> callBack) {
        if (RongIMClient.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE) {
            if (callBack != null)
                callBack.onFailed(RTCErrorCode.RongRTCCodeNetworkUnavailable);
            return;
        }

        // The output stream is read before release so it can be handed to the callback, and the
        // field is cleared only after the callback returns.
        if (mMediaFileSender != null) {
            RongRTCAVOutputStream outputStream = mMediaFileSender.getOutputStream();
            mMediaFileSender.release();

            if (callBack != null) {
                callBack.onSuccess(outputStream);
            }

            mMediaFileSender = null;
        } else {
            // Nothing is being published, so the callback gets PublishMediaStreamIsNull.
            if (callBack != null) {
                callBack.onFailed(RTCErrorCode.PublishMediaStreamIsNull);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }


    /**
     * 处理RTC信令消息,房间未就绪时先缓存
     *
     * @param message 消息
     */
    private void handleRTCMessage(final Message message) {
        // Entry point for every RTC signalling message, always run on the main thread. A message
        // is queued in mPendingMsg instead of handled when no room exists yet or its target id
        // differs from the current room. Known content types update the remote users and streams;
        // any other content goes to the events listener's onReceiveMessage.
        final MessageContent messageContent = message.getContent();
        // getInstance returns this same singleton, so this local copy is the rongRTCRoom field.
        RongRTCRoom rongRTCRoom = CenterManager.getInstance().getRongRTCRoom();
        String senderId = message.getSenderUserId();

        if(rongRTCRoom == null){
            mPendingMsg.addLast(message);
            FinLog.e(TAG, "handleRTCMessage rongRTCRoom is Null drop msg"+message);
            return;
        }

        if(!message.getTargetId().equals(rongRTCRoom.getRoomId())){
            mPendingMsg.addLast(message);
            FinLog.e(TAG, "handleRTCMessage targetId invalid drop msg"+message);
            return;
        }

        // Publish: an unknown sender becomes a new remote user. For a known sender, the path
        // depends on whether any matching stream is already subscribed.
        if (messageContent instanceof PublishResourceMessage) { // remote user publish resource
            FinLog.i(TAG, "PublishResourceMessage ");
            final RongRTCRemoteUser finalRemoteUser = rongRTCRoom.getRemoteUser(senderId);
            final List<MediaResourceInfo> publishResourceList =
                    ((PublishResourceMessage) messageContent).getPublishResource();
            if (publishResourceList == null) {
                FinLog.e(TAG, "publishResourceList is null !");
                return;
            }
            FinLog.d(TAG, "publish resource info: " + publishResourceList);
            if (finalRemoteUser != null) { // user exists, only update stream info
                // Looks for existing streams with the same media type and tag as an incoming
                // resource that are already subscribed; these must be unsubscribed before the new
                // resource info is used.
                List<RongRTCAVInputStream> exceptionalList = filterExceptionalStreams(finalRemoteUser,
                        publishResourceList);

                if (null != exceptionalList && exceptionalList.size() > 0) {
                    RLog.e(TAG, "PublishResourceMessage have exceptionalStreams,first need unSubscribe");
                    // Unsubscribes every stream the user has, not just the matching ones, and
                    // rebuilds the list only once that succeeds. On failure it only logs, and the
                    // user's streams stay unchanged.
                    RongRTCPubSubClient.getInstance().onUnSubscribeResources(finalRemoteUser.getRemoteAVStreams(), true, new RongRTCResultUICallBack() {
                        @Override
                        public void onUiSuccess() {
                            List<RongRTCAVInputStream> needSendEventsList = new ArrayList<>();
                            // 更新已存在的流,不存在的流新建并加入用户
                            for (MediaResourceInfo publishStream : publishResourceList) {
                                boolean isNewStream = true;
                                for (RongRTCAVInputStream needUnSubscribeStream : finalRemoteUser.getRemoteAVStreams()) {
                                    // Type plus tag identifies a stream: a match is updated in
                                    // place with the new id, URL and state, and is reported again.
                                    if (needUnSubscribeStream.getMediaType() == publishStream.getType() && publishStream.getTag().equals(needUnSubscribeStream.getTag())) {
                                        needUnSubscribeStream.setMediaId(publishStream.getStreamId());
                                        needUnSubscribeStream.setMediaType(publishStream.getType());
                                        needUnSubscribeStream.setMediaUrl(publishStream.getUri());
                                        needUnSubscribeStream.setTag(publishStream.getTag());
                                        needUnSubscribeStream.setResourceState(publishStream.getResourceState());
                                        needSendEventsList.add(needUnSubscribeStream);
                                        isNewStream = false;
                                    }
                                }
                                // A resource with no type-and-tag match becomes a new stream on
                                // the user.
                                if (isNewStream) {
                                    MediaType mediaType = publishStream.getType();
                                    RongRTCAVInputStream rongRTCAVInputStream = new RongRTCAVInputStream(
                                            publishStream.getStreamId(),
                                            mediaType,
                                            publishStream.getUri(),
                                            publishStream.getTag(),
                                            senderId, publishStream.getResourceState());
                                    needSendEventsList.add(rongRTCAVInputStream);
                                    finalRemoteUser.addAVStream(rongRTCAVInputStream);
                                    FinLog.i(TAG, "remote-user-" + finalRemoteUser.getUserId() + " publish: " + publishStream);
                                }
                            }

                            // 移除不在发布列表中的流
                            for (Iterator<RongRTCAVInputStream> needUnSubscribeIterator = finalRemoteUser.getRemoteAVStreams().iterator(); needUnSubscribeIterator.hasNext(); ) {
                                RongRTCAVInputStream needUnSubscribeStream = needUnSubscribeIterator.next();
                                boolean isAdded = false;
                                for (MediaResourceInfo publishStream : publishResourceList) {
                                    if (needUnSubscribeStream.getMediaType() == publishStream.getType() && TextUtils.equals(needUnSubscribeStream.getTag(), publishStream.getTag())) {
                                        isAdded = true;
                                        break;
                                    }
                                }
                                // Drops streams that are no longer published. Removing through the
                                // iterator keeps the loop valid: with streams {audio:main,
                                // video:screen} and resources {audio:main}, video:screen is
                                // removed.
                                if (!isAdded) {
                                    needUnSubscribeIterator.remove();
                                }
                            }
                            FinLog.v(TAG, "PublishResourceMessage unsubscribeAVStream onSuccess eventsListener = " + mEventsListener);
                            // The event lists the updated and the new streams; removed streams are
                            // not reported.
                            if (mEventsListener != null) {
                                mEventsListener
                                        .onRemoteUserPublishResource(finalRemoteUser, needSendEventsList);
                            }
                        }

                        @Override
                        public void onUiFailed(RTCErrorCode errorCode) {
                            FinLog.e(TAG, "PublishResourceMessage unsubscribeAVStream failed");
                        }
                    });
                } else if (needNotifyPublishResource(finalRemoteUser, publishResourceList)) {
                    // Reached when nothing matching is subscribed but at least one type-and-tag
                    // pair is new. Every resource in the message is then wrapped as a new stream
                    // and added, including those that match existing streams.
                    List<RongRTCAVInputStream> addPublishRes = new ArrayList<>();
                    // 添加发布的流
                    for (MediaResourceInfo resource : publishResourceList) {
                        MediaType mediaType = resource.getType();
                        RongRTCAVInputStream rongRTCAVInputStream = new RongRTCAVInputStream(
                                resource.getStreamId(), mediaType, resource.getUri(),
                                resource.getTag(),
                                message.getSenderUserId(), resource.getResourceState());
                        addPublishRes.add(rongRTCAVInputStream);
                        finalRemoteUser.addAVStream(rongRTCAVInputStream);
                    }

                    FinLog.v(TAG, "PublishResourceMessage need notify,  eventsListener = " + mEventsListener);
                    if (mEventsListener != null) {
                        mEventsListener
                                .onRemoteUserPublishResource(finalRemoteUser, addPublishRes);
                    }
                } else {
                    // All pairs are already known and none is subscribed, so no event fires.
                    RLog.e(TAG, "PublishResourceMessage no need notifyPublishResource");
                }
            } else { // 本地没有该用户
                // A sender not yet in the room is added with an empty second argument, and all of
                // its resources are reported as published; no onUserJoined event comes from this
                // path.
                RongRTCRemoteUser newRemoteUser = new RongRTCRemoteUser(senderId, "");
                rongRTCRoom.addRemoteUser(newRemoteUser);
                List<RongRTCAVInputStream> rongRTCAVInputStreamList = new ArrayList<>();
                for (MediaResourceInfo resourceInfo : publishResourceList) {
                    MediaType mediaType = resourceInfo.getType();

                    RongRTCAVInputStream rongRTCAVInputStream =
                            new RongRTCAVInputStream(
                                    resourceInfo.getStreamId(),
                                    mediaType,
                                    resourceInfo.getUri(),
                                    resourceInfo.getTag(),
                                    message.getSenderUserId(),resourceInfo.getResourceState());
                    newRemoteUser.addAVStream(rongRTCAVInputStream);
                    rongRTCAVInputStreamList.add(rongRTCAVInputStream);
                }
                FinLog.d(TAG, "PublishResourceMessage  onSuccess eventsListener2 = " + mEventsListener);
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserPublishResource(newRemoteUser, rongRTCAVInputStreamList);
                }
            }
        } else if (messageContent instanceof RoomUserStateMessage) {
            // A null state list is logged as size 0 and then ignored.
            List<UserState> userStateList = ((RoomUserStateMessage) messageContent).getUserStates();
            FinLog.i(TAG, "RoomUserStateMessage userStateList.size() = " + (userStateList == null ? 0 : userStateList.size()));
            if (userStateList != null) {
                for (UserState userState : userStateList) {
                    FinLog.d(TAG, "state :" + userState.getState() + " ,userId = " + userState.getUserId());
                    // States other than JOIN, LEFT and OFFLINE fall through the switch without
                    // effect.
                    switch (userState.getState()) {
                        case JOIN:
                            // JOIN looks the user up by the state's own user id, creating and
                            // adding the user if absent; onUserJoined fires even for a user
                            // already present.
                            RongRTCRemoteUser rongRTCRemoteUserJoined =
                                    rongRTCRoom.getRemoteUser(userState.getUserId());
                            if (rongRTCRemoteUserJoined == null) {
                                rongRTCRemoteUserJoined = new RongRTCRemoteUser(userState.getUserId(), "");
                                rongRTCRoom.addRemoteUser(rongRTCRemoteUserJoined);
                            }
                            if (mEventsListener != null) {
                                mEventsListener.onUserJoined(rongRTCRemoteUserJoined);
                            }
                            break;
                        case LEFT:
                            // LEFT and OFFLINE look the user up by the message sender, not by the
                            // state's user id. Unsubscribe statistics are reported before removal,
                            // and release happens after the listener call.
                            RongRTCRemoteUser rongRTCRemoteUserLeft =
                                    rongRTCRoom.getRemoteUser(senderId);
                            if (rongRTCRemoteUserLeft != null) {
                                RongRtcStatMagr.instance.reportUnSubscribe(rongRTCRemoteUserLeft.getRemoteAVStreams());

                                rongRTCRoom.removeRemoteUser(rongRTCRemoteUserLeft.getUserId());

                                if (mEventsListener != null) {
                                    mEventsListener.onUserLeft(rongRTCRemoteUserLeft);
                                }

                                rongRTCRemoteUserLeft.release();

                                RongRTCPubSubClient.getInstance().userLeft();
                            } else {
                                if (mEventsListener != null) {
                                    // An unknown leaver still produces onUserLeft, built from a
                                    // new user object that is never added to the room.
                                    RongRTCRemoteUser remoteUser = new RongRTCRemoteUser(senderId, null);
                                    mEventsListener.onUserLeft(remoteUser);
                                }
                            }
                            break;
                        case OFFLINE:
                            // OFFLINE works like LEFT but fires onUserOffline, and an unknown
                            // sender produces no event.
                            RongRTCRemoteUser offlineRemoteUserLeft = rongRTCRoom.getRemoteUser(senderId);
                            if (offlineRemoteUserLeft != null) {
                                RongRtcStatMagr.instance.reportUnSubscribe(offlineRemoteUserLeft.getRemoteAVStreams());
                                rongRTCRoom.removeRemoteUser(offlineRemoteUserLeft.getUserId());

                                if (mEventsListener != null) {
                                    mEventsListener.onUserOffline(offlineRemoteUserLeft);
                                }

                                offlineRemoteUserLeft.release();

                                RongRTCPubSubClient.getInstance().userLeft();
                            }
                            break;

                    }
                }
            }
        } else if (messageContent instanceof ModifyResourceMessage) {

            // Modify and unpublish messages from a sender that is not in the room are ignored.
            final RongRTCRemoteUser remoteUser = rongRTCRoom.getRemoteUser(senderId);

            if (remoteUser == null) {
                return;
            }

            FinLog.i(TAG, "ModifyResourceMessage ");
            ModifyResourceMessage modifyResourceMessage = ((ModifyResourceMessage) messageContent);
            if (modifyResourceMessage.getModifyResource() != null) {

                for (MediaResourceInfo mediaResourceInfo : modifyResourceMessage.getModifyResource()) {
                    // Entries with an empty URI are skipped; the rest are matched to the user's
                    // streams by URI.
                    if (!TextUtils.isEmpty(mediaResourceInfo.getUri())) {
                        // Only the state is updated; the same audio-mute and video-enabled rule as
                        // in differStream decides the event.
                        RongRTCAVInputStream rongRTCAVInputStream = remoteUser.getInputStream(mediaResourceInfo.getUri());
                        if (rongRTCAVInputStream != null) {
                            rongRTCAVInputStream.setResourceState(mediaResourceInfo.getResourceState());

                            if (mEventsListener != null) {
                                if(rongRTCAVInputStream.getMediaType().equals(MediaType.AUDIO)) {
                                    mEventsListener.onRemoteUserAudioStreamMute(remoteUser, rongRTCAVInputStream,
                                            !rongRTCAVInputStream.getResourceState().equals(ResourceState.NORMAL));
                                } else if(rongRTCAVInputStream.getMediaType().equals(MediaType.VIDEO)) {
                                    mEventsListener.onRemoteUserVideoStreamEnabled(remoteUser, rongRTCAVInputStream,
                                            rongRTCAVInputStream.getResourceState().equals(ResourceState.NORMAL));
                                }
                            }
                        }
                    }
                }
            }

        } else if (messageContent instanceof UnPublishResourceMessage) { // remove resource
            FinLog.i(TAG, "UnPublishResourceMessage ");
            // Unpublish drops the matched streams from the user first. The listener is told next,
            // and only then is the unsubscribe started.
            RongRTCRemoteUser remoteUser = rongRTCRoom.getRemoteUser(senderId);

            if (remoteUser == null) {
                return;
            }


            final List<RongRTCAVInputStream> unSubscribeList = new ArrayList<>();

            UnPublishResourceMessage unPublishResourceMessage =
                    (UnPublishResourceMessage) messageContent;
            if (unPublishResourceMessage.getUnPublishResource() != null) {
                for (MediaResourceInfo mediaResourceInfo :
                        unPublishResourceMessage.getUnPublishResource()) {
                    // This lookup takes the whole resource info, unlike the modify path, which
                    // looks streams up by URI.
                    RongRTCAVInputStream rongRTCAVInputStream = remoteUser.getInputStream(mediaResourceInfo);
                    if (rongRTCAVInputStream != null) {
                        unSubscribeList.add(rongRTCAVInputStream);
                        remoteUser.removeAVStream(rongRTCAVInputStream);// 更新用户对象
                    }
                }
            }

            // >0 通知调用层进行内容更新
            if (unSubscribeList.size() > 0) {
                if (mEventsListener != null) {
                    mEventsListener.onRemoteUserUnpublishResource(remoteUser, unSubscribeList);
                }

                // The unsubscribe result is only logged; the user object was already updated
                // above.
                RongRTCPubSubClient.getInstance().onUnSubscribeResources(unSubscribeList, true, new RongRTCResultUICallBack() {
                    @Override
                    public void onUiSuccess() {
                        FinLog.v(TAG, "unSubscribeResouce onUiSuccess()");
                    }

                    @Override
                    public void onUiFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "unSubscribeResouce onUiFailed() errorCode: "+ errorCode);
                    }
                });
            } else {
                FinLog.i(TAG, "unPublishResource size is 0,no need notify.");
            }
        } else {
            // Content types not handled above are passed unchanged to onReceiveMessage.
            FinLog.e(TAG, "handleRTCMessage()->unKnownMessage");
            if (mEventsListener != null) {
                mEventsListener.onReceiveMessage(message);
            }
        }
    }

    /**
     * Never returns null; the list is empty for a null user or an empty resource list. A stream is
     * added once for each resource that matches it, so two resources with the same type and tag
     * add the same subscribed stream twice.
     */
    private List<RongRTCAVInputStream> filterExceptionalStreams(
            RongRTCRemoteUser remoteUser, List<MediaResourceInfo> publishResourceList) {
        List<RongRTCAVInputStream> removeStreams = new ArrayList<>();
        if (null == remoteUser || null == publishResourceList || publishResourceList.size() <= 0) {
            return removeStreams;
        }

        List<RongRTCAVInputStream> remoteAVStreamList = remoteUser.getRemoteAVStreams();
        if (null != remoteAVStreamList) {
            // A stream counts only when it matches by type and tag and its input state is
            // SUBSCRIBED; a matching stream that is not subscribed is left out.
            for (MediaResourceInfo publishResource : publishResourceList) {
                for (RongRTCAVInputStream avInputStream : remoteAVStreamList) {
                    if (publishResource.getType().equals(avInputStream.getMediaType()) && publishResource.getTag().equals(avInputStream.getTag())
                            && avInputStream.getAVInputStreamState() == RongRTCAVInputStreamState.SUBSCRIBED) {
                        removeStreams.add(avInputStream);
                    }
                }
            }
        }

        return removeStreams;
    }

    /**
     * Returns true as soon as one resource has no type-and-tag match among the user's streams.
     * With streams {audio:main} and resources {audio:main, video:main}, video:main makes it true;
     * an empty or null resource list gives false.
     */
    private boolean needNotifyPublishResource(RongRTCRemoteUser remoteUser, List<MediaResourceInfo> nowStreamList) {
        if (null == remoteUser || null == nowStreamList || nowStreamList.size() <= 0) {
            return false;
        }

        List<RongRTCAVInputStream> userRemoteAVStream = remoteUser.getRemoteAVStreams();
        if (null != userRemoteAVStream) {
            // Each resource is checked against every existing stream in turn.
            for (MediaResourceInfo streamInfo : nowStreamList) { // 遍历本地和外部map,
                boolean needSubscribe = true;// 是否是新的流,默认true
                for (RongRTCAVInputStream rongRTCAVInputStream : userRemoteAVStream) {
                    if (streamInfo.getType().equals(rongRTCAVInputStream.getMediaType()) && streamInfo.getTag().equals(rongRTCAVInputStream.getTag())) {
                        needSubscribe = false;
                        break;
                    }
                }

                if (needSubscribe) { // 存在新的流,需要通知
                    return true;
                }
            }
            return false;
        }

        // A user whose stream list is null counts as having only new streams.
        return true;
    }

    public void setMediaServerUrl(String url) {
        // Static pass-through; it does not depend on init.
        RongMediaSignalClient.setMediaServerUrl(url);
    }

    public void onExceptionalQuit() {
        if (uiHandler != null) {
            // The listener hears onLeaveRoom first. releaseAll then posts again, so the cleanup
            // runs after this runnable; no leave signalling is sent on this path.
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (mEventsListener != null) {
                                mEventsListener.onLeaveRoom();
                            }
                            FinLog.v(TAG, "onLeaveRoom");
                            releaseAll();
                        }
                    });
        }
    }

    public void onVideoTrackAdd(final String userId, final String tag, final MediaType mediaType, final VideoTrack videoTrack) {
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // In a room the video goes to the room. With no room, it goes to an
                            // active live subscription as a live stream built with the user id in
                            // both id positions.
                            if (rongRTCRoom != null) {
                                rongRTCRoom.addRemoteVideo(userId, tag, mediaType, videoTrack);
                            } else {
                                // With neither a room nor a live callback, the track is dropped,
                                // though onVideoTrackAdd below still fires.
                                if (null != joinLiveUICallBack) {
                                    RongRTCLiveAVInputStream liveAVInputStream = new RongRTCLiveAVInputStream(userId, tag, userId);
                                    liveAVInputStream.setRongRTCVideoTrack(videoTrack);
                                    joinLiveUICallBack.onVideoStreamReceived(liveAVInputStream);
                                }
                            }

                            if (mEventsListener != null) {
                                mEventsListener.onVideoTrackAdd(userId, tag);
                            }
                        }
                    });
        }
    }

    public void onAudioTrackAdd(final String userId, final String tag, final MediaType mediaType, AudioTrack audioTrack) {
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Audio is handled only for a live subscription, where the wrapper
                            // carries the media type; in a room nothing is done here.
                            if (null != joinLiveUICallBack) {
                                RongRTCLiveAVInputStream liveAVInputStream = new RongRTCLiveAVInputStream(userId, tag, userId);
                                liveAVInputStream.setMediaType(mediaType);
                                joinLiveUICallBack.onAudioStreamReceived(liveAVInputStream);
                            }
                        }
                    });
        }
    }

    public void onFirstFrameDraw(final String userId, final String tag) {
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The listener is read on the main thread when the event runs.
                            if (mEventsListener != null) {
                                mEventsListener.onFirstFrameDraw(userId, tag);
                            }
                        }
                    });
        }
    }

    public boolean isInRoom() {
        // Reflects only the posted writes that have already run, so it can lag just after a join
        // or a release.
        FinLog.i(TAG, "get isInRoom " + isInRoom);
        return isInRoom;
    }

    public void setInRoom(final boolean inRoom) {

        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // The log line reads the field before the assignment, so it shows the value being
                // replaced.
                FinLog.i(TAG, "set isInRoom " + isInRoom);
                isInRoom = inRoom;
            }
        });
    }

    /**
     * 注册媒体和信令参数上报监听
     *
     * @param statusReportListener 上报监听
     */
    public void registerStatusReportListener(RongRTCStatusReportListener statusReportListener) {
        // A null listener throws; otherwise registration is handed to the static report parser.
        if (statusReportListener == null) {
            throw new RuntimeException("registerStatusReportListener can't be null !");
        }
        StatusReportParser.registerStatusReportListener(statusReportListener);
    }

    /**
     * 取消注册媒体和信令参数上报监听
     *
     * @param statusReportListener 上报监听
     */
    public void unRegisterStatusReportListener(RongRTCStatusReportListener statusReportListener) {
        if (statusReportListener == null) {
            throw new RuntimeException("unRegisterStatusReportListener can't be null !");
        }
        StatusReportParser.unRegisterStatusReportListener(statusReportListener);
    }

    private void doGetConfig() {
        // Skips the fetch once the server config is marked configured; otherwise it asks the IM
        // client for config, giving the device model, API level and SDK version.
        if (mCenterConfig.isServerConfiged()) {
            return;
        }
        try {
            RLog.d(TAG, "getRTCConfig params: model-" + Build.MODEL + " osVersion-" + Build.VERSION.SDK_INT + " sdkVersion-3.1.7");
            // The fetch is asynchronous. Errors only reach the log, and an exception thrown while
            // starting it is caught and printed.
            IMLibRTCClient.getInstance().getRTCConfig(Build.MODEL, String.valueOf(Build.VERSION.SDK_INT), System.currentTimeMillis(), "3.1.7", new IRongCallback.IRTCConfigCallback() {
                @Override
                public void onSuccess(String config, long version) {
                    Log.d(TAG, "getRTCConfig version : " + version + " , Config : " + config);
                    // An empty config string leaves the server config as it was; otherwise the
                    // JSON is applied through the adapter cast.
                    if (!TextUtils.isEmpty(config)) {
                        ((RongServerConfig.RongServerConfigAdapter) mCenterConfig.getServerConfig()).valueFromJson(config);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    FinLog.e(TAG, "getRTCConfig error :" + errorCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getClientId(){
        // The id is stored under "RongRTC_uuid" in the session manager, created on the first call
        // and returned unchanged after that.
        String id = RongRTCSessionManager.getInstance().getString("RongRTC_uuid");

        // Only an empty or missing value triggers generation, so the first stored id keeps being
        // reused.
        if(TextUtils.isEmpty(id)){
            id = UUID22.getUUID22();
            RongRTCSessionManager.getInstance().put("RongRTC_uuid", id);
        }

        return id;
    }

    public RongIMClient.ConnectionStatusListener.ConnectionStatus getIMStatus() {
        return IMStatus;
    }

    public void changeOldLocalAvStreams(List<RongRTCAVOutputStream> localAvStreams) {
        // A null argument leaves the previous snapshot as it was.
        if (null == localAvStreams) {
            return;
        }

        oldLocalAvStreams.clear();

        for (int i = 0; i < localAvStreams.size(); i++) {
            // Each stream becomes a new object with its id, type, URL, state, tag and user id
            // copied, so later changes to the originals do not reach the snapshot.
            RongRTCAVOutputStream copyOutputStream = new RongRTCAVOutputStream();
            copyOutputStream.setMediaId(localAvStreams.get(i).getMediaId());
            copyOutputStream.setMediaType(localAvStreams.get(i).getMediaType());
            copyOutputStream.setMediaUrl(localAvStreams.get(i).getMediaUrl());
            copyOutputStream.setResourceState(localAvStreams.get(i).getResourceState());
            copyOutputStream.setTag(localAvStreams.get(i).getTag());
            copyOutputStream.setUserId(localAvStreams.get(i).getUserId());
            oldLocalAvStreams.add(copyOutputStream);
        }
    }

    public List<RongRTCAVOutputStream> getOldLocalAvStreams() {
        // Callers receive the snapshot list itself, so changes they make show up here.
        return oldLocalAvStreams;
    }

    public String getRoomId() {
        // Set by joinRoom once the id is valid and cleared by releaseAll.
        return roomId;
    }
}
