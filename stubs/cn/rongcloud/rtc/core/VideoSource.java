// Stand-in for the media engine: a video source passing captured frames, at the size set by
// adaptOutputFormat, to its tracks.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile int maxSide;
    private volatile int minSide;
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed) {
                return;
            }
            VideoFrame output = adapt(frame);
            for (VideoTrack track : tracks) {
                track.deliver(output);
            }
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Output size for later frames: the longer side of width/height goes to the frame's longer
     * side. Frames are only made smaller (centre crop, then scale); the frame rate is the
     * capturer's.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        // fps goes unused here; the engine's adapter also drops frames to hold it.
        maxSide = Math.max(width, height);
        minSide = Math.min(width, height);
    }

    public void dispose() {
        disposed = true;
    }

    private VideoFrame adapt(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();
        int w = buffer.getWidth();
        int h = buffer.getHeight();
        int targetW = w >= h ? maxSide : minSide;
        int targetH = w >= h ? minSide : maxSide;
        if (maxSide == 0 || !(buffer instanceof NV21Buffer) || targetW > w || targetH > h
                || (targetW == w && targetH == h)) {
            return frame;
        }
        return new VideoFrame(((NV21Buffer) buffer).cropAndScale(targetW, targetH), frame.getRotation(), frame.getTimestampNs());
    }
}
