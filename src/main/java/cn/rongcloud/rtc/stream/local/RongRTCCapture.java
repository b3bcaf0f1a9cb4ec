/*
 * Singleton camera stream that drives local capture through RongRTCLocalSourceManager, keeps the
 * preview mirrored to match the camera facing, and publishes mute changes to the room. Starting
 * capture asks the manager to create capturers and then binds the manager's video track through
 * the inherited setter. Video and microphone mutes are applied locally and, while in a room, sent
 * to the server as a resource-state change built from every published local stream. It also holds
 * the PCM and frame listeners set by the app, and uses the Context from init to control the
 * speakerphone.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCStartCameraCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.events.ILocalAudioPCMBufferListener;
import cn.rongcloud.rtc.events.ILocalVideoFrameListener;
import cn.rongcloud.rtc.events.IRemoteAudioPCMBufferListener;
import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.ResourceState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.user.RongRTCLocalUser;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 包含本地音视频采集设置，视频流预览控制，音视频帧自定义采集
 */
public class RongRTCCapture extends RongRTCAVOutputStream {
    private static final String TAG = "RongRTCCapture";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile RongRTCCapture rongRTCCapture;
    /**
     * 用户context
     */
    private Context mContext;
    /**
     * Defaults to front; it is applied as the mirror flag whenever a view is bound, and it is
     * updated by the camera start and switch callbacks.
     */
    private boolean isFrontCamera = true;
    /**
     * 是否静音视频
     */
    private boolean isMuteVideo;
    /**
     * Held for other code to read through the getters; this class never calls these listeners
     * itself.
     */
    private ILocalAudioPCMBufferListener localAudioPCMBufferListener = null;
    private IRemoteAudioPCMBufferListener remoteAudioPCMBufferListener = null;
    private ILocalVideoFrameListener localVideoFrameListener = null;

    private RongRTCCapture() {
        // The tag RongCloudRTC becomes this stream's tag, which updateRemoteUserInfo matches when
        // publishing mute changes.
        super(MediaType.VIDEO, "RongCloudRTC");
    }

    public static RongRTCCapture getInstance() {
        if (rongRTCCapture == null) {
            synchronized (RongRTCCapture.class) {
                if (rongRTCCapture == null) {
                    rongRTCCapture = new RongRTCCapture();
                }
            }
        }
        return rongRTCCapture;
    }

    /**
     * Without this call mContext stays null and setEnableSpeakerphone does nothing.
     */
    public void init(Context context) {
        this.mContext = context;
    }

    /**
     * 打开本地设备采集并预览
     */
    public void startCameraCapture(int cameraId, boolean isFrontCamera, RongRTCStartCameraCallback rtcStartCameraCallback) {
        FinLog.i(TAG, "startCameraCapture() cameraId : " + cameraId + " , mirror :" + isFrontCamera);
        RongRTCUtils.cameraId = cameraId;
        // While video is muted, nothing is started and the callback is never called.
        if (!isMuteVideo) {
            RongRTCLocalSourceManager.getInstance().createCaptures(new RongRTCLocalSourceManager.CameraSelection() {
                @Override
                public void onDone(boolean initialCameraIsFront) {
                    // The facing that is recorded, mirrored and reported is the caller's
                    // isFrontCamera, not initialCameraIsFront from the manager.
                    RongRTCCapture.this.isFrontCamera = isFrontCamera;
                    if (rongRTCVideoView != null) {
                        FinLog.i("BUGTAGS", "rtc startCameraCapture mirror :" + isFrontCamera);
                        rongRTCVideoView.setMirror(isFrontCamera);
                    }

                    if (rtcStartCameraCallback != null) {
                        rtcStartCameraCallback.onDone(isFrontCamera);
                    }
                }

                @Override
                public void onError(int rtcErrorCode) {
                    if (rtcStartCameraCallback != null) {
                        rtcStartCameraCallback.onError(rtcErrorCode);
                    }
                }
            });
            // Binds the manager's track right after requesting capture, without waiting for
            // onDone; setRongRTCVideoTrack ignores it if a track is already bound.
            setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
        }
    }

    /**
     * Same flow as switchCamera(handler), but it first records the camera id and reports the
     * caller's isFrontCamera instead of switchedToFront.
     */
    public void switchCamera(int cameraId, boolean isFrontCamera, CameraVideoCapturer.CameraSwitchHandler handler) {
        FinLog.i(TAG, "switchCamera() cameraId : " + cameraId + " , mirror :" + isFrontCamera);
        RongRTCUtils.cameraId = cameraId;
        RongRTCLocalSourceManager.getInstance().switchCameraInternal(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean switchedToFront) {
                FinLog.e(TAG, "onCameraSwitchDone()");
                // Reading the field once keeps the null check and setMirror on the same view, even
                // if release clears the field in between.
                RongRTCVideoView videoView = rongRTCVideoView;
                RongRTCCapture.this.isFrontCamera = isFrontCamera;
                if (videoView != null) {
                    videoView.setMirror(isFrontCamera);
                }
                if (handler != null) {
                    handler.onCameraSwitchDone(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                FinLog.e(TAG, "onCameraSwitchError() errorDescription: " + errorDescription);
                if (handler != null) {
                    handler.onCameraSwitchError(errorDescription);
                }
            }
        });
    }

    public void startCameraCapture() {
        FinLog.i(TAG, "startCameraCapture()");
        if (!isMuteVideo) {
            RongRTCLocalSourceManager.getInstance().createCaptures(new RongRTCLocalSourceManager.CameraSelection() {
                @Override
                public void onDone(boolean initialCameraIsFront) {
                    // This overload trusts the facing reported by the capturer. Having no callback,
                    // it only logs errors.
                    RongRTCCapture.this.isFrontCamera = initialCameraIsFront;
                    if (rongRTCVideoView != null) {
                        rongRTCVideoView.setMirror(initialCameraIsFront);
                    }
                }

                @Override
                public void onError(int rtcErrorCode) {
                    FinLog.e(TAG, "startCameraCapture() failed: " + rtcErrorCode);
                }
            });
            // As in the other overload, the track is bound immediately rather than in onDone.
            setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
        }
    }

    /**
     * 切换摄像头，设置是否镜像
     *
     * @param handler 接受切换结果的回调
     */
    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        RongRTCLocalSourceManager.getInstance().switchCameraInternal(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {
                FinLog.e(TAG, "onCameraSwitchDone()");
                RongRTCVideoView videoView = rongRTCVideoView;
                RongRTCCapture.this.isFrontCamera = isFrontCamera;
                if (videoView != null) {
                    videoView.setMirror(isFrontCamera);
                }
                if (handler != null) {
                    handler.onCameraSwitchDone(isFrontCamera);
                }
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                FinLog.e(TAG, "onCameraSwitchError() errorDescription: " + errorDescription);
                if (handler != null) {
                    handler.onCameraSwitchError(errorDescription);
                }
            }
        });
    }

    /**
     * Switches without a result callback, so errors are only logged.
     */
    public void switchCamera() {
        switchCamera(null);
    }

    /**
     * 设置是否禁用本地视频。
     * 在房间内时同步更新远端的资源状态。
     *
     * @param mute 是否禁用。
     */
    public void muteLocalVideo(boolean mute) {
        // Repeated calls with the same value return early, so the server is updated only on a real
        // change.
        if (mute == isMuteVideo) {
            return;
        }
        FinLog.d(TAG, "muteLocalVideo  isMute =  " + mute);
        // The flag is stored even outside a room, where its only effect is to block later
        // startCameraCapture calls; the manager and server are updated only while in a room.
        isMuteVideo = mute;
        RongRTCRoom room = CenterManager.getInstance().getRongRTCRoom();
        if (CenterManager.getInstance().isInRoom() && room != null) {
            RongRTCLocalSourceManager.getInstance().muteVideo(mute);
            // Unmuting rebinds the manager's track, which takes effect only if no track is bound
            // yet.
            if (!mute) {
                // 取消禁用后重新绑定 videoTrack
                setRongRTCVideoTrack(RongRTCLocalSourceManager.getInstance().getVideoTrack());
            }
            updateRemoteUserInfo(MediaType.VIDEO, getTag(), mute);
            // The signal client is given the room id here whether or not updateRemoteUserInfo
            // actually sent anything.
            RongMediaSignalClient.getInstance().onResolutionChanged(room.getRoomId());
        }
    }

    public void muteMicrophone(boolean isMute) {
        // Compares against the manager's mute state, because this class keeps no microphone mute
        // field of its own.
        if (isMute == RongRTCLocalSourceManager.getInstance().isAudioMute()) {
            return;
        }
        RongRTCLocalSourceManager.getInstance().muteAudio(isMute);
        FinLog.v(TAG, "muteMicrophone  isMute =  " + isMute);
        if (CenterManager.getInstance().isInRoom()) {
            updateRemoteUserInfo(MediaType.AUDIO, getTag(), isMute);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        RongRTCLocalSourceManager.getInstance().setSpeakerMute(mute);
    }

    /**
     * Collects every local stream that has a media URL; a stream matching type and tag gets
     * DISABLED or NORMAL and is also sent as the modified resource. Example: camera video and
     * audio are published, both tagged RongCloudRTC, plus a screen stream with no URL; muting
     * video sends both published streams as the full list, with video DISABLED, and only video as
     * modified. Nothing is sent if no published stream matches.
     */
    private void updateRemoteUserInfo(MediaType type, String tag, boolean isMute) {
        RongRTCLocalUser localUser = CenterManager.getInstance().getLocalUser();
        if (localUser == null) {
            FinLog.e(TAG, "updateRemoteUserInfo.  isMute =  " + isMute);
            return;
        }
        List<RongRTCAVOutputStream> localAvStreams = localUser.getLocalAVStreams();
        if (localAvStreams == null) {
            FinLog.e(TAG, "updateRemoteUserInfo.  localAvStreams =  null .");
            return;
        }

        boolean isNeedUpdate = false;
        MediaResourceInfo publishInfo = null;
        List<MediaResourceInfo> resourceInfos = new ArrayList<>();
        for (RongRTCAVOutputStream stream : localAvStreams) {
            // 只处理已有url的资源
            if (TextUtils.isEmpty(stream.getMediaUrl())) {
                // Unpublished streams are left out of both lists and keep their state.
                continue;
            }
            if (stream.getMediaType().equals(type) && stream.getTag().equals(tag)) {
                isNeedUpdate = true;
                // The state is set on the stream before the server replies, so it stays changed
                // even if modifyResource fails.
                stream.setResourceState(isMute ? ResourceState.DISABLED : ResourceState.NORMAL);
                publishInfo = new MediaResourceInfo(stream);
                resourceInfos.add(publishInfo);
            } else {
                resourceInfos.add(new MediaResourceInfo(stream));
            }
        }
        FinLog.i(TAG, "updateRemoteUserInfo.  needUpdate =  " + isNeedUpdate + " , publishInfo :" + publishInfo);
        if (isNeedUpdate && publishInfo != null) {
            List<MediaResourceInfo> modifyInfo = new ArrayList<>();
            modifyInfo.add(publishInfo);
            RongRTCPubSubClient.getInstance().modifyResource(resourceInfos, modifyInfo, new RongRTCResultCallBack() {
                @Override
                public void onSuccess() {
                    FinLog.d(TAG, "updateRemoteUserInfo setRTCUserData success ");
                    // On success the local user's current stream list is recorded through
                    // changeOldLocalAvStreams; the null check covers a local user that is gone by
                    // the time the reply arrives.
                    if (CenterManager.getInstance().getLocalUser() != null) {
                        // 更新到当前的上行资源
                        CenterManager.getInstance().changeOldLocalAvStreams(CenterManager.getInstance().getLocalUser().getLocalAvStreams());
                    }
                }

                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    FinLog.e(TAG, "updateRemoteUserInfo updateRemoteUserInfo errorCode = " + errorCode.getValue());
                }
            });
        }
    }

    /**
     * 设置扬声器。即语音通信，是否使用扬声器播放
     *
     * @param enabled true: 设置使用扬声器
     */
    public void setEnableSpeakerphone(boolean enabled) {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            FinLog.v(TAG, "setSpeakerphoneOn :" + enabled);
            audioManager.setSpeakerphoneOn(enabled);
        }
    }

    /**
     * 绑定本地视频流。即可在此视图中渲染本地视频
     *
     * @param rongRTCVideoView 渲染视频的视图
     */

    @Override
    public void setRongRTCVideoView(RongRTCVideoView rongRTCVideoView) {
        // A null view is ignored rather than passed to the parent setter.
        if (rongRTCVideoView == null) {
            return;
        }
        super.setRongRTCVideoView(rongRTCVideoView);
        // The mirror is applied to the bound field, so if a view was already bound the parent
        // keeps it, and the newly passed view is neither bound nor mirrored.
        this.rongRTCVideoView.setMirror(this.isFrontCamera);
    }

    private AudioManager getAudioManager() {
        if (mContext == null) {
            return null;
        }
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void stopCameraCapture() {
        RongRTCLocalSourceManager.getInstance().stopCapture();
    }

    public boolean isMuteVideo() {
        return isMuteVideo;
    }

    public boolean isMuteAudio() {
        // Read from the manager, which muteMicrophone and release also update.
        return RongRTCLocalSourceManager.getInstance().isAudioMute();
    }

    /**
     * 判断当前相机是否前置摄像头
     *
     * @return true: 为前置摄像头，false: 为后置摄像头
     */
    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    @Deprecated
    public void setRTCConfig(RongRTCConfig config) {

    }

    /**
     * 释放采集
     */
    @Override
    public void release() {
        FinLog.v(TAG, "release()");
        // After the parent release, the video mute flag and the microphone mute are reset, so the
        // singleton starts unmuted on its next use.
        super.release();
        isMuteVideo = false;
        RongRTCLocalSourceManager.getInstance().muteAudio(false);
    }

    /**
     * 设置本地音频监听
     * 可用于获取本地PCM数据
     */

    public void setLocalAudioPCMBufferListener(ILocalAudioPCMBufferListener listener) {
        // A repeat of the same instance returns early; passing null clears the listener.
        if (localAudioPCMBufferListener == listener) return;
        localAudioPCMBufferListener = listener;
    }

    public ILocalAudioPCMBufferListener getLocalAudioPCMBufferListener() {
        return localAudioPCMBufferListener;
    }

    public void setRemoteAudioPCMBufferListener(IRemoteAudioPCMBufferListener listener) {
        if (remoteAudioPCMBufferListener == listener) return;
        remoteAudioPCMBufferListener = listener;
    }

    public IRemoteAudioPCMBufferListener getRemoteAudioPCMBufferListener() {
        return remoteAudioPCMBufferListener;
    }

    /**
     * 设置本地视频采集数据监听
     *
     * @param isTexture true : 回调的格式是纹理
     *                  false: 回调的格式是原始二进制数据
     */
    public void setLocalVideoFrameListener(boolean isTexture, ILocalVideoFrameListener listener) {
        FinLog.d(TAG, "setLocalVideoFrameListener isTexture :" + isTexture);
        try {
            // The texture flag goes to the local config before the identity check, so calling
            // again with the same listener still switches format; a failure anywhere in this
            // config chain is printed and the listener is still stored.
            CenterManager.getInstance().getCenterConfig().getLocalConfig().enableVideoTextureEnable(isTexture);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (localVideoFrameListener == listener) return;
        localVideoFrameListener = listener;
    }

    public ILocalVideoFrameListener getLocalVideoFrameListener() {
        return localVideoFrameListener;
    }


}
