// Stand-in for the media engine: probing of the device's hardware codecs. The stand-in encodes
// nothing, so there is nothing to probe.
package cn.rongcloud.rtc.core;

public class MediaCodecProperties {
    public static void init() {
    }
}
