package cn.rongcloud.rtc.events;

/**
 * EGL 事件监听，在主线程回调
 */
public interface RongRTCEglEventListener {

    /**
     * 渲染视图创建 EGL 失败
     */
    void onCreateEglFailed(String userId, String streamId, Exception e);
}
