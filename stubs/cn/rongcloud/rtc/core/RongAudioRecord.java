// Stand-in for the media engine: the microphone recorder. No device exists: each 10 ms buffer
// (48 kHz mono 16-bit little-endian, 960 bytes) holds a 440 Hz test tone, or silence while
// RongRtcAudioRecord.setMicrophoneMute(true) is in force.
package cn.rongcloud.rtc.core;

import android.media.AudioFormat;

import cn.rongcloud.rtc.core.voiceengine.RongRtcAudioRecord;

import java.nio.ByteBuffer;

public class RongAudioRecord {
    static final int SAMPLE_RATE = 48000;
    /** Peak of the test tone, also the level of what remote tracks play. */
    static final int TONE = 8000;
    private static final int SAMPLES = SAMPLE_RATE / 100;

    private final ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES * 2);
    private volatile OnAudioBufferAvailableListener listener;
    private volatile boolean released;
    private long sample;

    public void setOnAudioBufferAvailableListener(OnAudioBufferAvailableListener listener) {
        this.listener = listener;
    }

    public void release() {
        released = true;
    }

    /** Records 10 ms and lets the listener see it; returns the buffer as left, or null once released. */
    ByteBuffer record() {
        if (released) {
            return null;
        }
        sample = fill(buffer, sample, RongRtcAudioRecord.isMicrophoneMute(), listener);
        return buffer;
    }

    /**
     * Fills 10 ms of the test tone (silence when mute) from sample on and lets the listener, if
     * any, see and change it; returns the next sample.
     */
    static long fill(ByteBuffer buffer, long sample, boolean mute, OnAudioBufferAvailableListener listener) {
        for (int i = 0; i < SAMPLES; i++, sample++) {
            short value = mute ? 0 : (short) (TONE * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
            buffer.put(2 * i, (byte) value);
            buffer.put(2 * i + 1, (byte) (value >> 8));
        }
        buffer.clear();
        if (listener != null) {
            listener.onAudioBuffer(buffer, buffer.capacity(), SAMPLE_RATE, 1, AudioFormat.ENCODING_PCM_16BIT);
        }
        return sample;
    }

    /** Largest absolute 16-bit little-endian sample of the buffer. */
    static int level(ByteBuffer pcm) {
        int level = 0;
        for (int i = 0; i + 1 < pcm.capacity(); i += 2) {
            level = Math.max(level, Math.abs((short) ((pcm.get(i) & 0xff) | pcm.get(i + 1) << 8)));
        }
        return level;
    }
}
