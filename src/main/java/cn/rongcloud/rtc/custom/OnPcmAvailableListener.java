package cn.rongcloud.rtc.custom;

/**
 * PCM decoded by {@link MediaAudioDecoder}, on the decoder's thread.
 */
public interface OnPcmAvailableListener {
    /**
     * @param data 16-bit little endian PCM in the decoder's sample rate and channel count
     */
    void onPcm(byte[] data);

    /**
     * The file (with its repeats) has been played to its end.
     */
    void onEnd();
}
