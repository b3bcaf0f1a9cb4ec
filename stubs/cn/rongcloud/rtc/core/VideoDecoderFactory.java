// Stand-in for the media engine: a video decoder factory. The stand-in codes no media, so it has no members.
package cn.rongcloud.rtc.core;

public interface VideoDecoderFactory {
}
