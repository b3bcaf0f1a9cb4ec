// Stand-in for the media engine: a camera capturer.
package cn.rongcloud.rtc.core;

import android.content.Context;

public interface CameraVideoCapturer {
    /** Camera events; the stand-in's camera reports none. */
    interface CameraEventsHandler {
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate, int displayOrientation, int frameOrientation);

    void stopCapture();

    boolean isScreencast();

    void switchCamera(CameraSwitchHandler switchHandler);
}
