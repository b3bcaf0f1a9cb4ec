/*
 * Sends HTTP POST requests to a media server to exchange the local SDP offer for an answer,
 * subscribe to remote or live streams, change resolution and exit, and hands each parsed result to
 * a caller's callback. Every request body goes through getRequest, which adds headers for app key,
 * token, room id, user id and client type, and is sent by HttpClient. The target address comes
 * from getMediaServer, which picks clusterId first, then the URL given to setMediaServerUrl, then
 * the first non-empty entry of mOrderedMediaServer. parseVoIPInfo builds that list on the first
 * CONNECTED status, and a sniff run at most every two hours, while not in a room, can put faster
 * hosts in front. On a socket timeout the exchange and both subscribe flows move to the next list
 * entry, and on a token error they fetch a new token once, counted in the shared retry field.
 */
package cn.rongcloud.rtc.media;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.media.http.HttpClient;
import cn.rongcloud.rtc.media.http.Request;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.sniffer.HostInfo;
import cn.rongcloud.rtc.sniffer.SnifferInfo;
import cn.rongcloud.rtc.sniffer.SnifferManager;
import cn.rongcloud.rtc.sniffer.SnifferUIListener;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCAVInputStreamState;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import io.rong.common.RLog;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.RongIMClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求模块
 * 主要提供与媒体服务器交换SDP、向媒体服务器订阅SDP等功能。
 */
public class RongMediaSignalClient {
    /**
     * Eager singleton; the constructor is private, so getInstance is the only way to reach the
     * shared tokens, server list and retry counter.
     */
    private static RongMediaSignalClient instance = new RongMediaSignalClient();
    private static String EXCHANGE_SDP = "/exchange";
    private final String SUBSCRIBE_SDP = "/subscribe";
    private final String SUBSCRIBE_LIVE_SDP = "/broadcast/subscribe ";
    private final String EXIT_LIVE = "/broadcast/exit ";
    private static String CHANGERESOLUTION = "/server/resolution/change";
    private static String EXIT = "/exit";
    private Context context;
    /**
     * Sent both in the Token header and in the "token" body field of exchange, subscribe and exit
     * requests; replaced when the server answers RongRTCCodeTokenInvalid.
     */
    private String rtcToken;//连麦流程Token
    /**
     * Used only by requests built with isLive true, and only in the Token header; cleared when the
     * live server reports the token as not in room or expired, so the next live subscribe fetches
     * a new one.
     */
    private String liveRtcToken;//直播流程Token
    private static String TAG = "RongMediaSignalClient";
    private static String CLIENT_VERSION = "1";
    /**
     * Empty unless setMediaServerUrl is called; once set, it outranks the ordered list in
     * getMediaServer, and in parseVoIPInfo it makes the list hold only this address.
     */
    private static String RONG_RTC_MEDIA_SERVER_URL = "";
    /**
     * parseVoIPInfo uses this value only when it contains "http"; as declared it does not, so that
     * branch stays off unless the field is changed.
     */
    private static String RONG_RTC_CONFIG_SERVER_URL = "MESERVER";
    /**
     * Primary address from navigation or an override; subscribeLive also overwrites it with
     * whichever address answered. Sniffing starts only when it is non-empty, and while it is
     * non-empty parseVoIPInfo skips navigation.
     */
    private static String mediaServer;
    /**
     * Addresses in try order: primary first, backups after, sniffed hosts in front once a sniff
     * succeeds. It stays null until parseVoIPInfo runs; the timeout retries step through it by
     * index.
     */
    private String[] mOrderedMediaServer;
    /**
     * Read from the RTC navigation entry; 0 means not yet known, and getMaxStreamCount then
     * reports 30.
     */
    private int maxStreamCount;
    /**
     * engineType value that selects the RTC entry inside the navigation "callEngine" array.
     */
    private static final int ENGINE_RTC = 4;
    private static final String RONG_RTC_MEDIA_PREFERENCE = "RongRTCMediaPreference";
    /**
     * Within the request methods, the parameter of the same name shadows this field. The field is
     * only moved by the sniffer, and reset by release.
     */
    private int mediaServerIndex;
    /**
     * Starts at 0, so the first CONNECTED status with a known server can sniff at once.
     */
    private long lastSnifferTime = 0;
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms between sniff runs.
     */
    private final long TWO_HOURS = 2 * 60 * 60 * 1000L;
    /**
     * True from the start of a sniff until either sniffer callback runs.
     */
    private boolean isSniffing;
    /**
     * Set from a successful exchange response and preferred by getMediaServer over every other
     * address; cleared by quit and release.
     */
    private String clusterId;
    /**
     * One counter shared by the exchange, subscribe and live flows: at 0 a token error triggers
     * one token refresh and sets it to 1; at 1 the next token error fails the call and resets it
     * to 0.
     */
    private int retry = 0;

    private RongMediaSignalClient() {

    }

    /**
     * Stores the given context on the singleton and opens the private preference file named by
     * RONG_RTC_MEDIA_PREFERENCE.
     */
    public void init(Context context) {
        this.context = context;
        this.context.getSharedPreferences(RONG_RTC_MEDIA_PREFERENCE, Context.MODE_PRIVATE);
    }

    public static RongMediaSignalClient getInstance() {
        return instance;
    }

    /**
     * 发送本地的SDP到媒体服务器，与媒体服务器交换SDP。
     *
     * @param room        当前加入的Room对象
     * @param offer       本地SDP
     * @param callback 回调
     */
    public void sendSDPOffer(final RongRTCRoom room, final SessionDescription offer, final ExchangeSDPCallback callback) {
        // Starts at list index 0, so a first timeout retries with mOrderedMediaServer[1], even
        // when the first attempt went to clusterId or the override URL.
        sendSDPOffer(room, offer, getMediaServer(), false, 0, callback);
    }

    /**
     * Builds a body with the local SDP, the subscribe list, resolution info, the extend info and
     * the token, then posts it to /exchange. An OK reply yields the answer SDP, the parsed publish
     * list and the optional "urls" object; a token error or timeout starts another call of this
     * same flow.
     */
    private void sendSDPOffer(final RongRTCRoom room,
                              final SessionDescription offer,
                              String mediaServerAddress,
                              boolean isBaseMediaServer,
                              final int mediaServerIndex,
                              final ExchangeSDPCallback callback) {
        // A missing room fails with NotInRoom before any JSON is built or any request is sent.
        if (room == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        JSONObject sdpInfo = new JSONObject();
        try {
            JSONObject sdp = new JSONObject();
            // The enum name is lowercased, e.g. OFFER becomes "offer", the same spelling the
            // response parser below checks for.
            sdp.put("type", offer.type.name().toLowerCase());
            sdp.put("sdp", offer.description);
            sdpInfo.put("sdp", sdp);
            sdpInfo.put("subscribeList", parseSubscribeList(room));
            sdpInfo.put("resolutionInfo", RongRTCLocalSourceManager.getInstance().getResolutionInfo());
            sdpInfo.put("extend", getExtendInfo());
            // The log runs before the token is added on the next line, so the logged body never
            // contains the token.
            FinLog.i(TAG, "sendSDPOffer sdpInfo: " + sdpInfo);
            sdpInfo.put("token", rtcToken);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        final Request request = getRequest(room.getRoomId(), EXCHANGE_SDP, mediaServerAddress, sdpInfo);

        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // resultCode is read as a string and parsed to an int; a missing or
                    // non-numeric value throws into the catch below and is reported as
                    // SignalRequestError.
                    RTCErrorCode errorCode = RTCErrorCode.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));
                    if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
                        clusterId = jsonObject.optString("clusterId");
                        if (!TextUtils.isEmpty(clusterId)) {
                            clusterId = clusterId.startsWith("http") ? clusterId : "https://" + clusterId;
                        }

                        JSONObject sdpJsonObject = jsonObject.getJSONObject("sdp");
                        String sdpStr = sdpJsonObject.getString("sdp");
                        String typeStr = sdpJsonObject.getString("type");
                        // Falls back to ANSWER when the type is empty or any string other than
                        // "answer" or "offer".
                        SessionDescription.Type type = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(typeStr)) {
                            if (typeStr.equals("answer")) {
                                type = SessionDescription.Type.ANSWER;
                            } else if (typeStr.equals("offer")) {
                                type = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription sessionDescription = new SessionDescription(type, sdpStr);
                        JSONArray jsonPublishArray = jsonObject.getJSONArray("publishList");
                        FinLog.i(TAG, "sendSDPOffer success response = \n" + jsonPublishArray.toString());
                        JSONObject urlsJSONObject = null;
                        // "urls" is optional; when absent the callback receives null for it.
                        if (jsonObject.has("urls")) {
                            urlsJSONObject = jsonObject.optJSONObject("urls");
                            FinLog.d(TAG, "urls: " + urlsJSONObject);
                        }
                        List<MediaResourceInfo> publishList = parsePublishList(jsonPublishArray);
                        if (callback != null) {
                            callback.onSuccess(sessionDescription, publishList, urlsJSONObject);
                        }
                    } else if (errorCode == RTCErrorCode.RongRTCCodeTokenInvalid) {
                        // Worked case: the first token error finds retry 0, sets it to 1, fetches
                        // a new token and calls the public sendSDPOffer again, which picks a fresh
                        // address and restarts at index 0. A second token error then finds retry
                        // 1, fails with TokenInvalid and sets retry back to 0.
                        if (retry > 0) {
                            if (callback != null) {
                                callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                            }
                            retry = 0;
                        } else {
                            retry++;
                            if (room == null) {
                                return;
                            }
                            // The token request takes the room id plus the numeric room type and
                            // live type from the current room config.
                            IMLibRTCClient.getInstance().getRTCToken(room.getRoomId(), CenterManager.getInstance().getRoomConfig().getRoomType().value(), CenterManager.getInstance().getRoomConfig().getLiveType().value
                                    (), new RongIMClient.ResultCallback<String>() {
                                @Override
                                public void onSuccess(String token) {
                                    rtcToken = token;
                                    sendSDPOffer(room, offer, callback);
                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {
                                    // A failed token fetch resets the counter, so the next token
                                    // error gets its own refresh attempt.
                                    retry = 0;
                                    FinLog.e(TAG, "getRTCToken: " + errorCode.getValue());
                                    if (callback != null) {
                                        // The IM error number is passed straight to
                                        // RTCErrorCode.valueOf.
                                        callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                                    }
                                }
                            });
                        }

                    } else {
                        FinLog.e(TAG, "sendSDPOffer server errorCode: " + errorCode);
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                } catch (Exception e) {
                    FinLog.e(TAG, "sendSDPOffer JSONException exception: " + e);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                FinLog.e(TAG, "sendSDPOffer onFailure errorCode: " + code);
                if (callback != null) {
                    // A non-success HTTP status is passed to RTCErrorCode.valueOf as its number.
                    callback.onFailed(RTCErrorCode.valueOf(code));
                }
            }

            @Override
            public void onError(IOException e) {
                FinLog.e(TAG, "sendSDPOffer onError exception: " + e);
                // Only a SocketTimeoutException moves to the next server, and only while an entry
                // exists at index + 1. With [A, B, C]: a timeout at 0 tries B at 1, then C at 2,
                // then 3 is not below length 3, so the call fails. Other IO errors fail at once.
                if (e instanceof SocketTimeoutException
                        && mOrderedMediaServer != null
                        && mOrderedMediaServer.length > mediaServerIndex + 1) {
                    FinLog.i(TAG, "sendSDPOffer retry with mOrderedMediaServer: " + mOrderedMediaServer[mediaServerIndex + 1]);
                    sendSDPOffer(room, offer, mOrderedMediaServer[mediaServerIndex + 1], true, mediaServerIndex + 1, callback);
                } else if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                }
            }
        });
    }


    /**
     * Returns {} when there is no room or local user; otherwise returns {"resolutionInfo": [...]}
     * with one entry per published video track in NORMAL state. Audio streams and video streams in
     * any other state are left out. An exception thrown inside the loop skips the final put, so
     * the caller still gets {}.
     */
    private JSONObject getExtendInfo() {
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            if (CenterManager.getInstance().getRongRTCRoom() == null || CenterManager.getInstance().getRongRTCRoom().getLocalUser() == null) {
                return json;
            }
            List<RongRTCAVOutputStream> list = CenterManager.getInstance()
                    .getRongRTCRoom()
                    .getLocalUser()
                    .getLocalAVStreams();
            // A null stream list still gives an empty "resolutionInfo" array.
            if (list != null)
                for (int i = 0, size = list.size(); i < size; i++) {
                    RongRTCAVOutputStream stream = list.get(i);
                    if (stream.getMediaType() == MediaType.VIDEO) {
                        if (stream.getResourceState() == ResourceState.NORMAL) {
                            // 默认相机采集视频流
                            if ("RongCloudRTC".equals(stream.getTag())) {
                                JSONObject defaultCapture = new JSONObject();
                                defaultCapture.put("trackId", stream.getVideoTrack().id());
                                defaultCapture.put("simulcast", "1");
                                defaultCapture.put("resolution", RongRTCLocalSourceManager.getInstance().getVideoResolutionInfo());
                                jsonArray.put(defaultCapture);
                                if (CenterManager.getInstance().getCenterConfig().isEnableTinyStream()) {
                                    // Tiny 流
                                    JSONObject tinyCapture = new JSONObject();
                                    tinyCapture.put("trackId", RongRTCLocalSourceManager.getInstance().getTinyVideoTrack().id());
                                    tinyCapture.put("simulcast", "2");
                                    tinyCapture.put("resolution", RongRTCLocalSourceManager.getInstance().getTinyVideoResolutionInfo());
                                    jsonArray.put(tinyCapture);
                                }
                            } else {
                                // 自定义视频流，只做大流处理
                                if (stream.getVideoProfile() != null) {
                                    JSONObject captureStream = new JSONObject();
                                    captureStream.put("trackId", stream.getVideoTrack().id());
                                    captureStream.put("simulcast", "1");
                                    captureStream.put("resolution", stream.getVideoProfile().getVideoWidth() + "X" + stream.getVideoProfile().getVideoHeight());
                                    jsonArray.put(captureStream);
                                }
                            }
                        }
                    }
                }
            json.put("resolutionInfo", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 订阅RTC房间内远端用户的流资源。
     *
     * @param room        当前加入的Room对象
     * @param callback 回调
     */

    public void subscribeSDP(final RongRTCRoom room, final SubscribeSDPCallback callback) {
        // Starts at index 0, so a first timeout retries with mOrderedMediaServer[1].
        subscribe(room, getMediaServer(), 0, callback, false);
    }

    /**
     * Posts the current subscribe list, resolution info and token to /subscribe and returns the
     * server's SDP. Unlike the exchange, the body carries no local SDP and no extend info, and the
     * reply's publish list and clusterId are not read.
     */
    private void subscribe(final RongRTCRoom room,
                           String mediaServerAddress,
                           final int mediaServerIndex,
                           final SubscribeSDPCallback callback, boolean isBaseMediaServer) {
        if (room == null) {
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeNotInRoom);
            }
            return;
        }
        JSONObject sdpInfo = new JSONObject();
        try {
            // Only streams already in SUBSCRIBING or SUBSCRIBED state are listed, so the server
            // gets the full wanted set, not just the change.
            JSONArray subscribeList = parseSubscribeList(room);
            sdpInfo.put("subscribeList", subscribeList);
            sdpInfo.put("resolutionInfo", RongRTCLocalSourceManager.getInstance().getResolutionInfo());
            FinLog.i(TAG, "subscribe sdpInfo: " + sdpInfo);
            sdpInfo.put("token", rtcToken);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        final Request request = getRequest(room.getRoomId(), SUBSCRIBE_SDP, mediaServerAddress, sdpInfo);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    RTCErrorCode errorCode = RTCErrorCode.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));
                    if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
                        FinLog.d(TAG, "subscribe sdp success");
                        JSONObject sdpJsonObject = jsonObject.getJSONObject("sdp");
                        String sdpStr = sdpJsonObject.getString("sdp");
                        String typeStr = sdpJsonObject.getString("type");
                        SessionDescription.Type type = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(typeStr)) {
                            if (typeStr.equals("answer")) {
                                type = SessionDescription.Type.ANSWER;
                            } else if (typeStr.equals("offer")) {
                                type = SessionDescription.Type.OFFER;
                            }
                        }
                        FinLog.d(TAG, "subscribe sdp success:: " + type);
                        SessionDescription sessionDescription = new SessionDescription(type, sdpStr);
                        if (callback != null) {
                            callback.onSuccess(sessionDescription);
                        }
                    } else if (errorCode == RTCErrorCode.RongRTCCodeTokenInvalid) {
                        if (retry > 0) {
                            if (callback != null) {
                                callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                            }
                            retry = 0;
                        } else {
                            // Same one-refresh rule as the exchange, sharing the retry counter
                            // with it.
                            retry++;
                            if (room == null) {
                                return;
                            }
                            IMLibRTCClient.getInstance().getRTCToken(room.getRoomId(), CenterManager.getInstance().getRoomConfig().getRoomType().value(), CenterManager.getInstance().getRoomConfig().getLiveType().value(),
                                    new RongIMClient.ResultCallback<String>() {
                                        @Override
                                        public void onSuccess(String token) {
                                            rtcToken = token;
                                            FinLog.d(TAG, "re-get token success and subscribe again!");
                                            // Index -1 means a timeout on this retried request
                                            // moves to mOrderedMediaServer[0], the first list
                                            // entry.
                                            subscribe(room, getMediaServer(), -1, callback, false);
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {
                                            retry = 0;
                                            FinLog.d(TAG, "getRTCToken: " + errorCode.getValue());
                                            if (callback != null) {
                                                callback.onFailed(RTCErrorCode.valueOf(errorCode.getValue()));
                                            }
                                        }
                                    });
                        }

                    } else {
                        FinLog.d(TAG, "subscribe sdp server errorCode: " + errorCode);
                        if (callback != null) {
                            callback.onFailed(errorCode);
                        }
                    }
                } catch (Exception e) {
                    FinLog.d(TAG, "subscribe JSONException exception: " + e);
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                FinLog.e(TAG, "subscribe onFailure errorCode: " + code);
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code));
                }
            }

            @Override
            public void onError(IOException e) {
                FinLog.e(TAG, "subscribe onError exception: " + e);
                // Same failover rule as the exchange: the next list entry on timeout, otherwise
                // SignalRequestError.
                if (e instanceof SocketTimeoutException
                        && mOrderedMediaServer != null
                        && mOrderedMediaServer.length > mediaServerIndex + 1) {
                    subscribe(room, mOrderedMediaServer[mediaServerIndex + 1], mediaServerIndex + 1, callback, true);
                } else if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                }
            }
        });
    }


    /**
     * 订阅直播流。
     *
     * @param localOffer  本地SDP Offer
     * @param mcuUrl      直播MCU地址
     * @param callback 回调
     */
    public void subscribeLive(SessionDescription localOffer, String mcuUrl, final SubscribeSDPCallback callback) {
        // Fetches a live token first when none is held; otherwise subscribes at once with index
        // -1, so a first timeout retries at mOrderedMediaServer[0].
        if (TextUtils.isEmpty(liveRtcToken)) {
            getTokenAndSubscribeLive(localOffer, mcuUrl, callback);
        } else {
            subscribeLive(localOffer, mcuUrl, false, getMediaServer(), -1, callback);
        }
    }

    /**
     * Requests a token with the client id in place of a room id, stores it as liveRtcToken and
     * then subscribes. On failure it resets retry and reports RongRTCTokenError, whatever the IM
     * error was.
     */
    private void getTokenAndSubscribeLive(SessionDescription localOffer,
                                          String mcuUrl,
                                          SubscribeSDPCallback callback) {
        FinLog.i(TAG, "getTokenAndSubscribeLive clientId = " + CenterManager.getInstance().getClientId());
        IMLibRTCClient.getInstance().getRTCToken(CenterManager.getInstance().getClientId(), CenterManager.getInstance().getRoomConfig().getRoomType().value(), CenterManager.getInstance().getRoomConfig().getLiveType().value(),
                new RongIMClient.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String token) {
                        RongMediaSignalClient.this.liveRtcToken = token;
                        FinLog.i(TAG, "re-get token success and subscribe again!  clientId = " + CenterManager.getInstance().getClientId());
                        subscribeLive(localOffer, mcuUrl, false, getMediaServer(), -1, callback);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        retry = 0;
                        FinLog.e(TAG, "getTokenAndSubscribeLive: " + errorCode);
                        if (callback != null)
                            callback.onFailed(RTCErrorCode.RongRTCTokenError);
                    }
                });
    }

    /**
     * Posts the local SDP and the live URL to the live subscribe path. The body carries no token;
     * getRequest with isLive true sends liveRtcToken in the Token header and the client id as both
     * RoomId and UserId.
     */
    private void subscribeLive(SessionDescription localOffer,
                               String mcuUrl,
                               boolean isBaseMediaServer,
                               String mediaServerAddress,
                               final int mediaServerIndex,
                               final SubscribeSDPCallback callback) {
        JSONObject sdpInfo = new JSONObject();
        try {
            JSONObject sdp = new JSONObject();
            sdp.put("type", localOffer.type.name().toLowerCase());
            sdp.put("sdp", localOffer.description);
            sdpInfo.put("sdp", sdp);
            sdpInfo.put("liveUrl", mcuUrl);
            FinLog.i(TAG, "subscribeLive sdpInfo: " + sdpInfo + "   \nclientId:" + CenterManager.getInstance().getClientId());
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        final Request request = getRequest(CenterManager.getInstance().getClientId(), SUBSCRIBE_LIVE_SDP, mediaServerAddress, sdpInfo, true);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // Set before the reply is parsed, so any reply, even an error code, makes the
                    // answering address the new mediaServer, which later sniffing and
                    // parseVoIPInfo also read.
                    mediaServer = mediaServerAddress;
                    JSONObject jsonObject = new JSONObject(response);
                    RTCErrorCode errorCode = RTCErrorCode.valueOf(Integer.parseInt(jsonObject.getString("resultCode")));
                    if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
                        FinLog.d(TAG, "subscribeLive SDP success");
                        JSONObject sdpJsonObject = jsonObject.getJSONObject("sdp");
                        String sdpStr = sdpJsonObject.getString("sdp");
                        String typeStr = sdpJsonObject.getString("type");
                        SessionDescription.Type type = SessionDescription.Type.ANSWER;
                        if (!TextUtils.isEmpty(typeStr)) {
                            if (typeStr.equals("answer")) {
                                type = SessionDescription.Type.ANSWER;
                            } else if (typeStr.equals("offer")) {
                                type = SessionDescription.Type.OFFER;
                            }
                        }
                        SessionDescription sessionDescription = new SessionDescription(type, sdpStr);
                        // optString gives "" when "roomId" is missing, and that value is still
                        // passed to the stats manager.
                        String roomId = jsonObject.optString("roomId");
                        RongRtcStatMagr.instance.setRoomId(roomId);
                        if (callback != null) {
                            callback.onSuccess(sessionDescription);
                        }
                    } else if (errorCode == RTCErrorCode.RongRTCCodeTokenNotInRoom
                            || errorCode == RTCErrorCode.RongRTCCodeTokenExpired) {
                        liveRtcToken = null;
                        if (retry > 0) {
                            if (callback != null) {
                                callback.onFailed(RTCErrorCode.RongRTCCodeTokenInvalid);
                            }
                            retry = 0;
                        } else {
                            retry++;
                            getTokenAndSubscribeLive(localOffer, mcuUrl, callback);
                        }
                    } else {
                        FinLog.e(TAG, "subscribeLive server errorCode: " + errorCode);
                        if (callback != null)
                            callback.onFailed(errorCode);
                    }
                } catch (Exception e) {
                    FinLog.e(TAG, "subscribeLive JSONException exception: " + e);
                    if (callback != null)
                        callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                }
            }

            @Override
            public void onFailure(int code) {
                FinLog.e(TAG, "subscribeLive onFailure errorCode: " + code);
                if (callback != null)
                    callback.onFailed(RTCErrorCode.valueOf(code));
            }

            @Override
            public void onError(IOException e) {
                FinLog.e(TAG, "subscribeLive onError exception: " + e);
                // Same timeout failover as the other flows, carrying the live URL and offer
                // forward.
                if (e instanceof SocketTimeoutException
                        && mOrderedMediaServer != null
                        && mOrderedMediaServer.length > mediaServerIndex + 1) {
                    subscribeLive(localOffer, mcuUrl, true, mOrderedMediaServer[mediaServerIndex + 1], mediaServerIndex + 1, callback);
                } else if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeSignalRequestError);
                }
            }
        });
    }

    /**
     * Builds a POST to mediaUrl + method. isLive selects the live token and the client id as
     * UserId; otherwise rtcToken and the user id are used. RoomType is the numeric room type
     * written as a string, and the body is the JSON text.
     */
    private Request getRequest(String roomId, String method, String mediaUrl, JSONObject jsonObject, boolean isLive) {
        Request request = new Request.Builder()
                .url(mediaUrl + method)
                .method("POST")
                .header("clientVersion", CLIENT_VERSION)
                .header("App-Key", CenterManager.getInstance().getAppKey())
                .header("Token", isLive ? getLiveRtcToken() : getRtcToken())
                .header("RoomId", roomId)
                .header("clientType", getClientType())
                .header("RoomType", String.valueOf(CenterManager.getInstance().getRoomConfig().getRoomType().value()))
                .header("UserId", isLive ? CenterManager.getInstance().getClientId() : CenterManager.getInstance().getUserId())
                .body(jsonObject.toString())
                .build();
        return request;
    }

    /**
     * Overload for the non-live flows: rtcToken and the user id go in the headers.
     */
    private Request getRequest(String roomId, String method, String mediaUrl, JSONObject jsonObject) {
        return getRequest(roomId, method, mediaUrl, jsonObject, false);
    }

    /**
     * Sends to the current address with no failover; the caller's callback receives the raw HTTP
     * outcome.
     */
    private void changeResolution(String roomId, HttpClient.ResultCallback callback) {
        changeResolution(roomId, getMediaServer(), false, callback);
    }

    /**
     * The body wraps the shared resolution info as {"resolutionInfo": ...} and is posted to the
     * resolution change path.
     */
    private void changeResolution(String roomId, String mediaServerAddress, boolean isBaseMediaServer, HttpClient.ResultCallback callback) {
        JSONObject resolutionInfo = RongRTCLocalSourceManager.getInstance().getResolutionInfo();
        JSONObject resolutionInfoObject = new JSONObject();
        try {
            resolutionInfoObject.put("resolutionInfo", resolutionInfo);
            FinLog.i(TAG, "changeResolution:: " + resolutionInfoObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Request request = getRequest(roomId, CHANGERESOLUTION, mediaServerAddress, resolutionInfoObject);
        HttpClient.getDefault().request(request, callback);
    }

    private String getClientType() {
        // Gives "Android|" + device model + "|" + OS release, e.g. Android|X1|10.
        String clientType = "Android|" + Build.MODEL + "|" + Build.VERSION.RELEASE;
        return clientType;
    }

    /**
     * Walks every remote user's input streams and lists each one in SUBSCRIBING or SUBSCRIBED
     * state by its media URL. Video streams also get a simulcast number: 1 when getSimulcast is
     * "1", and 2 for any other value. Audio streams carry only the uri. A stream whose JSON fails
     * to build is skipped without a log.
     */
    private JSONArray parseSubscribeList(RongRTCRoom room) {
        JSONArray subscribeList = new JSONArray();
        Map<String, RongRTCRemoteUser> remoteUsers = room.getRemoteUsers();
        for (RongRTCRemoteUser user : remoteUsers.values()) {
            List<RongRTCAVInputStream> remoteAVStreams = user.getRemoteAVStreams();
            for (RongRTCAVInputStream avInputStream : remoteAVStreams) {
                if (avInputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBING)
                        || avInputStream.getAVInputStreamState().equals(RongRTCAVInputStreamState.SUBSCRIBED)){
                    try {
                        JSONObject stream = new JSONObject();
                        stream.put("uri", avInputStream.getMediaUrl());
                        if (MediaType.VIDEO.equals(avInputStream.getMediaType())) {
                            if (avInputStream.getSimulcast().equals("1")) {
                                stream.put("simulcast", 1);
                            } else {
                                stream.put("simulcast", 2);
                            }
                        }
                        subscribeList.put(stream);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        FinLog.i(TAG,"total stream size="+remoteUsers.size()+"  ---   subscribed size="+subscribeList.length());
        Log.i(TAG, "parseSubscribeList () SubscribeList : " + subscribeList.toString());
        return subscribeList;
    }

    /**
     * Wraps each array element in a MediaResourceInfo; an element whose MediaResourceInfo
     * constructor throws JSONException is logged and skipped, while a non-object element throws
     * ClassCastException, which reaches sendSDPOffer's catch. The caller passes the result of
     * getJSONArray, which throws instead of returning null.
     */
    private List<MediaResourceInfo> parsePublishList(JSONArray jsonArray) {
        List<MediaResourceInfo> publishList = null;
        if (jsonArray != null) {
            publishList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject object = (JSONObject) jsonArray.get(i);
                    MediaResourceInfo resourceInfo = new MediaResourceInfo(object);
                    publishList.add(resourceInfo);
                } catch (JSONException e) {
                    FinLog.v(TAG, "e.getMessage() = " + e.getMessage());
                }
            }
        }
        FinLog.v(TAG, "parsePublishList size: " + publishList.size());
        return publishList;
    }

    /**
     * 退出房间。
     *
     * @param callback 回调
     */

    public void quit(String senderId, final QuitCallback callback) {
        // Uses whatever getMediaServer returns at call time, so an exit normally reaches the
        // cluster that served the exchange.
        quit(senderId, getMediaServer(), false, callback);
    }

    /**
     * Posts the rtc token to /exit with senderId as the RoomId header. Only a resultCode of
     * exactly "10000" counts as success; any other code, a parse error or an IO error reports
     * HttpError. There is no timeout failover.
     */
    private void quit(String senderId, String mediaServerAddress, boolean isBaseMediaServer, final QuitCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", getRtcToken());
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        final Request request = getRequest(senderId, EXIT, mediaServerAddress, jsonObject);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String resultCode = object.getString("resultCode");
                    if (resultCode.equals("10000")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (callback != null)
                            callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                    }
                } catch (JSONException e) {
                    if (callback != null)
                        callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }

            @Override
            public void onFailure(int code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code));
                }
            }

            @Override
            public void onError(IOException e) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }
        });

        // Cleared right after sending, not when the reply arrives, so requests made from now on go
        // to the override or the ordered list.
        clusterId = null;
    }

    /**
     * Posts the live URL to the live exit path with the live token and the client id in the
     * headers; the result rules match quit.
     */
    public void quitLive(String liveUrl, final QuitCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("liveUrl", liveUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed(RTCErrorCode.RongRTCCodeParameterError);
            }
        }
        final Request request = getRequest(CenterManager.getInstance().getClientId(), EXIT_LIVE, getMediaServer(), jsonObject, true);
        HttpClient.getDefault().request(request, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    String resultCode = object.getString("resultCode");
                    if (resultCode.equals("10000")) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                        }
                    }
                } catch (JSONException e) {
                    if (callback != null) {
                        callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                    }
                }
            }

            @Override
            public void onFailure(int code) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.valueOf(code));
                }
            }

            @Override
            public void onError(IOException e) {
                if (callback != null) {
                    callback.onFailed(RTCErrorCode.RongRTCCodeHttpError);
                }
            }
        });
    }

    /**
     * Set media server url.
     */
    public static void setMediaServerUrl(String mediaServerUrl) {
        // Static, so it applies before init; it takes effect on the next getMediaServer call,
        // though a stored clusterId still wins.
        RONG_RTC_MEDIA_SERVER_URL = mediaServerUrl;
        FinLog.d(TAG, "setMediaServerUrl as:: " + mediaServerUrl);
    }

    public String getRtcToken() {
        return rtcToken;
    }

    public void setRtcToken(String token) {
        // Logs only whether the token is empty, never its value.
        FinLog.i(TAG, "setRtcToken :: " + (TextUtils.isEmpty(token) ? "empty" : "set"));
        this.rtcToken = token;
    }

    public String getLiveRtcToken() {
        return liveRtcToken;
    }

    public int getMaxStreamCount() {
        // Returns 30 until navigation supplies a value, e.g. 0 gives 30 and 16 gives 16.
        return maxStreamCount == 0 ? 30 : maxStreamCount;

    }

    /**
     * Chooses the server list in order: override URL, then a configured URL containing "http",
     * then any mediaServer already held; each of these gives a one-entry list and skips
     * navigation. Otherwise it reads the IM navigation JSON, takes the "callEngine" entry with
     * engineType 4 and builds the primary-plus-backups list. Any failure is logged and leaves the
     * list as it stood.
     */
    private void parseVoIPInfo() {
        if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            mediaServer = RONG_RTC_MEDIA_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as set: " + mediaServer);
        }
        // 如果配置了服务的URl，则以该Url为准
        if (RONG_RTC_CONFIG_SERVER_URL.contains("http")) {
            mediaServer = RONG_RTC_CONFIG_SERVER_URL;
            FinLog.i(TAG, "Change mediaServer as configured: " + mediaServer);
        }

        if (!TextUtils.isEmpty(mediaServer)) {
            // A mediaServer left over from an earlier live subscribe also ends up here, because
            // only release clears it.
            mOrderedMediaServer = new String[]{mediaServer};
            return;
        }

        try {
            String voipInfo = IMLibRTCClient.getInstance().getVoIPInfo();
            if (TextUtils.isEmpty(voipInfo)) {
                FinLog.e(TAG, "Can't get VoIP info: please check whether is VoIP service available!!");
                return;
            }
            FinLog.e(TAG, "VoipInfo :: " + voipInfo);
            JSONObject jsonObject = new JSONObject(voipInfo);
            JSONArray jsonArray = jsonObject.getJSONArray("callEngine");

            boolean isVoipService = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = (JSONObject) jsonArray.get(i);
                int engineType = object.getInt("engineType");
                // If several entries carry engineType 4, each one overwrites the previous, so the
                // last one wins.
                if (engineType == ENGINE_RTC) {
                    mediaServer = object.getString("mediaServer");
                    ReportUtil.libReport("MediaServerUrl", "-T", "url",mediaServer);
                    mOrderedMediaServer = new String[]{mediaServer};
                    // getInt throws when "maxStreamCount" is missing; the list has already been
                    // set to the primary alone, and the backups below are then skipped.
                    maxStreamCount = object.getInt("maxStreamCount");
                    JSONArray backupMediaServer = object.optJSONArray("backupMediaServer");
                    FinLog.i(TAG, "backupMediaServers::" + backupMediaServer);
                    if (backupMediaServer != null) {
                        int backupLen = backupMediaServer.length();
                        if (backupLen != 0) {
                            // With at least one backup, the shared HttpClient connect timeout
                            // drops to 3000 ms, so a dead server times out sooner and failover
                            // starts earlier.
                            HttpClient.CONNECT_TIME_OUT = 3000;
                        }
                        int orderedLen = mOrderedMediaServer.length;
                        String[] orderedServer = new String[orderedLen + backupLen];
                        // 主服务器在前，备用服务器在后
                        System.arraycopy(mOrderedMediaServer, 0, orderedServer, 0, orderedLen);
                        for (int j = 0; j < backupLen; j++) {
                            // Example: primary P with backups [B1, B2] gives [P, B1, B2];
                            // optString turns a missing entry into "", which getMediaServer skips.
                            orderedServer[orderedLen + j] = backupMediaServer.optString(j);
                            FinLog.d(TAG, "mOrderedMediaServer[" + (orderedLen + j) + "] = " + orderedServer[orderedLen + j]);
                        }
                        mOrderedMediaServer = orderedServer;
                    }
                    printOrderedServer("nav parseVoIPInfo end ", mOrderedMediaServer);
                    isVoipService = true;
                }

            }

            if (!isVoipService) {
                FinLog.e(TAG, "Current selection is not RTC Engine. Please check navigation settings:: " + voipInfo);
            }
        } catch (Exception e) {
            FinLog.e(TAG, "parseVoIPInfo error: " + e.getMessage());
        }
    }

    /**
     * A null list makes the next CONNECTED event parse navigation again. The list read then holds
     * no sniffed hosts, so mediaServerIndex goes back to 0; lastSnifferTime is kept.
     */
    public void release() {
        // With both tokens null, the next subscribeLive fetches a live token before sending.
        rtcToken = null;
        liveRtcToken = null;
        mediaServer = null;
        mOrderedMediaServer = null;
        mediaServerIndex = 0;
        clusterId = null;
    }

    /**
     * Only logs the outcome; nothing is passed back to the caller.
     */
    public void onResolutionChanged(String roomId) {
        changeResolution(roomId, new HttpClient.ResultCallback() {
            @Override
            public void onResponse(String response) {
                String resultCode = null;
                try {
                    resultCode = new JSONObject(response).getString("resultCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RTCErrorCode errorCode = RTCErrorCode.valueOf(Integer.parseInt(resultCode));
                if (errorCode == RTCErrorCode.RongRTCCodeServerOK) {
                    FinLog.v(TAG, "onResolutionChanged() success");
                } else {
                    FinLog.v(TAG, "onResolutionChanged() failed errorCode: " + errorCode);
                }
            }

            @Override
            public void onFailure(int code) {
                FinLog.v(TAG, "onResolutionChanged() onFailure() errorCode: " + code);
            }

            @Override
            public void onError(IOException e) {
                FinLog.v(TAG, "onResolutionChanged() onError() exception: " + e.toString());

            }
        });
    }

    public void onIMConnectChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus connectionStatus) {
        RLog.i(TAG, "onIMConnectChanged status " + connectionStatus);
        // The navigation list is built only while it is null, so it is parsed on the first
        // CONNECTED status and again after release.
        if (mOrderedMediaServer == null && connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            parseVoIPInfo();
        }

        // The time is compared with the last sniff start, so a failed sniff also waits two hours
        // before the next try.
        boolean snifferEnable = System.currentTimeMillis() - lastSnifferTime >= TWO_HOURS;
        // 不在房间内时才进行嗅探
        if (snifferEnable
                && connectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
                && !CenterManager.getInstance().isInRoom()
                && !TextUtils.isEmpty(mediaServer)) {
            RLog.i(TAG, "onIMConnectChanged sniff ");
            isSniffing = true;
            lastSnifferTime = System.currentTimeMillis();
            // The sniff starts from the current mediaServer, and its result is applied on the UI
            // callbacks below.
            SnifferManager.getInstance().snifferServer(mediaServer, new SnifferUIListener() {
                @Override
                public void onUISuccess(SnifferInfo info) {
                    RLog.i(TAG, "sniff success() :");

                    printOrderedServer("before sniff host add ", mOrderedMediaServer);

                    // Keeps the old list from mediaServerIndex on and puts the sniffed hosts in
                    // front. Example: [P, B1] at index 0 with hosts [H1, H2] gives [H1, H2, P, B1]
                    // and index 2; a later sniff giving [H3] keeps [P, B1] from index 2, yielding
                    // [H3, P, B1] and index 1, so older sniffed hosts are dropped.
                    int orderedLen = mOrderedMediaServer.length - mediaServerIndex;
                    String[] orderedServer = new String[info.getOrderedHosts().size() + orderedLen];
                    String[] orderedHost = info.getOrderedHosts().toArray(new String[0]);

                    // 嗅探结果在前，原有服务器地址在后
                    System.arraycopy(orderedHost, 0, orderedServer, 0, orderedHost.length);
                    System.arraycopy(mOrderedMediaServer, mediaServerIndex, orderedServer, orderedHost.length, orderedLen);

                    // 以嗅探结果为准
                    mediaServerIndex = orderedHost.length;
                    mOrderedMediaServer = orderedServer;

                    reportIPList(info);

                    printOrderedServer("after sniff host add ", mOrderedMediaServer);

                    isSniffing = false;
                    // CenterManager is told on success and on failure alike, so anything waiting
                    // on the sniff is always released.
                    CenterManager.getInstance().onSnifferCompleted();
                }

                @Override
                public void onUIFailed() {
                    isSniffing = false;
                    RLog.i(TAG, "sniff failed()");
                    CenterManager.getInstance().onSnifferCompleted();
                }
            });
        }
    }

    /**
     * 报告访问的IP列表信息及耗时
     */
    private void reportIPList(SnifferInfo info) {
        // Logs each sniffed host with its cost time as "IP:host,time:cost " and reports the joined
        // text once.
        BlockingQueue<HostInfo> hostInfos = info.getOrderedHostInfos();
        StringBuilder logBuilder = new StringBuilder();
        for (HostInfo hostInfo : hostInfos) {
            logBuilder.append("IP:").append(hostInfo.getHost()).append(",time:").append(hostInfo.getCostTime()).append(" ");
        }
        ReportUtil.libReport("HTTPDNSIPList", "-T", "IP list: ", logBuilder.toString());
    }

    /**
     * 获取媒体服务器地址：优先使用 clusterId，其次是本地配置的地址，否则返回排序列表中第一个可用地址。
     *
     * @return mediaserver url
     */
    private String getMediaServer() {
        FinLog.i(TAG, "getMediaServer() RONG_RTC_MEDIA_SERVER_URL = " + RONG_RTC_MEDIA_SERVER_URL);
        if (!TextUtils.isEmpty(clusterId)) {
            return clusterId;
        }
        // 如果 local  存在配置，则优先获取 local 配置的地址
        if (!TextUtils.isEmpty(RONG_RTC_MEDIA_SERVER_URL)) {
            ReportUtil.libReport("BestMediaServerUrl", "-T", "url",RONG_RTC_MEDIA_SERVER_URL);
            return RONG_RTC_MEDIA_SERVER_URL;
        }
        // 返回第一可用 IP
        String address = "";
        // A null or empty list returns null; a list whose entries are all empty returns "", e.g.
        // ["", "B"] returns "B".
        if (mOrderedMediaServer != null && mOrderedMediaServer.length != 0) {
            for (int i = 0; i < mOrderedMediaServer.length; i++) {
                if (!TextUtils.isEmpty(mOrderedMediaServer[i])) {
                    address = mOrderedMediaServer[i];
                    break;
                }
            }
            FinLog.i(TAG, "Valid media server address :" + address);
        } else {
            FinLog.i(TAG, "getMediaServer() return null !");
            return null;
        }
        return address;
    }

    /**
     * Logs the list joined by ", " with the final separator removed.
     */
    private void printOrderedServer(String tag, String[] server) {
        if (server == null) {
            FinLog.i(TAG, "printOrderedServer orderedServer is null!");
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (String url : server) {
            builder.append(url).append(", ");
        }

        builder = new StringBuilder(builder.substring(0, builder.length() - 2));
        FinLog.i(TAG, tag + "printOrderedServer: " + builder);
    }

    /**
     * True from the start of a sniff until either sniffer callback runs.
     */
    public boolean isSniffing() {
        return isSniffing;
    }

}
