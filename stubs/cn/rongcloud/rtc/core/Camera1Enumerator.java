// Stand-in for the media engine: the cameras of android.hardware.Camera, with capturers that send
// NV21 test images of the asked size and rate (no preview runs, so no real image exists).
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.hardware.Camera;

import java.util.concurrent.ScheduledFuture;

public class Camera1Enumerator implements CameraEnumerator {

    /** Frames are NV21 data whether or not texture capture is asked for: no GL runs. */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    /** "Camera <index>, Facing front|back, Orientation <degrees>" for each camera. */
    @Override
    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = info(i);
            names[i] = "Camera " + i + ", Facing " + (isFront(info) ? "front" : "back") + ", Orientation " + info.orientation;
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return isFront(info(index(deviceName)));
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // The events handler is ignored here, whereas the WebRTC Camera1Enumerator passes it to
        // the capturer it builds, which reports camera events through it.
        return new Capturer(index(deviceName));
    }

    private static int index(String deviceName) {
        return Integer.parseInt(deviceName.substring("Camera ".length(), deviceName.indexOf(',')));
    }

    private static Camera.CameraInfo info(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }

    private static boolean isFront(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Sends frames from the engine thread; rotation is frameOrientation, or the camera's when < 0. */
    private static class Capturer implements CameraVideoCapturer {
        private int camera;
        private CapturerObserver observer;
        private int width;
        private int height;
        private int frameOrientation;
        private int rotation;
        private int frames;
        private ScheduledFuture<?> task;

        Capturer(int camera) {
            this.camera = camera;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override
        public synchronized void startCapture(int width, int height, int framerate, int displayOrientation, int frameOrientation) {
            if (task != null) {
                task.cancel(false);
            }
            this.width = width;
            this.height = height;
            this.frameOrientation = frameOrientation;
            useCamera(camera);
            observer.onCapturerStarted(true);
            task = PeerConnectionFactory.every(1000000L / framerate, new Runnable() {
                @Override
                public void run() {
                    sendFrame();
                }
            });
        }

        @Override
        public synchronized void stopCapture() {
            if (task != null) {
                task.cancel(false);
                task = null;
                observer.onCapturerStopped();
            }
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        /** Moves to the next camera and reports its facing, on the engine thread. */
        @Override
        public void switchCamera(final CameraSwitchHandler switchHandler) {
            PeerConnectionFactory.post(new Runnable() {
                @Override
                public void run() {
                    // With a single camera this switches to that same camera and reports done,
                    // unlike the WebRTC camera capturer, which reports a switch error when fewer
                    // than two cameras exist.
                    switchHandler.onCameraSwitchDone(useCamera((camera + 1) % Camera.getNumberOfCameras()));
                }
            });
        }

        /** Returns whether the camera now used faces front. */
        private synchronized boolean useCamera(int index) {
            Camera.CameraInfo info = info(index);
            camera = index;
            rotation = frameOrientation >= 0 ? frameOrientation : info.orientation;
            return isFront(info);
        }

        private void sendFrame() {
            VideoFrame frame;
            synchronized (this) {
                if (task == null) {
                    return;
                }
                frame = new VideoFrame(NV21Buffer.pattern(width, height, frames++), rotation, System.nanoTime());
            }
            observer.onFrameCaptured(frame);
        }
    }
}
