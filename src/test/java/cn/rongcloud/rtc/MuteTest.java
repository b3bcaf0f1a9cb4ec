/*
 * Checks local mute, remote audio mute, speakerphone, remote PCM replacement and a mid-call
 * resolution change against the fake servers. Local mutes are observed in two places: the state
 * each published resource has in the stored uris datum, and, for the microphone, the peak sample
 * level a buffer listener writes into micLevel. Remote audio is judged by the audioOutputLevel
 * value pulled from connection stats. Resolution changes are checked on the main and tiny track
 * sinks and in the request posted to /server/resolution/change.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSink;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/** Mute local media, change video size in a call, remote audio PCM. */
public class MuteTest extends MediaTestBase {

    /**
     * volatile because the audio listener writes it from whatever thread delivers buffers while
     * waitUntil reads it on the test thread. -1 means no buffer has been seen yet.
     */
    private volatile int micLevel = -1;

    /** The state (0 normal, 1 disabled) of the local stream of mediaType in the stored datum. */
    private static int storedState(int mediaType) throws Exception {
        // Returns the state of the first entry whose mediaType matches, or -1 when none does. As
        // the tests use it, mediaType 0 is the microphone and 1 is video.
        JSONArray uris = new JSONArray(storedUris("r1"));
        for (int i = 0; i < uris.length(); i++) {
            if (uris.getJSONObject(i).getInt("mediaType") == mediaType) {
                return uris.getJSONObject(i).getInt("state");
            }
        }
        return -1;
    }

    private void awaitState(final int mediaType, final int state) throws Exception {
        waitUntil(new Check() {
            public boolean ok() {
                try {
                    return storedState(mediaType) == state;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Besides the stored state, the last message the local user sent must be ModifyResource,
        // which shows the mute went out as a resource update.
        assertEquals("RCRTC:ModifyResource", sentByMe().get(sentByMe().size() - 1));
    }

    /** The level at which the remote audio is played, from the connection's stats. */
    private static int remoteAudioLevel() {
        final Result<StatsReport[]> stats = new Result<>();
        RongRTCPubSubClient.getInstance().getStatus(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                stats.ok(reports);
            }
        }, null);
        // Stats arrive asynchronously, so this busy-waits up to 5 seconds. It returns -1 on
        // timeout, just as when no report has audioOutputLevel, so callers testing > 0 or == 0
        // simply poll again.
        long end = System.currentTimeMillis() + 5000;
        while (!stats.done && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        if (!stats.done) {
            return -1;
        }
        for (StatsReport report : stats.value) {
            for (StatsReport.Value value : report.values) {
                if (value.name.equals("audioOutputLevel")) {
                    return Integer.parseInt(value.value);
                }
            }
        }
        return -1;
    }

    @Test
    public void mutingChangesTheStoredStateAndSilencesTheMicrophone() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCRemoteUser bob = memberPublishes(room, "bob");
        publishDefault(room);
        RongRTCCapture capture = RongRTCCapture.getInstance();

        capture.muteLocalVideo(true);
        awaitState(1, 1);
        capture.muteLocalVideo(false);
        awaitState(1, 0);

        OnAudioBufferAvailableListener mic = new OnAudioBufferAvailableListener() {
            @Override
            public void onAudioBuffer(ByteBuffer pcm, int size, int rate, int channels, int format) {
                int level = 0;
                // Reads little-endian 16-bit samples by absolute index, ignoring the buffer
                // position, and keeps the largest magnitude. Bytes 04 04 give 0x0404 = 1028, and
                // bytes 00 80 give -32768, whose int absolute value is 32768. A trailing odd byte
                // is skipped.
                for (int i = 0; i + 1 < size; i += 2) {
                    level = Math.max(level, Math.abs((short) ((pcm.get(i) & 0xff) | pcm.get(i + 1) << 8)));
                }
                micLevel = level;
            }
        };
        RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(mic);
        // The level must first be non-zero, so the later zero proves that muting silenced a live
        // microphone.
        waitUntil(new Check() {
            public boolean ok() {
                return micLevel > 0;
            }
        });
        capture.muteMicrophone(true);
        awaitState(0, 1);
        waitUntil(new Check() {
            public boolean ok() {
                return micLevel == 0;
            }
        });
        capture.muteMicrophone(false);
        awaitState(0, 0);
        waitUntil(new Check() {
            public boolean ok() {
                return micLevel > 0;
            }
        });
        RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(mic);

        Result<Void> subscribed = new Result<>();
        room.subscribeAvStream(bob.getRemoteAVStreams(), ui(subscribed));
        await(subscribed);
        // The remote level must rise above zero after bob's streams are subscribed. Only then can
        // muting all remote audio be shown to bring it to 0.
        waitUntil(new Check() {
            public boolean ok() {
                return remoteAudioLevel() > 0;
            }
        });
        capture.muteAllRemoteAudio(true);
        waitUntil(new Check() {
            public boolean ok() {
                return remoteAudioLevel() == 0;
            }
        });
        capture.muteAllRemoteAudio(false);

        // The speakerphone setting is checked on the platform AudioManager, then turned off again.
        capture.setEnableSpeakerphone(true);
        assertTrue(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        capture.setEnableSpeakerphone(false);
    }

    @Test
    public void remotePcmListenerHearsAndReplacesTheSubscribedAudio() throws Exception {
        RongRTCRoom room = join("r1");
        RongRTCRemoteUser bob = memberPublishes(room, "bob");
        final Result<String> heardFrame = new Result<>();
        RongRTCCapture.getInstance().setRemoteAudioPCMBufferListener(frame -> {
            heardFrame.ok(frame.getSampleRate() + " " + frame.getChannels() + " " + frame.getBytes().length);
            // Returning a zero-filled array of the frame's length replaces bob's audio with
            // silence, so the played level must be 0.
            return new byte[frame.getLength()];
        });
        Result<Void> subscribed = new Result<>();
        room.subscribeAvStream(bob.getRemoteAVStreams(), ui(subscribed));
        await(subscribed);
        // 48000 Hz mono with 960 bytes is 480 16-bit samples, or 10 ms per frame.
        assertEquals("48000 1 960", await(heardFrame));
        assertEquals("the listener's silence is played", 0, remoteAudioLevel());
    }

    @Test
    public void changeVideoSizeResizesTheCaptureAndTellsTheMediaServer() throws Exception {
        RongRTCRoom room = join("r1");
        publishDefault(room);
        // Slot 0 holds the last frame of the main camera track and slot 1 the last frame of the
        // tiny track.
        final VideoFrame[] last = new VideoFrame[2];
        RongRTCCapture.getInstance().getVideoTrack().addSink(new VideoSink() {
            public void onFrame(VideoFrame f) {
                last[0] = f;
            }
        });
        RongRTCLocalSourceManager.getInstance().getTinyVideoTrack().addSink(new VideoSink() {
            public void onFrame(VideoFrame f) {
                last[1] = f;
            }
        });
        // Counted before the change, so the wait below can detect a new request.
        final int requests = mediaServer.getRequests().size();

        room.changeVideoSize(RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_360P_15f_3);

        // The config reflects the new profile at once: 360 wide and 640 tall.
        assertEquals(360, CenterManager.getInstance().getCenterConfig().getVideoWidth());
        assertEquals(640, CenterManager.getInstance().getCenterConfig().getVideoHeight());
        waitUntil(new Check() {
            public boolean ok() {
                // The sinks see landscape buffers: the main track becomes 640x360 and the tiny
                // track 232x132.
                return size(last[0]).equals("640x360") && size(last[1]).equals("232x132");
            }
        });
        waitUntil(new Check() {
            public boolean ok() {
                return mediaServer.getRequests().size() > requests;
            }
        });
        JSONObject info = new JSONObject(lastRequest("/server/resolution/change").body).getJSONObject("resolutionInfo");
        String main = info.getJSONArray("alice_RongCloudRTC").getJSONObject(0).getString("resolution");
        // The main resolution is accepted in either orientation, but the tiny one must be sent as
        // 132X232.
        assertTrue(main, main.equals("640X360") || main.equals("360X640"));
        assertEquals("132X232", info.getJSONArray("alice_RongCloudRTC_tiny").getJSONObject(0).getString("resolution"));
    }

    private static String size(VideoFrame frame) {
        return frame == null ? "" : frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight();
    }
}
