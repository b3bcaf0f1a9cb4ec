/*
 * Checks that camera capture at the 240P profile sends frames through the local frame listener
 * into a preview view, that the preview mirrors only the front camera, that the bytes returned by
 * the local PCM listener are what gets published, and that stopping the camera stops frames. The
 * @After hook stops the singleton capture and removes the probe even when the test fails, so
 * capture does not run on into the next test.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Camera and local frames. */
public class CaptureTest extends RtcTestBase {
    private final AudioTest.Probe probe = new AudioTest.Probe();

    @After
    public void stopCamera() {
        RongRTCCapture.getInstance().stopCameraCapture();
        probe.remove();
    }

    @Test
    public void cameraFramesReachThePreviewMirroredByFacingThroughTheListeners() throws Exception {
        // Only the builder call selects the 240P profile, and the 320x240 frames checked below
        // depend on it.
        new RongRTCConfig.Builder().setVideoProfile(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_240P_15f);
        join("r1");
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        // 320*240*3/2 = 115200 bytes is one NV21 frame at 12 bits per pixel. The frame listener
        // swaps this buffer in, so the later equality check proves the preview draws the
        // listener's returned frame.
        final byte[] grey = new byte[320 * 240 * 3 / 2];
        Arrays.fill(grey, (byte) 0x55);
        // 960 bytes at 48000 Hz mono 16-bit are 480 samples, or 10 ms. Each sample reads 0x0404,
        // the value the probe later waits for.
        final byte[] hum = new byte[960];
        Arrays.fill(hum, (byte) 4);
        RongRTCCapture capture = RongRTCCapture.getInstance();
        capture.setLocalVideoFrameListener(false, frame -> {
            seen.add("frame " + frame.getWidth() + "x" + frame.getHeight() + " " + frame.getData().length);
            frame.setData(grey);
            return frame;
        });
        capture.setLocalAudioPCMBufferListener(frame -> {
            seen.add("pcm " + frame.getSampleRate() + " " + frame.getChannels() + " " + frame.getBytes().length);
            return hum;
        });
        final RongRTCVideoView view = RongRTCEngine.getInstance().createVideoView(RuntimeEnvironment.getApplication());
        capture.setRongRTCVideoView(view);
        capture.startCameraCapture();
        waitUntil(() -> view.getFrameCount() >= 3);

        NV21Buffer picture = (NV21Buffer) view.getLastFrame().getBuffer();
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
        assertTrue(Arrays.equals(grey, picture.getData()));
        assertTrue(seen.contains("frame 320x240 115200"));
        assertTrue("front camera mirrored", view.isMirror());
        // Switching to the other camera clears mirroring, and switching back restores it.
        capture.switchCamera();
        waitUntil(() -> !view.isMirror());
        capture.switchCamera();
        waitUntil(view::isMirror);

        probe.open();
        probe.close();
        publish(CenterManager.getInstance().getRongRTCRoom());
        // "=" + 0x0404 becomes "=1028". That sample value only appears if the PCM listener's hum
        // replaced the microphone data.
        probe.await("=" + 0x0404);
        assertTrue(seen.contains("pcm 48000 1 960"));

        capture.stopCameraCapture();
        // The first sleep lets a frame already in flight land. After that, the count must stay
        // fixed for 300 ms.
        Thread.sleep(100);
        int frames = view.getFrameCount();
        Thread.sleep(300);
        assertEquals(frames, view.getFrameCount());
    }
}
