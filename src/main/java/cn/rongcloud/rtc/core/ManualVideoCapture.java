/*
 * Lets an app-registered local video frame listener see and replace each captured frame before it
 * goes on to two downstream observers. When `RongRTCCapture` holds a listener, a texture frame is
 * first drawn into an RGB texture by a lazily created `OesToRgbFilter`, while an NV21 frame passes
 * its bytes. Both are handed to the listener in one reused `RTCVideoFrame`. If the listener
 * returns a frame, the original buffer is rewritten in place. Then every frame, changed or not,
 * goes to the main observer and after it to the tiny one. Start and stop signals reach the two
 * observers by separate paths.
 */
package cn.rongcloud.rtc.core;

import android.opengl.Matrix;
import android.util.Log;

import cn.rongcloud.rtc.events.ILocalVideoFrameListener;
import cn.rongcloud.rtc.events.RTCVideoFrame;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.utils.FinLog;

public class ManualVideoCapture implements CapturerObserver {

    private String TAG = "ManualVideoCapture";
    /**
     * Receives the capturer's start/stop signals and every frame; it is set only through the
     * constructor.
     */
    CapturerObserver capturerObserver = null;
    /**
     * Receives every frame after the main observer, plus the signals sent by `startCapture` and
     * `stopCapture`.
     */
    CapturerObserver tinyCapturerObserver = null;

    /**
     * These hold the buffer of the latest frame of each kind and are overwritten on every matching
     * frame.
     */
    private TextureBufferImpl textureBuffer;
    private NV21Buffer nv21Buffer;

    public ManualVideoCapture(CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void setTinyCaptureObserver(CapturerObserver tinyCapturerObserver) {
        this.tinyCapturerObserver = tinyCapturerObserver;
    }

    /**
     * Only the tiny observer is told here, always with success; the main observer hears of a start
     * only through `onCapturerStarted`.
     */
    public void startCapture() {
        if (tinyCapturerObserver != null) {
            tinyCapturerObserver.onCapturerStarted(true);
        }
    }

    public void stopCapture() {
        if (tinyCapturerObserver != null) {
            tinyCapturerObserver.onCapturerStopped();
        }
    }

    @Override
    public void onCapturerStarted(boolean success) {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(success);
        }
    }

    @Override
    public void onCapturerStopped() {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
    }

    /**
     * False until the first texture frame arrives; the filter is then created and initialised on
     * the thread that delivered that frame.
     */
    private boolean init;
    OesToRgbFilter mOesToRgbFilter;
    /**
     * The same frame object is reused for every frame, so the listener must not keep it past the
     * call.
     */
    private RTCVideoFrame mVideoFrame = null;
    RTCVideoFrame tmpVideoFrame = null;

    @Override
    public void onFrameCaptured(VideoFrame videoFrame) {
        // Without a listener, frames skip all conversion and are forwarded unchanged below.
        if (RongRTCCapture.getInstance().getLocalVideoFrameListener() != null) {
            if (videoFrame.getBuffer() instanceof TextureBufferImpl) {
                textureBuffer = (TextureBufferImpl) videoFrame.getBuffer();
                if (textureBuffer == null) {
                    FinLog.e(TAG, "TextureBufferImpl is empty !");
                    return;
                }
                if (!init) {
                    init = true;
                    mOesToRgbFilter = new OesToRgbFilter();
                    mOesToRgbFilter.init();
                }
                // Called on every frame, so the filter follows any change in the capture size.
                mOesToRgbFilter.onSizeChanged(textureBuffer.getWidth(), textureBuffer.getHeight());
                // The original transform matrix is applied while drawing into the new RGB texture,
                // and the returned id names that texture.
                int textureId = mOesToRgbFilter.drawTexture(textureBuffer.getTextureId(), textureBuffer.getOriginalMatrix());

                if (mVideoFrame == null) {
                    mVideoFrame = new RTCVideoFrame();
                }
                mVideoFrame.setTextureId(textureId);
                mVideoFrame.setWidth(textureBuffer.getWidth());
                mVideoFrame.setHeight(textureBuffer.getHeight());
                mVideoFrame.setRotation(videoFrame.getRotation());
                mVideoFrame.setTimestamp(videoFrame.getTimestampNs());

                /**
                 * 产品输入、输出类型(纹理 或 数据)
                 */
                mVideoFrame.setTextureType(RTCVideoFrame.Type.RGB);

                /**
                 * 数据回调给产品，并等待产品输出
                 */
                tmpVideoFrame = onProcessVideoFrame(mVideoFrame);

                /**
                 * 如果tmpVideoFrame为空，表示直接拿 textureBuffer 处理；若有值，则表示经过处理的 RTCVideoFrame
                 */
                if (tmpVideoFrame != null) {
                    /**
                     * 重置矩阵
                     */
                    Matrix.setIdentityM(textureBuffer.getOriginalMatrix(), 0);
                    // The listener's output was built from a texture the original matrix was
                    // already drawn into, so the matrix is reset to identity to keep downstream
                    // consumers from applying it a second time.
                    textureBuffer.setTransformMatrix(RendererCommon.convertMatrixToAndroidGraphicsMatrix(textureBuffer.getOriginalMatrix()));
                    textureBuffer.setType(VideoFrame.TextureBuffer.Type.RGB);
                    /**
                     * 重置输出的textureId
                     */
                    textureBuffer.setTextureId(tmpVideoFrame.getTextureId());
                }
            } else if (videoFrame.getBuffer() instanceof NV21Buffer) {
                nv21Buffer = (NV21Buffer) videoFrame.getBuffer();
                if (nv21Buffer == null) {
                    FinLog.e(TAG, "NV21Buffer is empty !");
                    return;
                }
                if (mVideoFrame == null) {
                    mVideoFrame = new RTCVideoFrame();
                }
                // The shared frame may still carry the id from an earlier texture frame, so it is
                // cleared here for NV21 data.
                mVideoFrame.setTextureId(0);
                mVideoFrame.setData(nv21Buffer.getData());
                mVideoFrame.setWidth(nv21Buffer.getWidth());
                mVideoFrame.setHeight(nv21Buffer.getHeight());
                mVideoFrame.setRotation(videoFrame.getRotation());
                mVideoFrame.setTimestamp(videoFrame.getTimestampNs());

                /**
                 * 数据回调给产品，并等待产品输出
                 */
                tmpVideoFrame = onProcessVideoFrame(mVideoFrame);
                /**
                 * 如果tmpVideoFrame为空，表示直接拿 nv21Buffer 处理；若有值，则表示经过处理的 RTCVideoFrame
                 */
                if (tmpVideoFrame != null) {
                    /**
                     * 重置输出的nv21数据
                     */
                    nv21Buffer.setData(tmpVideoFrame.getData());
                }
            }

        }

        // The main observer gets the frame first, with any replaced texture or NV21 data already
        // in its buffer.
        if (capturerObserver != null) {
            capturerObserver.onFrameCaptured(videoFrame);
        }

        if (tinyCapturerObserver != null) {
            tinyCapturerObserver.onFrameCaptured(videoFrame);
        }
    }

    /**
     * Returns null when there is no listener, or the listener returns null or fails with a null
     * reference (logged). The caller then leaves the original buffer untouched.
     */
    private RTCVideoFrame onProcessVideoFrame(RTCVideoFrame videoFrame) {
        // The listener is looked up again rather than reused from the caller, so it can be
        // unregistered between the two lookups.
        ILocalVideoFrameListener listener = RongRTCCapture.getInstance().getLocalVideoFrameListener();
        try {
            if (listener != null) {
                return listener.processVideoFrame(videoFrame);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "the local video frame listener failed, the frame goes on unprocessed", e);
        }
        return null;
    }
}
