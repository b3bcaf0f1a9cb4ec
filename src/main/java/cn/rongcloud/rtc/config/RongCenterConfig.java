/*
 * Holds the effective RTC settings by combining inherited server-tunable fields with local-only
 * fields declared here. Writes arrive through two adapters bound to the same instance: the local
 * adapter assigns the plain fields directly and sends inherited settings through
 * RongConfigField.setLocalValue, which pins each value so later server values for that field are
 * ignored. initWithDefault resets both kinds of field and rebuilds the adapters and the camera
 * map. toString and toJsonString read every field's current value.
 */
package cn.rongcloud.rtc.config;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RongRTC通用配置，服务端可控的配置来自RongServerConfig
 */

public class RongCenterConfig extends RongServerConfig {

    private static final String TAG = "RongCenterConfig";

    /**
     * Exposed only as IRongConfigLocalAdapter; its setters change this object's private fields
     * directly, since a nested class shares the outer class's private access.
     */
    private RongLocalConfigAdapter localConfig;
    /**
     * Exposed as the base IRongConfigAdapter and, like the local adapter, recreated on every
     * initWithDefault call.
     */
    private RongServerConfigAdapter serverConfig;

    /**
     * These fields are plain values without RongConfigField wrapping, so a local write simply
     * overwrites them and nothing tracks whether a server value should yield.
     */
    private RongRTCConfig.RongRTCVideoProfile videoProfile;
    private RongRTCConfig.RongRTCVideoCodecs videoCodecs;
    private boolean enableTinyStream;
    private boolean enableAutoReconnect;
    private int cameraDisplayOrientation;
    private int frameOrientation;
    private boolean isAudioOnly;

    /**
     * Protected, so subclasses can read and change the same map instance that the getter hands
     * out.
     */
    protected Map<String, String> customizedCameraParameter;


    /**
     * Defaults are applied after the superclass constructor returns, so they overwrite whatever
     * the base class left in the fields that initWithDefault sets.
     */
    public RongCenterConfig(Context context, RongRTCSessionManager sessionManager) {
        super(context, sessionManager);
        initWithDefault();
    }

    @Override
    protected void initWithDefault() {
        // Lets the base class reset its own fields before the local-only fields below are set, so
        // a single call covers both levels.
        super.initWithDefault();

        this.videoProfile = RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1;
        this.videoCodecs = RongRTCConfig.RongRTCVideoCodecs.H264;

        this.enableTinyStream = true;
        cameraDisplayOrientation = 0;
        // The two orientations start from different defaults, 0 and -1, and each changes only
        // through its own adapter setter.
        frameOrientation = -1;
        isAudioOnly = false;
        // Created once per initWithDefault. The setter copies into this map rather than replacing
        // it, so a reference from getCustomizedCameraParameter keeps seeing updates until
        // defaults are applied again.
        customizedCameraParameter = new HashMap<>();
        // New adapters are bound to this instance; an adapter obtained before a reset still writes
        // into this same object, because it holds a reference to it and not a copy.
        localConfig = new RongLocalConfigAdapter(this);
        serverConfig = new RongServerConfigAdapter(this);
        // Auto reconnect starts enabled; only RongLocalConfigAdapter.enableAutoReconnect changes
        // it afterwards.
        enableAutoReconnect = true;
    }

    /**
     * Returns the adapter typed as the local interface, so callers reach setters such as
     * setAudioOnly without depending on the concrete class.
     */
    public IRongConfigLocalAdapter getLocalConfig() {
        return localConfig;
    }

    public IRongConfigAdapter getServerConfig() {
        return serverConfig;
    }

    public RongRTCConfig.RongRTCVideoCodecs getVideoCodecs() {
        return videoCodecs;
    }

    public boolean isEnableTinyStream() {
        return enableTinyStream;
    }

    public int getCameraDisplayOrientation() {
        return cameraDisplayOrientation;
    }

    public int getFrameOrientation() {
        return frameOrientation;
    }

    public RongRTCConfig.RongRTCVideoProfile getVideoProfile() {
        return videoProfile;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    /**
     * Hands out the live map itself rather than a copy, so entries a caller changes show up in
     * toString and toJsonString.
     */
    public Map<String, String> getCustomizedCameraParameter() {
        return customizedCameraParameter;
    }

    public boolean isEnableAutoReconnect() {
        return enableAutoReconnect;
    }

    /**
     * Overrides Object.toString so that printing this config shows every setting on one line,
     * separated by semicolons.
     */
    @NonNull
    @Override
    public String toString() {
        // Each inherited field reports its current value: the local one if a local setter ran,
        // otherwise the last server value accepted before that, or the initial one.
        return "RTCConfig: "
                + "minRate: " + minRate.getValue()
                + ";maxRate: " + maxRate.getValue()
                + ";videoWidth: " + videoWidth.getValue()
                + ";videoHeight: " + videoHeight.getValue()
                + ";videoFps: " + videoFps.getValue()
                + ";audioSampleRate: " + audioSampleRate.getValue()
                + ";audioBitRate: " + audioBitRate.getValue()
                + ";agcControl: " + agcControl.getValue()
                + ";agcTargetDBOV: " + agcTargetDBOV.getValue()
                + ";agcCompression: " + agcCompression.getValue()
                + ";highPass: " + highPass.getValue()
                + ";preAmplifier: " + preAmplifier.getValue()
                + ";preAmplifierLevel: " + preAmplifierLevel.getValue()
                + ";echoCancel: " + echoCancel.getValue()
                + ";echoCancelFilterEnable: " + echoCancelFilterEnable.getValue()
                + ";noiseSuppression: " + noiseSuppression.getValue()
                + ";noiseSuppressionLevel: " + noiseSuppressionLevel.getValue()
                + ";stereoEnable: " + stereoEnable.getValue()
                + ";textureEnable: " + textureEnable.getValue()
                + ";highProfile: " + highProfile.getValue()
                + ";hwEncode: " + hwEncode.getValue()
                + ";hwDecode: " + hwDecode.getValue()
                + ";encodeColor: " + encodeColor.getValue()
                + ";decodeColor: " + decodeColor.getValue()
                + ";hwEncoderFrameRate: " + hwEncoderFrameRate.getValue()
                + ";hwEncoderKeyFrameInterval: " + hwEncoderKeyFrameInterval.getValue()
                + ";encodeBitRateMode: " + encodeBitRateMode.getValue()
                + ";useAudioRecoder: " + useAudioRecoder.getValue()
                + ";audioSource: " + audioSource.getValue()
                + ";videoProfile: " + videoProfile
                + ";videoCodecs: " + videoCodecs
                + ";enableTinyStream: " + enableTinyStream
                + ";cameraDisplayOrientation: " + cameraDisplayOrientation
                + ";frameOrientation: " + frameOrientation
                + ";isAudioOnly: " + isAudioOnly
                + ";customizedCameraParameter:" + customizedCameraParameter
                + ";enableAutoReconnect: " + enableAutoReconnect;
    }

    /**
     * Static nested adapter that forwards every setter to one RongCenterConfig; besides that
     * reference it keeps no state of its own.
     */
    public static class RongLocalConfigAdapter implements IRongConfigLocalAdapter{
        private RongCenterConfig rongCenterConfig;

        public RongLocalConfigAdapter(@NonNull RongCenterConfig rongCenterConfig){
            this.rongCenterConfig = rongCenterConfig;
        }

        @Override
        public void setAudioOnly(boolean audioOnly) {
            this.rongCenterConfig.isAudioOnly = audioOnly;
        }

        @Override
        public void setVideoCodecs(RongRTCConfig.RongRTCVideoCodecs videoCodecs) {
            // A plain assignment, so null is stored as is, and toJsonString would then leave the
            // videoCodecs key out.
            rongCenterConfig.videoCodecs = videoCodecs;
        }

        @Override
        public void setEnableTinyStream(boolean enableTinyStream) {
            this.rongCenterConfig.enableTinyStream = enableTinyStream;
        }

        @Override
        public void setMinRate(int minRate) {
            // setLocalValue marks the field as locally set, so a local minRate of 300 survives a
            // later server value of 500, which RongConfigField drops with a warning.
            this.rongCenterConfig.minRate.setLocalValue(minRate);
        }

        @Override
        public void setMaxRate(int maxRate) {
            this.rongCenterConfig.maxRate.setLocalValue(maxRate);
        }

        @Override
        public void setCameraDisplayOrientation(int cameraDisplayOrientation) {
            this.rongCenterConfig.cameraDisplayOrientation = cameraDisplayOrientation;
        }

        @Override
        public void setFrameOrientation(int orientation) {
            this.rongCenterConfig.frameOrientation = orientation;
        }

        @Override
        public void setVideoProfile(RongRTCConfig.RongRTCVideoProfile videoProfile) {
            this.rongCenterConfig.videoProfile = videoProfile;
        }

        @Override
        public void enableStereo(boolean stereoEnable) {
            this.rongCenterConfig.stereoEnable.setLocalValue(stereoEnable);
        }

        @Override
        public void setAudioSampleRate(int audioSampleRate) {
            this.rongCenterConfig.audioSampleRate.setLocalValue(audioSampleRate);
        }

        @Override
        public void setAudioBitrate(int audioBitrate) {
            this.rongCenterConfig.audioBitRate.setLocalValue(audioBitrate);
        }

        @Override
        public void setNoiseSuppression(RongRTCConfig.NSMode noiseSuppression) {
            this.rongCenterConfig.noiseSuppression.setLocalValue(noiseSuppression);
        }

        @Override
        public void setNoiseSuppressionLevel(RongRTCConfig.NSLevel noiseSuppressionLevel) {
            this.rongCenterConfig.noiseSuppressionLevel.setLocalValue(noiseSuppressionLevel);
        }

        @Override
        public void setEchoCancel(RongRTCConfig.AECMode echoCancel) {
            this.rongCenterConfig.echoCancel.setLocalValue(echoCancel);
        }

        @Override
        public void enableAGCControl(boolean agcControl) {
            this.rongCenterConfig.agcControl.setLocalValue(agcControl);
        }

        @Override
        public void enableHighPass(boolean highPass) {
            this.rongCenterConfig.highPass.setLocalValue(highPass);
        }

        @Override
        public void enablePreAmplifier(boolean preAmplifier) {
            this.rongCenterConfig.preAmplifier.setLocalValue(preAmplifier);
        }

        @Override
        public void setPreAmplifierLevel(float preAmplifierLevel) {
            // The float is boxed into the field; a NaN or infinite level would make the
            // JSONObject.put in toJsonString throw, so that method returns null.
            this.rongCenterConfig.preAmplifierLevel.setLocalValue(preAmplifierLevel);
        }

        @Override
        public void enableHardWareEncodeHighProfile(boolean highProfile) {
            this.rongCenterConfig.highProfile.setLocalValue(highProfile);
        }

        @Override
        public void enableHardWareEncode(boolean hwEncode) {
            this.rongCenterConfig.hwEncode.setLocalValue(hwEncode);
        }

        @Override
        public void enableHardWareDecode(boolean hwDecode) {
            this.rongCenterConfig.hwDecode.setLocalValue(hwDecode);
        }

        @Override
        public void setHardWareEncodeColor(int encodeColor) {
            this.rongCenterConfig.encodeColor.setLocalValue(encodeColor);
        }

        @Override
        public void setHardWareDecodeColor(int decodeColor) {
            this.rongCenterConfig.decodeColor.setLocalValue(decodeColor);
        }

        @Override
        public void enableUseAudioRecoder(boolean useAudioRecoder) {
            this.rongCenterConfig.useAudioRecoder.setLocalValue(useAudioRecoder);
        }

        @Override
        public void setAudioSource(int audioSource) {
            this.rongCenterConfig.audioSource.setLocalValue(audioSource);
        }

        @Override
        public void setCustomizedCameraParameter(Map<String, String> customizedCameraParameter) {
            // A null map is ignored and the previous entries stay, while an empty map clears all
            // of them.
            if (customizedCameraParameter != null){
                // Replaces rather than merges: with {a=1} stored, passing {b=2} leaves only {b=2}.
                this.rongCenterConfig.customizedCameraParameter.clear();
                this.rongCenterConfig.customizedCameraParameter.putAll(customizedCameraParameter);
            }
        }

        @Override
        public void setEncodeBitRateMode(RongRTCConfig.VideoBitrateMode encodeBitRateMode) {
            this.rongCenterConfig.encodeBitRateMode.setLocalValue(encodeBitRateMode);
        }

        @Override
        public void setAGCTargetdbov(int agcTargetDBOV) {
            this.rongCenterConfig.agcTargetDBOV.setLocalValue(agcTargetDBOV);
        }

        @Override
        public void setAGCCompression(int agcCompression) {
            this.rongCenterConfig.agcCompression.setLocalValue(agcCompression);
        }

        @Override
        public void setVideoWidth(int videoWidth) {
            this.rongCenterConfig.videoWidth.setLocalValue(videoWidth);
        }

        @Override
        public void setVideoHeight(int videoHeight) {
            this.rongCenterConfig.videoHeight.setLocalValue(videoHeight);
        }

        @Override
        public void setVideoFPS(int videoFPS) {
            this.rongCenterConfig.videoFps.setLocalValue(videoFPS);
        }

        @Override
        public void setEchoFilter(boolean echoFilter) {
            this.rongCenterConfig.echoCancelFilterEnable.setLocalValue(echoFilter);
        }

        @Override
        public void setHardWareEncoderFrameRate(int hardWareEncoderFrameRate) {
            this.rongCenterConfig.hwEncoderFrameRate.setLocalValue(hardWareEncoderFrameRate);
        }

        @Override
        public void setHardWareEncoderKeyFrameInterval(int hardWareEncoderKeyFrameInterval) {
            this.rongCenterConfig.hwEncoderKeyFrameInterval.setLocalValue(hardWareEncoderKeyFrameInterval);
        }

        /**
         * Like every inherited-field setter here, this pins textureEnable locally; undoing the pin
         * needs setLocalSetted(false) on the field itself.
         */
        @Override
        public void enableVideoTextureEnable(boolean videoTextureEnable) {
            this.rongCenterConfig.textureEnable.setLocalValue(videoTextureEnable);
        }

        @Override
        public void enableAutoReconnect(boolean autoReconnect) {
            // Plain field write with no server counterpart, so the value holds until the next call
            // or until initWithDefault runs.
            this.rongCenterConfig.enableAutoReconnect = autoReconnect;
        }
    }



    /**
     * Builds a JSON snapshot of the same values toString prints; the keys keep a trailing ': ' as
     * in 'minRate: ', except 'customizedCameraParameter:', which has no space, so a reader must
     * look keys up with exactly those suffixes.
     */
    public String toJsonString(){
        JSONObject jsonObject = new JSONObject();
        // JSONObject.put removes the key when the value is null, so a null field such as an unset
        // videoCodecs drops its entry instead of storing JSON null.
        try {
            //minRate
            jsonObject.put("minRate: ",minRate.getValue());
            //maxRate
            jsonObject.put("maxRate: ",maxRate.getValue());
            //videoWidth
            jsonObject.put("videoWidth: ",videoWidth.getValue());
            //videoHeight
            jsonObject.put("videoHeight: ",videoHeight.getValue());
            //videoFps
            jsonObject.put("videoFps: ",videoFps.getValue());
            //audioSampleRate
            jsonObject.put("audioSampleRate: ",audioSampleRate.getValue());
            //audioBitRate
            jsonObject.put("audioBitRate: ",audioBitRate.getValue());
            //AGC、高通滤波、前置放大器
            //agcControl
            jsonObject.put("agcControl: ",agcControl.getValue());
            //agcTargetDBOV
            jsonObject.put("agcTargetDBOV: ",agcTargetDBOV.getValue());
            //agcCompression
            jsonObject.put("agcCompression: ",agcCompression.getValue());
            //highPass
            jsonObject.put("highPass: ",highPass.getValue());
            //preAmplifier
            jsonObject.put("preAmplifier: ",preAmplifier.getValue());
            //preAmplifierLevel
            jsonObject.put("preAmplifierLevel: ",preAmplifierLevel.getValue());
            // 回声消除/噪音抑制
            //echoCancel
            jsonObject.put("echoCancel: ",echoCancel.getValue());
            //echoCancelFilterEnable
            jsonObject.put("echoCancelFilterEnable: ",echoCancelFilterEnable.getValue());
            //noiseSuppression
            jsonObject.put("noiseSuppression: ",noiseSuppression.getValue());
            //noiseSuppressionLevel
            jsonObject.put("noiseSuppressionLevel: ",noiseSuppressionLevel.getValue());
            // 双声道/Texture
            //stereoEnable
            jsonObject.put("stereoEnable: ",stereoEnable.getValue());
            //textureEnable
            jsonObject.put("textureEnable: ",textureEnable.getValue());
            //highProfile
            jsonObject.put("highProfile: ",highProfile.getValue());
            //hwEncode
            jsonObject.put("hwEncode: ",hwEncode.getValue());
            //hwDecode
            jsonObject.put("hwDecode: ",hwDecode.getValue());
            //encodeColor
            jsonObject.put("encodeColor: ",encodeColor.getValue());
            //decodeColor
            jsonObject.put("decodeColor: ",decodeColor.getValue());
            //hwEncoderFrameRate
            jsonObject.put("hwEncoderFrameRate: ",hwEncoderFrameRate.getValue());
            //hwEncoderKeyFrameInterval
            jsonObject.put("hwEncoderKeyFrameInterval: ",hwEncoderKeyFrameInterval.getValue());
            //encodeBitRateMode
            jsonObject.put("encodeBitRateMode: ",encodeBitRateMode.getValue());
            //useAudioRecoder
            jsonObject.put("useAudioRecoder: ",useAudioRecoder.getValue());
            //audioSource
            jsonObject.put("audioSource: ",audioSource.getValue());
            //videoProfile
            jsonObject.put("videoProfile: ",videoProfile);
            //videoCodecs
            jsonObject.put("videoCodecs: ",videoCodecs);
            //enableTinyStream
            jsonObject.put("enableTinyStream: ",enableTinyStream);
            //cameraDisplayOrientation
            jsonObject.put("cameraDisplayOrientation: ",cameraDisplayOrientation);
            //frameOrientation
            jsonObject.put("frameOrientation: ",frameOrientation);
            //isAudioOnly
            jsonObject.put("isAudioOnly: ",isAudioOnly);
            //customizedCameraParameter
            jsonObject.put("customizedCameraParameter:",customizedCameraParameter);
            // This boolean is never null, so its key is always present; the camera map above is
            // stored as the Map object itself, not converted into a nested JSONObject.
            jsonObject.put("enableAutoReconnect: ",enableAutoReconnect);
            // Indents nested values by four spaces per level.
            return jsonObject.toString(4);
        } catch (JSONException e) {
            // Any JSONException from a put or from the final toString lands here, and the whole
            // snapshot is abandoned rather than returned in part.
            e.printStackTrace();
        }
        // Reached only after a JSONException, so callers must handle null rather than a partial
        // string.
        return null;
    }
}
