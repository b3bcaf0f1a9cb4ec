/*
 * Wraps one WebRTC peer connection, built from the shared factory and config of
 * RongRTCLocalSourceManager, and drives its SDP negotiation with the media server through
 * RongMediaSignalClient. A negotiation creates a local offer and sends it. The returned SDP is
 * rewritten with codec preference and bitrate lines, then applied as the remote description before
 * the caller's callback fires. PCObserver forwards ICE and track events to the
 * RongRTCConnectionEvents listener and records which user owns each incoming track. A handler
 * thread polls stats each second and passes them, with a snapshot of that track map, to
 * StatusReportParser.
 */
package cn.rongcloud.rtc.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpTransceiver;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * peer connection client implement.
 */
public class RongRTCConnectionClient {

    private final static String TAG = "RongRTCConnectionClient";
    /**
     * Video fmtp key that setStartBitrate appends with the bitrate in kbps exactly as given.
     */
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    /**
     * Opus fmtp key; setStartBitrate writes its value in bits per second, that is kbps times 1000.
     */
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    /**
     * Keys are track ids and values are user ids. The map is filled in onAddTrack, pruned in
     * onRemoveStream, and cleared by close(), each under the map's own lock, under which the
     * report thread copies it for the stats parser.
     */
    public HashMap<String, String> userIdTrackIdMap = new HashMap<>();

    /**
     * One observer serves the connection's whole lifetime; it reads outer fields such as events
     * and userID at the moment each callback arrives.
     */
    private final PCObserver pcObserver = new PCObserver();
    private OfferStatus offerStatus = OfferStatus.DONE;
    /**
     * Stream-id suffix that onRemoveStream strips when it derives a user id.
     */
    private String VIDEO_TYPE_SCREEN = "_screen";

    /**
     * Becomes true once an offer's answer has been applied. From then on subscribeRemoteSDP takes
     * SDP from the server and answers it, instead of sending a fresh offer.
     */
    private boolean everOfferIsCreated = false;

    public String userID;

    private PeerConnectionFactory factory;
    private RongRTCConnectionEvents events;
    private PeerConnection mRongRTCConnection;

    /**
     * Kept in fields so the current SDP observers stay referenced until close() drops them; each
     * offer or remote set replaces them.
     */
    private RongRTCLocalSdpObserver rongRTCLocalSdpObserver;
    private RongRTCRemoteSdpObserver rongRTCRemoteSdpObserver;

    /**
     * Rebuilt by every getSdpMediaConstraints call; the field only keeps the latest set.
     */
    private MediaConstraints sdpMediaConstraints;
    /**
     * Created empty with each connection; drainCandidates adds its entries to the connection and
     * then sets it to null.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates;
    public long streamtype;
    private boolean isInitiator;
    /**
     * Set for the span of closeInternal and reset at its end; createOffer, setRemoteDescription
     * and renderVideoTrack refuse to act while it is set.
     */
    private boolean isClosing = false;
    private boolean isError;
    private RongCenterConfig rongRTCConfig;

    /**
     * Builds the connection right away, so a client can negotiate once constructed. If the factory
     * is null, no connection exists: createOffer then reports an error and setRemoteDescription
     * ignores the call.
     */
    public RongRTCConnectionClient(String userId, RongRTCConnectionEvents blinkRTCEvents) {
        this.userID = userId;
        this.events = blinkRTCEvents;
        factory = RongRTCLocalSourceManager.getInstance().getFactory();
        rongRTCConfig = RongRTCLocalSourceManager.getInstance().getRongRTCConfig();
        createRongRTCConnectionInternal();
    }

    /**
     * Assembles the connection configuration, creates the peer connection and starts stats
     * polling. Returns with no connection when the factory is missing or isError is set.
     */
    private void createRongRTCConnectionInternal() {
        if (factory == null || isError) {
            FinLog.e(TAG, "RongRTCConnectionFactory is not created");
            return;
        }
        FinLog.d(TAG, "Create RongRTC connection.");
        queuedRemoteCandidates = new LinkedList<>();
        MediaConstraints pcConstraints = new MediaConstraints();
        // Asks for DTLS-SRTP keying through the optional constraint list.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));
        FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= true");
        // No ICE servers are configured, so gathering cannot produce STUN or TURN candidates.
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();

        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        // MAXBUNDLE together with required RTCP mux puts every media section and its RTCP on one
        // transport. Continual gathering keeps collecting candidates after the first round.
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // DTLS certificates use ECDSA keys.
        configuration.keyType = PeerConnection.KeyType.ECDSA;
        // The connection field is assigned under the monitor, so the synchronized methods see
        // either null or the finished object.
        synchronized (this) {
            mRongRTCConnection = factory.createPeerConnection(configuration, pcConstraints, pcObserver);
            FinLog.d(TAG, "RongRTC connection created." + mRongRTCConnection);
        }
        isInitiator = false;

        // Set default WebRTC tracing.
        Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
        // statusReportParser is set by a field initializer, which Java runs before the constructor
        // body, so it is non-null here and polling starts whenever getStats finds a connection.
        if (statusReportParser != null) {
            getStats();
        }
    }

    /**
     * Produces an answer without ICE restart; AnswerSdpObserver then installs it as the local
     * description. Does nothing when there is no connection.
     */
    private void createAnswer() {
        if (mRongRTCConnection != null) {
            FinLog.d(TAG, "createAnswer");
            mRongRTCConnection.createAnswer(new AnswerSdpObserver(), getSdpMediaConstraints(false));
        }
    }

    /**
     * Negotiates a live stream from the given MCU url. A local offer is set and sent through
     * subscribeLive, and the returned SDP is applied as remote before callback.onSuccess receives
     * that same SDP. Offer failures map to RongRTCCodeSessionNegotiateOfferError and remote-set
     * failures to RongRTCCodeSessionNegotiateSetRemoteError. Signaling failures pass their own
     * code through.
     */
    public void subscribeLiveSDP(final String mcuUrl, final SubscribeSDPCallback callback) {
        createOffer(false, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(final SessionDescription localSdp) {
                FinLog.d(TAG, "subscribeLiveSDP onLocalSdpSetSuccess ");
                RongMediaSignalClient.getInstance().subscribeLive(localSdp, mcuUrl, new SubscribeSDPCallback() {
                    @Override
                    public void onSuccess(SessionDescription remoteSdp) {
                        FinLog.e(TAG, "subscribeLive onSuccess ");
                        setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                            @Override
                            public void onRemoteSdpSetSuccess() {
                                callback.onSuccess(remoteSdp);
                                FinLog.d(TAG, "subscribeLiveSDP onRemoteSdpSetSuccess ");
                            }

                            @Override
                            public void onRemoteSetError(String error) {
                                FinLog.e(TAG, "subscribeLiveSDP onRemoteSetError ");
                                if (callback != null) {
                                    callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        FinLog.e(TAG, "subscribeLive onFailed ");
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onLocalSetError(String error) {
                ReportUtil.libReportE("resetICE", "live", RTCErrorCode.SDPLocalSetError.getValue());
                FinLog.e(TAG, "subscribeLiveSDP onLocalSetError error: " + error);
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
                }
            }
        });
    }

    /**
     * Chooses the subscription path by whether an offer exchange has ever succeeded. Before that,
     * it runs a full offer exchange. Afterwards it fetches SDP for the current room, applies it as
     * the remote offer and answers it locally. Either way, success is reported with a null SDP.
     */
    public void subscribeRemoteSDP(final SubscribeSDPCallback callback) {
        if (everOfferIsCreated) {
            RongMediaSignalClient.getInstance().subscribeSDP(CenterManager.getInstance().getRongRTCRoom(), new SubscribeSDPCallback() {
                @Override
                public void onSuccess(SessionDescription remoteSdp) {

                    setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                        @Override
                        public void onRemoteSdpSetSuccess() {
                            // The answer is created only after the remote offer is set, as the
                            // offer-answer order requires. callback.onSuccess is called at once,
                            // before the asynchronous answer has been created or set.
                            createAnswer();
                            callback.onSuccess(null);
                        }

                        @Override
                        public void onRemoteSetError(String error) {
                            FinLog.e(TAG, "setRemoteDescription error: " + error);
                            if (callback != null) {
                                callback.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                            }
                        }
                    });
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "subscribeSDP error: " + errorCode);
                    if (callback != null) {
                        callback.onFailed(errorCode);
                    }
                }
            });
        } else {
            exchangeRemoteSDP(new ExchangeSDPCallBack() {
                @Override
                public void onSuccess(List<MediaResourceInfo> resourceInfoList, Object extra) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "exchangeRemoteSDP error: " + errorCode);
                    if (callback != null) {
                        callback.onFailed(errorCode);
                    }
                }
            });
        }
    }

    /**
     * Offer exchange without ICE restart.
     */
    public void exchangeRemoteSDP(ExchangeSDPCallBack exchangeSDPCallBack) {
        FinLog.v(TAG, "exchangeRemoteSDP()");
        createOffer(false, exchangeSDPCallBack);
    }

    /**
     * Same exchange, optionally restarting ICE so that new ICE credentials and candidates are
     * negotiated.
     */
    public void exchangeRemoteSDP(boolean needIceRestart, final ExchangeSDPCallBack exchangeSDPCallBack) {
        FinLog.v(TAG, "exchangeRemoteSDP() restartIce = true");
        createOffer(needIceRestart, exchangeSDPCallBack);
    }

    /**
     * Runs a full offer-answer round. It fails at once with RongRTCCodeNotInRoom when no room is
     * joined. Otherwise it sets a local offer, sends it with sendSDPOffer, applies the returned
     * SDP, marks everOfferIsCreated, and passes the server's resource list and extra object to the
     * caller. For ICE restarts, a start report (-T) opens the round and a result report (-R with
     * code 0) or an error report closes it.
     */
    private void createOffer(final boolean restartIce, final ExchangeSDPCallBack exchangeSDPCallBack) {
        RongRTCRoom room = CenterManager.getInstance().getRongRTCRoom();
        if (room == null) {
            if (exchangeSDPCallBack != null) {
                exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        // Captured once for the restart reports; sendSDPOffer below reads the room from
        // CenterManager again.
        final String roomId = room.getRoomId();
        if (restartIce) {
            ReportUtil.libReport("resetICE", "-T", "roomId", roomId);
        }
        // This call resolves to the public overload taking an SdpLocalSetListener, not to this
        // method.
        createOffer(restartIce, new RongRTCLocalSdpObserver.SdpLocalSetListener() {
            @Override
            public void onLocalSdpSetSuccess(final SessionDescription localSdp) {
                FinLog.i(TAG, "onLocalSdpSetSuccess() localSdp type = " + localSdp.type);
                FinLog.i(TAG, localSdp.description);
                RongMediaSignalClient.getInstance().sendSDPOffer(CenterManager.getInstance().getRongRTCRoom(), localSdp, new ExchangeSDPCallback() {
                    @Override
                    public void onSuccess(final SessionDescription remoteSdp, final List<MediaResourceInfo> resourceInfoList, final Object extra) {
                        FinLog.v(TAG, "sendSDPOffer onSuccess()");
                        setRemoteDescription(remoteSdp, new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                            @Override
                            public void onRemoteSdpSetSuccess() {
                                // Set only after the remote SDP is applied, so a failed first
                                // exchange keeps subscribeRemoteSDP on the offer path.
                                everOfferIsCreated = true;
                                if (restartIce) {
                                    ReportUtil.libReport("resetICE", "-R", "roomId|code", roomId, 0);
                                }
                                FinLog.i(TAG, "onRemoteSdpSetSuccess() remoteSdp type=" + remoteSdp.type);
                                Log.i(TAG, remoteSdp.description);
                                if (exchangeSDPCallBack != null) {
                                    exchangeSDPCallBack.onSuccess(resourceInfoList, extra);
                                }
                            }

                            @Override
                            public void onRemoteSetError(String error) {
                                if (restartIce) {
                                    ReportUtil.libReportE("resetICE", roomId, RTCErrorCode.SDPRemoteSetError.getValue());
                                }
                                FinLog.e(TAG, "setRemoteDescription error: " + error);
                                if (exchangeSDPCallBack != null) {
                                    exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {
                        if (restartIce) {
                            ReportUtil.libReportE("resetICE", roomId, errorCode.getValue());
                        }
                        FinLog.e(TAG, "sendSDPOffer onFailed errorCode " + errorCode);
                        if (exchangeSDPCallBack != null) {
                            exchangeSDPCallBack.onFailed(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onLocalSetError(String error) {
                if (restartIce) {
                    ReportUtil.libReportE("resetICE", roomId, RTCErrorCode.SDPLocalSetError.getValue());
                }
                FinLog.e(TAG, "onLocalSetError error: " + error);
                if (exchangeSDPCallBack != null) {
                    exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionNegotiateOfferError);
                }
            }
        });
    }

    /**
     * Returns false without adding when there is no connection. stream must be non-null, since its
     * audio tracks are logged first.
     */
    public boolean addStream(MediaStream stream) {
        Log.i(TAG, "audioTracks.size() = " + stream.audioTracks.size());
        boolean isSuccess = false;
        synchronized (this) {
            if (mRongRTCConnection != null) {
                mRongRTCConnection.addStream(stream);
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * Same contract as addStream: true only if a connection existed to remove from.
     */
    public boolean removeStream(MediaStream stream) {
        boolean isSuccess = false;
        synchronized (this) {
            if (mRongRTCConnection != null) {
                mRongRTCConnection.removeStream(stream);
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    /**
     * 0 when there is no connection.
     */
    public int getPublishedStreamSize() {
        synchronized (this) {
            if (mRongRTCConnection != null) {
                return mRongRTCConnection.getStreamSize();
            }
        }
        return 0;
    }

    /**
     * Clears the track map first, so later stats snapshots carry no owners, then tears down the
     * connection. The nested lock in closeInternal is the same monitor and simply re-enters. The
     * observer fields are dropped last.
     */
    public synchronized void close() {
        synchronized (userIdTrackIdMap) {
            userIdTrackIdMap.clear();
        }
        closeInternal();
        rongRTCLocalSdpObserver = null;
        rongRTCRemoteSdpObserver = null;
    }

    /**
     * Stops polling, disposes the connection and notifies the listener, then nulls events so this
     * client sends no further close notice. The isClosing guard returns early on a nested call
     * made on the same thread while a close is still running.
     */
    private void closeInternal() {

        synchronized (this) {
            if (isClosing) {
                return;
            }
            isClosing = true;
            if (mRongRTCConnection != null) {
                FinLog.d(TAG, "trying to close RongRTC connetion: " + mRongRTCConnection.getClass().toString());
                // Callbacks are removed and the looper is quit before dispose, so no later mReport
                // run is handled on that thread; isReporting is cleared with them.
                if (reportHandler != null) {
                    reportHandler.removeCallbacks(mReport);
                    reportHandler.getLooper().quit();
                    isReporting = false;
                }
                mRongRTCConnection.dispose();
                mRongRTCConnection = null;
                FinLog.d(TAG, "RongRTC connection closed.");
            }

            // onRongRTCConnectionClosed is called even when there was no connection to dispose.
            if (events != null) {
                events.onRongRTCConnectionClosed(userID);
            }
            events = null;
            isClosing = false;
        }

    }

    /**
     * Stats polling state: one HandlerThread, a Handler on its looper, and a flag that stops a
     * second schedule from being posted.
     */
    private HandlerThread reportThread;
    private Handler reportHandler;
    private boolean isReporting;

    /**
     * Starts the reporting thread on first use and schedules mReport one second later; isReporting
     * keeps repeated calls from stacking extra schedules.
     */
    private void getStats() {
        if (mRongRTCConnection == null || isError) {
            return;
        }
        if (reportThread == null) {
            reportThread = new HandlerThread("reportStats-Thread");
            reportThread.start();
        }
        if (!isReporting) {
            // A new Handler is made each time scheduling restarts, bound to the existing thread's
            // looper.
            reportHandler = new Handler(reportThread.getLooper());
            reportHandler.postDelayed(mReport, 1000);
            isReporting = true;
        }
    }

    SessionDescription localSdp;

    /**
     * Always asks to receive both audio and video, and sets IceRestart explicitly to true or
     * false. The result is also stored in sdpMediaConstraints.
     */
    private MediaConstraints getSdpMediaConstraints(boolean needIceRestart) {
        sdpMediaConstraints = new MediaConstraints();
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        sdpMediaConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        if (needIceRestart) {
            sdpMediaConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "true"));
        } else {
            sdpMediaConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "false"));
        }
        return sdpMediaConstraints;
    }

    /**
     * Starts creating a local offer. With no connection, with isError set, or while a close is
     * running, it calls the listener's onLocalSetError synchronously with a short reason.
     * Otherwise the offer goes to a new RongRTCLocalSdpObserver built from the config, the
     * connection and the listener. On success, the listener's onLocalSdpSetSuccess carries the
     * local SDP.
     */
    public void createOffer(boolean needIceRestart, RongRTCLocalSdpObserver.SdpLocalSetListener sdpLocalSetListener) {
        synchronized (this) {
            if (mRongRTCConnection == null || isError) {
                sdpLocalSetListener.onLocalSetError("mRongRTCConnection == null");
                return;
            }
            FinLog.d(TAG, " Create OFFER");
            isInitiator = true;
            if (!isClosing) {
                rongRTCLocalSdpObserver = new RongRTCLocalSdpObserver(rongRTCConfig, mRongRTCConnection, sdpLocalSetListener);
                mRongRTCConnection.createOffer(rongRTCLocalSdpObserver, getSdpMediaConstraints(needIceRestart));
            } else {
                sdpLocalSetListener.onLocalSetError("isClosing == true");
            }

        }
    }

    /**
     * Two-step answer observer: onCreateSuccess installs the created answer as the local
     * description through a new instance, whose onSetSuccess or onSetFailure then logs the
     * outcome. Failures are only logged and reach no caller.
     */
    private class AnswerSdpObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            FinLog.d(TAG, "createAnswer succeed");
            mRongRTCConnection.setLocalDescription(new AnswerSdpObserver(), sessionDescription);
        }

        @Override
        public void onSetSuccess() {
            FinLog.d(TAG, "set local answer succeed");
        }

        @Override
        public void onCreateFailure(String error) {
            FinLog.e(TAG, "create local answer error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            FinLog.e(TAG, "set local answer error: " + error);
        }
    }

    /**
     * Rewrites the remote SDP before applying it. preferRemoteCodec moves the configured video
     * codec first and adds bitrate lines. When an audio bitrate or stereo is configured,
     * setStartBitrate also adds opus parameters. The method returns without calling the listener
     * when there is no connection, isError is set or a close is running.
     */
    public void setRemoteDescription(final SessionDescription remoteSdp,
                                     RongRTCRemoteSdpObserver.SdpSetRemoteListener sdpSetRemoteListener) {
        synchronized (this) {
            if (mRongRTCConnection == null || isError || isClosing) {
                FinLog.e(TAG, "blinkConnection == null，放弃本次设置");
                return;
            }
            mRongRTCConnection.getRemoteDescription();
            // The codec name is the string form of the configured video codec, and it is placed
            // as-is inside the rtpmap pattern.
            String sdpDescription = preferRemoteCodec(rongRTCConfig, remoteSdp.description, String.valueOf(rongRTCConfig.getVideoCodecs()), false);  //设置首选视频解码器
            FinLog.d(TAG, "audioConfig: audio option for remote sdp audio bitrate : " + rongRTCConfig.getAudioBitRate());
            FinLog.d(TAG, "before setStartBitrate setRemoteDescription: \n" + sdpDescription);
            // Example: an audio bitrate of 64 with stereo on makes an existing opus fmtp line end
            // in "; maxaveragebitrate=64000; stereo=1".
            if (rongRTCConfig.getAudioBitRate() > 0 || rongRTCConfig.isStereo()) {
                // 设置音频码率及双声道。默认无该设置亦无需更改。
                sdpDescription = setStartBitrate("opus", false, sdpDescription, rongRTCConfig.getAudioBitRate(), rongRTCConfig.isStereo()); //设置初始码率
                FinLog.d(TAG, "after setStartBitrate setRemoteDescription: \n" + sdpDescription);
            }
            // The rewritten text replaces the description, but the original type, offer or answer,
            // is kept.
            SessionDescription sdp = new SessionDescription(remoteSdp.type, sdpDescription);
            if (!isClosing) {
                FinLog.i(TAG, "setRemoteDescription: \n" + sdp.description);
                rongRTCRemoteSdpObserver = new RongRTCRemoteSdpObserver(rongRTCConfig, mRongRTCConnection, sdpSetRemoteListener);
                mRongRTCConnection.setRemoteDescription(rongRTCRemoteSdpObserver, sdp);
            }
        }
    }

    /**
     * Adds a bitrate parameter for the first rtpmap entry of codec. The payload type comes from
     * the first line matching "a=rtpmap:<pt> <codec>/<rate>...", and the SDP is returned unchanged
     * if no line matches. Then the first "a=fmtp:<pt> key=value" line is extended. If there is no
     * such line, a new fmtp line holding only the bitrate is inserted directly after the rtpmap
     * line. Lines are split on CRLF and rejoined with CRLF.
     */
    private static String setStartBitrate(String codec, boolean isVideoCodec, String sdp, int bitrateKbps, boolean isStereo) {
        String[] lines = sdp.split("\r\n");
        int rtpmapLineIndex = -1;
        boolean sdpFormatUpdated = false;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapLineIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Log.w(TAG, "No rtpmap for " + codec + " codec");
            return sdp;
        }
        Log.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapLineIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Log.d(TAG, "Found " + codec + " " + lines[i]);
                if (isVideoCodec) {
                    lines[i] += "; " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    // A bitrate of 0 or less adds no bitrate key, so a stereo-only call adds just
                    // "; stereo=1".
                    if (bitrateKbps > 0) {
                        FinLog.d(TAG, "audio option : set maxaveragebitrate " + bitrateKbps + "K");
                        lines[i] += "; " + AUDIO_CODEC_PARAM_BITRATE + "=" + bitrateKbps * 1000;
                    }
                    if (isStereo) {
                        //设置双声道
                        FinLog.d(TAG, "audio option : set stereo=1");
                        lines[i] += "; stereo=1";
                    }
                }
                Log.d(TAG, "Update remote SDP line: " + lines[i]);
                sdpFormatUpdated = true;
                break;
            }
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (!sdpFormatUpdated && i == rtpmapLineIndex) {
                String bitrateSet;
                if (isVideoCodec) {
                    bitrateSet =
                            "a=fmtp:" + codecRtpMap + " " + VIDEO_CODEC_PARAM_START_BITRATE + "=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + AUDIO_CODEC_PARAM_BITRATE + "="
                            + (bitrateKbps * 1000);
                }
                Log.d(TAG, "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }
        }
        return newSdpDescription.toString();
    }

    /**
     * Receives connection callbacks on WebRTC's threads and turns them into listener calls keyed
     * by this client's userID. It also keeps the track-to-user entries that the stats report uses.
     */
    private class PCObserver implements PeerConnection.Observer {

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            FinLog.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            FinLog.e(TAG, "IceConnectionState: " + newState);
            // Only CONNECTED, DISCONNECTED and FAILED reach the listener; every other state is
            // only logged.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                events.onIceConnected(userID);
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
                    || newState == PeerConnection.IceConnectionState.FAILED) {
                events.onIceDisconnected(userID);
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            FinLog.d(TAG, "IceGatheringState: " + newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Local candidates are passed straight to the listener; nothing is queued here.
            events.onIceCandidate(userID, candidate);
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(userID, candidates);
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        /**
         * Removes the owner entries for the first audio track and the first video track of the
         * stream, so later stats snapshots no longer name them.
         */
        @Override
        public void onRemoveStream(MediaStream stream) {
            synchronized (userIdTrackIdMap) {
                FinLog.v(TAG, "onRemoveStream()!! userId = " + stream.getId());

                if (stream.audioTracks.size() != 0) {
                    userIdTrackIdMap.remove(stream.audioTracks.get(0).id());
                }
                if (stream.videoTracks.size() != 0) {
                    userIdTrackIdMap.remove(stream.videoTracks.get(0).id());
                }

                String userId = stream.getId();
                if (userId.endsWith(VIDEO_TYPE_SCREEN)) {
                    userId = userId.substring(0, userId.length() - VIDEO_TYPE_SCREEN.length());
                    userId += "ScreenSharing";
                }
            }
        }

        @Override
        public void onDataChannel(final DataChannel dc) {
            // Data channels are not expected; an incoming one is turned into a connection error
            // report.
            reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, final MediaStream[] mediaStreams) {
            FinLog.d(TAG, "onAddTrack() kind:  " + receiver.track().kind());
            synchronized (this) {
                if (mRongRTCConnection == null || isError) {
                    FinLog.e(
                            TAG,
                            "onAddStream  mRongRTCConnection is Null=" + (mRongRTCConnection == null)
                                    + " or isError=" + isError);
                    return;
                }

                // Stream ids take the form "userId_tag" and are split at the last underscore.
                // "u1_tiny" gives user "u1" and tag "tiny", and "u1_" gives "u1" with an empty
                // tag. A leading underscore (index 0) is not split. Ids listed in version2UserIDs
                // are kept whole.
                String streamLabel = mediaStreams != null && mediaStreams.length != 0 ? mediaStreams[0].getId() : null;
                String tag = "";

                // 流标识形如 "userId_tag"，拆分出用户 id 与流类型
                if (!TextUtils.isEmpty(streamLabel) && !CenterManager.getInstance().version2UserIDs.containsKey(streamLabel)) {
                    int i = streamLabel.lastIndexOf('_');
                    if (i > 0 && i < streamLabel.length()) {
                        String userId = streamLabel.substring(0, i);
                        tag = i < streamLabel.length() - 1 ? streamLabel.substring(i + 1, streamLabel.length()) : "";
                        streamLabel = userId;
                    }
                }


                synchronized (userIdTrackIdMap) {
                    // With no streams the label stays null, so the track is stored with a null
                    // owner.
                    userIdTrackIdMap.put(receiver.track().id(), streamLabel);
                }

                // Pairs the first stream with this track for the subscribe report; it holds at
                // most one entry.
                Map<MediaStream, MediaStreamTrack> streamTrackMap = new HashMap<>();

                //audio 暂不处理
                if ("audio".equals(receiver.track().kind()) && mediaStreams != null && mediaStreams.length != 0) {
                    streamTrackMap.put(mediaStreams[0], receiver.track());
                }


                if ("video".equals(receiver.track().kind()) && mediaStreams != null && mediaStreams.length != 0) {
                    final VideoTrack videoTrack = (VideoTrack) receiver.track();
                    streamTrackMap.put(mediaStreams[0], videoTrack);
                    events.onVideoTrackAdded(streamLabel, tag, MediaType.VIDEO, videoTrack);
                }

                //上报订阅情况
                RongRtcStatMagr.instance.reportSubscribe(streamTrackMap);
            }
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        }

        @Override
        public void onTrack(RtpTransceiver transceiver) {
        }
    }

    /**
     * Moves codec's payload to the front of the media line and adds bitrate hints. LF-only input
     * is first rewritten to CRLF. One pass remembers the last "m=video " or "m=audio " line,
     * appends a b=AS line with the max rate to each "a=mid:video" line, and appends an fmtp line
     * with x-google-min-bitrate set to the min rate after each matching rtpmap line. Empty lines
     * are dropped from the output.
     */
    private String preferRemoteCodec(RongCenterConfig config, String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        // A single element after the CRLF split means no CRLF was found, so the text is split
        // again on LF and rejoined with CRLF.
        if (lines.length == 1) {
            String[] lines1 = sdpDescription.split("\n");
            if (lines1.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (String s : lines1) {
                    builder.append(s).append("\r\n");

                }
                sdpDescription = builder.toString();
            }
        }
        lines = sdpDescription.split("\r\n");

        int mLineIndex = -1;
        String codecPayload = null;

        /**
         *  遍历sdp为所有要处理的修改字段做下标记。
         */
        Pattern regex = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        String searchM = isAudio ? "m=audio " : "m=video ";
        String headLine = "\r\na=fmtp:%s x-google-min-bitrate=%d;";

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(searchM)) {
                // 获取"m="的下标
                mLineIndex = i;
                continue;
            }
            /**
             *  获取"a=mid:video" 所在行，在行尾追加修改maxRate码率指令
             */
            if (lines[i].startsWith("a=mid:video")) {
                // The line gains an embedded CRLF, so b=AS becomes its own line in the output; for
                // example, a max rate of 1000 yields "b=AS:1000" right after the mid line.
                lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", config.getMaxRate());
            }

            /**
             * 获取"a=candidate" 所在行，并输出
             */
            if (lines[i].startsWith("a=candidate")) {
                FinLog.i(TAG, lines[i]);
            }

            /**
             *   向前推算，将"a=rtpmap:120 VP8/90000"中的120使用正则取出来
             */
            Matcher matcher = regex.matcher(lines[i]);
            if (matcher.matches()) {

                // If several rtpmap lines match, the payload recorded last is the one moved to the
                // front.
                codecPayload = matcher.group(1);
                headLine = RongRTCUtils.StringFormat(headLine, codecPayload, config.getMinRate());
                lines[i] += headLine;
            }
        }

        /**
         *  判空检查
         */
        if (mLineIndex == -1 || codecPayload == null) {
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                if (!TextUtils.isEmpty(line)) {
                    builder.append(line).append("\r\n");
                }
            }
            sdpDescription = builder.toString();
        }

        if (mLineIndex == -1) {
            FinLog.w(TAG, "No " + searchM + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecPayload == null) {
            FinLog.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        FinLog.i(TAG, "Found " + codec + " rtpmap " + codecPayload + ", prefer at " + lines[mLineIndex]);

        /**
         *  在"m=video"中加入编码器
         */
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            newMLine.append(origLineParts[0]).append(" ")
                    .append(origLineParts[1]).append(" ")
                    .append(origLineParts[2]).append(" ")
                    .append(codecPayload);
            for (int index = 3; index < origLineParts.length; index++) {
                if (!origLineParts[index].equals(codecPayload)) {
                    newMLine.append(" ").append(origLineParts[index]);
                }
            }

            lines[mLineIndex] = newMLine.toString();
            FinLog.i(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                newSdpDescription.append(line).append("\r\n");
            }
        }
        return newSdpDescription.toString();
    }

    /**
     * Static form of preferRemoteCodec with three differences. For isAudio, the b=AS value added
     * after "a=mid:video" lines is the audio bitrate. Every line containing "extmap:5" is blanked
     * and so removed from the output. The fmtp line can also carry a start bitrate.
     */
    public static String preferCodec(RongCenterConfig config, String sdpDescription, String codec, boolean isAudio, boolean isvideomode) {
        String[] lines = sdpDescription.split("\r\n");
        if (lines.length == 1) {
            String[] lines1 = sdpDescription.split("\n");
            if (lines1.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (String s : lines1) {
                    builder.append(s).append("\r\n");

                }
                sdpDescription = builder.toString();
            }
        }
        lines = sdpDescription.split("\r\n");

        int mLineIndex = -1;
        String codecPayload = null;

        /**
         *  遍历sdp为所有要处理的修改字段做下标记。
         */
        Pattern regex = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$");
        String searchM = isAudio ? "m=audio " : "m=video ";
        String headLine = "\r\na=fmtp:%s x-google-min-bitrate=%d;";
        String videoMode = "x-google-start-bitrate=%d";

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith(searchM)) {
                // 获取"m="的下标
                mLineIndex = i;
                continue;
            }
            /**
             *  获取"a=mid:video" 所在行，在行尾追加修改maxRate码率指令
             */
            if (lines[i].startsWith("a=mid:video")) {
                if (isAudio) {
                    lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", config.getAudioBitRate());
                } else {
                    lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", config.getMaxRate());
                }
            }
            /**
             * 获取"a=candidate" 所在行，并输出
             */
            if (lines[i].startsWith("a=candidate")) {
                FinLog.i(TAG, lines[i]);
            }

            /**
             * 剔除部分extmap扩展属性行（目前只剔除含extmap:5的行）
             */
            if (lines[i].contains("extmap:5")) {
                lines[i] = "";
            }

            /**
             *   向前推算，将"a=rtpmap:120 VP8/90000"中的120使用正则取出来
             */
            Matcher matcher = regex.matcher(lines[i]);
            if (matcher.matches()) {
                codecPayload = matcher.group(1);
                // 设置编码器最低码率
                headLine = RongRTCUtils.StringFormat(headLine, codecPayload, config.getMinRate());

                StringBuffer pps = new StringBuffer(headLine);
                // The start bitrate is the midpoint of the max and min rates: max 1000 and min 200
                // give x-google-start-bitrate=600. RongRTCUtils.VIDEOMODE is a shared static flag
                // cleared here, so without isvideomode only the first match after it is set gets a
                // start bitrate.
                if (isvideomode || RongRTCUtils.VIDEOMODE) {
                    // 设置编码器起始码率
                    videoMode = RongRTCUtils.StringFormat(videoMode, (config.getMaxRate() + config.getMinRate()) / 2);
                    pps.append(videoMode);
                    RongRTCUtils.VIDEOMODE = false;
                }
                lines[i] += pps.toString();
            }
        }

        /**
         *  判空检查
         */
        if (mLineIndex == -1 || codecPayload == null) {
            StringBuilder builder = new StringBuilder();
            for (String line : lines) {
                if (!TextUtils.isEmpty(line)) {
                    builder.append(line).append("\r\n");
                }
            }
            sdpDescription = builder.toString();
        }

        if (mLineIndex == -1) {
            FinLog.w(TAG, "No " + searchM + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecPayload == null) {
            FinLog.w(TAG, "No rtpmap for " + codec);
            return sdpDescription;
        }
        FinLog.i(TAG, "Found " + codec + " rtpmap " + codecPayload + ", prefer at " + lines[mLineIndex]);

        /**
         *  在"m=video"中加入编码器
         */
        String[] origLineParts = lines[mLineIndex].split(" ");
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            newMLine.append(origLineParts[0]).append(" ")
                    .append(origLineParts[1]).append(" ")
                    .append(origLineParts[2]).append(" ")
                    .append(codecPayload);
            for (int index = 3; index < origLineParts.length; index++) {
                if (!origLineParts[index].equals(codecPayload)) {
                    newMLine.append(" ").append(origLineParts[index]);
                }
            }

            lines[mLineIndex] = newMLine.toString();
            FinLog.i(TAG, "Change media description: " + lines[mLineIndex]);
        } else {
            FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
        }

        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                newSdpDescription.append(line).append("\r\n");
            }
        }
        return newSdpDescription.toString();


    }

    /**
     * Applies each queued remote candidate to the connection in order and then nulls the queue, so
     * a second call adds nothing. The connection must be non-null whenever the queue is.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
            for (IceCandidate candidate : queuedRemoteCandidates) {
                mRongRTCConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Always logs the message, but forwards it to the listener only while isError is false.
     */
    private void reportError(final String errorMessage) {
        FinLog.e(TAG, "RongRTC connection error: " + errorMessage);
        if (!isError) {
            events.onRongRTCConnectionError(userID, errorMessage);
        }
    }

    enum OfferStatus {
        SENDING,
        DONE
    }

    /**
     * Runs on the report thread every second. Under the client monitor it requests stats for all
     * tracks (null selector) and reschedules itself. It stops rescheduling once the connection or
     * the parser is null.
     */
    private Runnable mReport = new Runnable() {
        @Override
        public void run() {
            // Report statistics
            synchronized (RongRTCConnectionClient.this) {
                if (mRongRTCConnection != null && statusReportParser != null) {
                    if (!mRongRTCConnection.getStats(statsObserver, null)) {
                        FinLog.e(TAG, "getStats() returns false!");
                    }

                    reportHandler.postDelayed(mReport, 1000);
                } else {
                    reportHandler.removeCallbacks(mReport);
                }
            }
        }
    };

    StatusReportParser statusReportParser = new StatusReportParser();
    /**
     * Stats arrive on a WebRTC thread, and parsing is posted back to the report thread. The track
     * map is copied under its lock, so the parser works on a snapshot rather than the live map.
     */
    private StatsObserver statsObserver = new StatsObserver() {
        @Override
        public void onComplete(final StatsReport[] reports) {
            reportHandler.post(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> uids;
                    synchronized (userIdTrackIdMap) {
                        uids = new HashMap<>(userIdTrackIdMap);
                    }
                    statusReportParser.parse(reports, uids);
                }
            });
        }
    };

    /**
     * Attaches the sink only while the connection is open; exceptions from addSink are logged and
     * swallowed, so the caller gets no error.
     */
    public void renderVideoTrack(VideoTrack videoTrack, VideoSink videoSink) {
        synchronized (this) {
            if (!isClosing && mRongRTCConnection != null) {
                try {
                    videoTrack.addSink(videoSink);
                } catch (Exception e) {
                    FinLog.e(TAG, "addSink error : " + e.getMessage());
                }
            }
        }
    }

    /**
     * True when a connection exists and no close is running; reads both fields without the
     * monitor.
     */
    public boolean isConnectionAvailable() {
        return mRongRTCConnection != null && !isClosing;
    }

    /**
     * Fetches stats for one track into the caller's own observer, apart from the periodic report.
     * When the connection is unavailable, nothing is requested and the observer is not called.
     */
    public void getStatus(StatsObserver statsObserver, MediaStreamTrack mediaStreamTrack) {
        if (isConnectionAvailable()) {
            mRongRTCConnection.getStats(statsObserver, mediaStreamTrack);
        }
    }

    /**
     * Result of an offer exchange; on success, the resource list and extra object come from the
     * signaling response.
     */
    public interface ExchangeSDPCallBack {
        void onSuccess(List<MediaResourceInfo> resourceInfoList, Object extra);

        void onFailed(RTCErrorCode errorCode);
    }

    /**
     * Returns null rather than an empty list when the connection is unavailable.
     */
    public List<RtpReceiver> getReceivers() {
        if (isConnectionAvailable()) {
            return mRongRTCConnection.getReceivers();
        } else {
            return null;
        }
    }

}
