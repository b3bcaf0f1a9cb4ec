// Stand-in for the media engine: matrix helpers of the renderer.
package cn.rongcloud.rtc.core;

import android.graphics.Matrix;

public class RendererCommon {
    /** A column-major 4x4 GL texture matrix (x, y and translation parts) as a 3x3 android Matrix. */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                matrix4x4[0], matrix4x4[4], matrix4x4[12],
                matrix4x4[1], matrix4x4[5], matrix4x4[13],
                matrix4x4[3], matrix4x4[7], matrix4x4[15]});
        return matrix;
    }

    /** The inverse of convertMatrixToAndroidGraphicsMatrix; z stays the identity. */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}
