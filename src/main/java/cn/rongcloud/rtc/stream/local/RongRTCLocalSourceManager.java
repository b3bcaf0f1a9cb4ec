/*
 * Owns one shared local media pipeline: a peer connection factory built from configuration, the
 * camera capturer, and the local audio, main video, reduced-size "tiny" video and per-tag custom
 * video tracks and streams. init stores the context and config, pushes device settings, builds the
 * audio constraints and then builds the factory. Tracks and streams are created lazily by their
 * getters and cached in fields until release clears them. Camera frames go through a
 * ManualVideoCapture that feeds the main video source and, once attached, the tiny source.
 * Microphone buffers pass through a mute and processing hook before reaching registered buffer
 * listeners, which audio recording relies on. release drops sources, tracks and the audio device
 * module, while unInit disposes the factory on its own.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.text.TextUtils;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.DefaultVideoDecoderFactory;
import cn.rongcloud.rtc.core.DefaultVideoEncoderFactory;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.SoftwareVideoDecoderFactory;
import cn.rongcloud.rtc.core.SoftwareVideoEncoderFactory;
import cn.rongcloud.rtc.core.SurfaceTextureHelper;
import cn.rongcloud.rtc.core.VideoDecoderFactory;
import cn.rongcloud.rtc.core.VideoEncoderFactory;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.events.IRemoteAudioPCMBufferListener;
import cn.rongcloud.rtc.events.RTCAudioFrame;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a singleton through getInstance, so every caller shares the same factory, capturer,
 * tracks and mute state held in the fields below.
 */
public class RongRTCLocalSourceManager {
    private static final String TAG = RongRTCLocalSourceManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so getInstance never returns null; the instance still
     * needs init before most methods can work.
     */
    private static RongRTCLocalSourceManager instance = new RongRTCLocalSourceManager();

    /**
     * Scratch copy of the current microphone buffer handed to the local PCM listener. It is reused
     * across audio callbacks and reallocated only when bufferSize changes, so its contents are
     * overwritten on every callback.
     */
    private byte[] localFrame;
    protected CameraVideoCapturer videoCapturer;
    private VideoSource videoSource;
    protected VideoTrack videoTrack;
    protected AudioSource audioSource;
    protected AudioTrack audioTrack;
    /**
     * Built by createMediaConstraints during init and read only when getAudioTrack first creates
     * the audio source, so later changes to it do not affect an existing track.
     */
    private MediaConstraints audioConstraints;
    /**
     * Null until init runs; most methods dereference it, so they must not be called before init.
     */
    protected RongCenterConfig rongRTCConfig;
    private PeerConnectionFactory factory;
    private Context mContext;
    /**
     * Set to true only when the factory build runs to its last step, and reset to false when any
     * step throws.
     */
    boolean isRTConnectionFactoryInited = false;
    private String userID;
    private MediaStream mediaStream;
    private MediaStream tinyMediaStream;
    /**
     * The three custom maps are keyed by the stream tag and are filled together by
     * getCustomMediaStream and getCustomVideoTrack and emptied together by releaseMediaStream and
     * release.
     */
    private HashMap<String, MediaStream> customStreams = new HashMap<>();
    private HashMap<String, VideoTrack> customVideoTracks = new HashMap<>();
    private HashMap<String, VideoSource> customVideoSources = new HashMap<>();
    private VideoTrack tinyVideoTrack;
    private VideoSource tinyVideoSource;
    /**
     * Suffix appended to the tiny stream id and the tiny video track id to tell them apart from
     * the main ones.
     */
    public static final String TINY = "_tiny";
    private SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Copied from the texture setting while the factory is built; here it is only written to the
     * createCaptures log.
     */
    boolean isCaptureToTextureAvailable = true;
    /**
     * Created in getVideoTrack as the observer the camera capturer delivers frames to;
     * getTinyVideoTrack attaches the tiny source to it, and startCapture starts it alongside the
     * camera.
     */
    protected ManualVideoCapture manualVideoCapture;

    public static RongRTCLocalSourceManager getInstance() {
        return instance;
    }

    /**
     * Order matters: the config must be stored before initLocalSource, which reads it. Factory
     * creation returns early while a factory exists, so calling init again replaces the config and
     * constraints but keeps the first factory and audio device module.
     */
    public void init(Context context, RongCenterConfig config) {
        mContext = context;
        rongRTCConfig = config;
        initLocalSource();
        createRongRTCConnectionFactory(mContext);
    }

    /**
     * Listeners get the microphone ByteBuffer after the mute and local-processing steps in the
     * record callback, so they see silence while muted and the processed bytes otherwise.
     */
    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        audioBufferListeners.add(listener);
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        audioBufferListeners.remove(listener);
    }

    /**
     * Empties the listener list in one step; any recording listener registered through
     * startAudioRecording is dropped along with the others.
     */
    private void clearAudioBufferListeners() {
        audioBufferListeners.clear();
    }

    /**
     * Pushes config values to DevicesUtils and builds the audio constraints; both read
     * rongRTCConfig, so it runs after init has stored it.
     */
    private void initLocalSource() {
        updateRTCDevice();
        createMediaConstraints();
    }

    /**
     * Capture-side and device-module objects created together with the factory; the module is
     * released in release, while the record object is kept.
     */
    private RongAudioRecord rongAudioRecord;
    private AudioDeviceModule audioDeviceModule;

    /**
     * Builds the factory only when none exists yet. Any exception is caught and logged, and
     * because factory is assigned only at the last step it stays null on failure, so the lazy
     * getters then return null rather than creating tracks.
     */
    private void createRongRTCConnectionFactory(Context context) {
        try {
            FinLog.v(TAG, "createRongRTCConnectionFactory");
            if (null != this.factory) {
                FinLog.v(TAG, "factory is not null!  " + this.factory);
                return;
            }
            FinLog.d(TAG, "rtcConfig - " + rongRTCConfig.toString());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // Network monitoring is switched off and encryption left on for every connection made
            // by this factory.
            options.disableNetworkMonitor = true;
            options.disableEncryption = false;
            // The global initialization has to run before PeerConnectionFactory.builder is used;
            // it also sets the field-trial string and enables the internal tracer.
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .setFieldTrials("WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03-Advertised/Enabled/")
                            .setEnableInternalTracer(true)
                            .createInitializationOptions());

            // The shared EGL context is fetched only when texture mode is enabled; otherwise the
            // hardware codec factories below receive null.
            EglBase.Context baseContext = null;
            if (rongRTCConfig.isTextureEnable()) {
                baseContext = RongRTCVideoViewManager.getInstance().getBaseContext();
            }
            isCaptureToTextureAvailable = rongRTCConfig.isTextureEnable();
            VideoEncoderFactory encoderFactory;
            FinLog.v(TAG, "videoConfig: isHardWareEncode " + rongRTCConfig.isHardWareEncode());
            // Hardware encoding off selects the software encoder factory; on, the default factory
            // gets the EGL context and the config's high-profile flag.
            if (!rongRTCConfig.isHardWareEncode()) {
                FinLog.e(TAG, "No use HW encoder !");
                encoderFactory = new SoftwareVideoEncoderFactory();
            } else {
                encoderFactory = new DefaultVideoEncoderFactory(baseContext, true, rongRTCConfig.isHighProfile());
            }
            FinLog.v(TAG, "videoConfig: isHardWareDecode " + rongRTCConfig.isHardWareDecode());
            VideoDecoderFactory decoderFactory;
            if (!rongRTCConfig.isHardWareDecode()) {
                FinLog.e(TAG, "No use HW decoder !");
                decoderFactory = new SoftwareVideoDecoderFactory();
            } else {
                decoderFactory = new DefaultVideoDecoderFactory(baseContext);
            }
            // The record hook runs for every captured microphone buffer before the device module
            // passes it on, so changes made to byteBuffer here decide what is sent.
            rongAudioRecord = new RongAudioRecord();
            rongAudioRecord.setOnAudioBufferAvailableListener(new OnAudioBufferAvailableListener() {
                // Reusable zero-filled buffer for mute; a new array starts as zeros, so it is only
                // reallocated when bufferSize changes.
                byte[] emptyData;

                @Override
                public void onAudioBuffer(ByteBuffer byteBuffer, int bufferSize, int sampleRate, int channel, int audioFormat) {
                    // While muted the buffer is cleared and overwritten with bufferSize zero
                    // bytes, so both the outgoing audio and every listener below get silence.
                    if (isAudioMute) {
                        if (emptyData == null || emptyData.length != bufferSize) {
                            emptyData = new byte[bufferSize];
                        }
                        byteBuffer.clear();
                        byteBuffer.put(emptyData);
                    }


                    // Local processing runs only when not muted and a local PCM listener is
                    // registered on RongRTCCapture.
                    if (!isAudioMute && RongRTCCapture.getInstance().getLocalAudioPCMBufferListener() != null) {
                        if (localFrame == null || localFrame.length != bufferSize) {
                            localFrame = new byte[bufferSize];
                        }
                        // rewind resets the position to 0 so the copy always starts at the first
                        // sample and takes exactly bufferSize bytes.
                        byteBuffer.rewind();
                        byteBuffer.get(localFrame, 0, localFrame.length);

                        // One frame object is reused for every callback and carries the shared
                        // localFrame array, so a listener that keeps the frame after returning
                        // sees its bytes replaced by the next buffer.
                        if (rtcAudioFrame == null) {
                            rtcAudioFrame = new RTCAudioFrame();
                        }
                        rtcAudioFrame.setBytes(localFrame);
                        rtcAudioFrame.setLength(localFrame.length);
                        rtcAudioFrame.setChannels(channel);
                        rtcAudioFrame.setSampleRate(sampleRate);
                        rtcAudioFrame.setAudioFormat(audioFormat);
                        byte[] processed = null;
                        if (RongRTCCapture.getInstance().getLocalAudioPCMBufferListener() != null) {
                            processed = RongRTCCapture.getInstance().getLocalAudioPCMBufferListener().onLocalBuffer(rtcAudioFrame);
                        }

                        // Returned bytes replace the buffer only when their length equals the
                        // buffer capacity; for a 960-byte buffer a 960-byte result is written
                        // back, while a 480-byte result is logged and the original audio is kept.
                        if (processed != null) {
                            if (processed.length == byteBuffer.capacity()) {
                                byteBuffer.clear();
                                byteBuffer.put(processed);
                            } else {
                                FinLog.e(TAG, "Error:The processed data is not the same length as the original data.");
                            }
                        }

                    }
                    // Every registered listener sees the buffer as left by the steps above. After
                    // a write its position sits at the end, so listeners such as the recorder have
                    // to rewind a duplicate before reading.
                    for (OnAudioBufferAvailableListener listener : audioBufferListeners) {
                        listener.onAudioBuffer(byteBuffer, bufferSize, sampleRate, channel, audioFormat);
                    }
                }
            });
            // The playback hook lets the remote PCM listener inspect and replace audio that the
            // device module is about to play.
            RongAudioTrack rongAudioTrack = new RongAudioTrack();
            rongAudioTrack.setOnAudioBufferAvailableListener(new OnAudioBufferAvailableListener() {
                byte[] remoteFrame;
                RTCAudioFrame remoteAudioFrame;

                @Override
                public void onAudioBuffer(ByteBuffer byteBuffer, int bufferSize, int sampleRate, int channel, int audioFormat) {
                    // The listener is read again on every callback so it can be set or cleared at
                    // any time; with none set the buffer is left untouched.
                    IRemoteAudioPCMBufferListener remoteListener = RongRTCCapture.getInstance().getRemoteAudioPCMBufferListener();
                    if (remoteListener == null) {
                        return;
                    }
                    // Reused per callback and reallocated only when bufferSize changes, like the
                    // local frame.
                    if (remoteFrame == null || remoteFrame.length != bufferSize) {
                        remoteFrame = new byte[bufferSize];
                    }
                    byteBuffer.rewind();
                    byteBuffer.get(remoteFrame, 0, remoteFrame.length);

                    if (remoteAudioFrame == null) {
                        remoteAudioFrame = new RTCAudioFrame();
                    }
                    remoteAudioFrame.setBytes(remoteFrame);
                    remoteAudioFrame.setLength(remoteFrame.length);
                    remoteAudioFrame.setChannels(channel);
                    remoteAudioFrame.setSampleRate(sampleRate);
                    remoteAudioFrame.setAudioFormat(audioFormat);
                    byte[] processed = remoteListener.onRemoteBuffer(remoteAudioFrame);
                    // Same rule as on the capture side: only a result whose length equals the
                    // buffer capacity replaces the played audio; any other length is logged and
                    // ignored.
                    if (processed != null) {
                        if (processed.length == byteBuffer.capacity()) {
                            byteBuffer.clear();
                            byteBuffer.put(processed);
                        } else {
                            FinLog.e(TAG, "Error:The processed data is not the same length as the original data.");
                        }
                    }
                }
            });
            FinLog.v(TAG, "audioConfig: audioSource " + rongRTCConfig.getAudioSource()
                    + " sampleRate " + rongRTCConfig.getAudioSampleRate() + " is stereo = " + rongRTCConfig.isStereo());
            // The device module takes the audio source, sample rate and stereo flag from config,
            // with stereo applied to both input and output, and wraps the record and track objects
            // so the two hooks above run.
            audioDeviceModule = CustomAudioDeviceModule.builder(context)
                    .setAudioSource(rongRTCConfig.getAudioSource())
                    .setSampleRate(rongRTCConfig.getAudioSampleRate())
                    .setUseStereoInput(rongRTCConfig.isStereo())
                    .setUseStereoOutput(rongRTCConfig.isStereo())
                    .createAudioDeviceModule(rongAudioRecord, rongAudioTrack);

            // The factory combines the options, codec factories and audio device module; assigning
            // it last means a failure anywhere earlier leaves factory null.
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoDecoderFactory(decoderFactory)
                    .setVideoEncoderFactory(encoderFactory)
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
            isRTConnectionFactoryInited = true;
        } catch (Exception exception) {
            // Marks the factory as unavailable after any failure; the exception message is only
            // logged, never rethrown.
            isRTConnectionFactoryInited = false;
            FinLog.e(TAG, exception.getMessage());
        }
    }

    /**
     * When both a capturer and a ManualVideoCapture already exist this only restarts capture.
     * Otherwise it picks a camera through Camera1Enumerator, builds the main and tiny tracks and
     * starts capturing. Any exception, including the one thrown when no camera can be opened, is
     * logged and reported as onError(-1).
     */
    public void createCaptures(final CameraSelection cameraSelection) {
        if (null != videoCapturer && manualVideoCapture != null) {
            startCapture();
            return;
        }
        try {
            FinLog.i(TAG, "videoConfig: "
                    + "isCaptureToTextureAvailable :" + isCaptureToTextureAvailable
                    + " ,  isTexture :" + rongRTCConfig.isTextureEnable());
            CameraEnumerator enumerator = new Camera1Enumerator(rongRTCConfig.isTextureEnable());
            createCameraCapture(enumerator, cameraSelection);

            // A null capturer here means the configured-device path in createCameraCapture already
            // returned and reported the failure.
            if (videoCapturer == null) {
                FinLog.e(TAG, "videoCapture is null");
                return;
            }

            // Order matters: getVideoTrack creates manualVideoCapture, getTinyVideoTrack needs it
            // to attach the tiny source, and startCapture starts it.
            getVideoTrack();
            getTinyVideoTrack();
            startCapture();

        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
            if (cameraSelection != null) {
                cameraSelection.onError(-1);
            }
        }
    }

    /**
     * Set from the enumerator on each createCameraCapture call; switchCameraInternal switches only
     * when it is at least 2.
     */
    private int numberOfCameras;

    /**
     * Selection order: a configured device name wins outright; otherwise the first front-facing
     * camera that yields a capturer, then the first other camera. Callbacks report onDone(true)
     * for the configured and front-facing paths and onDone(false) for the fallback.
     */
    private void createCameraCapture(CameraEnumerator enumerator, CameraSelection cameraSelection) {
        final String[] deviceNames = enumerator.getDeviceNames();

        numberOfCameras = deviceNames.length;
        FinLog.v(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);

        // A configured device name takes precedence over the facing-based lookup
        String configuredDeviceName = RongRTCUtils.getDeviceName();
        if (!TextUtils.isEmpty(configuredDeviceName)) {
            // The "Unknown" name is treated as a failure: onError(-1) is reported and no capturer
            // is created.
            if (configuredDeviceName.equals("Unknown")) {
                if (cameraSelection != null) {
                    cameraSelection.onError(-1);
                }
                return;
            }
            // Names must match exactly. If the matching device returns a null capturer the loop
            // continues, and without any success it ends in onError(-1) without trying the
            // facing-based search.
            for (String deviceName : deviceNames) {
                if (deviceName.equals(configuredDeviceName)) {
                    FinLog.v(TAG, "Creating camera capturer. deviceName : " + deviceName);
                    videoCapturer = enumerator.createCapturer(deviceName, null);

                    if (videoCapturer != null) {
                        if (cameraSelection != null) {
                            cameraSelection.onDone(true);
                        }
                        return;
                    }
                }
            }
            if (cameraSelection != null) {
                cameraSelection.onError(-1);
            }
            return;
        }

        // The front-facing search stops at the first camera that yields a capturer and reports
        // onDone(true).
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                FinLog.v(TAG, "Creating front facing camera capturer. deviceName : " + deviceName);
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (cameraSelection != null) {
                        cameraSelection.onDone(true);
                    }
                    return;
                }
            }
        }
        // Front facing camera not found, try something else
        FinLog.v(TAG, "Looking for other cameras.");
        // Fallback search over cameras that are not front-facing, reporting onDone(false) on
        // success.
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                FinLog.v(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (cameraSelection != null) {
                        cameraSelection.onDone(false);
                    }
                    return;
                }
            }
        }

        // Reached when no device yields a capturer, including when there are zero devices;
        // createCaptures catches this and reports onError(-1).
        throw new RuntimeException("No camera found for this device!");
    }

    /**
     * Does nothing, and does not call the handler, when fewer than two cameras were found or no
     * capturer exists.
     */
    public void switchCameraInternal(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (numberOfCameras >= 2 && null != videoCapturer) {
            FinLog.v(TAG, "Switch camera");
            videoCapturer.switchCamera(handler);
        }
    }

    /**
     * Passes the configured height as the first size argument and the width as the second, the
     * same order used by adaptOutputFormat and the "heightXwidth" resolution strings. Any
     * exception during start is logged and not rethrown.
     */
    public void startCapture() {
        if (null == videoCapturer) {
            return;
        }
        try {
            videoCapturer.startCapture(rongRTCConfig.getVideoHeight(), rongRTCConfig.getVideoWidth(),
                    rongRTCConfig.getVideoFPS(), rongRTCConfig.getCameraDisplayOrientation(), rongRTCConfig.getFrameOrientation());
            manualVideoCapture.startCapture();
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Each capturer is null-checked separately, so this is harmless before createCaptures and
     * after release; errors are logged only.
     */
    public void stopCapture() {
        try {
            if (null != videoCapturer) {
                videoCapturer.stopCapture();
            }

            if (manualVideoCapture != null) {
                manualVideoCapture.stopCapture();
            }
        } catch (Exception e) {
            FinLog.e(TAG, e.getMessage());
        }
    }

    /**
     * Read on the audio thread by the record hook; release resets it to false. It does not touch
     * the audio track, whose enabled state setAudioEnabled controls separately.
     */
    private boolean isAudioMute = false;

    /**
     * Mute keeps the microphone running; the record hook writes zeros into each buffer while the
     * flag is set.
     */
    public void muteAudio(boolean isMute) {
        isAudioMute = isMute;
    }

    /**
     * Video mute stops or restarts the camera. The zero resolution reported while muted comes from
     * RongRTCCapture.isMuteVideo, not from this call.
     */
    public void muteVideo(boolean isMute) {
        if (isMute) {
            stopCapture();
        } else {
            startCapture();
        }
    }


    /**
     * No effect before the factory is built or after release has released the device module.
     */
    public void setSpeakerMute(boolean isMute) {
        if (audioDeviceModule != null) {
            audioDeviceModule.setSpeakerMute(isMute);
        }
    }

    /**
     * Toggles the existing audio track only; before getAudioTrack has created one this does
     * nothing.
     */
    public void setAudioEnabled(boolean enable) {
        if (audioTrack != null) {
            audioTrack.setEnabled(enable);
        }
    }

    public void switchSpeaker(boolean openSpeaker) {

    }

    /**
     * recordListener is non-null exactly while a recording is active and blocks a second start;
     * recordStream is the file it writes to.
     */
    private OnAudioBufferAvailableListener recordListener;
    private FileOutputStream recordStream;

    /**
     * Writes the captured audio (16-bit PCM as the audio device delivers it) to {@code filePath}.
     */
    public int startAudioRecording(String filePath) {
        // Returns -1 when no factory exists, since no device callbacks would arrive, or when a
        // recording is already running; 0 means the listener is registered.
        if (factory == null || recordListener != null) {
            return -1;
        }
        try {
            recordStream = new FileOutputStream(filePath);
        } catch (IOException e) {
            FinLog.e(TAG, "startAudioRecording " + e.getMessage());
            return -1;
        }
        // The listener keeps its own reference to the stream, so it does not depend on the
        // recordStream field.
        final FileOutputStream out = recordStream;
        recordListener = new OnAudioBufferAvailableListener() {
            byte[] pcm;

            @Override
            public void onAudioBuffer(ByteBuffer byteBuffer, int bufferSize, int sampleRate, int channel, int audioFormat) {
                if (pcm == null || pcm.length != bufferSize) {
                    pcm = new byte[bufferSize];
                }
                // A duplicate shares the bytes but has its own position and limit, so rewinding
                // and reading it leaves the original buffer's position untouched for the other
                // listeners and the device module.
                ByteBuffer data = byteBuffer.duplicate();
                data.rewind();
                data.get(pcm);
                try {
                    // A failed write is logged and the recording continues with the next buffer.
                    out.write(pcm);
                } catch (IOException e) {
                    FinLog.e(TAG, "audio recording " + e.getMessage());
                }
            }
        };
        registerAudioBufferListener(recordListener);
        return 0;
    }

    /**
     * Returns -1 when no recording is active or closing the file fails. The listener is removed
     * and the field cleared before closing, so a failed close still ends the recording state.
     */
    public int stopAudioRecording() {
        if (recordListener == null) {
            return -1;
        }
        unregisterAudioBufferListener(recordListener);
        recordListener = null;
        try {
            recordStream.close();
        } catch (IOException e) {
            FinLog.e(TAG, "stopAudioRecording " + e.getMessage());
            return -1;
        }
        return 0;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Rebuilds the constraint set from scratch on each call. Every entry is mandatory and holds a
     * boolean or number converted to a string.
     */
    protected void createMediaConstraints() {
        audioConstraints = new MediaConstraints();
        // highPassFilter
        FinLog.v(TAG, "audioConfig: highPassFilter: isOn = " + rongRTCConfig.isHighPass());
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(rongRTCConfig.isHighPass())));

        // Echo cancellation
        FinLog.v(TAG, "audioConfig: echo cancel: mode " + rongRTCConfig.getEchoCancel().name() + " filter " + rongRTCConfig.isEchoCancelFilterEnable());
        // The echo mode picks at most one canceller: AEC_MODE1 sets the first key to "true" and
        // the second to "false", AEC_MODE2 the reverse, and any other mode sets both to "false".
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, String.valueOf(rongRTCConfig.getEchoCancel() == RongRTCConfig.AECMode.AEC_MODE1)));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, String.valueOf(rongRTCConfig.getEchoCancel() == RongRTCConfig.AECMode.AEC_MODE2)));
        audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair(AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, String.valueOf(rongRTCConfig.isEchoCancelFilterEnable())));


        FinLog.v(TAG, "audioConfig: noise suppression: mode " + rongRTCConfig.getNoiseSuppression().getValue()
                + " level " + rongRTCConfig.getNoiseSuppressionLevel().getValue());
        // 键盘噪音检测, 关闭
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_TYPING_DETECTION, String.valueOf(false)));
        // 残余回声检测, 关闭
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_RESIDUAL_ECHO_DETECTOR, String.valueOf(false)));
        // The noise mode picks both suppressors: MODE0 neither, MODE1 only the second, MODE2 only
        // the first, MODE3 both. The level key is added only in MODE2 and MODE3, and an unlisted
        // mode adds none of these keys.
        switch (rongRTCConfig.getNoiseSuppression()) {
            case NS_MODE0:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, String.valueOf(false)));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, String.valueOf(false)));
                break;
            case NS_MODE1:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, String.valueOf(false)));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, String.valueOf(true)));
                break;
            case NS_MODE2:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, String.valueOf(true)));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, String.valueOf(false)));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(rongRTCConfig.getNoiseSuppressionLevel().getValue())));
                break;
            case NS_MODE3:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, String.valueOf(true)));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, String.valueOf(true)));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(rongRTCConfig.getNoiseSuppressionLevel().getValue())));
                break;
            default:
                break;
        }

        // 自动增益
        FinLog.v(TAG, "audioConfig: agc: isOn " + rongRTCConfig.isAGCControl());
        // The config flag controls only the first gain-control key; the second is always "false".
        // The limiter, target and compression values are added regardless of the flag.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(rongRTCConfig.isAGCControl())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_AGC, String.valueOf(false)));
        FinLog.v(TAG, "audioConfig: agc config: targetDBOV "
                + rongRTCConfig.getAGCTargetdbov() + " compressionLevel " + rongRTCConfig.getAGCCompression());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_LIMITER, String.valueOf(true)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_TARGET_DBOV, String.valueOf(rongRTCConfig.getAGCTargetdbov())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN, String.valueOf(rongRTCConfig.getAGCCompression())));

        // 麦克风前置放大
        FinLog.v(TAG, "audioConfig: agc config: MIC PreAmplifier isOn "
                + rongRTCConfig.isPreAmplifier() + " MIC level " + rongRTCConfig.getPreAmplifierLevel());
        // Pre-amplifier on/off and its level are passed straight from config.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER, String.valueOf(rongRTCConfig.isPreAmplifier())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER_LEVEL, String.valueOf(rongRTCConfig.getPreAmplifierLevel())));

        // Fixed jitter-buffer settings: at most 200 packets, fast acceleration on, 0 ms minimum
        // delay and retransmission handling on.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_MAX_PACKETS, String.valueOf(200)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_FAST_ACCELERATE, String.valueOf(true)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_MIN_DELAY_MS, String.valueOf(0)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING, String.valueOf(true)));
    }

    /**
     * Key names used in the audio constraints that factory.createAudioSource receives through
     * getAudioTrack.
     */
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_RESIDUAL_ECHO_DETECTOR = "residualEchoDetector";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_TYPING_DETECTION = "googTypingNoiseDetection";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_EXPERIMENTAL_AGC = "googAutoGainControl2";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_EXPERIMENTAL_NS = "googNoiseSuppression2";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL = "googNoiseSuppressionLevel";
    private static final String AUDIO_STEREO_SWAPPING = "googAudioMirroring";
    private static final String AUDIO_PRE_AMPLIFIER = "preAmplifier";
    private static final String AUDIO_PRE_AMPLIFIER_LEVEL = "fixedGainFactor";
    private static final String AUDIO_AGC_TX_AGC_TARGET_DBOV = "txAgcTargetDbov";
    private static final String AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN = "txAgcDigitaCompressionGain";
    private static final String AUDIO_AGC_TX_AGC_LIMITER = "txAgcLimiter";
    private static final String AUDIO_JITTER_BUFFER_MAX_PACKETS = "jitterBufferMaxPackets";
    private static final String AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "jitterBufferFastAccelerate";
    private static final String AUDIO_JITTER_BUFFER_MIN_DELAY_MS = "jitterBufferMinDelayMs";
    private static final String AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING = "jitterBufferEnableRtxHandling";

    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    /**
     * Creates the main stream once, using the current user id plus a fixed suffix as its id, and
     * stores that id for getResolutionInfo. Tracks are not added here, and null is returned while
     * there is no factory.
     */
    public MediaStream getMediaStream() {
        FinLog.v(TAG, "getMediaStream()");
        if (mediaStream == null) {
            if (null != factory) {
                videoStreamId = getUserID() + "_" + "RongCloudRTC";
                FinLog.v(TAG, "getMediaStream() streamId: " + videoStreamId);
                mediaStream = factory.createLocalMediaStream(videoStreamId);
            }
        }
        return mediaStream;
    }

    /**
     * Needs the tiny track, which needs the camera pipeline, so this returns null until
     * createCaptures has succeeded; once created, the stream already contains that track.
     */
    public MediaStream getTinyMediaStream() {
        if (tinyMediaStream == null) {
            if (null != factory) {
                VideoTrack track = getTinyVideoTrack();
                if (track != null) {
                    tinyVideoStreamId = getUserID() + "_" + "RongCloudRTC" + TINY;
                    FinLog.v(TAG, "getTinyMediaStream() tinyStreamId: " + tinyVideoStreamId);
                    tinyMediaStream = factory.createLocalMediaStream(tinyVideoStreamId);
                    tinyMediaStream.addTrack(track);
                }
            }
        }
        return tinyMediaStream;
    }

    /**
     * Looks up a cached stream by tag first. A new one takes the id "userId_tag" and holds the
     * tag's custom video track; when there is no factory, null is returned and nothing is cached.
     */
    public MediaStream getCustomMediaStream(RongRTCAVOutputStream stream) {
        FinLog.v(TAG, "getCustomMediaStream()");
        MediaStream customMediaStream = customStreams.get(stream.getTag());
        if (customMediaStream != null) {
            return customMediaStream;
        }
        if (null != factory) {
            String streamId = getUserID() + "_" + stream.getTag();
            FinLog.v(TAG, "getCustomMediaStream() streamId: " + streamId);
            customMediaStream = factory.createLocalMediaStream(streamId);
            customMediaStream.addTrack(getCustomVideoTrack(stream));
            customStreams.put(stream.getTag(), customMediaStream);
        }
        return customMediaStream;
    }

    /**
     * Reads the user id from CenterManager on every call, so each id uses whoever is the current
     * user at the moment the stream or track is created.
     */
    private String getUserID() {
        userID = CenterManager.getInstance().getUserId();
        return userID;
    }

    /**
     * Creates the audio source from the constraints built during init and an enabled track on
     * first call; it stays null while there is no factory.
     */
    public AudioTrack getAudioTrack() {
        FinLog.v(TAG, "Create audio track " + getUserID());
        if (audioTrack == null) {
            if (null != factory) {
                audioSource = factory.createAudioSource(audioConstraints);
                audioTrack = factory.createAudioTrack(getUserID() + "_" + "RongCloudRTC" + "_audio", audioSource);
                audioTrack.setEnabled(true);
            }
        }
        return audioTrack;
    }

    /**
     * Needs both a factory and a capturer. It creates the capture thread's texture helper, the
     * main source and a ManualVideoCapture wrapping the source's observer, and points the capturer
     * at that wrapper. It then records the resolution as "heightXwidth", so height 640 and width
     * 480 give "640X480".
     */
    public VideoTrack getVideoTrack() {
        if (videoTrack == null) {
            if (null != factory && null != videoCapturer) {
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread",
                        RongRTCVideoViewManager.getInstance().getBaseContext());

                videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                manualVideoCapture = new ManualVideoCapture(videoSource.getCapturerObserver());
                videoCapturer.initialize(surfaceTextureHelper, mContext, manualVideoCapture);
                videoResolution = rongRTCConfig.getVideoHeight() + "X" + rongRTCConfig.getVideoWidth();
                videoSource.adaptOutputFormat(rongRTCConfig.getVideoHeight(),
                        rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoFPS());

                videoTrack = this.factory.createVideoTrack(getUserID() + "_" + "RongCloudRTC" + "_video", videoSource);
            }
        }
        return videoTrack;
    }


    /**
     * Single local-side frame object reused by the record hook and created on its first use.
     */
    private RTCAudioFrame rtcAudioFrame = null;

    /**
     * Copy-on-write list, so listeners can be added or removed while the audio thread is iterating
     * over it.
     */
    private List<OnAudioBufferAvailableListener> audioBufferListeners = new CopyOnWriteArrayList<>();

    /**
     * Dereferences the factory without a check, so it requires a built factory. The stream
     * supplies a SenderVideoCapture bound to a new non-screencast source; if it supplies none,
     * null is returned and nothing is cached. The sender is marked started before the track
     * exists, and the profile's size and frame rate shape the output when a profile is set.
     */
    public VideoTrack getCustomVideoTrack(RongRTCAVOutputStream stream) {
        VideoTrack customVideoTrack = customVideoTracks.get(stream.getTag());
        if (customVideoTrack != null) {
            return customVideoTrack;
        }
        VideoSource customVideoSource = factory.createVideoSource(false);
        SenderVideoCapture senderVideoCapture = stream.getSenderVideoCapture(customVideoSource.getCapturerObserver());
        if (senderVideoCapture == null) {
            FinLog.v(TAG, "getCustomMediaStream() senderVideoCapture: " + senderVideoCapture);
            return null;
        }
        senderVideoCapture.onCapturerStarted(true);
        if (stream.getVideoProfile() != null) {
            customVideoSource.adaptOutputFormat(stream.getVideoProfile().getVideoWidth(), stream.getVideoProfile().getVideoHeight(), stream.getVideoProfile().getVideoFps());
        }
        String id = getUserID() + "_" + stream.getTag() + "_video";
        customVideoTrack = factory.createVideoTrack(id, customVideoSource);
        customVideoSources.put(stream.getTag(), customVideoSource);
        customVideoTracks.put(stream.getTag(), customVideoTrack);
        stream.setRongRTCVideoTrack(customVideoTrack);
        FinLog.v(TAG, "getCustomMediaStream() videoTrack: " + customVideoTrack);
        return customVideoTrack;
    }

    /**
     * Removes all three entries for the tag but disposes only the video source; the track and
     * stream are just dropped from the maps.
     */
    public void releaseMediaStream(RongRTCAVOutputStream stream) {
        customVideoTracks.remove(stream.getTag());
        customStreams.remove(stream.getTag());
        VideoSource source = customVideoSources.remove(stream.getTag());
        if (source != null) {
            source.dispose();
        }
    }

    /**
     * Needs the factory, the capturer and the ManualVideoCapture, so it only succeeds after
     * getVideoTrack. Frames reach the tiny source through the tiny observer set on the
     * ManualVideoCapture, and the tiny size comes from configTinyVideoResolution.
     */
    public VideoTrack getTinyVideoTrack() {
        if (tinyVideoTrack == null) {
            if (null != factory && manualVideoCapture != null && videoCapturer != null) {
                tinyVideoSource = this.factory.createVideoSource
                        (videoCapturer.isScreencast());
                manualVideoCapture.setTinyCaptureObserver(tinyVideoSource.getCapturerObserver());
                int[] tinySize = configTinyVideoResolution();
                tinyVideoResolution = tinySize[0] + "X" + tinySize[1];
                tinyVideoSource.adaptOutputFormat(tinySize[0]
                        , tinySize[1]
                        , rongRTCConfig.getVideoFPS());
                tinyVideoTrack = this.factory.createVideoTrack(getUserID() + "_" + "RongCloudRTC" + TINY + "_video", tinyVideoSource);
            }
        }
        return tinyVideoTrack;
    }

    /**
     * 设置小流宽高
     */
    private int[] configTinyVideoResolution() {
        // Scales the shorter side to 132 and the longer side by the same ratio. With width 480 and
        // height 640 the scale is 132/480 = 0.275, and 0.275 × 640 = 176, giving {132, 176}. If
        // either side is below 132 the configured width and height are returned unchanged.
        int min = 132;
        if (rongRTCConfig.getVideoWidth() < min
                || rongRTCConfig.getVideoHeight() < min) {
            return new int[]{rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoHeight()};
        }
        double scale = RongRTCUtils.div((double) min,
                Math.min(rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoHeight()));
        double otherSide = Math.max(rongRTCConfig.getVideoWidth(), rongRTCConfig.getVideoHeight());
        // Floors the scaled side and then clears its two low bits, rounding down to a multiple of
        // 4: for 720×1280, 0.1833 × 1280 ≈ 234.7 floors to 234, which becomes 232.
        long tempSide = (((long) Math.floor(scale * otherSide)) >> 2) << 2;
        return new int[]{min, (int) tempSide};
    }

    /**
     * Fits the configured size against a 144×176 base using the smaller of the two side ratios and
     * rounds each side through getInt to a multiple of 16; if anything throws, the base pair is
     * returned as is.
     */
    private int[] tinyVideoTrackConfig() {
        int[] codecConfig = new int[]{144, 176};
        try {
            double display = Math.min(RongRTCUtils.div(rongRTCConfig.getVideoHeight(), codecConfig[1]),
                    RongRTCUtils.div(rongRTCConfig.getVideoWidth(), codecConfig[0]));
            int th = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoHeight(), display), 16)) * 16;
            int tw = RongRTCUtils.getInt(RongRTCUtils.div(RongRTCUtils.div(rongRTCConfig.getVideoWidth(), display), 16)) * 16;
            codecConfig[0] = tw;
            codecConfig[1] = th;
            FinLog.v(TAG, "tinyVideoTrackConfig videoHeight=" + rongRTCConfig.getVideoHeight()
                    + ",videoWidth=" + rongRTCConfig.getVideoWidth()
                    + "\ntinyVideoTrackWidth=" + codecConfig[0] + ",tinyVideoTrackHeight=" + codecConfig[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return codecConfig;
    }

    /**
     * Disposes the custom, main, tiny and audio sources and the texture helper inside a try, so
     * the field resets below run even when a dispose throws. Capture is not stopped here; the
     * capturer reference is simply dropped. The factory is kept for unInit, and a new audio device
     * module is only created together with a new factory.
     */
    public void release() {
        FinLog.v(TAG, "release()");
        try {
            for (VideoSource source : customVideoSources.values()) {
                source.dispose();
            }
            customVideoSources.clear();
            customVideoTracks.clear();
            customStreams.clear();
            if (null != videoSource) {
                videoSource.dispose();
                videoSource = null;
                FinLog.v(TAG, "close video source.");
            }
            if (null != tinyVideoSource) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
                FinLog.v(TAG, "close tiny video source.");
            }
            if (null != audioSource) {
                audioSource.dispose();
                audioSource = null;
                FinLog.v(TAG, "close audio source.");
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaStream = null;
        videoTrack = null;
        audioTrack = null;
        tinyMediaStream = null;
        tinyVideoTrack = null;
        videoCapturer = null;
        manualVideoCapture = null;
        isAudioMute = false;
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }
    }

    /**
     * Disposes the factory and nulls it so the next init builds a new one; it does not release
     * tracks or sources, which release handles.
     */
    public void unInit() {
        if (factory != null) {
            FinLog.v(TAG, "release factory " + factory);
            factory.dispose();
            factory = null;
        }
    }

    public RongCenterConfig getRongRTCConfig() {
        return rongRTCConfig;
    }

    /**
     * Changes only the main source's output format, not the camera's capture format, and updates
     * the reported resolution.
     */
    public void changeCaptureFormat(int width, int height, int framerate) {
        changeCaptureFormatInternal(width, height, framerate);
    }

    /**
     * Given (480, 640, 15) this records "640X480" and calls adaptOutputFormat(640, 480, 15),
     * keeping the height-first order used elsewhere. It returns early when there is no capturer.
     */
    private void changeCaptureFormatInternal(int width, int height, int framerate) {
        if (null == videoCapturer) {
            FinLog.e(TAG, "Failed to change capture format. Video: "
                    + " Error : ");
            return;
        }
        FinLog.v(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);

        videoResolution = height + "X" + width;
        videoSource.adaptOutputFormat(height, width, framerate);
    }

    /**
     * Recomputes the tiny size from the current config and applies it at the configured frame
     * rate; it does nothing until the tiny source exists.
     */
    public void changeTinyVideoTrack() {
        if (tinyVideoSource != null) {
            int[] tinySize = configTinyVideoResolution();
            tinyVideoResolution = tinySize[0] + "X" + tinySize[1];
            tinyVideoSource.adaptOutputFormat(tinySize[0], tinySize[1], rongRTCConfig.getVideoFPS());
        }
    }

    /**
     * Builds an object keyed by stream id, with the main entry always present and the tiny entry
     * only when the tiny stream is enabled in config; each value is the one-element array from the
     * getters below.
     */
    public JSONObject getResolutionInfo() {
        JSONObject resolution = new JSONObject();
        try {
            resolution.put(videoStreamId, getVideoResolution());
            if (rongRTCConfig.isEnableTinyStream()) {
                resolution.put(tinyVideoStreamId, getTinyVideoResolution());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolution;
    }

    private String tinyVideoResolution = "";
    private String videoResolution = "";

    /**
     * Marks the tiny layer with simulcast 2 and reports "0X0" while video is muted according to
     * RongRTCCapture.
     */
    public JSONArray getTinyVideoResolution() {
        JSONObject resolutionJson = new JSONObject();
        JSONArray resolutionArray = new JSONArray();
        try {
            resolutionJson.put("simulcast", 2);
            resolutionJson.put("resolution", RongRTCCapture.getInstance().isMuteVideo() ? "0X0" : tinyVideoResolution);
            resolutionArray.put(resolutionJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resolutionArray;
    }

    /**
     * Marks the main layer with simulcast 1 and reports "0X0" while video is muted according to
     * RongRTCCapture.
     */
    public JSONArray getVideoResolution() {
        JSONObject resolutionJson = new JSONObject();
        JSONArray resolutionArray = new JSONArray();
        try {
            resolutionJson.put("simulcast", 1);
            resolutionJson.put("resolution", RongRTCCapture.getInstance().isMuteVideo() ? "0X0" : videoResolution);
            resolutionArray.put(resolutionJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resolutionArray;
    }


    /**
     * onDone(true) follows both a configured-device match and a front-facing pick, and
     * onDone(false) the fallback camera; every failure in this class reports code -1.
     */
    public interface CameraSelection {
        void onDone(boolean front);

        void onError(int code);
    }


    private static final String[] TEXTURE_BLACK_LIST = {
            "BLA-AL00", "SM-C7100", "KDX3S100", "HD Z3", "COR-AL10",
            "COL-AL10", "M5", "Letv X500", "OPPO R7", "R7c", "HTC U-3w", "MX5", "DSJ-HECH1A1", "C350"
    };


    /**
     * Set when the main and tiny streams are created and used as keys in getResolutionInfo.
     */
    private String videoStreamId = "";
    private String tinyVideoStreamId = "";


    public boolean isAudioMute() {
        return isAudioMute;
    }

    /**
     * Copies codec, texture, audio and camera settings from config into DevicesUtils; init runs it
     * before the factory is built.
     */
    private void updateRTCDevice() {
        DevicesUtils.setHighProfile(rongRTCConfig.isHighProfile());
        DevicesUtils.setEnCodeColor(rongRTCConfig.getEnCodeColor());
        DevicesUtils.setDeCodeColor(rongRTCConfig.getDeCodeColor());
        DevicesUtils.setEnCodeBitRateMode(rongRTCConfig.getEnCodeBitRateMode());
        DevicesUtils.setTexture(rongRTCConfig.isTextureEnable());
        DevicesUtils.setUseAudioRecoder(rongRTCConfig.isUseAudioRecoder());
        DevicesUtils.setAudioSource(rongRTCConfig.getAudioSource());
        DevicesUtils.setAudioSampleRate(rongRTCConfig.getAudioSampleRate());
        DevicesUtils.setAudioStereo(rongRTCConfig.isStereo());
        DevicesUtils.setAudioBitRate(rongRTCConfig.getAudioBitRate());
        DevicesUtils.setCustomizedCameraParameter(rongRTCConfig.getCustomizedCameraParameter());
    }

    /**
     * Returns the stored tiny size string as set by getTinyVideoTrack or changeTinyVideoTrack,
     * without the mute substitution done in getTinyVideoResolution.
     */
    public String getTinyVideoResolutionInfo() {
        return tinyVideoResolution;
    }

    /**
     * Returns the stored "heightXwidth" string, without the mute substitution done in
     * getVideoResolution.
     */
    public String getVideoResolutionInfo() {
        return videoResolution;
    }
}
