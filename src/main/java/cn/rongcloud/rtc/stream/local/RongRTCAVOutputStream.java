/*
 * Wraps a local media stream that binds a video track to a preview view, pushes caller-supplied
 * video frames into a custom capturer, and feeds caller-supplied PCM into the outgoing local
 * audio. The view and the track can arrive in either order, and whichever setter runs second
 * starts rendering. Video frames passed to writeTextureFrame or writeByteBuffer are dropped until
 * getSenderVideoCapture has created the capturer. Audio from writeAudioBuffer is buffered in an
 * AudioBufferStream and pulled by a listener registered with the local source manager, which mixes
 * it into or replaces each outgoing buffer. release unregisters that listener, releases the view
 * and buffers, and stops the handler thread.
 */
package cn.rongcloud.rtc.stream.local;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import androidx.annotation.IntRange;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.CapturerObserver;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.RendererCommon;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.TextureBufferImpl;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.YuvConverter;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;
import cn.rongcloud.rtc.utils.AudioBufferStream;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.TimeUnit;

/**
 * RongRTC本地数据流
 */
public class RongRTCAVOutputStream extends RongRTCStream {
    /**
     * Bounds and default for the mix volume; writeAudioBuffer clamps into MIN_VOL..MAX_VOL and
     * stores the result in mVolume.
     */
    private static final int MIN_VOL = 0;
    private static final int MAX_VOL = 10;
    private static final int DEFAULT_VOL = 5;
    private static final String TAG = "RongRTCAVOutputStream";
    /**
     * 用户采集(视频/屏幕共享)view
     */
    protected RongRTCVideoView rongRTCVideoView;
    private VideoTrack videoTrack;
    /**
     * 发送自定义视频帧数据
     */
    private SenderVideoCapture senderVideoCapture;
    /**
     * Shared by every texture frame built in writeTextureFrame, and released in release.
     */
    private YuvConverter yuvConverter = new YuvConverter();
    /**
     * Only the tagged constructor creates this, on its own HandlerThread; the no-argument
     * constructor leaves it null, which release tolerates.
     */
    private Handler handler;
    private RongRTCConfig.RongRTCVideoProfile videoProfile;
    /**
     * Written by writeAudioBuffer on every call and read by the audio listener at mix time, so a
     * later call also changes the volume of audio that was buffered earlier.
     */
    private int mVolume = DEFAULT_VOL;

    /**
     * 本地音频流混音逻辑
     */

    // 本地混音BufferListener
    private OnAudioBufferAvailableListener onAudioBufferAvailableListener;

    // 音频缓冲流
    private AudioBufferStream mAudioBufferStream;

    public RongRTCAVOutputStream() {
        super();
    }

    public RongRTCAVOutputStream(MediaType mediaType, String tag) {
        super(null, mediaType);
        // The thread is named from the tag, and its looper is quit in release.
        HandlerThread thread = new HandlerThread("Thread_" + tag);
        thread.start();
        handler = new Handler(thread.getLooper());
        setTag(tag);
    }


    /**
     * 作为音视频本地流和view进行绑定。
     *
     * @param videoTrack 本地数据流中的视频源
     */
    public void setRongRTCVideoTrack(VideoTrack videoTrack) {
        FinLog.v(TAG, "setRongRTCVideoTrack() rongRTCVideoView " + rongRTCVideoView + "videoTrack: " + this.videoTrack);
        // Only the first track is kept; later calls are ignored until release clears the field.
        if (this.videoTrack != null) {
            return;
        }
        this.videoTrack = videoTrack;
        if (rongRTCVideoView != null) {
            RongRTCVideoViewManager.getInstance().renderLocalVideoView(this.videoTrack, rongRTCVideoView, CenterManager.getInstance().getUserId(), "RongCloudRTC");
        }
    }

    /**
     * 绑定本地视频渲染的view，已有videoTrack时立即渲染。
     */
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        FinLog.v(TAG, "setRongRTCVideoView() videoTrack: " + this.videoTrack + " videoView: " + rongRTCVideoView);
        // Like the track, only the first view is bound; release sets it back to null so that a new
        // view can be attached.
        if (this.rongRTCVideoView != null) {
            return;
        }
        this.rongRTCVideoView = rongRTCVideoView;
        if (this.videoTrack != null) {
            RongRTCVideoViewManager.getInstance().renderLocalVideoView(this.videoTrack, this.rongRTCVideoView, CenterManager.getInstance().getUserId(), "RongCloudRTC");
        }
    }

    @Override
    public void release() {
        super.release();

        // 释放控件
        if (rongRTCVideoView != null) {
            rongRTCVideoView.release();
            rongRTCVideoView = null;
        }
        // Removes this stream from the local source manager before its audio listener and buffer
        // are torn down.
        RongRTCLocalSourceManager.getInstance().releaseMediaStream(this);
        // 删除混音监听
        if (onAudioBufferAvailableListener != null) {
            RongRTCLocalSourceManager.getInstance().unregisterAudioBufferListener(onAudioBufferAvailableListener);
        }
        videoTrack = null;
        if (mAudioBufferStream != null) {
            mAudioBufferStream.release();
        }
        if (handler != null) {
            // Quitting the looper ends the HandlerThread created in the constructor.
            handler.getLooper().quit();
        }
        if (yuvConverter != null) {
            yuvConverter.release();
        }
    }

    /**
     * 获取自定义视频采集器，不存在时创建
     */
    SenderVideoCapture getSenderVideoCapture(CapturerObserver capturerObserver) {
        // Created lazily once; the observer passed on later calls is ignored and the first
        // capturer is returned.
        if (senderVideoCapture == null) {
            senderVideoCapture = new SenderVideoCapture(capturerObserver);
        }
        return senderVideoCapture;
    }

    public void sendTextureFrame(int width, int height, int textureId, float[] transformMatrix, int rotation, long timestampNs) {
        if (senderVideoCapture != null) {
            writeTextureFrame(width, height, textureId, transformMatrix, rotation, timestampNs);
        }
    }

    /**
     * 自定义纹理数据回调
     *
     * @param width           纹理宽
     * @param height          纹理高
     * @param textureId       纹理id
     * @param transformMatrix 纹理矩阵
     * @param rotation        帧数据旋转角度
     * @param timestampNs     帧数据时间戳 纳秒
     */
    public void writeTextureFrame(int width, int height, int textureId, float[] transformMatrix, int rotation, long timestampNs) {

        if (senderVideoCapture == null) {
            return;
        }
        // Wraps the caller's OES texture with its matrix converted to an android.graphics.Matrix;
        // the buffer is given this stream's handler and the shared yuvConverter, and its empty
        // release callback does nothing, so the texture stays the caller's to manage.
        VideoFrame.TextureBuffer textureBuffer = new TextureBufferImpl(
                width,
                height,
                VideoFrame.TextureBuffer.Type.OES,
                textureId,
                RendererCommon.convertMatrixToAndroidGraphicsMatrix(transformMatrix),
                handler,
                yuvConverter, () -> {
        }
        );
        VideoFrame videoFrame = new VideoFrame(textureBuffer, rotation, timestampNs);
        senderVideoCapture.onFrameCaptured(videoFrame);
    }


    public void writeByteBuffer(byte[] datas, int width, int height, int rotation) {
        // 如果没有调用 senderVideoCapture 初始化则不做处理
        if (senderVideoCapture != null) {
            // The byte array is wrapped as NV21 at the given size; the empty release callback
            // leaves the array with the caller.
            NV21Buffer nv21Buffer = new NV21Buffer(
                    datas,
                    width,
                    height,
                    () -> {
                    }
            );
            // Frames are stamped from elapsedRealtime rather than by the caller, so they follow a
            // monotonic clock: 12,345 ms becomes 12,345,000,000 ns.
            long nanos = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            VideoFrame videoFrame = new VideoFrame(nv21Buffer, rotation, nanos);
            senderVideoCapture.onFrameCaptured(videoFrame);
        }
    }

    /**
     * 本地音频自定义处理，使用最大音量 {@link #MAX_VOL}
     *
     * @param frames     音频帧大小
     * @param sampleRate 采样率
     * @param datas      音频数据
     * @param audioMode  音频处理模式，1 为混音，其他为覆盖
     */
    public void writeAudioBuffer(int frames, int sampleRate, byte[] datas, int audioMode) {
        writeAudioBuffer(MAX_VOL, frames, sampleRate, datas, audioMode);
    }

    /**
     * 本地音频自定义处理
     *
     * @param vol        音频音量大小参与混音的大小, 范围只能是 0<= x <11,越大代表它在混音后的音量越大。
     * @param frames     音频帧大小
     * @param sampleRate 采样率
     * @param datas      音频数据
     * @param audioMode  音频处理模式，1 为混音，其他为覆盖
     */
    public void writeAudioBuffer(@IntRange(from = 0, to = MAX_VOL) int vol, int frames, int sampleRate, byte[] datas, int audioMode) {
        // Clamping keeps vol in 0..10 even when the annotation is not enforced: 15 becomes 10 and
        // -3 becomes 0.
        if (vol > MAX_VOL) {
            vol = MAX_VOL;
        }
        if (vol < MIN_VOL) {
            vol = MIN_VOL;
        }
        mVolume = vol;
        // The buffer and listener are set up only once, so sampleRate and audioMode from later
        // calls have no effect; later calls change only mVolume and add data.
        if (mAudioBufferStream == null) {
            mAudioBufferStream = new AudioBufferStream(sampleRate, 1, 48000, 1);
            mAudioBufferStream.setAudioMode(audioMode);

            onAudioBufferAvailableListener = (audioBuffer, sizeInBytes, rate, channels, audioFormat) -> {
                // For example, a 960-byte mono buffer gives 960, so 480 frames are passed to read.
                int byteFrameLength = sizeInBytes * channels;
                AudioBufferStream.StreamInfo info = mAudioBufferStream.read(byteFrameLength / 2);
                if (info == null) {
                    // On null, the outgoing buffer keeps its captured contents.
                    return;
                }
                // Mode 1 mixes the written audio into the captured buffer at the current mVolume;
                // any other mode clears the buffer and replaces its contents with the written
                // data.
                if (info.mode == 1) {
                    AudioBufferStream.mix(mVolume, info.data, audioBuffer);
                } else {
                    audioBuffer.clear();
                    audioBuffer.put(info.data);
                }
            };
            RongRTCLocalSourceManager.getInstance().registerAudioBufferListener(onAudioBufferAvailableListener);
        }
        // Every call, including the first, passes its bytes to the stream that the listener reads
        // from.
        mAudioBufferStream.write(datas);
    }

    public RongRTCConfig.RongRTCVideoProfile getVideoProfile() {
        return videoProfile;
    }

    public void setVideoProfile(RongRTCConfig.RongRTCVideoProfile videoProfile) {
        this.videoProfile = videoProfile;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }
}
