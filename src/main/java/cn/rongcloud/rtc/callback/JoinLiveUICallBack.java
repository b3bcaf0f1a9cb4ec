/*
 * Re-posts every live-join event to the UI handler from CenterManager, so subclasses can touch
 * views inside the four onUi* methods. Each override wraps its argument in a Runnable and returns
 * at once, so the reporting thread never waits for UI work. A Handler runs plain posts in the
 * order they were made, so a success or failure and the stream events keep the order in which they
 * were reported.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;

public abstract class JoinLiveUICallBack implements JoinLiveCallBack {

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
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }

    @Override
    public void onVideoStreamReceived(final RongRTCLiveAVInputStream remoteLiveStream) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiVideoStreamReceived(remoteLiveStream);
            }
        });
    }

    @Override
    public void onAudioStreamReceived(final RongRTCLiveAVInputStream remoteLiveStream) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiAudioStreamReceived(remoteLiveStream);
            }
        });
    }

    public abstract void onUiSuccess();

    public abstract void onUiFailed(RTCErrorCode errorCode);

    public abstract void onUiVideoStreamReceived(RongRTCLiveAVInputStream remoteLiveStream);

    public abstract void onUiAudioStreamReceived(RongRTCLiveAVInputStream remoteLiveStream);

}
