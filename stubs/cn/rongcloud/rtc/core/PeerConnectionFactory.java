// Stand-in for the media engine: makes connections, streams, sources and tracks, and runs the
// engine's own thread. That single thread carries every engine callback: descriptions, stats,
// camera frames, a 10 ms audio clock (recording while a local audio track is enabled, remote
// audio arriving) and remote video frames at 15 fps.
package cn.rongcloud.rtc.core;

import android.content.Context;

import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.utils.FinLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {
    private static final String TAG = "PeerConnectionFactory";
    /** Remote video frames: 15 per second of 176x144. */
    static final int REMOTE_FPS = 15;
    static final int REMOTE_WIDTH = 176;
    static final int REMOTE_HEIGHT = 144;

    private static final ScheduledExecutorService ENGINE = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "media-engine");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AudioDeviceModule audioDeviceModule;
    private final List<AudioTrack> localAudioTracks = new CopyOnWriteArrayList<>();
    final List<PeerConnection> connections = new CopyOnWriteArrayList<>();
    private final ScheduledFuture<?> audioClock;
    private final ScheduledFuture<?> remoteVideoClock;
    private int remoteFrames;

    private PeerConnectionFactory(AudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
        // The library paces audio from the device module's own recording and playout threads; here
        // a 10 ms timer on the engine thread pulls one buffer per tick through record() and
        // play().
        audioClock = every(10000, new Runnable() {
            @Override
            public void run() {
                audioTick();
            }
        });
        remoteVideoClock = every(1000000 / REMOTE_FPS, new Runnable() {
            @Override
            public void run() {
                remoteFrames++;
                for (PeerConnection connection : connections) {
                    connection.receiveVideo(remoteFrames);
                }
            }
        });
    }

    /** The engine has no native part to load; nothing to do. */
    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The configuration and constraints are ignored, and a connection is always returned; the
     * library's createPeerConnection returns null when native creation fails.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        PeerConnection connection = new PeerConnection(this, observer);
        connections.add(connection);
        return connection;
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    /** Constraints (echo cancelling, gain, ...) shape real audio processing, which the stand-in lacks. */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        AudioTrack track = new AudioTrack(id, source);
        localAudioTracks.add(track);
        return track;
    }

    /**
     * isScreencast is ignored here; the library passes it to the native source, which then treats
     * the video as screen content.
     */
    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    /** Stops the clocks; the connections' own disposal is their owner's. */
    public void dispose() {
        // The library's dispose frees the native factory. Here the static engine thread keeps
        // running, and connections made by this factory stay usable but get no more audio ticks or
        // remote video frames.
        audioClock.cancel(false);
        remoteVideoClock.cancel(false);
    }

    /** Encoded size of 10 ms of opus at the configured bit rate (32 kbps when none is set). */
    static int audioBytesPer10Ms() {
        int kbps = DevicesUtils.getAudioBitRate();
        return (kbps > 0 ? kbps : 32) * 10 / 8;
    }

    /**
     * Records 10 ms when a local audio track is live and counts it on those tracks at its level
     * after the library's listeners; then, when remote audio tracks receive, the speaker plays
     * 10 ms and they count it at the level it was played.
     */
    private void audioTick() {
        boolean recording = false;
        for (AudioTrack track : localAudioTracks) {
            recording |= track.live();
        }
        ByteBuffer pcm = recording && audioDeviceModule != null ? audioDeviceModule.getAudioRecord().record() : null;
        if (pcm != null) {
            int level = RongAudioRecord.level(pcm);
            for (AudioTrack track : localAudioTracks) {
                if (track.live()) {
                    track.level = level;
                    track.count(audioBytesPer10Ms());
                }
            }
        }
        List<MediaStreamTrack> receiving = new ArrayList<>();
        for (PeerConnection connection : connections) {
            connection.addReceivingAudioTracks(receiving);
        }
        if (!receiving.isEmpty()) {
            int played = audioDeviceModule != null ? RongAudioRecord.level(audioDeviceModule.getAudioTrack().play()) : 0;
            for (MediaStreamTrack track : receiving) {
                track.level = played;
                track.count(audioBytesPer10Ms());
            }
        }
    }

    static void post(Runnable runnable) {
        ENGINE.execute(guard(runnable));
    }

    static ScheduledFuture<?> every(long periodMicros, Runnable runnable) {
        return ENGINE.scheduleAtFixedRate(guard(runnable), 0, periodMicros, TimeUnit.MICROSECONDS);
    }

    /** Logs what a task throws, so that one failure does not stop the engine's clocks. */
    private static Runnable guard(final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    FinLog.e(TAG, "engine task failed: " + e);
                }
            }
        };
    }

    public static class Options {
        public boolean disableNetworkMonitor;
        public boolean disableEncryption;
    }

    /** Field trials and tracing tune the native engine, which the stand-in does not have. */
    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    /** Options and codec factories are accepted; the stand-in neither encrypts nor codes media. */
    public static class Builder {
        private AudioDeviceModule audioDeviceModule;

        public Builder setOptions(Options options) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }
}
