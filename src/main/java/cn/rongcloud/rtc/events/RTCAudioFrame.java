/*
 * Mutable holder for one PCM buffer with its length, channel count, sample rate and encoding. Each
 * getter returns what its setter stored, with no checks, so nothing ties length to bytes.length.
 */
package cn.rongcloud.rtc.events;

/**
 * One PCM buffer handed to the audio buffer listeners.
 */
public class RTCAudioFrame {
    private byte[] bytes;
    /**
     * Stored apart from bytes and never checked against it.
     */
    private int length;
    private int channels;
    private int sampleRate;
    private int audioFormat;

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * An android.media.AudioFormat encoding, e.g. ENCODING_PCM_16BIT.
     */
    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }
}
