// Stand-in for the media engine: a video track passing frames to its sinks while enabled.
package cn.rongcloud.rtc.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final VideoSource source;

    /** source is null for a remote track, whose frames come from its connection. */
    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null) {
            source.tracks.add(this);
        }
    }

    /**
     * A null sink is taken here; the engine's addSink throws IllegalArgumentException.
     */
    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public String kind() {
        return "video";
    }

    @Override
    public void dispose() {
        super.dispose();
        sinks.clear();
        if (source != null) {
            source.tracks.remove(this);
        }
    }

    /** Counts the frame (encoded size taken as 1/100 of its I420 size) and hands it to the sinks. */
    void deliver(VideoFrame frame) {
        if (!live()) {
            return;
        }
        width = frame.getBuffer().getWidth();
        height = frame.getBuffer().getHeight();
        count(width * height * 3 / 200);
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
