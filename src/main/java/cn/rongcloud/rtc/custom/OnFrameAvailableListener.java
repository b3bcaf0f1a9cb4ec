package cn.rongcloud.rtc.custom;

/**
 * Frames decoded by {@link MediaVideoDecoder}, on the decoder's thread.
 */
public interface OnFrameAvailableListener {
    /**
     * @param data     NV21 frame
     * @param width    frame width
     * @param height   frame height
     * @param rotation rotation of the video in degrees
     * @param timeMs   presentation time of the frame in ms
     */
    void onFrame(byte[] data, int width, int height, int rotation, long timeMs);

    /**
     * The last frame has been delivered.
     */
    void onEnd();
}
