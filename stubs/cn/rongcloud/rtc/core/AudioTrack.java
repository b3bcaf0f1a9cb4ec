// Stand-in for the media engine: an audio track. Local ones get the recorded buffers while enabled.
package cn.rongcloud.rtc.core;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }

    @Override
    public String kind() {
        return "audio";
    }

    @Override
    boolean live() {
        return super.live() && (source == null || !source.disposed);
    }
}
