package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.media.RongMediaSignalClient;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import mediaserver.MediaServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** J23 media server sniffing. */
public class SnifferTest extends RtcTestBase {

    @Test
    public void reachableHostsOfTheMediaServerGoFirst() throws Exception {
        String hostPort = mediaServer.getUrl().substring("http://".length()); // 127.0.0.1:port
        final RongMediaSignalClient signal = RongMediaSignalClient.getInstance();
        // navigation names the server by host name; release makes the next CONNECTED read it again
        IMServer.getInstance().setMediaServerUrl("http://localhost:" + hostPort.split(":")[1]);
        signal.release();
        // sniffing runs at most every two hours of the (Robolectric) clock
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        try {
            RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
            idle();
            assertTrue("sniffing started", signal.isSniffing());
            waitUntil(new Check() {
                public boolean ok() {
                    return !signal.isSniffing();
                }
            });

            join("sniff");
            Result<Void> quit = new Result<>();
            RongRTCEngine.getInstance().quitRoom("sniff", ui(quit));
            await(quit);
            List<MediaServer.Received> requests = mediaServer.getRequests();
            MediaServer.Received exit = requests.get(requests.size() - 1);
            assertEquals("/exit", exit.path);
            assertEquals("the sniffed address, not the host name", hostPort, exit.headers.get("Host"));
        } finally {
            IMServer.getInstance().setMediaServerUrl(mediaServer.getUrl());
            signal.release();
            RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
            idle();
        }
    }
}
