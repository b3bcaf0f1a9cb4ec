/*
 * Converts PCM pushed by write into the output format and queues it as bytes for read to take in
 * fixed frame counts. write decodes each input frame and maps its channels. It then emits output
 * frames at fractional input positions spaced step apart. It carries position and the last frame
 * into the next write, so interpolation runs across write boundaries. read copies from the front
 * of the queue under the same lock, counts frames for a timestamp, and then notifies the listener
 * outside the lock. release stops both sides for good. The static mix methods are independent
 * helpers that add PCM into a ByteBuffer in place.
 */
package cn.rongcloud.rtc.utils;

import java.nio.ByteBuffer;

/**
 * Buffers 16-bit little endian PCM written in one format (rate, channels) and hands it out in
 * another, in pieces of a fixed number of frames. Channels are averaged down or copied up, the rate
 * is converted by linear interpolation. Written from a producer thread, read from the capture one.
 */
public class AudioBufferStream {
    private static final String TAG = "AudioBufferStream";

    private final int inChannels;
    private final int outSampleRate;
    private final int outChannels;
    /** input frames per output frame */
    private final double step;

    /**
     * Output bytes queued for read. Only the first count bytes are valid, and the array grows but
     * does not shrink until release.
     */
    private byte[] buffer = new byte[0];
    private int count;
    /** position of the next output frame, in input frames of the next write (-1 = last frame kept) */
    private double position;
    /**
     * The last decoded frame of the previous write. It is the left neighbor while position lies
     * between -1 and 0, and it starts as silence.
     */
    private int[] lastFrame;
    /**
     * Output frames handed out so far. It only grows, and release does not reset it.
     */
    private long framesRead;
    private int audioMode;
    private boolean released;
    private OnAudioReadListener onAudioReadListener;

    public AudioBufferStream(int inSampleRate, int inChannels, int outSampleRate, int outChannels) {
        this.inChannels = inChannels;
        this.outSampleRate = outSampleRate;
        this.outChannels = outChannels;
        // For example, 24000 in and 48000 out gives 0.5, which is two output frames per input
        // frame. 48000 to 16000 gives 3.
        this.step = (double) inSampleRate / outSampleRate;
        this.lastFrame = new int[outChannels];
    }

    /**
     * @param audioMode handed back in every {@link StreamInfo}: 1 mixes with the captured audio,
     *                  any other value replaces it
     */
    public void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    public void setOnAudioReadListener(OnAudioReadListener listener) {
        this.onAudioReadListener = listener;
    }

    /**
     * Converts and buffers PCM in the input format. Ignored after {@link #release()}.
     */
    public synchronized void write(byte[] data) {
        if (released || data == null) {
            return;
        }
        // Only whole frames count, so the bytes of a trailing partial frame are dropped.
        int frames = data.length / (2 * inChannels);
        int[][] in = new int[frames][];
        for (int i = 0; i < frames; i++) {
            in[i] = new int[outChannels];
            for (int c = 0; c < outChannels; c++) {
                if (outChannels == 1) {
                    // Down to mono: the integer mean of all input channels, truncated toward zero.
                    // For example, 0 and 201 give 100.
                    int sum = 0;
                    for (int k = 0; k < inChannels; k++) {
                        sum += sample(data, i * inChannels + k);
                    }
                    in[i][c] = sum / inChannels;
                } else {
                    // Channel c copies input channel c, and output channels beyond the input
                    // repeat the last input channel, so mono to stereo duplicates the sample.
                    in[i][c] = sample(data, i * inChannels + Math.min(c, inChannels - 1));
                }
            }
        }
        // Reserves room for about frames / step output frames, plus two for the carried fractional
        // position, at 2 bytes per sample.
        ensureCapacity(count + ((int) (frames / step) + 2) * outChannels * 2);
        // Position enters above -1 from the previous write. For example, step 0.5 over 4 frames
        // emits at 0, 0.5, 1, and so on up to 3, which is 7 frames.
        for (; position <= frames - 1; position += step) {
            int i = (int) Math.floor(position);
            double frac = position - i;
            // i is -1 only when the position falls between the previous write's last frame and
            // this write's first frame.
            int[] a = i < 0 ? lastFrame : in[i];
            // b falls back to a only at i = frames - 1. There the loop bound forces frac to 0, so
            // no frame past the end is needed.
            int[] b = i + 1 < frames ? in[i + 1] : a;
            for (int c = 0; c < outChannels; c++) {
                // Interpolating between two 16-bit neighbors stays within their range, so no
                // clipping is needed here.
                int value = (int) Math.round(a[c] + (b[c] - a[c]) * frac);
                // Little endian: the low byte goes first, and the shift gives the high byte with
                // its sign.
                buffer[count++] = (byte) value;
                buffer[count++] = (byte) (value >> 8);
            }
        }
        if (frames > 0) {
            // Rebases position onto the next write: 3.5 after 4 frames becomes -0.5, half a frame
            // before that write's first frame. A write of 0 frames leaves position and lastFrame
            // as they were.
            position -= frames;
            lastFrame = in[frames - 1];
        }
    }

    /**
     * Takes the next {@code frames} frames of the output format.
     *
     * @return the data with the audio mode, or null while less than that is buffered
     */
    public StreamInfo read(int frames) {
        byte[] data;
        long positionMs;
        synchronized (this) {
            // Bytes for the requested frames. For example, 480 mono frames is 960 bytes.
            int size = frames * outChannels * 2;
            // All or nothing: a partial chunk is never returned, and the data stays queued until
            // enough has arrived.
            if (released || size <= 0 || count < size) {
                return null;
            }
            data = new byte[size];
            System.arraycopy(buffer, 0, data, 0, size);
            count -= size;
            // Shifts the remaining bytes to the front so the next read starts at index 0.
            System.arraycopy(buffer, size, buffer, 0, count);
            framesRead += frames;
            // Total milliseconds of output handed out. For example, 100 reads of 480 frames at
            // 48000 Hz give 1000.
            positionMs = framesRead * 1000 / outSampleRate;
        }
        // The listener is read once into a local and called after the lock is released, so write
        // is not held up while it runs.
        OnAudioReadListener listener = onAudioReadListener;
        if (listener != null) {
            listener.onAudioRead(positionMs);
        }
        return new StreamInfo(audioMode, data);
    }

    public synchronized void release() {
        FinLog.v(TAG, "release() buffered bytes: " + count);
        // This cannot be undone, because no method clears released. Later writes are ignored and
        // reads return null.
        released = true;
        buffer = new byte[0];
        count = 0;
    }

    private void ensureCapacity(int size) {
        if (buffer.length < size) {
            // The buffer grows to at least double its size, so repeated writes stay amortized.
            // Only the count valid bytes are copied over.
            byte[] bigger = new byte[Math.max(size, buffer.length * 2)];
            System.arraycopy(buffer, 0, bigger, 0, count);
            buffer = bigger;
        }
    }

    private static int sample(byte[] data, int index) {
        // The low byte is masked to 0..255 and the high byte keeps its sign. The short cast gives
        // the signed sample, so bytes 0xFF 0xFF give -1.
        return (short) ((data[2 * index] & 0xff) | (data[2 * index + 1] << 8));
    }

    /**
     * Mixes {@code data} at full weight into {@code buffer}, see {@link #mix(float, byte[], ByteBuffer)}.
     */
    public static void mix(byte[] data, ByteBuffer buffer) {
        mix(1.0f, data, buffer);
    }

    /**
     * Mixes {@code data} into {@code buffer}, weighted by {@code vol} / 10 (0 to 10).
     */
    public static void mix(int vol, byte[] data, ByteBuffer buffer) {
        // An integer volume in tenths: 10 is full, 5 is half and 0 is silent.
        mix(vol / 10.0f, data, buffer);
    }

    /**
     * Adds {@code data} weighted by {@code volume} (0.0 to 1.0) to the 16-bit little endian samples
     * of {@code buffer}, from index 0, clipping to the 16-bit range. The buffer's position is kept.
     */
    public static void mix(float volume, byte[] data, ByteBuffer buffer) {
        // The sample count is the shorter of the two byte lengths halved. Bytes of buffer beyond
        // that are left alone.
        int length = Math.min(data.length, buffer.capacity()) / 2;
        for (int i = 0; i < length; i++) {
            // Absolute get and put by index leave the buffer's position untouched.
            int captured = (short) ((buffer.get(2 * i) & 0xff) | (buffer.get(2 * i + 1) << 8));
            // For example, captured 30000 plus 10000 at 0.5 gives 35000, which the next line clips
            // to 32767.
            int value = Math.round(captured + sample(data, i) * volume);
            value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
            buffer.put(2 * i, (byte) value);
            buffer.put(2 * i + 1, (byte) (value >> 8));
        }
    }

    public interface OnAudioReadListener {
        /**
         * @param timestamp position in ms of the audio read so far
         */
        void onAudioRead(long timestamp);
    }

    public static class StreamInfo {
        /**
         * mode is the audio mode at the time of the read, and data is a fresh array for each read.
         */
        public final int mode;
        public final byte[] data;

        public StreamInfo(int mode, byte[] data) {
            this.mode = mode;
            this.data = data;
        }
    }
}
