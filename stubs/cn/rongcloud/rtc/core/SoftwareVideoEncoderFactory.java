// Stand-in for the media engine: the software video encoder factory.
package cn.rongcloud.rtc.core;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
}
