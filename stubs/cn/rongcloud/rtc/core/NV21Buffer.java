// Stand-in for the media engine: an NV21 frame buffer (Y plane, then interleaved V/U at half size).
package cn.rongcloud.rtc.core;

import java.util.Arrays;

public class NV21Buffer implements VideoFrame.Buffer {
    private byte[] data;
    private final int width;
    private final int height;

    /** The release callback is not kept: the stand-in's buffers are plain heap arrays. */
    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        // The library's NV21Buffer runs releaseCallback when its reference count drops to zero;
        // nothing here ever calls it.
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** The centre of this frame at the target's aspect ratio, scaled (nearest pixel) to w x h. */
    NV21Buffer cropAndScale(int w, int h) {
        // The library's cropAndScale takes crop offsets and a crop size and returns an I420
        // buffer; this one picks the centre crop itself and returns NV21.
        int cropW = width;
        int cropH = height;
        if ((long) cropW * h > (long) cropH * w) {
            cropW = cropH * w / h;
        } else {
            cropH = cropW * h / w;
        }
        int x0 = (width - cropW) / 2 & ~1;
        int y0 = (height - cropH) / 2 & ~1;
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out[y * w + x] = data[(y0 + y * cropH / h) * width + x0 + x * cropW / w];
            }
        }
        for (int y = 0; y < h / 2; y++) {
            int row = width * height + (y0 + 2 * y * cropH / h) / 2 * width;
            for (int x = 0; x < w / 2; x++) {
                int src = row + (x0 + 2 * x * cropW / w) / 2 * 2;
                out[w * h + y * w + 2 * x] = data[src];
                out[w * h + y * w + 2 * x + 1] = data[src + 1];
            }
        }
        return new NV21Buffer(out, w, h, null);
    }

    /** A grey diagonal ramp that moves with index, with neutral colour: the stand-in's camera image. */
    static NV21Buffer pattern(int width, int height, int index) {
        byte[] data = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                data[y * width + x] = (byte) (x + y + 4 * index);
            }
        }
        Arrays.fill(data, width * height, data.length, (byte) 128);
        return new NV21Buffer(data, width, height, null);
    }
}
