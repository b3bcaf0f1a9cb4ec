/*
 * Holds mutable static flags shared across the library (custom rate, custom frame rate, chosen
 * camera, and a one-shot SDP flag) together with stateless formatting and arithmetic helpers. The
 * flags are plain static fields with no synchronization. getDeviceName reads cameraId to describe
 * the chosen camera.
 */
package cn.rongcloud.rtc.utils;

import android.hardware.Camera;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Process-wide flags of the library and small helpers.
 */
public class RongRTCUtils {
    private static final String TAG = "RongRTCUtils";

    /**
     * Set once the app sets a min or max bit rate; cleared when the room is released.
     */
    public static boolean customRate = false;
    /**
     * Set once the app sets a frame rate; cleared when the room is released.
     */
    public static boolean customFPS = false;
    /**
     * Camera chosen by the app, -1 while none is chosen.
     */
    public static int cameraId = -1;
    /**
     * One-shot: the next video codec line of a preferred SDP gets a start bit rate.
     */
    public static boolean VIDEOMODE = true;

    /**
     * String.format in a fixed locale, so numbers in SDP lines are ASCII digits.
     */
    public static String StringFormat(String format, Object... args) {
        // For example, StringFormat("b=AS:%d", 500) gives "b=AS:500" on any device locale.
        return String.format(Locale.US, format, args);
    }

    /**
     * v1 / v2 to 10 decimal places, rounding half up.
     */
    public static double div(double v1, double v2) {
        // BigDecimal.valueOf uses the double's shortest decimal form, so div(1, 3) gives
        // 0.3333333333. A v2 of 0 throws ArithmeticException.
        return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), 10, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounded to the nearest int, halves up.
     */
    public static int getInt(double value) {
        // HALF_UP rounds halves away from zero: getInt(2.5) is 3 and getInt(-2.5) is -3. Values
        // beyond int range wrap through intValue.
        return BigDecimal.valueOf(value).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    /**
     * Device name of the chosen camera, in the camera enumerator's form
     * "Camera <id>, Facing front|back, Orientation <degrees>"; "" while no camera is chosen and
     * "Unknown" when the id names no camera.
     */
    public static String getDeviceName() {
        // -1 means no camera is chosen, so no Camera call is made.
        if (cameraId == -1) {
            return "";
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            // getCameraInfo throws a RuntimeException for an id with no camera. It is caught and
            // logged, so callers still get a string.
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            FinLog.e(TAG, "no camera " + cameraId + ": " + e.getMessage());
            return "Unknown";
        }
        // Any facing other than front is reported as back.
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + cameraId + ", Facing " + facing + ", Orientation " + info.orientation;
    }
}
