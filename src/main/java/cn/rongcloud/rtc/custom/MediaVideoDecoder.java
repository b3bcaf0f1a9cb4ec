/*
 * Turns a file's video track into NV21 frames for a listener and does no pacing of its own. Each
 * output buffer is converted and passed on the decoder thread, so a slow listener slows decoding.
 * Sizes and color format come from the codec's output format, and rotation comes from the track
 * format.
 */
package cn.rongcloud.rtc.custom;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Decodes the video track of a file into NV21 frames for {@link OnFrameAvailableListener}, as fast
 * as the listener takes them (the listener paces them against its clock).
 */
public class MediaVideoDecoder extends MediaDecoder {
    private volatile OnFrameAvailableListener frameListener;

    /**
     * Instances are made through create.
     */
    private MediaVideoDecoder() {
        super("video/");
    }

    public static MediaVideoDecoder create() {
        return new MediaVideoDecoder();
    }

    public void setFrameListener(OnFrameAvailableListener listener) {
        frameListener = listener;
    }

    @Override
    void onOutput(byte[] data, long timeUs, MediaFormat outputFormat) {
        OnFrameAvailableListener listener = frameListener;
        if (listener == null) {
            return;
        }
        int width = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // Rotation is track metadata, so it is read from the input format; it is 0 when absent.
        int rotation = format.containsKey(MediaFormat.KEY_ROTATION) ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        // 0 when the output format has no color format, which toNv21 then passes through as
        // already NV21.
        int colorFormat = outputFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                ? outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT) : 0;
        // Presentation time goes from µs to ms, for example 33366 µs becomes 33 ms.
        listener.onFrame(toNv21(data, width, height, colorFormat), width, height, rotation, timeUs / 1000);
    }

    /**
     * Reorders the chroma of I420 (planar) and NV12 (semi-planar) output into NV21; other output is
     * taken as NV21.
     */
    private static byte[] toNv21(byte[] data, int width, int height, int colorFormat) {
        boolean planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int ySize = width * height;
        // Unknown formats and buffers shorter than a full 4:2:0 frame are returned as they are.
        if ((!planar && colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                || data.length < ySize * 3 / 2) {
            return data;
        }
        byte[] nv21 = new byte[ySize * 3 / 2];
        System.arraycopy(data, 0, nv21, 0, ySize);
        // NV21 chroma is V,U pairs. Example 4×2 frame: ySize 8 and two pairs; I420 has U at bytes
        // 8–9 and V at 10–11, so output bytes 8–11 are V0,U0,V1,U1, while NV12's U,V pairs are
        // simply swapped.
        for (int i = 0; i < ySize / 4; i++) {
            nv21[ySize + 2 * i] = planar ? data[ySize + ySize / 4 + i] : data[ySize + 2 * i + 1];
            nv21[ySize + 2 * i + 1] = planar ? data[ySize + i] : data[ySize + 2 * i];
        }
        return nv21;
    }

    @Override
    void onFinished(boolean ended) {
        OnFrameAvailableListener listener = frameListener;
        // ended is false after stop, so a stopped decoder reports no end.
        if (ended && listener != null) {
            listener.onEnd();
        }
    }
}
