/*
 * Tests media-server sniffing. Navigation names the server by host name, and a change to CONNECTED
 * then starts a sniff that puts the reachable numeric address first. A room join made during the
 * sniff is held until it ends, and its requests then go to the sniffed address. Timing is driven
 * through the Robolectric clock and the main looper. The resulting server order is read from the
 * library's log lines by sniffedLists. The finally block restores the shared media-server URL and
 * status that the other tests use.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.media.RongMediaSignalClient;
import cn.rongcloud.rtc.room.RongRTCRoom;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;

import mediaserver.MediaServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Media server sniffing, and a join made meanwhile. */
public class SnifferTest extends RtcTestBase {

    @Test
    public void reachableHostsOfTheMediaServerGoFirstAndAJoinWaitsForThem() throws Exception {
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
            // the sniff ends on the main looper, which runs only in idle(): the join must wait
            Result<RongRTCRoom> joined = new Result<>();
            // The join is issued while isSniffing is still true; after waitIdle, ME is still not a
            // member of the room.
            RongRTCEngine.getInstance().joinRoom("sniff", joinCallback(joined));
            IMServer.getInstance().waitIdle();
            assertTrue(signal.isSniffing());
            assertFalse("held until sniffing ends", IMServer.getInstance().isMember(ME, "sniff"));
            // Once the held join completes, publish makes an /exchange request, and its Host
            // header shows which address it went to.
            publish(await(joined));
            List<MediaServer.Received> requests = mediaServer.getRequests();
            MediaServer.Received exchange = requests.get(requests.size() - 1);
            assertEquals("/exchange", exchange.path);
            assertEquals("the sniffed address, not the host name", hostPort, exchange.headers.get("Host"));
            Result<Void> quit = new Result<>();
            RongRTCEngine.getInstance().quitRoom("sniff", ui(quit));
            await(quit);

            // the list read again after a release still holds the navigated server behind the sniffed one
            idle();
            // Counts the logged lists so far, so the wait below detects the new sniff's line
            // whatever earlier tests logged.
            final int sniffs = sniffedLists().size();
            signal.release();
            // Moving the clock two hours again lets the sniff interval pass so a new sniff can
            // start.
            ShadowSystemClock.advanceBy(Duration.ofHours(2));
            RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
            waitUntil(() -> sniffedLists().size() > sniffs && !signal.isSniffing());
            // The expected list is the sniffed numeric URL first, then the navigated localhost
            // URL, separated by a comma and a space.
            assertEquals("http://" + hostPort + ", http://localhost:" + hostPort.split(":")[1], sniffedLists().get(sniffs));
        } finally {
            // Restoring the URL, releasing and reconnecting makes the next read of navigation use
            // the shared server again, so later tests start from the usual state.
            IMServer.getInstance().setMediaServerUrl(mediaServer.getUrl());
            signal.release();
            RongIMClient.getInstance().setConnectionStatus(ConnectionStatus.CONNECTED);
            idle();
        }
    }

    /** The server lists the library logged after each sniff, oldest first. */
    private static List<String> sniffedLists() {
        List<String> lists = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RongMediaSignalClient")) {
            // Only lines with this prefix carry a list; the prefix is cut off, leaving the servers
            // as they were logged.
            if (item.msg.startsWith("after sniff host add printOrderedServer: ")) {
                lists.add(item.msg.substring("after sniff host add printOrderedServer: ".length()));
            }
        }
        return lists;
    }
}
