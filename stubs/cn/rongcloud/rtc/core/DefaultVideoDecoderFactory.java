// Stand-in for the media engine: the hardware-first video decoder factory.
package cn.rongcloud.rtc.core;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * The EGL context is ignored here, whereas the library's factory uses it to decode in hardware
     * into textures.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
