// Stand-in for the media engine: a video frame (buffer, rotation, timestamp).
package cn.rongcloud.rtc.core;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    public interface TextureBuffer extends Buffer {
        enum Type {
            OES, RGB
        }
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /**
     * Takes null buffers and rotations off 90-degree steps; the engine throws.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
