// Stand-in for the media engine: the GL texture-to-YUV converter. No GL runs, so it holds nothing.
package cn.rongcloud.rtc.core;

public class YuvConverter {
    public void release() {
    }
}
