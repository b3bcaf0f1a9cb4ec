package cn.rongcloud.rtc.callback;

/**
 * 打开摄像头结果回调
 */
public interface RongRTCStartCameraCallback {

    /**
     * @param isFrontCamera 是否为前置摄像头
     */
    void onDone(boolean isFrontCamera);

    /**
     * @param errorCode -1 when the configured camera id names no camera
     */
    void onError(int errorCode);
}
