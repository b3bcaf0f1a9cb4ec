// Stand-in for the media engine: builds the audio device module around the given recorder and
// player. The stand-in always records 48 kHz mono, so source, rate and stereo settings are
// accepted and not used.
package cn.rongcloud.rtc.core.audio;

import android.content.Context;

import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;

public class CustomAudioDeviceModule implements AudioDeviceModule {
    private final RongAudioRecord audioRecord;
    private final RongAudioTrack audioTrack;

    private CustomAudioDeviceModule(RongAudioRecord audioRecord, RongAudioTrack audioTrack) {
        this.audioRecord = audioRecord;
        this.audioTrack = audioTrack;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    @Override
    public void setSpeakerMute(boolean mute) {
        audioTrack.setSpeakerMute(mute);
    }

    @Override
    public void release() {
        audioRecord.release();
    }

    @Override
    public RongAudioRecord getAudioRecord() {
        return audioRecord;
    }

    @Override
    public RongAudioTrack getAudioTrack() {
        return audioTrack;
    }

    public static class Builder {
        public Builder setAudioSource(int audioSource) {
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            return this;
        }

        public Builder setUseStereoInput(boolean useStereoInput) {
            return this;
        }

        public Builder setUseStereoOutput(boolean useStereoOutput) {
            return this;
        }

        public AudioDeviceModule createAudioDeviceModule(RongAudioRecord audioRecord, RongAudioTrack audioTrack) {
            return new CustomAudioDeviceModule(audioRecord, audioTrack);
        }
    }
}
