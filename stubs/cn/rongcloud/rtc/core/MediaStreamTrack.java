// Stand-in for the media engine: a track, with the counters the stats reports are built from.
package cn.rongcloud.rtc.core;

public abstract class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    volatile boolean disposed;

    // What went through the track: estimated encoded bytes and packets, last frame size, frames
    // per second over the last window of a second or more, last audio level (max |sample|).
    long bytes;
    int packets;
    int width;
    int height;
    int frameRate;
    int level;
    private long windowStartNs;
    private int windowFrames;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public abstract String kind();

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    boolean live() {
        return enabled && !disposed;
    }

    /** Counts one frame or audio buffer of the given encoded size, in packets of up to 1200 bytes. */
    synchronized void count(int encodedBytes) {
        bytes += encodedBytes;
        packets += encodedBytes / 1200 + 1;
        long now = System.nanoTime();
        if (now - windowStartNs >= 1000000000L) {
            frameRate = (int) Math.round(windowFrames * 1e9 / (now - windowStartNs));
            windowFrames = 0;
            windowStartNs = now;
        }
        windowFrames++;
    }
}
