/*
 * Mixes PCM the app writes into the captured audio. Writes go into an AudioBufferStream, and a
 * listener on each captured buffer reads a matching amount back and mixes it in at the latest
 * volume.
 */
package cn.rongcloud.rtc.engine.connection;

import androidx.annotation.IntRange;

import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.AudioBufferStream;

import java.nio.ByteBuffer;

/**
 * Custom audio of the app (created through {@code CenterManager.createAudioSender}): PCM written here
 * in the sender's format is mixed into the outgoing (captured) audio at the volume of the write.
 */
public class RongRTCAudioSender {
    private static final int MAX_VOL = 10;

    private final AudioBufferStream audioBufferStream;
    /**
     * Written on the app's thread and read in the capture callback; holds the clamped volume of
     * the last write.
     */
    private volatile int volume = MAX_VOL;

    /**
     * @param sampleRate sample rate of the PCM that will be written
     * @param channel    its channel count
     */
    public RongRTCAudioSender(int sampleRate, int channel) {
        audioBufferStream = new AudioBufferStream(sampleRate, channel, 48000, 1);
        audioBufferStream.setAudioMode(1);
        RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(new OnAudioBufferAvailableListener() {
            @Override
            public void onAudioBuffer(ByteBuffer buffer, int sizeInBytes, int sampleRate, int channels, int audioFormat) {
                // Asks for as many sample frames as the captured buffer holds: bytes / (2 ×
                // channels), for example 960 bytes of mono gives 480.
                AudioBufferStream.StreamInfo info = audioBufferStream.read(sizeInBytes / (2 * channels));
                // Null means nothing to mix, and the captured buffer goes out unchanged.
                if (info != null) {
                    AudioBufferStream.mix(volume, info.data, buffer);
                }
            }
        });
    }

    /**
     * @param vol   weight of this audio in the mix, 0 to 10
     * @param datas 16-bit little endian PCM in the sender's format
     */
    public void writeAudioBuffer(@IntRange(from = 0, to = MAX_VOL) int vol, byte[] datas) {
        // Clamped to 0–10, for example 15 becomes 10 and −3 becomes 0.
        volume = Math.max(0, Math.min(MAX_VOL, vol));
        audioBufferStream.write(datas);
    }
}
