/*
 * Mixes a decoded audio file into locally captured audio through one shared instance. startMix
 * creates a decoder and writes its PCM into a buffer stream that resamples it to 48000 Hz mono. It
 * also registers a capture listener that, for each captured buffer, reads back a matching amount
 * and either mixes it in at the current volume or replaces the captured samples. pause, start and
 * stop move between three states. stop unregisters the listener and releases the buffer, and the
 * decoder's end callback calls stop.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import androidx.annotation.IntRange;

import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.custom.MediaAudioDecoder;
import cn.rongcloud.rtc.custom.OnPcmAvailableListener;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.AudioBufferStream;

import java.nio.ByteBuffer;

/**
 * 音频播放器，用于实现音频混流
 */
public class RongRTCAudioMixer {
    private static final RongRTCAudioMixer sInstance = new RongRTCAudioMixer();
    private static final int STATE_START = 0;
    private static final int STATE_PAUSE = 1;
    private static final int STATE_STOP = 2;

    private static final int MIN_VOL = 0;
    private static final int DEFAULT_VOL = 5;
    private static final int MAX_VOL = 10;

    /**
     * Starts at STATE_STOP, so start, pause and stop do nothing until startMix succeeds; a failed
     * init also leaves it here.
     */
    private int mState = STATE_STOP;
    private OnAudioBufferAvailableListener onAudioBufferAvailableListener;
    private MediaAudioDecoder mAudioDecoder;
    private AudioBufferStream mAudioBufferStream;
    /**
     * Stored as a factor from 0.0 to 1.0 (level 5 becomes 0.5) and used as the mix gain.
     */
    private float volumeIndex = DEFAULT_VOL / 10.0f;

    public static RongRTCAudioMixer getInstance() {
        return sInstance;
    }

    /**
     * 开始混音，如果正在混音，将停止之前的混音任务
     *
     * @param context  上下文信息
     * @param filePath 待混音播放的音频文件路径
     * @param repeat   是否循环播放
     * @return true 混音并播放此文件的音频, false 无法播放此音频文件
     */
    public boolean startMix(Context context, String filePath, int audioMode, boolean repeat) {
        // Tears down a running or paused mix first, so the old listener is unregistered before a
        // new one is added.
        if (mState != STATE_STOP) {
            stop();
        }
        final MediaAudioDecoder audioDecoder = new MediaAudioDecoder();
        audioDecoder.setRepeat(repeat);
        mAudioDecoder = audioDecoder;
        // If init fails, the new decoder still replaces mAudioDecoder, but the state stays
        // STATE_STOP and false is returned.
        if (audioDecoder.init(filePath, context)) {
            final AudioBufferStream audioBufferStream = new AudioBufferStream(
                    //输入采样率
                    audioDecoder.getSampleRate(),
                    //输入声道数
                    audioDecoder.getChannelCount(),
                    //输出采样率
                    48000,
                    //输出声道数
                    1);
            mAudioBufferStream = audioBufferStream;
            audioBufferStream.setAudioMode(audioMode);
            onAudioBufferAvailableListener = new OnAudioBufferAvailableListener() {
                @Override
                public void onAudioBuffer(ByteBuffer buffer, int size, int sampleRate, int channel, int audioFormat) {
                    // Converts bytes to frames at 2 bytes per sample: a 960-byte mono buffer asks
                    // for 480 frames, which is 10 ms at 48000 Hz.
                    AudioBufferStream.StreamInfo streamInfo = mAudioBufferStream.read(size / (channel * 2));
                    if (streamInfo == null) {
                        return;
                    }
                    // 模式 1 为混音模式
                    if (streamInfo.mode == 1) {
                        // Mixes in place, reading volumeIndex at callback time, so setVolume takes
                        // effect on the next captured buffer.
                        AudioBufferStream.mix(volumeIndex, streamInfo.data, buffer);
                    } else {
                        //对于非混音模式直接使用背景音覆盖采样
                        buffer.clear();
                        // clear resets the position to 0, so the background samples overwrite the
                        // buffer from its start.
                        buffer.put(streamInfo.data);
                    }
                }
            };
            RongRTCLocalSourceManager.getInstance()
                    .registerAudioBufferListener(onAudioBufferAvailableListener);
            audioDecoder.setPcmAvailableListener(new OnPcmAvailableListener() {
                @Override
                public void onPcm(byte[] data) {
                    // Feeds the same stream that the capture listener reads from, through the
                    // captured local reference rather than the field.
                    audioBufferStream.write(data);
                }

                @Override
                public void onEnd() {
                    // When the decoder reports the end, the whole mix is torn down and the volume
                    // is reset.
                    stop();
                }
            });
            audioDecoder.start();
            mState = STATE_START;
            return true;
        } else {
            return false;
        }
    }

    /**
     * 在 {@link RongRTCAudioMixer#pause()} 后恢复混音播放
     */
    public void start() {
        // Resumes only from a pause; after stop, a new startMix is required.
        if (mState == STATE_PAUSE && mAudioDecoder != null) {
            mAudioDecoder.start();
            mState = STATE_START;
        }
    }

    /**
     * 彻底停止混音任务，释放资源，如需再次启动需重新 {@link RongRTCAudioMixer#startMix(Context, String, int, boolean)}
     */
    public void stop() {
        if (mState != STATE_STOP && mAudioDecoder != null) {
            // Unregisters first, so capture callbacks stop reading before the buffer stream is
            // released.
            RongRTCLocalSourceManager.getInstance()
                    .unregisterAudioBufferListener(onAudioBufferAvailableListener);
            mAudioDecoder.stop();
            mAudioBufferStream.release();
            mState = STATE_STOP;
            // Resets to 0.5, so a later startMix begins at level 5 whatever volume was set before.
            volumeIndex = DEFAULT_VOL / 10.0f;
        }
    }

    /**
     * 暂停混音的播放
     */
    public void pause() {
        if (mState == STATE_START && mAudioDecoder != null) {
            mAudioDecoder.pause();
            mState = STATE_PAUSE;
        }
    }

    /**
     * 设置音量
     *
     * @param volume 设置音频的音量等级，范围在 0-10，0 为最小，10 为最大
     */
    public void setVolume(@IntRange(from = MIN_VOL, to = MAX_VOL) int volume) {
        int index = volume;
        // Clamps out-of-range input: 15 becomes 10 (1.0) and -3 becomes 0 (0.0).
        if (index > MAX_VOL) {
            index = MAX_VOL;
        }
        if (volume < MIN_VOL) {
            index = MIN_VOL;
        }
        volumeIndex = index / 10.0f;
        // Without a decoder only the field changes, and a later startMix keeps that value because
        // it resets the volume only when a mix is running.
        if (mAudioDecoder != null) {
            mAudioDecoder.setVolume(volumeIndex);
        }
    }

    /**
     * 获取当前的音量
     */
    public double getVolume() {
        // Returns the 0.0 to 1.0 factor, not the 0 to 10 level passed to setVolume.
        return volumeIndex;
    }
}
