// Stand-in for the media engine: the microphone source of local audio tracks.
package cn.rongcloud.rtc.core;

public class AudioSource {
    volatile boolean disposed;

    AudioSource() {
    }

    public void dispose() {
        disposed = true;
    }
}
