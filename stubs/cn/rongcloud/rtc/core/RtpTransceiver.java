// Stand-in for the media engine: a sender/receiver pair. The stand-in negotiates streams, not
// transceivers, so it creates none; the type is part of PeerConnection.Observer.
package cn.rongcloud.rtc.core;

public class RtpTransceiver {
    private RtpTransceiver() {
    }
}
