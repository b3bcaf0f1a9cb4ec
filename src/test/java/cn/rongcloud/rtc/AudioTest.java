/*
 * Tests the audio paths through the local audio buffer listeners: the file mixer, custom audio
 * inputs, PCM recording, a listener removing itself during dispatch, and AudioBufferStream's
 * conversion and mix arithmetic. Most tests publish in room r1 and watch outgoing 10 ms buffers
 * through Probe. Probe's before and after listeners bracket the listeners under test. The After
 * hook stops the mixer and removes the probe, so each test starts without them. Helpers build
 * little endian 16-bit PCM and register fake audio files with Robolectric's MediaExtractor and
 * MediaCodec shadows.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.engine.connection.RongRTCAudioSender;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.AudioBufferStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Audio mixing, custom audio, recording, and the rules of AudioBufferStream. */
public class AudioTest extends RtcTestBase {
    /**
     * The path is only registered with the shadow extractor through addAudioFile; no file is
     * written.
     */
    static final String SONG = "/sdcard/song.m4a";
    private final Probe probe = new Probe();

    @After
    public void leaveAudioAsFound() {
        // Runs even when a test fails midway, so the singleton mixer never keeps playing into the
        // next test.
        RongRTCAudioMixer.getInstance().stop();
        probe.remove();
    }

    @Test
    public void mixerMixesOrReplacesTheCapturedAudio() throws Exception {
        publish(join("r1"));
        // The song's samples are a constant 10000, so each mixed buffer shifts every sample by the
        // same amount.
        addAudioFile(SONG, 10000, 1000);
        RongRTCAudioMixer mixer = RongRTCAudioMixer.getInstance();
        // open registers the before listener ahead of the mixer's and close registers the after
        // listener behind it, so Probe sees only the mixer's change.
        probe.open();
        // A path the extractor does not know makes startMix return false.
        assertFalse(mixer.startMix(RuntimeEnvironment.getApplication(), "/sdcard/none.mp3", 1, true));
        assertTrue(mixer.startMix(RuntimeEnvironment.getApplication(), SONG, 1, true));
        probe.close();
        // +5000 is half of the song's 10000, so mixing starts at half weight. After setVolume(10),
        // the full 10000 is added.
        probe.await("+5000");
        mixer.setVolume(10);
        probe.await("+10000");
        mixer.pause();
        // Pausing adds nothing, yet buffers keep arriving, so capture carries on.
        probe.await("+0");
        mixer.start();
        probe.await("+10000");
        mixer.stop();
        probe.await("+0");

        probe.open();
        // Mode 2 replaces the captured audio, so every sample becomes the song's 10000 and the
        // probe reports =10000.
        assertTrue(mixer.startMix(RuntimeEnvironment.getApplication(), SONG, 2, false));
        probe.close();
        probe.await("=10000");
    }

    @Test
    public void customAudioIsMixedInAtItsVolume() throws Exception {
        publish(join("r1"));
        probe.open();
        // A second call with another format returns the same sender object, so there is only one
        // shared sender.
        RongRTCAudioSender sender = CenterManager.getInstance().createAudioSender(48000, 1);
        assertSame(sender, CenterManager.getInstance().createAudioSender(16000, 2));
        RongRTCAVOutputStream custom = new RongRTCAVOutputStream(MediaType.AUDIO, "custom");
        // The first argument acts as a volume in tenths: 4 tenths of 1000 gives the +400 awaited
        // below.
        custom.writeAudioBuffer(4, 480, 48000, pcm(1000, 300), 1);
        probe.close();
        probe.await("+400");
        // The sender's 3 tenths adds 300 on top of the custom input's 400, so both inputs are
        // summed to +700.
        sender.writeAudioBuffer(3, pcm(1000, 400));
        custom.writeAudioBuffer(4, 480, 48000, pcm(1000, 400), 1);
        probe.await("+700");
        custom.release();
        // After release, and with no more data written to the sender, nothing is added.
        probe.await("+0");
    }

    @Test
    public void recordingWritesTheLocalAudioToAFile() throws Exception {
        CenterManager manager = CenterManager.getInstance();
        publish(join("r1"));
        // Stopping with no recording running and starting into a missing directory both return -1.
        assertEquals(-1, manager.stopAudioRecording());
        assertEquals(-1, manager.startAudioRecording("/no/such/dir/a.pcm"));
        final File file = File.createTempFile("rec", ".pcm");
        assertEquals(0, manager.startAudioRecording(file.getPath()));
        // A second start while a recording runs returns -1.
        assertEquals(-1, manager.startAudioRecording(file.getPath()));
        // 9600 bytes is 100 ms of 48 kHz mono 16-bit audio at 96 bytes per ms.
        waitUntil(() -> file.length() >= 9600);
        assertEquals(0, manager.stopAudioRecording());
        long size = file.length();
        Thread.sleep(100);
        // The file must not grow after stop returns.
        assertEquals(size, file.length());
        // Data is written in whole 10 ms chunks of 480 samples times 2 bytes, which is 960 bytes.
        assertEquals(0, size % 960);
        short[] pcm = samples(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
        int level = 0;
        for (short s : pcm) {
            level = Math.max(level, Math.abs(s));
        }
        // A peak in (7000, 8000] shows that the file holds the captured tone and not silence.
        assertTrue("the microphone's tone: " + level, level > 7000 && level <= 8000);
        file.delete();
    }

    @Test
    public void aListenerLeavingOnTheAudioThreadDoesNotHideTheNextOne() throws Exception {
        final RongRTCLocalSourceManager manager = RongRTCLocalSourceManager.getInstance();
        publish(join("r1"));
        // A single-element array lets the lambdas share a count of the buffers dispatched so far.
        final int[] buffer = {0};
        final AtomicBoolean armed = new AtomicBoolean();
        final Result<Integer> leftAt = new Result<>();
        final List<Integer> nextSaw = Collections.synchronizedList(new ArrayList<Integer>());
        OnAudioBufferAvailableListener count = (data, size, rate, channels, format) -> buffer[0]++;
        OnAudioBufferAvailableListener leaving = new OnAudioBufferAvailableListener() {
            public void onAudioBuffer(ByteBuffer data, int size, int rate, int channels, int format) {
                if (armed.get()) {
                    manager.unregisterAudioBufferListener(this);
                    leftAt.ok(buffer[0]);
                }
            }
        };
        OnAudioBufferAvailableListener next = (data, size, rate, channels, format) -> nextSaw.add(buffer[0]);
        manager.registerAudioBufferListener(count);
        manager.registerAudioBufferListener(leaving);
        // Registered in the order count, leaving, next, so each buffer reaches count before the
        // other two.
        manager.registerAudioBufferListener(next);
        try {
            armed.set(true);
            // at is the count value of the buffer during which leaving removed itself.
            int at = await(leftAt);
            waitUntil(() -> nextSaw.contains(at + 1));
            // After the next buffer has been seen, next must also have seen buffer at. This proves
            // the removal during dispatch did not skip the listener after it.
            assertTrue(nextSaw.toString(), nextSaw.contains(at));
        } finally {
            // leaving has already removed itself, so only the other two need removing.
            manager.unregisterAudioBufferListener(count);
            manager.unregisterAudioBufferListener(next);
        }
    }

    @Test
    public void audioBufferStreamConvertsAndMixes() {
        // stereo 24 kHz (L 0, R 200 i) to mono 48 kHz: channels averaged, rate interpolated across writes
        AudioBufferStream stream = new AudioBufferStream(24000, 2, 48000, 1);
        stream.setAudioMode(1);
        // Averages are 0, 100, 200 and 300. At step 0.5, positions 0 to 3 give 7 frames (0, 50,
        // ..., 300), so 8 cannot be read yet.
        stream.write(shorts(0, 0, 0, 200, 0, 400, 0, 600));
        assertNull(stream.read(8));
        // Six frames are taken, leaving 300 queued and position at -0.5.
        AudioBufferStream.StreamInfo info = stream.read(6);
        assertEquals(1, info.mode);
        assertArrayEquals(shorts(0, 50, 100, 150, 200, 250), info.data);
        // New averages are 400 and 500. Position -0.5 blends lastFrame 300 with 400 into 350, then
        // 400, 450 and 500 follow, after the queued 300.
        stream.write(shorts(0, 800, 0, 1000));
        assertArrayEquals(shorts(300, 350, 400, 450, 500), stream.read(5).data);
        stream.write(shorts(0, 0, 0, 0));
        // Release drops the frames the last write queued, so the read below returns null.
        stream.release();
        assertNull(stream.read(1));

        ByteBuffer captured = ByteBuffer.wrap(shorts(1000, 30000, -30000, 7));
        captured.position(2);
        // vol 5 weighs data by 0.5: 1000 + 1000 = 2000, 30000 + 5000 clips to 32767, and -30000 -
        // 5000 clips to -32768. The fourth sample has no data and stays 7.
        AudioBufferStream.mix(5, shorts(2000, 10000, -10000), captured);
        assertArrayEquals(shorts(2000, 32767, -32768, 7), captured.array());
        // Indexed get and put inside mix leave the position set above untouched.
        assertEquals(2, captured.position());
    }

    /** A file at path whose audio track is ms of 48 kHz mono PCM at value, decoded as it is. */
    static void addAudioFile(String path, int value, int ms) {
        // Registers the PCM under path as a 48 kHz mono mp4a track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1), pcm(value, ms));
        // The fake decoder copies its input to its output, so the decoded audio is exactly the
        // PCM.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    static byte[] pcm(int value, int ms) {
        // 48 samples per ms at 48 kHz mono: pcm(1000, 10) gives 480 samples, which is 960 bytes.
        short[] samples = new short[48 * ms];
        java.util.Arrays.fill(samples, (short) value);
        return shorts(samples);
    }

    static byte[] shorts(int... values) {
        short[] samples = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps only 16 bits, so 40000 would wrap to -25536.
            samples[i] = (short) values[i];
        }
        return shorts(samples);
    }

    private static byte[] shorts(short[] samples) {
        // Little endian, the same byte order that AudioBufferStream reads and writes.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        return bytes.array();
    }

    static short[] samples(ByteBuffer buffer) {
        short[] samples = new short[buffer.capacity() / 2];
        for (int i = 0; i < samples.length; i++) {
            // Indexed reads over the whole capacity, independent of the buffer's position and
            // limit.
            samples[i] = (short) ((buffer.get(2 * i) & 0xff) | (buffer.get(2 * i + 1) << 8));
        }
        return samples;
    }

    /**
     * Looks at each outgoing 10 ms before and after the audio listeners registered between
     * {@link #open()} and {@link #close()}: "+d" when they added d to every sample, "=v" when every
     * sample is v afterwards, "?" otherwise.
     */
    static class Probe {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        private volatile short[] pre;
        /**
         * before keeps a snapshot of the samples as they arrive. pre is volatile because remove()
         * clears it from the test thread.
         */
        private final OnAudioBufferAvailableListener before = (buffer, size, rate, channels, format) -> pre = samples(buffer);
        private final OnAudioBufferAvailableListener after = (buffer, size, rate, channels, format) -> {
            short[] post = samples(buffer);
            boolean flat = true;
            // added stays false until a before snapshot exists, which gives "?" unless the output
            // is flat.
            boolean added = pre != null;
            // Each sample's change is compared with the first sample's change, so added means one
            // uniform offset.
            for (int i = 1; i < post.length; i++) {
                flat &= post[i] == post[0];
                added = added && post[i] - pre[i] == post[0] - pre[0];
            }
            // flat wins, so a flat input plus a flat offset would read as =v. The "+" results rely
            // on the captured samples varying.
            seen.add(flat ? "=" + post[0] : added ? "+" + (post[0] - pre[0]) : "?");
        };

        void open() {
            // Removing first means that reopening never leaves a second before or after listener
            // registered, and it clears the old snapshot.
            remove();
            RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(before);
        }

        void close() {
            // Registered last, so it runs behind every listener added since open().
            RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(after);
        }

        void remove() {
            RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(before);
            RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(after);
            pre = null;
        }

        /** Waits until five 10 ms in a row seen from now on give line. */
        void await(final String line) throws InterruptedException {
            // Clears the history so that only buffers arriving after this call count.
            seen.clear();
            waitUntil(() -> {
                // Holds the synchronized list's own lock, because subList and frequency iterate
                // over it.
                synchronized (seen) {
                    int n = seen.size();
                    // Only the latest five entries matter, so a transient "?" during a switch does
                    // not make the wait fail.
                    return n >= 5 && Collections.frequency(seen.subList(n - 5, n), line) == 5;
                }
            });
        }
    }
}
