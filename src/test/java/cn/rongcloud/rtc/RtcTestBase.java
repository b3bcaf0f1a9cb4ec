/*
 * Shared fixture for the library's tests. Before each test it starts the media server once for the
 * whole run, resets the in-memory IM host and points it at that server, registers a front and a
 * back camera, and connects the IM client as ME, blocking until the connection callback arrives.
 * Asynchronous callbacks report into Result objects, which await and waitFor poll through
 * waitUntil while idle() drains the IM host and the main looper. events() records each listener
 * call as a line in heard for awaitHeard.
 */
package cn.rongcloud.rtc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Starts what the library runs against in every test: the media server stand-in, the in-memory IM
 * server, two cameras, and the IM host initialised and connected as "alice" (which starts the
 * library's module). Quits any room left over afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestBase {

    /**
     * Local user id: the IM client connects as it, and tests use it to find the local member on
     * the IM host.
     */
    protected static final String ME = "alice";
    /** One media server for the whole run: the library keeps the server list it was given. */
    protected static MediaServer mediaServer;
    /** What the events listener of {@link #events()} heard, one line an event. */
    protected final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    /** A value a callback delivered, or the error it reported. */
    public static class Result<T> {
        /**
         * Volatile so that values set on a callback thread are seen by the polling test thread; ok
         * and fail write done last, so value or error is already set when done reads true.
         */
        public volatile boolean done;
        public volatile T value;
        public volatile Object error;

        public void ok(T v) {
            value = v;
            done = true;
        }

        public void fail(Object e) {
            error = e;
            done = true;
        }
    }

    public interface Check {
        boolean ok();
    }

    @Before
    public void startHost() throws Exception {
        // Created only once and kept for every later test.
        if (mediaServer == null) {
            mediaServer = new MediaServer(0).start();
        }
        // The IM host is reset for each test so that members, uris and sent messages never leak
        // between tests.
        IMServer.getInstance().reset();
        IMServer.getInstance().setMediaServerUrl(mediaServer.getUrl());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(1, back);
        // Connecting the IM client as ME is what starts the library's module, so every test begins
        // connected.
        RongIMClient.init(RuntimeEnvironment.getApplication(), "testAppKey");
        final Result<String> login = new Result<>();
        RongIMClient.connect(ME, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                login.ok(userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                login.fail(errorCode);
            }
        });
        await(login);
    }

    @After
    public void stopHost() throws Exception {
        // Quitting leaves the CenterManager singleton without a room, so the next test's join is
        // not refused as a repeat.
        RongRTCRoom room = CenterManager.getInstance().getRongRTCRoom();
        if (room != null) {
            Result<Void> quit = new Result<>();
            RongRTCEngine.getInstance().quitRoom(room.getRoomId(), ui(quit));
            await(quit);
        }
        // Drains work the quit or the test queued, so none of it runs during the next test.
        idle();
    }

    /** Lets the IM host, the engine and the main looper run until the check holds (10 s at most). */
    public static void waitUntil(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            // The deadline is checked before each pass, so a check that never holds fails after
            // about 10 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        // The IM host goes first, so callbacks it posts to the main looper run in the same pass.
        IMServer.getInstance().waitIdle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the result and returns its value; fails on an error. */
    public static <T> T await(final Result<T> result) throws InterruptedException {
        waitFor(result);
        // A success that delivers null still returns normally, as null.
        if (result.error != null) {
            throw new AssertionError("failed: " + result.error);
        }
        return result.value;
    }

    /** Waits for the result, success or error. */
    public static <T> Result<T> waitFor(final Result<T> result) throws InterruptedException {
        waitUntil(new Check() {
            public boolean ok() {
                return result.done;
            }
        });
        return result;
    }

    protected RongRTCRoom join(String roomId) throws InterruptedException {
        final Result<RongRTCRoom> joined = new Result<>();
        RongRTCEngine.getInstance().joinRoom(roomId, joinCallback(joined));
        RongRTCRoom room = await(joined);
        // Registered on every joined room so later events land in heard.
        room.registerEventsListener(events());
        return room;
    }

    public static JoinRoomUICallBack joinCallback(final Result<RongRTCRoom> result) {
        // Join callback that records the room or the error code on the UI side; ui is the same for
        // result-only calls, and plain and data are the non-UI forms.
        return new JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(RongRTCRoom room) {
                result.ok(room);
            }

            @Override
            protected void onUiFailed(RTCErrorCode code) {
                result.fail(code);
            }
        };
    }

    public static RongRTCResultUICallBack ui(final Result<Void> result) {
        return new RongRTCResultUICallBack() {
            @Override
            public void onUiSuccess() {
                result.ok(null);
            }

            @Override
            public void onUiFailed(RTCErrorCode errorCode) {
                result.fail(errorCode);
            }
        };
    }

    public static RongRTCResultCallBack plain(final Result<Void> result) {
        return new RongRTCResultCallBack() {
            @Override
            public void onSuccess() {
                result.ok(null);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                result.fail(errorCode);
            }
        };
    }

    public static <T> RongRTCDataResultCallBack<T> data(final Result<T> result) {
        return new RongRTCDataResultCallBack<T>() {
            @Override
            public void onSuccess(T data) {
                result.ok(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                result.fail(errorCode);
            }
        };
    }

    /** Publishes the default camera and microphone streams of the room's local user. */
    public static RongRTCRoom publish(RongRTCRoom room) throws InterruptedException {
        Result<Void> published = new Result<>();
        room.getLocalUser().publishDefaultAVStream(ui(published));
        await(published);
        return room;
    }

    /** The uris datum of a member publishing a camera stream (video and audio) tagged tag. */
    protected String urisOf(String roomId, String userId, String tag) {
        // For example, urisOf("r1", "bob", "RongCloudRTC") gives msid bob_RongCloudRTC and uris
        // ending in /r1/bob_RongCloudRTC/video (mediaType 1) and /r1/bob_RongCloudRTC/audio
        // (mediaType 0), both with state 0.
        String msid = userId + "_" + tag;
        String base = mediaServer.getUrl() + "/" + roomId + "/" + msid + "/";
        return "[{\"msid\":\"" + msid + "\",\"mediaType\":1,\"uri\":\"" + base + "video\",\"tag\":\"" + tag + "\",\"state\":0},"
                + "{\"msid\":\"" + msid + "\",\"mediaType\":0,\"uri\":\"" + base + "audio\",\"tag\":\"" + tag + "\",\"state\":0}]";
    }

    /** Another member joins roomId and publishes its camera stream; waits until the room knows it. */
    protected RongRTCRemoteUser memberPublishes(final RongRTCRoom room, final String userId) throws InterruptedException {
        String uris = urisOf(room.getRoomId(), userId, "RongCloudRTC");
        IMServer.getInstance().join(userId, room.getRoomId());
        IMServer.getInstance().putUris(userId, room.getRoomId(), uris, "RCRTC:PublishResource", "{\"uris\":" + uris + "}");
        // Two streams mean both the video and the audio entry have been processed.
        waitUntil(new Check() {
            public boolean ok() {
                RongRTCRemoteUser user = room.getRemoteUser(userId);
                return user != null && user.getRemoteAVStreams().size() == 2;
            }
        });
        return room.getRemoteUser(userId);
    }

    /** Object names of the messages the local user sent, oldest first. */
    protected List<String> sentByMe() {
        List<String> names = new ArrayList<>();
        // Read from the IM host's record in send order, so callers can slice the list from an
        // earlier size.
        for (Message m : IMServer.getInstance().getSentMessages(ME)) {
            names.add(m.getObjectName());
        }
        return names;
    }

    /** A listener that writes each event into {@link #heard}. */
    protected RongRTCEventsListener events() {
        // Each callback writes one line of event name, user id and a detail such as a stream count
        // or a flag, for example "publish bob 2".
        return new RongRTCEventsListener() {
            @Override
            public void onRemoteUserPublishResource(RongRTCRemoteUser user, List<RongRTCAVInputStream> streams) {
                heard.add("publish " + user.getUserId() + " " + streams.size());
            }

            @Override
            public void onRemoteUserAudioStreamMute(RongRTCRemoteUser user, RongRTCAVInputStream stream, boolean mute) {
                heard.add("audioMute " + user.getUserId() + " " + mute);
            }

            @Override
            public void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser user, RongRTCAVInputStream stream, boolean enable) {
                heard.add("videoEnabled " + user.getUserId() + " " + enable);
            }

            @Override
            public void onRemoteUserUnpublishResource(RongRTCRemoteUser user, List<RongRTCAVInputStream> streams) {
                heard.add("unpublish " + user.getUserId() + " " + streams.size());
            }

            @Override
            public void onUserJoined(RongRTCRemoteUser user) {
                heard.add("joined " + user.getUserId());
            }

            @Override
            public void onUserLeft(RongRTCRemoteUser user) {
                heard.add("left " + user.getUserId());
            }

            @Override
            public void onUserOffline(RongRTCRemoteUser user) {
                heard.add("offline " + user.getUserId());
            }

            @Override
            public void onVideoTrackAdd(String userId, String tag) {
                heard.add("videoTrack " + userId + " " + tag);
            }

            @Override
            public void onFirstFrameDraw(String userId, String tag) {
                heard.add("firstFrame " + userId + " " + tag);
            }

            @Override
            public void onLeaveRoom() {
                heard.add("leaveRoom");
            }

            @Override
            public void onReceiveMessage(Message message) {
                heard.add("message " + message.getObjectName());
            }
        };
    }

    /** Waits until the listener heard the line. */
    protected void awaitHeard(final String line) throws InterruptedException {
        // Matches the whole line against any line heard so far, so an event heard earlier in the
        // test also satisfies it.
        waitUntil(new Check() {
            public boolean ok() {
                return heard.contains(line);
            }
        });
    }
}
