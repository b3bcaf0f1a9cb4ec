/*
 * Sink for one video track at a time. attach switches tracks and sets up a one-time first-frame
 * report; onFrame stores the latest frame and counts frames; release detaches. The view's monitor
 * guards the track, the first-frame data, the last frame and the count.
 */
package cn.rongcloud.rtc.engine.view;

import android.content.Context;
import android.view.SurfaceView;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.core.VideoTrack;

/**
 * The view a video track is rendered into (see {@link RongRTCVideoViewManager}). It keeps the last
 * frame it received and counts the frames; no GL drawing runs.
 */
public class RongRTCVideoView extends SurfaceView implements VideoSink {
    private VideoTrack videoTrack;
    private String firstFrameUserId;
    private String firstFrameTag;
    private volatile boolean mirror;
    private volatile boolean allowRenderer = true;
    private VideoFrame lastFrame;
    private int frameCount;

    public RongRTCVideoView(Context context) {
        super(context);
    }

    /**
     * Joins {@code track} (leaving the one it had). For a remote view ({@code userId} not null) the
     * first frame that arrives is reported as {@code onFirstFrameDraw(userId, tag)}.
     */
    synchronized boolean attach(VideoTrack track, String userId, String tag) {
        // Reattaching the same track does nothing and returns false, so the caller does not add
        // the view as a sink twice.
        if (videoTrack == track) {
            return false;
        }
        leaveTrack();
        videoTrack = track;
        firstFrameUserId = userId;
        firstFrameTag = tag;
        // Reset so the first frame of the new track is reported again.
        frameCount = 0;
        return true;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        String userId;
        String tag;
        synchronized (this) {
            // Dropped frames are not counted, so a first-frame report waits until rendering is
            // allowed.
            if (!allowRenderer || videoTrack == null) {
                return;
            }
            lastFrame = frame;
            // Only the first counted frame yields a user id, and only for a remote view whose id
            // is not null.
            userId = ++frameCount == 1 ? firstFrameUserId : null;
            tag = firstFrameTag;
        }
        if (userId != null) {
            // Called outside the synchronized block, so the view's lock is not held during the
            // callback.
            CenterManager.getInstance().onFirstFrameDraw(userId, tag);
        }
    }

    /**
     * Whether the picture is drawn mirrored (front camera).
     */
    public void setMirror(boolean mirror) {
        // Only stored here; nothing in this class draws with it.
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    /**
     * Frames that arrive while this is false are dropped.
     */
    public void setAllowRenderer(boolean allowRenderer) {
        this.allowRenderer = allowRenderer;
    }

    /**
     * Drops the frame on screen.
     */
    public synchronized void clearScreen() {
        lastFrame = null;
    }

    /**
     * Leaves the track and clears the screen; the view can be rendered into again.
     */
    public synchronized void release() {
        leaveTrack();
        clearScreen();
    }

    /**
     * @return the last frame received, null before any or after {@link #clearScreen()}
     */
    public synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }

    /**
     * @return frames received since the view joined its track
     */
    public synchronized int getFrameCount() {
        return frameCount;
    }

    private void leaveTrack() {
        if (videoTrack != null) {
            // Detaching from the old track stops its frames from reaching this view.
            videoTrack.removeSink(this);
            videoTrack = null;
        }
    }
}
