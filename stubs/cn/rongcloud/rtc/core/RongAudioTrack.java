// Stand-in for the media engine: the speaker player of remote audio. No device exists: each 10 ms
// buffer that subscribed remote tracks receive (48 kHz mono 16-bit, like the recorder's) holds the
// test tone, or silence while the speaker is muted; the listener sees, and may change, it first.
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;

public class RongAudioTrack {
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(RongAudioRecord.SAMPLE_RATE / 100 * 2);
    private volatile OnAudioBufferAvailableListener listener;
    private volatile boolean speakerMute;
    private long sample;

    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public void setOnAudioBufferAvailableListener(OnAudioBufferAvailableListener listener) {
        this.listener = listener;
    }

    /** Plays 10 ms of remote audio after the listener saw it; returns the buffer as played. */
    ByteBuffer play() {
        sample = RongAudioRecord.fill(buffer, sample, speakerMute, listener);
        return buffer;
    }
}
