// Stand-in for the media engine: a GL texture frame buffer. It holds the texture id, type and
// transform; no GL runs, so it is never converted to pixels.
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private Type type;
    private int textureId;
    private Matrix transformMatrix;
    private final float[] originalMatrix;

    /** The handler, converter and release callback serve GL conversion, which the stand-in lacks. */
    public TextureBufferImpl(int width, int height, Type type, int textureId, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        // releaseCallback never runs here; the engine runs it once the buffer's last reference is
        // released.
        this.width = width;
        this.height = height;
        this.type = type;
        this.textureId = textureId;
        this.transformMatrix = transformMatrix;
        this.originalMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transformMatrix);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public void setTransformMatrix(Matrix transformMatrix) {
        this.transformMatrix = transformMatrix;
    }

    /** The 4x4 GL form of the transform given at construction; callers may change it in place. */
    public float[] getOriginalMatrix() {
        return originalMatrix;
    }
}
