/*
 * Callback pair for a sniff: success delivers a SnifferInfo, failure delivers nothing.
 */
package cn.rongcloud.rtc.sniffer;

/**
 * Result of a media server sniff, answered on the main thread.
 */
public interface SnifferUIListener {
    void onUISuccess(SnifferInfo info);

    void onUIFailed();
}
