// Stand-in for the media engine: a data channel. The stand-in opens none; the type is part of
// PeerConnection.Observer.
package cn.rongcloud.rtc.core;

public class DataChannel {
    private final String label;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
