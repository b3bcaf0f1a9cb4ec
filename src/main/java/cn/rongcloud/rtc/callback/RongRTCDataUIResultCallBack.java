/*
 * Re-posts both outcomes of a data request to the CenterManager UI handler, so onUiSuccess and
 * onUiFailed run on that handler's thread while the reporting thread returns immediately.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;

public abstract class RongRTCDataUIResultCallBack implements RongRTCDataResultCallBack {

    @Override
    public void onSuccess(final Object data) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiSuccess(data);
            }
        });
    }

    @Override
    public void onFailed(final RTCErrorCode errorCode) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }

    public abstract void onUiSuccess(Object data);

    public abstract void onUiFailed(RTCErrorCode errorCode);
}
