// Stand-in for the media engine: sees, and may change, each recorded audio buffer before it is sent.
package cn.rongcloud.rtc.core;

import java.nio.ByteBuffer;

public interface OnAudioBufferAvailableListener {
    void onAudioBuffer(ByteBuffer buffer, int sizeInBytes, int sampleRate, int channels, int audioFormat);
}
