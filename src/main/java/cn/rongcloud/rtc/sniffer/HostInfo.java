/*
 * The immutable result of one successful timed connect. Only code in the sniffer package can
 * create one.
 */
package cn.rongcloud.rtc.sniffer;

/**
 * One reachable address of the media server and the time its TCP connect took.
 */
public class HostInfo {
    private final String host;
    /**
     * The connect time is truncated to whole milliseconds by SnifferManager.
     */
    private final long costTime;

    HostInfo(String host, long costTime) {
        this.host = host;
        this.costTime = costTime;
    }

    /** The IP address. */
    public String getHost() {
        return host;
    }

    /** Connect time in ms. */
    public long getCostTime() {
        return costTime;
    }
}
