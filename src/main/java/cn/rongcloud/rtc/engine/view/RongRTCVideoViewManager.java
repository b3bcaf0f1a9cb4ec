/*
 * Singleton that ties video tracks to views. render makes sure the shared EGL context exists,
 * attaches the view to the track, records the view and asks the pub-sub client to render the track
 * into it. release later detaches every recorded view. The EGL context is made lazily under this
 * object's lock.
 */
package cn.rongcloud.rtc.engine.view;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders video tracks into {@link RongRTCVideoView}s and holds the EGL context they share.
 */
public class RongRTCVideoViewManager {
    private static final String TAG = "RongRTCVideoViewManager";
    private static final RongRTCVideoViewManager instance = new RongRTCVideoViewManager();

    private EglBase eglBase;
    /**
     * Views rendered so far, without duplicates; guarded by the list's own monitor.
     */
    private final List<RongRTCVideoView> views = new ArrayList<>();

    public static RongRTCVideoViewManager getInstance() {
        return instance;
    }

    /**
     * The EGL context shared by the renderers, the capturer and the codecs; created on first use.
     */
    public synchronized EglBase.Context getBaseContext() {
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        return eglBase.getEglBaseContext();
    }

    public void renderLocalVideoView(VideoTrack videoTrack, RongRTCVideoView view, String userId, String tag) {
        render(videoTrack, view, userId, tag, false);
    }

    /**
     * The first frame the view receives is reported through {@code CenterManager.onFirstFrameDraw}.
     */
    public void renderRemoteVideoView(VideoTrack videoTrack, RongRTCVideoView view, String userId, String tag) {
        render(videoTrack, view, userId, tag, true);
    }

    private void render(VideoTrack videoTrack, RongRTCVideoView view, String userId, String tag, boolean remote) {
        FinLog.v(TAG, "render() userId: " + userId + " tag: " + tag + " track: " + videoTrack + " view: " + view);
        if (videoTrack == null || view == null) {
            return;
        }
        try {
            // the renderer draws in the shared context; a renderer that cannot get it cannot start
            getBaseContext();
        } catch (RuntimeException e) {
            FinLog.e(TAG, "renderer failed to start: " + e.getMessage());
            // The stream id is userId and tag joined by an underscore, for example user1 and
            // camera give user1_camera.
            CenterManager.getInstance().onCreateEglFailed(userId, userId + "_" + tag, e);
            return;
        }
        // Local views pass a null user id, so only remote views report their first frame.
        if (view.attach(videoTrack, remote ? userId : null, tag)) {
            // Only a changed attachment is recorded and rendered, so rendering the same track into
            // a view twice adds no second sink.
            synchronized (views) {
                if (!views.contains(view)) {
                    views.add(view);
                }
            }
            RongRTCPubSubClient.getInstance().renderVideoTrack(videoTrack, view);
        }
    }

    /**
     * Releases every view rendered so far.
     */
    public void release() {
        List<RongRTCVideoView> rendered;
        synchronized (views) {
            // Copied and cleared under the lock, then released outside it, so view.release, which
            // takes each view's own lock, never runs while views is held.
            rendered = new ArrayList<>(views);
            views.clear();
        }
        for (RongRTCVideoView view : rendered) {
            view.release();
        }
    }
}
