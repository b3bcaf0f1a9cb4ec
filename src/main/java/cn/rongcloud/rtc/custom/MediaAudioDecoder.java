/*
 * Turns an audio track into 16-bit PCM for a listener and, when playback is on, into an AudioTrack
 * made on first use, pacing the handout against wall-clock time. The base class runs decode on its
 * own thread and calls onOutput for each decoded buffer. onOutput writes the buffer, passes it on,
 * then sleeps off whatever exceeds the lead. start resets the pacing state, setVolume reaches the
 * live track from another thread, and onFinished waits out the lead, releases the track and
 * reports the end only when not stopped.
 */
package cn.rongcloud.rtc.custom;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.SystemClock;

/**
 * Decodes the audio track of a file into 16-bit PCM for {@link OnPcmAvailableListener}, optionally
 * playing it locally. PCM is handed out at the pace it plays (at most {@link #LEAD_US} ahead), so
 * the end is reported about when the last of it has been heard.
 */
public class MediaAudioDecoder extends MediaDecoder {
    /**
     * Lead of handed-out audio allowed beyond real time, in microseconds (200 ms).
     */
    private static final long LEAD_US = 200000;

    private volatile OnPcmAvailableListener pcmAvailableListener;
    private volatile boolean playback;
    private volatile float volume = 1.0f;
    private volatile AudioTrack audioTrack;
    /**
     * Microseconds of audio handed out but by this estimate not yet played; the max in onOutput
     * keeps it from going below 0.
     */
    private volatile long aheadUs;
    /**
     * Wall time in ms at the end of the last onOutput; -1 means no output since start, so the next
     * buffer counts no elapsed time.
     */
    private volatile long lastMs = -1;

    public MediaAudioDecoder() {
        super("audio/");
    }

    public int getSampleRate() {
        return format == null ? 0 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }

    public int getChannelCount() {
        return format == null ? 0 : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    public void setPcmAvailableListener(OnPcmAvailableListener listener) {
        pcmAvailableListener = listener;
    }

    /**
     * Plays the file again from its start when it ends, until {@link #stop()}.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * Whether the decoded audio is also played on this device.
     */
    public void setPlayback(boolean playback) {
        this.playback = playback;
    }

    /**
     * @param volume volume of the local playback, 0.0 to 1.0
     */
    public void setVolume(float volume) {
        this.volume = volume;
        // Local copy because onFinished may null the field on the decoder thread between the check
        // and the call.
        AudioTrack track = audioTrack;
        if (track != null) {
            track.setVolume(volume);
        }
    }

    /**
     * Starts, or resumes after {@link #pause()} handing out the lead again (what was handed out
     * before has played meanwhile).
     */
    @Override
    public void start() {
        // Resetting both makes the first buffer after a resume start the lead from zero instead of
        // counting the paused gap as played time.
        aheadUs = 0;
        lastMs = -1;
        super.start();
    }

    @Override
    void onOutput(byte[] data, long timeUs, MediaFormat outputFormat) throws InterruptedException {
        int sampleRate = getSampleRate();
        int channels = getChannelCount();
        if (playback) {
            // The track is built once, on the first buffer while playback is on, from the input
            // format's rate and channel count; any channel count other than 1 is played as stereo.
            if (audioTrack == null) {
                int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT),
                        AudioTrack.MODE_STREAM);
                track.setVolume(volume);
                track.play();
                audioTrack = track;
            }
            audioTrack.write(data, 0, data.length);
        }
        OnPcmAvailableListener listener = pcmAvailableListener;
        if (listener != null) {
            listener.onPcm(data);
        }
        // Time spent here (decoding, a blocking playback write) counts as played; the rest of what
        // was handed out beyond the lead is slept off.
        long now = SystemClock.elapsedRealtime();
        long elapsedUs = lastMs < 0 ? 0 : (now - lastMs) * 1000;
        // Duration of this buffer is bytes / (2 bytes per sample × channels × rate). Example: 4096
        // bytes of 48000 Hz stereo is 4096e6 / 192000 = 21333 µs, so with aheadUs at 190000 and no
        // elapsed time it becomes 211333.
        aheadUs = Math.max(0, aheadUs + data.length * 1000000L / (2L * channels * sampleRate) - elapsedUs);
        if (aheadUs > LEAD_US) {
            // Only the excess over the lead is slept: 211333 − 200000 gives 11 ms, leaving aheadUs
            // at 200333, since truncating to whole ms keeps it just over the lead.
            long sleepMs = (aheadUs - LEAD_US) / 1000;
            Thread.sleep(sleepMs);
            aheadUs -= sleepMs * 1000;
        }
        lastMs = SystemClock.elapsedRealtime();
    }

    @Override
    void onFinished(boolean ended) {
        // Only a natural end waits out the remaining lead, so onEnd comes about when the last PCM
        // has been heard; the interrupt from stop cuts the wait short.
        if (ended) {
            try {
                Thread.sleep(aheadUs / 1000);
            } catch (InterruptedException e) {
                // stopped while the last PCM plays
            }
        }
        AudioTrack track = audioTrack;
        audioTrack = null;
        if (track != null) {
            track.release();
        }
        OnPcmAvailableListener listener = pcmAvailableListener;
        // stopped is checked again because stop may have come during the wait above.
        if (ended && !stopped && listener != null) {
            listener.onEnd();
        }
    }
}
