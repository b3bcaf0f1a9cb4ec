/*
 * Mutable holder for one stream's statistics from one parsing pass, filled by StatusReportParser.
 * The package-private totalBitRate, packets and packetsLost hold raw cumulative counters, and
 * bitRate and packetLostRate are derived from them by diffing against the previous pass.
 */
package cn.rongcloud.rtc.engine.report;

public class StatusBean {
    public String uid;
    public String id;
    public boolean isSend;
    public String codecName;
    public String mediaType;
    public String audioOutputLevel;
    public int rtt;
    long totalBitRate;
    public long bitRate;
    long packets;
    public long packetLostRate;
    long packetsLost;
    public int frameRate;
    public int frameHeight;
    public int frameWidth;
    public int googJitterReceived;
    public int googFirsReceived;
    public int googRenderDelayMs;
    public String codecImplementationName;
    public String googNacksReceived;
    public String googPlisReceived;
}
