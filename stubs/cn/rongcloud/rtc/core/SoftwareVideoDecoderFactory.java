// Stand-in for the media engine: the software video decoder factory.
package cn.rongcloud.rtc.core;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
}
