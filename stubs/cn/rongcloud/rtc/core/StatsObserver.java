// Stand-in for the media engine: receives the reports of PeerConnection.getStats.
package cn.rongcloud.rtc.core;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
