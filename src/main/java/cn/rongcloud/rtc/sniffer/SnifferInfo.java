/*
 * Keeps sniff results in the order it receives them, fastest first as SnifferManager sorts them.
 * Each result is held both as a HostInfo and as a base URL built from the given scheme and port.
 */
package cn.rongcloud.rtc.sniffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The reachable media server addresses, fastest first, as hosts and as URLs of the sniffed
 * server's scheme and port.
 */
public class SnifferInfo {
    private final List<String> orderedHosts = new ArrayList<>();
    private final BlockingQueue<HostInfo> orderedHostInfos = new LinkedBlockingQueue<>();

    SnifferInfo(String scheme, int port, List<HostInfo> hostInfos) {
        for (HostInfo info : hostInfos) {
            orderedHostInfos.add(info);
            String host = info.getHost().contains(":") ? "[" + info.getHost() + "]" : info.getHost();
            orderedHosts.add(scheme + "://" + host + ":" + port);
        }
    }

    /** URLs such as "http://10.0.0.1:80", fastest first. */
    public List<String> getOrderedHosts() {
        return orderedHosts;
    }

    /**
     * This is a queue, so a caller can take addresses one at a time, fastest first, consuming them
     * as it goes.
     */
    public BlockingQueue<HostInfo> getOrderedHostInfos() {
        return orderedHostInfos;
    }
}
