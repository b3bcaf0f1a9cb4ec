/*
 * Sniffs a media server URL. Each call starts a new thread that resolves every address of the
 * URL's host and times a TCP connect to each one on the URL's port. The reachable addresses are
 * sorted by connect time and the result is posted to the main thread. init(Context) must run
 * before snifferServer, because the result is posted through the handler that init creates.
 */
package cn.rongcloud.rtc.sniffer;

import android.content.Context;
import android.os.Handler;

import cn.rongcloud.rtc.utils.FinLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the fastest reachable addresses of the media server: resolves its host and times a TCP
 * connect to each address on the server's port.
 */
public class SnifferManager {
    private static final String TAG = "SnifferManager";
    /**
     * The connect limit per address, in milliseconds. An address that takes longer counts as
     * unreachable.
     */
    private static final int CONNECT_TIME_OUT = 3000;
    private static final SnifferManager instance = new SnifferManager();
    private Handler uiHandler;

    public static SnifferManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        uiHandler = new Handler(context.getMainLooper());
    }

    /**
     * Sniffs off the caller's thread; the listener hears the reachable addresses, fastest first,
     * on the main thread, or onUIFailed when none is reachable.
     */
    public void snifferServer(final String url, final SnifferUIListener listener) {
        // Each call gets a fresh thread, so two sniffs run in parallel and their results may
        // arrive in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SnifferInfo info = sniff(url);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null) {
                            listener.onUISuccess(info);
                        } else {
                            listener.onUIFailed();
                        }
                    }
                });
            }
        }, "RongRTC-sniffer").start();
    }

    private SnifferInfo sniff(String url) {
        try {
            URI uri = new URI(url);
            int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
            List<HostInfo> hostInfos = new ArrayList<>();
            // Addresses are tried one after another, so every unreachable address can add up to 3
            // seconds.
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                long start = System.nanoTime();
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(address, port), CONNECT_TIME_OUT);
                    // Elapsed nanoseconds are turned into whole milliseconds, rounding down:
                    // 12,700,000 ns gives 12 ms.
                    hostInfos.add(new HostInfo(address.getHostAddress(), (System.nanoTime() - start) / 1000000));
                } catch (Exception e) {
                    FinLog.w(TAG, "sniff " + address + " unreachable: " + e);
                } finally {
                    socket.close();
                }
            }
            if (hostInfos.isEmpty()) {
                // A null result makes snifferServer report onUIFailed.
                return null;
            }
            // Collections.sort is stable, so addresses with equal times keep the resolver's order.
            Collections.sort(hostInfos, new Comparator<HostInfo>() {
                @Override
                public int compare(HostInfo a, HostInfo b) {
                    return Long.compare(a.getCostTime(), b.getCostTime());
                }
            });
            return new SnifferInfo(uri.getScheme(), port, hostInfos);
        } catch (Exception e) {
            // An unparsable URL or a failed name lookup ends here, and the listener is told the
            // sniff failed.
            FinLog.e(TAG, "sniff " + url + " failed: " + e);
            return null;
        }
    }
}
