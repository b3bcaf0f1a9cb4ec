/*
 * Turns the plain result callback into one handled on the UI handler. onSuccess and onFailed only
 * post a task, and that task calls the matching abstract onUi method. Subclasses implement
 * onUiSuccess and onUiFailed; overriding the base methods would skip the posting.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;

/**
 * Both results are always posted to the UI handler, so the onUi methods run later even when the
 * caller is already on that thread.
 */
public abstract class RongRTCResultUICallBack implements RongRTCResultCallBack {

    @Override
    public void onSuccess() {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess();
            }
        });
    }

    @Override
    public void onFailed(final RTCErrorCode errorCode) {
        // errorCode is final so the posted Runnable can capture it and pass it on once the handler
        // runs the task.
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }

    public abstract void onUiSuccess();

    public abstract void onUiFailed(RTCErrorCode errorCode);
}
