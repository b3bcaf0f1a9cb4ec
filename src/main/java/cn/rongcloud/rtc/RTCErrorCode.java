/*
 * Maps the numeric codes reported by the SDK and the server to named constants, each with a short
 * English reason. valueOf(int) scans the constants in declaration order and returns the first one
 * whose value matches. Any code that matches nothing comes back as the single shared UnknownError,
 * after its value has been overwritten with that code. toString prints the current value and
 * reason, so for UnknownError it shows the last unmatched code that was looked up.
 */
package cn.rongcloud.rtc;

/**
 * 错误码相关说明<br>
 */
public enum RTCErrorCode {
    /**
     * Declared with -1, but each unmatched lookup in valueOf rewrites this constant's value, so
     * getValue on it returns the most recent unknown code.
     */
    UnknownError("unknown error, please check the error code", -1),

    // Token 错误
    RongRTCTokenError("token error", 0),
    // IM 错误
    RongRTCCodeIMError("IM error", 1),
    // Http 错误
    RongRTCCodeHttpError("http error", 2),
    // VoIP 不可用
    RongRTCCodeVoIPNotAvailable("VoIP not available", 3),

    // 加入房间失败
    RongRTCCodeJoinRoomError("join room error", 4000),
    // 用户不在房间中
    RongRTCCodeNotInRoom("user not in room", 40001),
    // 服务器内部错误
    RongRTCCodeInternalError("server internal Error", 40002),
    // 没有匹配的房间
    RongRTCCodeNoMatchedRoom("no matched room", 40003),
    // id 不合法
    RongRTCCodeInvalidUserId("id invalid", 40004),
    // RoomId 重复
    RongRTCCodeJoinRepeatedRoom("join same rooms", 40005),
    // 没有加入房间的权限
    RongRTCCodeJoinPermissionDeny("join permission deny", 40005),
    // 数据传输 json 格式有误
    ServerJsonError("server json error", 40009),
    // 服务端未开通 VoIP 服务
    ServerVoIPNotAvailable("server not open VoIP service error", 40010),
    // 加入房间时的房间类型和服务端建立的房间类型不一致
    ServerRoomTypeError("room type is not created roomType error", 40011),
    // 用户没有权限
    ServerNoAuthUser("The User have no auth", 40012),
    /**
     * Success is an ordinary entry here, so valueOf(10000) returns this constant rather than an
     * error.
     */
    RongRTCCodeServerOK("success", 10000),
    /**
     * The 41001 to 41009 group has no shared values, so valueOf maps each of these codes to
     * exactly one constant.
     */
    RongRTCCodeTokenInvalid("Token invalid", 41001),
    RongRTCCodeJsonFormatError("json format error", 41002),
    RongRTCCodeSdpFormatError("sdp format error", 41003),
    RongRTCCodeUdpChannelError("channel error", 41004),
    RongRTCCodeHeaderMissing("Header  App-Key / Token / RoomId / AuthHost is  missing", 41005),
    RongRTCCodeNotFound("uri not found", 41006),
    RongRTCCodeAuthHostError("AuthHost  error", 41007),
    RongRTCCodeUndefined("Internal error", 41008),
    RongRTCCodeAppKeyInvalid("Appkey  invalid", 41009),
    // Token 过期了
    RongRTCCodeTokenExpired("token expired", 42002),
    // Token 不能加入这个房间
    RongRTCCodeTokenNotInRoom("token not in the room", 42003),

    // 初始化未成功，IM 服务器未连接
    RongRTCCodeSignalServerNotConnect("init error, IM server not connected", 50000),
    // 参数错误
    RongRTCCodeParameterError("parameter error", 50001),
    // 重复加入同一房间
    RongRTCCodeJoinToSameRoom("join same room error", 50002),
    // 房间号码太长
    RongRTCCodeRoomNumberTooLong("room number too long", 50003),
    // 房间号码含有非法字符
    RongRTCCodeRoomNumberHasIllegalCharacter("room number contains illegal character", 50004),
    // Http 请求超时
    RongRTCCodeHttpTimeoutError("http request timeout ", 50010),
    // Http 响应错误
    RongRTCCodeHttpResponseError("http response error", 50011),
    // 已经订阅过该资源，重复订阅错误
    RongRTCCodeHasSubscribedResourceError("already has subscribed resource error", 50012),
    // 取消订阅不存在的资源
    RongRTCCodeUnsubscribeNotExistResourceError("unsubscribe not exist resource", 50013),
    // 重复发布资源
    RongRTCCodePublishDuplicateResources("publish duplicate resource", 50020),
    // 添加本地 SDP 出错
    RongRTCCodeSessionNegotiateOfferError("set local sdp error", 50021),
    // 添加远端 SDP 出错
    RongRTCCodeSessionNegotiateSetRemoteError("set remote sdp error", 50022),
    // 发布的流数量已达上限
    RongRTCCodePublishStreamsHasReachedMaxCount("publish stream reached max count", 50023),
    // 取消发布不存在的资源
    RongRTCCodeUnpublishNotExistStream("unpublish not exist stream", 50024),
    // 订阅不存在的资源
    RongRTCCodeSubscribeNotExistResources("subscribe not exist resource", 50030),
    // 订阅重复的资源
    RongRTCCodeSubscribeDuplicateResources("subscribe duplicate resource", 50031),
    // 取消订阅不存在的资源
    RongRTCCodeUnsubscribeNotExistResources("unsubscribe not exist resource", 50032),
    // Http 请求出错
    RongRTCCodeHttpRequestError("http request error", 50033),
    // rtc 信令请求出错
    RongRTCCodeSignalRequestError("signal request error", 50034),
    // rtc 信令通道网络断开
    RongRTCCodeSignalServerDisconnect("signal server disconnect", 50035),
    // 网络不可用
    RongRTCCodeNetworkUnavailable("net work unavailable", 50036),
    // 没有可用的流资源
    RongRTCCodeNoStreams("no available stream", 50037),
    // 摄像头访问错误
    RongRTCCodeCameraAccessError("camera access error", 50060),
    // 获取摄像头参数出错
    RongRTCCodeGetCameraCharacteristicsError("get camera characteristics error", 50061),
    // 录音初始化出错
    RongRTCCodeAudioRecordInitError("audio record init error", 50062),
    // 录音启动出错
    RongRTCCodeAudioRecordStartError("audio record start error", 50063),
    // 录音出错
    RongRTCCodeAudioRecordError("audio record error", 50064),
    // rtc 连接不存在
    RongRTCCodeRTCConnectionIsNull("RTC connection is null", 50065),
    // 发布的资源不存在
    PublishMediaStreamIsNull("PublishMediaStreamIsNull", 50066),
    // 设置远端 sdp 失败
    SDPRemoteSetError("SDPRemoteSetError", 50067),
    // 设置本地 sdp 失败
    SDPLocalSetError("SDPLocalSetError", 50068),
    // 服务数据解析失败
    JsonParseError("parse json data error", 50069),
    // 直播信息为空
    LiveInfoIsNull("Live Info is Null", 50070);

    /**
     * Set once in the constructor; unlike value it has no setter.
     */
    private String reason;
    /**
     * Held on the enum constant itself, so every caller shares it; the code shown changes it only
     * on UnknownError, through valueOf.
     */
    private int value;

    RTCErrorCode(String reason, int value) {
        this.reason = reason;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Changes the shared constant seen by every holder, not a copy; valueOf uses it to stamp
     * unmatched codes onto UnknownError.
     */
    public void setValue(int code) {
        this.value = code;
    }

    /**
     * For UnknownError this keeps the generic hint even after the value has been replaced.
     */
    public String gerReason() {
        return this.reason;
    }

    /**
     * @param errorCode 错误码
     * @return 对应的错误枚举，未匹配时返回 UnknownError
     */
    public static RTCErrorCode valueOf(int errorCode) {
        // Scans in declaration order, so the earlier of two equal values wins: 40005 returns
        // RongRTCCodeJoinRepeatedRoom and never RongRTCCodeJoinPermissionDeny.
        for (RTCErrorCode code : values()) {
            if (code.value == errorCode) {
                return code;
            }
        }
        // Reached only when nothing matched; for example, valueOf(12345) sets UnknownError's value
        // to 12345 and returns it, so the raw code stays readable.
        UnknownError.setValue(errorCode);
        return UnknownError;
    }

    /**
     * 获取包含错误码和错误原因的描述
     *
     * @return 错误描述
     */
    @Override
    public String toString() {
        // Reads the current value, so after valueOf(12345) UnknownError prints code: 12345 with
        // the generic unknown-error reason.
        return "RTCErrorCode{" +
                "code: " + value +
                ", reason: '" + reason + '\'' +
                '}';
    }
}
