/*
 * Streams a media file into the RTC session through decoders that the caller first sets up with
 * `init`, then runs with `start`, and finally stops with `release`. Decoded PCM goes into an
 * `AudioBufferStream`, which a registered audio-buffer listener drains into each outgoing audio
 * buffer, either mixing it in or replacing the buffer. Every read from that stream stores its
 * timestamp, and video frames from the decoder are paced against that timestamp before being
 * written to a `RongRTCAVOutputStream`. Audio-only mode starts its decoder at once, while
 * audio-and-video mode first publishes the stream and starts both decoders only once publishing
 * succeeds. Reaching the end of the audio releases everything.
 */
package cn.rongcloud.rtc.custom;

import android.content.Context;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.AudioBufferStream;

import java.nio.ByteBuffer;

/**
 * RongRTCMediaFileSender
 * send a video file. support send audio or audio and video.
 */
public class RongRTCMediaFileSender {

    private static final String VIDEO_TAG = "RongRTCFileVideo";
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_START = 2;
    private static final int STATE_RELEASED = 3;

    /**
     * Set to initialised only by `init` and to released only by `release`, and the start state is
     * never assigned.
     */
    private int mState = STATE_UNINITIALIZED;
    private OnSendListener mOnSendListener;
    private MediaVideoDecoder mVideoDecoder;
    private MediaAudioDecoder mAudioDecoder;
    private int mediaType;
    private RongRTCAVOutputStream mOutputStream;

    /**
     * Copied into the audio decoder only during `init`, so `setRepeat` has to be called before
     * `init` to have an effect.
     */
    private boolean repeat = false; //循环播放

    private String filePath;
    private AudioBufferStream mAudioBufferStream;
    private OnAudioBufferAvailableListener mOnAudioBufferAvailableListener;
    /**
     * Written by the audio read callback and read by the video frame callback; volatile so the
     * video side sees the latest value.
     */
    private volatile long currentTimestamp;

    public RongRTCMediaFileSender(String filePath) {
        this.filePath = filePath;
    }

    /**
     * @param context
     * @param mediaType  1,audio only;2,audio and video.
     * @param audioMode  1, mix with mic ; 2, don't mix with mic
     */
    public void init(Context context, int mediaType, int audioMode) {
        this.mediaType = mediaType;
        // Created in both modes, and in audio-only mode it is handed to `onSendStart` and
        // `onSendComplete` without being published.
        mOutputStream = new RongRTCAVOutputStream(MediaType.VIDEO, VIDEO_TAG);

        // Audio is set up for every media type, so both modes rely on the file having an audio
        // track the decoder can read.
        initAudio(context, audioMode);

        if(mediaType == 2){
            initVideo(context);
        }

        mState = STATE_INITIALIZED;
    }

    private void initVideo(Context context) {
        mVideoDecoder = MediaVideoDecoder.create();
        mVideoDecoder.init(filePath, context);
        mVideoDecoder.setFrameListener(new OnFrameAvailableListener() {
            @Override
            public void onFrame(byte[] bytes, int start, int length, int flag, long time) {
                try{
                    if(mState == STATE_RELEASED){
                        return;
                    }
                    // Frames within 25 either side of the audio clock are written at once. Frames
                    // more than 25 behind are dropped, and later ones wait first. For example,
                    // with the clock at 1000, time 990 gives -10 and is written, 960 gives -40 and
                    // is dropped, and 1060 gives 60, which sleeps 60 ms before writing.
                    long timeDiff = time - currentTimestamp;
                    if(timeDiff >= -25L && timeDiff <= 25L){
                        mOutputStream.writeByteBuffer(bytes, start, length, flag);
                    } else if(timeDiff < -25L) {
                        // frame is too late, drop it
                    } else {
                        Thread.sleep(timeDiff);
                        mOutputStream.writeByteBuffer(bytes, start, length, flag);
                    }
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, that frame is not written.
                    e.printStackTrace();
                }
            }

            @Override
            public void onEnd() {

            }
        });
    }

    private void initAudio(Context context, int audioMode) {
        mAudioDecoder = new MediaAudioDecoder();
        mAudioDecoder.init(filePath, context);
        mAudioDecoder.setRepeat(repeat);

        int channel = mAudioDecoder.getChannelCount();
        int sampleRate = mAudioDecoder.getSampleRate();
        final AudioBufferStream audioBufferStream = new AudioBufferStream(sampleRate, channel, 48000, 1);
        mAudioBufferStream = audioBufferStream;
        mAudioBufferStream.setAudioMode(audioMode);
        mAudioBufferStream.setOnAudioReadListener(new AudioBufferStream.OnAudioReadListener() {
            @Override
            public void onAudioRead(long timestamp) {
                // This is the clock the video callback paces against, and it moves only as audio
                // is consumed.
                currentTimestamp = timestamp;
            }
        });
        mOnAudioBufferAvailableListener = new OnAudioBufferAvailableListener() {
            @Override
            public void onAudioBuffer(ByteBuffer audioBuffer, int sizeInBytes, int sampleRate, int channels, int audioFormat) {
                // `release` sets this field to null, so buffers requested after release are left
                // as they are.
                if(mAudioBufferStream == null){
                    return;
                }
                // The requested amount scales with channels. For example, 960 bytes with 2 channels
                // asks for 960.
                AudioBufferStream.StreamInfo streamInfo = mAudioBufferStream.read((sizeInBytes * channels / 2));
                if(streamInfo == null){
                    return;
                }
                // Mode 1 adds the file audio into the outgoing buffer, and any other mode
                // overwrites it.
                if(streamInfo.mode == 1){
                    AudioBufferStream.mix(streamInfo.data, audioBuffer);
                } else {
                    // `clear` resets the position to 0, so the file data is written from the start
                    // of the buffer.
                    audioBuffer.clear();
                    audioBuffer.put(streamInfo.data);
                }
            }
        };
        // Registered during `init`, before `start`, so the buffer listener can run before any
        // audio has been decoded.
        RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(mOnAudioBufferAvailableListener);

        mAudioDecoder.setPcmAvailableListener(new OnPcmAvailableListener() {
            @Override
            public void onPcm(byte[] bytes) {
                audioBufferStream.write(bytes);
            }

            @Override
            public void onEnd() {
                // release() tells the listener the sending is complete
                release();
            }
        });
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /**
     * This has no effect before `init`, when the audio decoder does not yet exist.
     */
    public void setPlayback(boolean playback){
        if(mAudioDecoder != null){
            mAudioDecoder.setPlayback(playback);
        }
    }

    public void setOnSendListener(OnSendListener listener){
        mOnSendListener = listener;
    }

    /**
     * Nothing checks the state here, and a media type other than 1 or 2 starts nothing.
     */
    public void start(){
        if(mediaType == 1){
            mAudioDecoder.start();
            if(mOnSendListener != null){
                mOnSendListener.onSendStart(mOutputStream);
            }
        } else if(mediaType == 2){
            RongRTCLocalUser rongRTCLocalUser = CenterManager.getInstance().getLocalUser();
            // If there is no local user, nothing starts and neither listener callback fires.
            if (rongRTCLocalUser != null) {
                rongRTCLocalUser.publishAVStream(mOutputStream, new RongRTCResultUICallBack() {
                    @Override
                    public void onUiSuccess() {
                        // Both decoders start only after publishing succeeds, so no frames are
                        // written to an unpublished stream.
                        if(mVideoDecoder != null){
                            mVideoDecoder.start();
                            mAudioDecoder.start();
                        }
                        if(mOnSendListener != null){
                            mOnSendListener.onSendStart(mOutputStream);
                        }
                    }

                    @Override
                    public void onUiFailed(RTCErrorCode errorCode) {
                        if(mOnSendListener != null){
                            mOnSendListener.onSendFailed();
                        }
                    }
                });
            }
        }
    }

    public void release(){
        // The state check makes repeat calls, and calls before `init`, do nothing, so an
        // end-of-audio release followed by a caller's release is harmless.
        if(mState != STATE_RELEASED && mState != STATE_UNINITIALIZED){
            mState = STATE_RELEASED;
            if(mOnSendListener != null){
                // The listener is told the send is complete before any teardown, while the output
                // stream is still published.
                mOnSendListener.onSendComplete(mOutputStream);
            }
            RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(mOnAudioBufferAvailableListener);
            if(mediaType == 2) {
                RongRTCLocalUser rongRTCLocalUser = CenterManager.getInstance().getLocalUser();
                if (rongRTCLocalUser != null) {
                    // The result of unpublishing is ignored in both callbacks.
                    rongRTCLocalUser.unpublishAVStream(mOutputStream, new RongRTCResultUICallBack() {
                        @Override
                        public void onUiSuccess() {

                        }

                        @Override
                        public void onUiFailed(RTCErrorCode code) {

                        }
                    });
                }
            }

            // Each decoder is stopped and its reference cleared, so a later `start` without a new
            // `init` would fail on a null decoder.
            if(mVideoDecoder != null){
                mVideoDecoder.stop();
                mVideoDecoder = null;
            }
            if(mAudioDecoder != null){
                mAudioDecoder.stop();
                mAudioDecoder = null;
            }
            if(mAudioBufferStream != null){
                mAudioBufferStream.release();
                mAudioBufferStream = null;
            }
        }
    }

    /**
     * Returns null until `init` has been called.
     */
    public RongRTCAVOutputStream getOutputStream(){
        return mOutputStream;
    }


}
