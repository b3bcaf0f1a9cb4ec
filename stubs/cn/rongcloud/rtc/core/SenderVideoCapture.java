// Stand-in for the media engine: a capturer fed by the app's own frames; it passes them to the
// source's observer.
package cn.rongcloud.rtc.core;

public class SenderVideoCapture implements CapturerObserver {
    private final CapturerObserver observer;

    public SenderVideoCapture(CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onCapturerStarted(boolean success) {
        observer.onCapturerStarted(success);
    }

    @Override
    public void onCapturerStopped() {
        observer.onCapturerStopped();
    }

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        observer.onFrameCaptured(frame);
    }
}
