// Stand-in for the media engine: the hardware-first video encoder factory.
package cn.rongcloud.rtc.core;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    /** The stand-in encodes nothing; the H264 profile it offers follows DevicesUtils.setHighProfile. */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
