package cn.rongcloud.rtc.events;

/**
 * Sees each PCM buffer of the remote audio before it is played.
 */
public interface IRemoteAudioPCMBufferListener {

    /**
     * @return the data to play instead, of the same length, or null to play the original
     */
    byte[] onRemoteBuffer(RTCAudioFrame audioFrame);
}
