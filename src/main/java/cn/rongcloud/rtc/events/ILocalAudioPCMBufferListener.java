package cn.rongcloud.rtc.events;

/**
 * Sees each captured PCM buffer before it is sent.
 */
public interface ILocalAudioPCMBufferListener {

    /**
     * @return the data to send instead, of the same length, or null to send the original
     */
    byte[] onLocalBuffer(RTCAudioFrame audioFrame);
}
