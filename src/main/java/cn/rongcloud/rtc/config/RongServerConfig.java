/*
 * Holds every setting the server may override as a RongConfigField, fills them with defaults in
 * initWithDefault and returns them through unboxing getters. RongServerConfigAdapter writes into
 * one config either setter by setter or in bulk from the server's JSON. In the JSON path,
 * reflection over this class's own declared fields maps keys to fields, and the kind of each
 * field's current value decides how the JSON value is read. Bulk application is all or nothing,
 * and serverConfiged records that it happened.
 */
package cn.rongcloud.rtc.config;

import android.content.Context;
import android.media.MediaRecorder;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings the server may control. Each is a RongConfigField, so a value set locally stays
 * while server values for it are ignored; the getters return the value in force.
 */
public class RongServerConfig {
    private static final String TAG = "RongServerConfig";

    /**
     * Each field name is also the JSON key valueFromJson accepts, so renaming a field changes the
     * key the server must send for it.
     */
    protected RongConfigField<Integer> minRate;
    protected RongConfigField<Integer> maxRate;
    protected RongConfigField<Integer> videoWidth;
    protected RongConfigField<Integer> videoHeight;
    protected RongConfigField<Integer> videoFps;
    protected RongConfigField<Integer> audioSampleRate;
    protected RongConfigField<Integer> audioBitRate;
    protected RongConfigField<Boolean> agcControl;
    protected RongConfigField<Integer> agcTargetDBOV;
    protected RongConfigField<Integer> agcCompression;
    protected RongConfigField<Boolean> highPass;
    protected RongConfigField<Boolean> preAmplifier;
    /**
     * The only Float field; valueFromJson reads its JSON number as a double and narrows it to
     * float.
     */
    protected RongConfigField<Float> preAmplifierLevel;
    /**
     * Enum-valued fields arrive in JSON as ints and are converted by the enum's own parseValue or
     * valueOf.
     */
    protected RongConfigField<RongRTCConfig.AECMode> echoCancel;
    protected RongConfigField<Boolean> echoCancelFilterEnable;
    protected RongConfigField<RongRTCConfig.NSMode> noiseSuppression;
    protected RongConfigField<RongRTCConfig.NSLevel> noiseSuppressionLevel;
    protected RongConfigField<Boolean> stereoEnable;
    protected RongConfigField<Boolean> textureEnable;
    protected RongConfigField<Boolean> highProfile;
    protected RongConfigField<Boolean> hwEncode;
    protected RongConfigField<Boolean> hwDecode;
    protected RongConfigField<Integer> encodeColor;
    protected RongConfigField<Integer> decodeColor;
    protected RongConfigField<Integer> hwEncoderFrameRate;
    protected RongConfigField<Integer> hwEncoderKeyFrameInterval;
    protected RongConfigField<RongRTCConfig.VideoBitrateMode> encodeBitRateMode;
    protected RongConfigField<Boolean> useAudioRecoder;
    protected RongConfigField<Integer> audioSource;

    /**
     * A plain boolean, not a RongConfigField, so valueFromJson's field scan skips it; only
     * initWithDefault and a successful valueFromJson change it.
     */
    private boolean serverConfiged;

    /**
     * Values are kept in memory only. The fields exist once initWithDefault has run, which the
     * subclass's constructor does.
     */
    public RongServerConfig(Context context, RongRTCSessionManager sessionManager) {
    }

    /**
     * New fields with the default values, none pinned, and no server config applied. The video
     * defaults are those of RONGRTC_VIDEO_PROFILE_480P_15f_1.
     */
    @SuppressWarnings("unchecked")
    protected void initWithDefault() {
        // Size and fps come from one profile, so width, height, videoFps and the hardware encoder
        // frame rate start out consistent.
        RongRTCConfig.RongRTCVideoProfile profile = RongRTCConfig.RongRTCVideoProfile.RONGRTC_VIDEO_PROFILE_480P_15f_1;
        // Bitrates are in kbps, as the adapter interface documents.
        minRate = RongConfigField.create(100);
        maxRate = RongConfigField.create(1000);
        videoWidth = RongConfigField.create(profile.getVideoWidth());
        videoHeight = RongConfigField.create(profile.getVideoHeight());
        videoFps = RongConfigField.create(profile.getVideoFps());
        audioSampleRate = RongConfigField.create(48000);
        audioBitRate = RongConfigField.create(32);
        agcControl = RongConfigField.create(true);
        agcTargetDBOV = RongConfigField.create(-3);
        agcCompression = RongConfigField.create(9);
        highPass = RongConfigField.create(true);
        preAmplifier = RongConfigField.create(true);
        preAmplifierLevel = RongConfigField.create(1.0f);
        echoCancel = RongConfigField.create(RongRTCConfig.AECMode.AEC_MODE1);
        echoCancelFilterEnable = RongConfigField.create(false);
        noiseSuppression = RongConfigField.create(RongRTCConfig.NSMode.NS_MODE2);
        noiseSuppressionLevel = RongConfigField.create(RongRTCConfig.NSLevel.NS_MODERATE);
        stereoEnable = RongConfigField.create(false);
        textureEnable = RongConfigField.create(false);
        highProfile = RongConfigField.create(false);
        hwEncode = RongConfigField.create(true);
        hwDecode = RongConfigField.create(true);
        encodeColor = RongConfigField.create(0);
        decodeColor = RongConfigField.create(0);
        // Starts equal to videoFps but is a separate field, so a later change to one does not move
        // the other.
        hwEncoderFrameRate = RongConfigField.create(profile.getVideoFps());
        hwEncoderKeyFrameInterval = RongConfigField.create(2);
        encodeBitRateMode = RongConfigField.create(RongRTCConfig.VideoBitrateMode.CBR);
        useAudioRecoder = RongConfigField.create(false);
        // Value from android.media.MediaRecorder.AudioSource, as setAudioSource documents.
        audioSource = RongConfigField.create(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        // Every field is a new object, so calling initWithDefault again drops pinned values and
        // server values along with this flag.
        serverConfiged = false;
    }

    /**
     * True once a server config has been applied through valueFromJson.
     */
    public boolean isServerConfiged() {
        return serverConfiged;
    }

    /**
     * Each getter unboxes getValue(), so the field must exist: before initWithDefault the field is
     * null and the call throws NullPointerException.
     */
    public int getMinRate() {
        return minRate.getValue();
    }

    public int getMaxRate() {
        return maxRate.getValue();
    }

    public int getVideoWidth() {
        return videoWidth.getValue();
    }

    public int getVideoHeight() {
        return videoHeight.getValue();
    }

    public int getVideoFPS() {
        return videoFps.getValue();
    }

    public int getAudioSampleRate() {
        return audioSampleRate.getValue();
    }

    public int getAudioBitRate() {
        return audioBitRate.getValue();
    }

    public boolean isAGCControl() {
        return agcControl.getValue();
    }

    public int getAGCTargetdbov() {
        return agcTargetDBOV.getValue();
    }

    public int getAGCCompression() {
        return agcCompression.getValue();
    }

    public boolean isHighPass() {
        return highPass.getValue();
    }

    public boolean isPreAmplifier() {
        return preAmplifier.getValue();
    }

    /**
     * Returns the float exactly as stored, whether from the default, a local pin or the server's
     * narrowed double.
     */
    public float getPreAmplifierLevel() {
        return preAmplifierLevel.getValue();
    }

    public RongRTCConfig.AECMode getEchoCancel() {
        return echoCancel.getValue();
    }

    public boolean isEchoCancelFilterEnable() {
        return echoCancelFilterEnable.getValue();
    }

    public RongRTCConfig.NSMode getNoiseSuppression() {
        return noiseSuppression.getValue();
    }

    public RongRTCConfig.NSLevel getNoiseSuppressionLevel() {
        return noiseSuppressionLevel.getValue();
    }

    public boolean isStereo() {
        return stereoEnable.getValue();
    }

    public boolean isTextureEnable() {
        return textureEnable.getValue();
    }

    public boolean isHighProfile() {
        return highProfile.getValue();
    }

    /**
     * Together with the hardware decode flag, this defaults to true in initWithDefault, while high
     * profile and texture default to false.
     */
    public boolean isHardWareEncode() {
        return hwEncode.getValue();
    }

    public boolean isHardWareDecode() {
        return hwDecode.getValue();
    }

    public int getEnCodeColor() {
        return encodeColor.getValue();
    }

    public int getDeCodeColor() {
        return decodeColor.getValue();
    }

    public int getHardWareEncoderFrameRate() {
        return hwEncoderFrameRate.getValue();
    }

    public int getHardWareEncoderKeyFrameInterval() {
        return hwEncoderKeyFrameInterval.getValue();
    }

    public RongRTCConfig.VideoBitrateMode getEnCodeBitRateMode() {
        return encodeBitRateMode.getValue();
    }

    public boolean isUseAudioRecoder() {
        return useAudioRecoder.getValue();
    }

    /**
     * Returns an int, so callers compare it with MediaRecorder.AudioSource constants rather than
     * an enum.
     */
    public int getAudioSource() {
        return audioSource.getValue();
    }

    /**
     * Writes server values into the given config; a value pinned locally is kept.
     */
    @SuppressWarnings("unchecked")
    public static class RongServerConfigAdapter implements IRongConfigAdapter {
        /**
         * The adapter writes straight into this config's protected fields; being nested in
         * RongServerConfig gives it that access.
         */
        private final RongServerConfig config;

        public RongServerConfigAdapter(RongServerConfig config) {
            this.config = config;
        }

        /**
         * Applies the server's config JSON, whose keys are the names of the RongConfigField fields
         * above (e.g. {"minRate":200,"hwEncode":false,"echoCancel":2}); enums are given by their
         * int value, unknown keys are ignored. All values are read before any is applied, so JSON
         * that does not parse or holds a value of the wrong kind changes nothing.
         */
        public void valueFromJson(String json) {
            // Values are collected first and applied only after every key has been read, so a
            // failure on any key leaves all fields untouched.
            Map<RongConfigField, Object> values = new HashMap<>();
            try {
                JSONObject object = new JSONObject(json);
                // Only fields declared by RongServerConfig itself are scanned, so a field added
                // only in a subclass is never matched. TAG and serverConfiged fail the type check
                // and are skipped.
                for (Field field : RongServerConfig.class.getDeclaredFields()) {
                    if (field.getType() == RongConfigField.class && object.has(field.getName())) {
                        // Reads this config's field object, which is null until initWithDefault
                        // has run.
                        RongConfigField configField = (RongConfigField) field.get(config);
                        // Example: for {"minRate":200,"hwEncode":false}, minRate's current value
                        // is the Integer 100, so getInt gives 200. hwEncode's current value is the
                        // Boolean true, so getBoolean gives false.
                        values.put(configField, read(configField.getValue(), object, field.getName()));
                    }
                }
            } catch (JSONException | IllegalAccessException e) {
                // A parse error, a value of the wrong kind (such as "hwEncode":"x", which makes
                // getBoolean throw) or a failed reflective read all end here, before any
                // setServerValue runs.
                FinLog.e(TAG, "server config not applied: " + e.getMessage());
                return;
            }
            for (Map.Entry<RongConfigField, Object> entry : values.entrySet()) {
                // Whether a locally pinned value survives is decided inside setServerValue; this
                // loop does not check pins itself.
                entry.getKey().setServerValue(entry.getValue());
            }
            // Set even when the JSON named no known field, so "{}" still marks the config as
            // server-configured.
            config.serverConfiged = true;
            FinLog.i(TAG, "server config applied: " + config);
        }

        /**
         * Reads the value of key as the kind of the field's current value.
         */
        private static Object read(Object current, JSONObject object, String key) throws JSONException {
            // The kind of the current value picks the JSON getter; this relies on initWithDefault
            // having given every field a non-null value.
            if (current instanceof Boolean) {
                return object.getBoolean(key);
            } else if (current instanceof Float) {
                return (float) object.getDouble(key);
            } else if (current instanceof RongRTCConfig.AECMode) {
                // Enums arrive as ints; what an unknown int turns into is up to each enum's
                // parseValue or valueOf.
                return RongRTCConfig.AECMode.parseValue(object.getInt(key));
            } else if (current instanceof RongRTCConfig.NSMode) {
                return RongRTCConfig.NSMode.parseValue(object.getInt(key));
            } else if (current instanceof RongRTCConfig.NSLevel) {
                return RongRTCConfig.NSLevel.parseValue(object.getInt(key));
            } else if (current instanceof RongRTCConfig.VideoBitrateMode) {
                // VideoBitrateMode is converted with valueOf(int), not parseValue like the other
                // enums.
                return RongRTCConfig.VideoBitrateMode.valueOf(object.getInt(key));
            }
            // Integer fields and any kind not listed above end here, so a field of a new type
            // would be read as an int.
            return object.getInt(key);
        }

        @Override
        public void setMinRate(int minRate) {
            // Setters apply one value at a time through the same setServerValue path and leave
            // serverConfiged unchanged, unlike valueFromJson.
            config.minRate.setServerValue(minRate);
        }

        @Override
        public void setMaxRate(int maxRate) {
            config.maxRate.setServerValue(maxRate);
        }

        @Override
        public void setVideoWidth(int videoWidth) {
            config.videoWidth.setServerValue(videoWidth);
        }

        @Override
        public void setVideoHeight(int videoHeight) {
            config.videoHeight.setServerValue(videoHeight);
        }

        @Override
        public void setVideoFPS(int videoFPS) {
            config.videoFps.setServerValue(videoFPS);
        }

        @Override
        public void setAudioSampleRate(int audioSampleRate) {
            config.audioSampleRate.setServerValue(audioSampleRate);
        }

        @Override
        public void setAudioBitrate(int audioBitrate) {
            config.audioBitRate.setServerValue(audioBitrate);
        }

        @Override
        public void enableStereo(boolean stereoEnable) {
            config.stereoEnable.setServerValue(stereoEnable);
        }

        @Override
        public void enableAGCControl(boolean agcControl) {
            config.agcControl.setServerValue(agcControl);
        }

        @Override
        public void setAGCTargetdbov(int agcTargetDBOV) {
            config.agcTargetDBOV.setServerValue(agcTargetDBOV);
        }

        @Override
        public void setAGCCompression(int agcCompression) {
            config.agcCompression.setServerValue(agcCompression);
        }

        @Override
        public void enableHighPass(boolean highPass) {
            config.highPass.setServerValue(highPass);
        }

        @Override
        public void enablePreAmplifier(boolean preAmplifier) {
            config.preAmplifier.setServerValue(preAmplifier);
        }

        @Override
        public void setPreAmplifierLevel(float preAmplifierLevel) {
            config.preAmplifierLevel.setServerValue(preAmplifierLevel);
        }

        @Override
        public void setEchoCancel(RongRTCConfig.AECMode echoCancel) {
            config.echoCancel.setServerValue(echoCancel);
        }

        @Override
        public void setEchoFilter(boolean echoFilter) {
            // The setter name differs from the field: the echo filter flag is stored in
            // echoCancelFilterEnable.
            config.echoCancelFilterEnable.setServerValue(echoFilter);
        }

        @Override
        public void setNoiseSuppression(RongRTCConfig.NSMode noiseSuppression) {
            config.noiseSuppression.setServerValue(noiseSuppression);
        }

        @Override
        public void setNoiseSuppressionLevel(RongRTCConfig.NSLevel noiseSuppressionLevel) {
            config.noiseSuppressionLevel.setServerValue(noiseSuppressionLevel);
        }

        @Override
        public void enableVideoTextureEnable(boolean videoTextureEnable) {
            // Writes textureEnable, which isTextureEnable returns.
            config.textureEnable.setServerValue(videoTextureEnable);
        }

        @Override
        public void enableHardWareEncodeHighProfile(boolean highProfile) {
            config.highProfile.setServerValue(highProfile);
        }

        @Override
        public void enableHardWareEncode(boolean hwEncode) {
            config.hwEncode.setServerValue(hwEncode);
        }

        @Override
        public void enableHardWareDecode(boolean hwDecode) {
            config.hwDecode.setServerValue(hwDecode);
        }

        @Override
        public void setHardWareEncodeColor(int encodeColor) {
            config.encodeColor.setServerValue(encodeColor);
        }

        @Override
        public void setHardWareDecodeColor(int decodeColor) {
            config.decodeColor.setServerValue(decodeColor);
        }

        @Override
        public void setHardWareEncoderFrameRate(int hardWareEncoderFrameRate) {
            // Writes hwEncoderFrameRate only; videoFps, set by setVideoFPS, is a separate field.
            config.hwEncoderFrameRate.setServerValue(hardWareEncoderFrameRate);
        }

        @Override
        public void setHardWareEncoderKeyFrameInterval(int hardWareEncoderKeyFrameInterval) {
            config.hwEncoderKeyFrameInterval.setServerValue(hardWareEncoderKeyFrameInterval);
        }

        @Override
        public void setEncodeBitRateMode(RongRTCConfig.VideoBitrateMode encodeBitRateMode) {
            config.encodeBitRateMode.setServerValue(encodeBitRateMode);
        }

        @Override
        public void enableUseAudioRecoder(boolean useAudioRecoder) {
            config.useAudioRecoder.setServerValue(useAudioRecoder);
        }

        @Override
        public void setAudioSource(int audioSource) {
            // Like the other setters, it takes the int as given, with none of the kind check that
            // valueFromJson applies.
            config.audioSource.setServerValue(audioSource);
        }
    }
}
