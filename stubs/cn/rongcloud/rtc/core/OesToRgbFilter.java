// Stand-in for the media engine: the GL filter drawing an OES texture into an RGB one. No GL runs:
// it keeps the size and passes the texture on unchanged.
package cn.rongcloud.rtc.core;

public class OesToRgbFilter {
    private int width;
    private int height;

    public void init() {
    }

    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Returns the texture to use downstream: the input itself, as nothing is drawn. */
    public int drawTexture(int textureId, float[] transformMatrix) {
        return textureId;
    }
}
