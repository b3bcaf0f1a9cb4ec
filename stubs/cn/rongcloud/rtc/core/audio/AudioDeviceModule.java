// Stand-in for the media engine: the audio device module (recorder and player) of a factory.
package cn.rongcloud.rtc.core.audio;

import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;

public interface AudioDeviceModule {
    void setSpeakerMute(boolean mute);

    /** Stops recording for good. */
    void release();

    RongAudioRecord getAudioRecord();

    RongAudioTrack getAudioTrack();
}
