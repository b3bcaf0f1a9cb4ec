/*
 * Tests module start-up through the IM host. restart runs RongIMClient.init and connect again,
 * which applies the RTC config the IM server hands out and takes the media server from navigation.
 * A join and quit then reach that navigated server. The file also checks that the client id
 * survives a restart through shared preferences, and how RTCErrorCode.valueOf maps known and
 * unknown numbers.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.media.RongMediaSignalClient;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;

import mediaserver.MediaServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start, client id, and RTCErrorCode.valueOf. */
public class StartTest extends RtcTestBase {

    /** The IM host starts again: init (which starts the module) and connect as ME. */
    private void restart() throws Exception {
        RongIMClient.init(RuntimeEnvironment.getApplication(), "testAppKey");
        final Result<String> login = new Result<>();
        RongIMClient.connect(ME, new RongIMClient.ConnectCallback() {
            public void onSuccess(String userId) {
                login.ok(userId);
            }

            public void onError(RongIMClient.ErrorCode e) {
                login.fail(e);
            }
        });
        // Blocks until connect calls back; onError fails the result, so a refused connect ends the
        // test.
        await(login);
    }

    @Test
    public void startAppliesTheServerConfigAndTakesTheMediaServerFromNavigation() throws Exception {
        // Waits for any running sniff to end before the navigated media server is swapped in.
        waitUntil(() -> !RongMediaSignalClient.getInstance().isSniffing());
        MediaServer navigated = new MediaServer(0).start();
        try {
            // Only three fields are given; after start the config must report each of them.
            IMServer.getInstance().setRTCConfig("{\"minRate\":321,\"hwEncode\":false,\"videoFps\":24}");
            IMServer.getInstance().setMediaServerUrl(navigated.getUrl());
            // The release makes the restart read navigation again, so it picks up
            // navigated.getUrl().
            RongMediaSignalClient.getInstance().release();
            restart();
            final RongCenterConfig config = CenterManager.getInstance().getCenterConfig();
            // The config arrives after connect returns, so its values are read only once
            // isServerConfiged is true.
            waitUntil(config::isServerConfiged);
            assertEquals(321, config.getMinRate());
            assertFalse(config.isHardWareEncode());
            assertEquals(24, config.getVideoFPS());

            join("r1");
            Result<Void> quit = new Result<>();
            RongRTCEngine.getInstance().quitRoom("r1", ui(quit));
            await(quit);
            // The first request the navigated server recorded is the quit's /exit, so the room
            // used this server and not the shared one.
            assertEquals("/exit", navigated.getRequests().get(0).path);
        } finally {
            // The next start reads the navigation (the shared media server) again.
            RongMediaSignalClient.getInstance().release();
            navigated.stop();
        }
    }

    @Test
    public void clientIdIsKeptAcrossRestarts() throws Exception {
        String id = RongRTCEngine.getInstance().getClientId();
        assertNotNull(id);
        restart();
        assertEquals(id, RongRTCEngine.getInstance().getClientId());
        // The id is also the value stored under RongRTC_uuid in the RongRTCSession preferences.
        assertEquals(id, RuntimeEnvironment.getApplication()
                .getSharedPreferences("RongRTCSession", Context.MODE_PRIVATE).getString("RongRTC_uuid", null));
    }

    @Test
    public void errorCodeValueOfFindsKnownCodesAndKeepsUnknownOnes() {
        assertSame(RTCErrorCode.RongRTCCodeNotInRoom, RTCErrorCode.valueOf(40001));
        assertSame(RTCErrorCode.RongRTCCodeServerOK, RTCErrorCode.valueOf(10000));
        assertSame(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, RTCErrorCode.valueOf(40005));
        // An unknown number maps to UnknownError, yet getValue still returns the number that was
        // asked for.
        RTCErrorCode unknown = RTCErrorCode.valueOf(123456);
        assertSame(RTCErrorCode.UnknownError, unknown);
        assertEquals(123456, unknown.getValue());
    }
}
