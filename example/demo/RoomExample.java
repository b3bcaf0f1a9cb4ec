/*
 * Runs the RTC library end to end in one JUnit test. Alice logs in to IM, joins a room and starts
 * a camera preview, then publishes, reacts to bob publishing, subscribes, mutes, sets and reads a
 * room attribute, and undoes each step before quitting. Each asynchronous call reports into a
 * Result. await and waitUntil turn those callbacks into ordered steps: they repeatedly drain the
 * IM host, idle the main looper and sleep briefly until a condition holds. EventLog appends to the
 * shared events list, and later steps poll that list for exact strings, so the text built there
 * and the text checked must match.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCEngine;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCDataResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultCallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.engine.view.RongRTCVideoView;
import cn.rongcloud.rtc.events.RongRTCEventsListener;
import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;
import cn.rongcloud.rtc.stream.remote.RongRTCAVInputStream;
import cn.rongcloud.rtc.user.RongRTCRemoteUser;

import io.rong.imlib.IMServer;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The main path of the library as an app drives it, run under Robolectric by
 * {@code mvn -Pexample test}. The stand-ins play the IM host (with bob as the second member) and
 * the media server; each step prints its result and the run fails when a step fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    /**
     * Room id used for the join, for bob's membership and publish on the IM host, inside bob's
     * media URLs, and for quitRoom; all of these must agree.
     */
    private static final String ROOM = "demoRoom";

    /** The value one callback delivered, or the error it reported. */
    private static class Result<T> {
        /**
         * done is written last in ok and fail, after value or error. All three fields are
         * volatile, so a thread that sees done as true also sees the outcome written before it.
         */
        volatile boolean done;
        volatile T value;
        volatile Object error;

        void ok(T v) {
            value = v;
            done = true;
        }

        /**
         * error is an Object so it can hold both the IM ErrorCode and RTCErrorCode. await treats
         * any non-null error as failure, so ok(null) still counts as success.
         */
        void fail(Object e) {
            error = e;
            done = true;
        }
    }

    /**
     * Synchronized because listener callbacks append while the test thread calls contains in
     * waitUntil checks; entries are compared as whole strings.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void mainPath() throws Exception {
        MediaServer mediaServer = new MediaServer(0).start();
        IMServer.getInstance().reset();
        // The IM host gets the media server's URL before any login or join, because bob's stream
        // URIs below are built under that same URL.
        IMServer.getInstance().setMediaServerUrl(mediaServer.getUrl());
        step("media server", mediaServer.getUrl());

        // Registers a front-facing camera at id 0 with the shadow camera service, so capture has a
        // device to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // setup() takes the activity through its lifecycle to resumed, which gives a Context for
        // init and a window for setContentView later.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RongIMClient.init(activity.getApplicationContext(), "demoAppKey");
        final Result<String> login = new Result<>();
        RongIMClient.connect("alice", new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String userId) {
                login.ok(userId);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                login.fail(errorCode);
            }
        });
        // await blocks until either connect callback has run, and throws with the IM error code on
        // the failure path.
        step("IM connected as", await(login));

        final Result<RongRTCRoom> joined = new Result<>();
        RongRTCEngine.getInstance().joinRoom(ROOM, new JoinRoomUICallBack() {
            @Override
            protected void onUiSuccess(RongRTCRoom room) {
                joined.ok(room);
            }

            @Override
            protected void onUiFailed(RTCErrorCode code) {
                joined.fail(code);
            }
        });
        RongRTCRoom room = await(joined);
        // The remote users are read at join time, before bob joins, so this prints whatever the
        // room held on entry.
        step("joined room", room.getRoomId() + ", members already there: " + room.getRemoteUsers().keySet());
        // Registered before bob joins or publishes, so his events reach the events list.
        room.registerEventsListener(new EventLog());

        RongRTCVideoView preview = RongRTCEngine.getInstance().createVideoView(activity);
        // The preview view is attached before capture starts, and the wait polls until the view
        // has counted at least one frame.
        RongRTCCapture.getInstance().setRongRTCVideoView(preview);
        RongRTCCapture.getInstance().startCameraCapture();
        waitUntil(new Check() {
            public boolean ok() {
                return preview.getFrameCount() > 0;
            }
        });
        step("camera started, preview frames", String.valueOf(preview.getFrameCount()));

        final Result<Void> published = new Result<>();
        // UiResult posts its outcome to the UI handler, so the Result only fills once that
        // handler's queue runs.
        room.getLocalUser().publishDefaultAVStream(new UiResult(published));
        await(published);
        for (RongRTCAVOutputStream stream : room.getLocalUser().getLocalAVStreams()) {
            step("published " + stream.getMediaType(), stream.getMediaUrl());
        }

        // bob's two streams are written out as the JSON URI list the IM host relays. Both entries
        // share the msid bob_RongCloudRTC and the tag RongCloudRTC, and each has a URI under this
        // room's path on the media server.
        String base = mediaServer.getUrl() + "/" + ROOM + "/bob_RongCloudRTC/";
        String uris = "[{\"msid\":\"bob_RongCloudRTC\",\"mediaType\":1,\"uri\":\"" + base + "video\",\"tag\":\"RongCloudRTC\",\"state\":0},"
                + "{\"msid\":\"bob_RongCloudRTC\",\"mediaType\":0,\"uri\":\"" + base + "audio\",\"tag\":\"RongCloudRTC\",\"state\":0}]";
        // bob joins before his publish message is sent, so the room knows him when the publish
        // arrives. The wait matches the exact text EventLog builds for a two-entry list.
        IMServer.getInstance().join("bob", ROOM);
        IMServer.getInstance().putUris("bob", ROOM, uris, "RCRTC:PublishResource", "{\"uris\":" + uris + "}");
        waitUntil(new Check() {
            public boolean ok() {
                return events.contains("published by bob: 2 streams");
            }
        });
        step("events heard", events.toString());

        // bob is present only because the join and publish above were delivered. His video stream
        // gets bobView before subscribing, so frames have a view to draw into.
        final RongRTCRemoteUser bob = room.getRemoteUser("bob");
        RongRTCVideoView bobView = RongRTCEngine.getInstance().createVideoView(activity);
        activity.setContentView(bobView);
        for (RongRTCAVInputStream stream : bob.getRemoteAVStreams()) {
            if (stream.getMediaType() == MediaType.VIDEO) {
                stream.setRongRTCVideoView(bobView);
            }
        }
        final Result<Void> subscribed = new Result<>();
        // Subscribing completes before any frame is drawn, so a second wait polls for the
        // first-frame event.
        room.subscribeAvStream(bob.getRemoteAVStreams(), new UiResult(subscribed));
        await(subscribed);
        waitUntil(new Check() {
            public boolean ok() {
                return events.contains("first frame of bob");
            }
        });
        // get(0) reports the state of whichever stream the room lists first for bob.
        step("subscribed to bob", bob.getRemoteAVStreams().get(0).getAVInputStreamState()
                + ", frames drawn: " + bobView.getFrameCount() + ", events: " + events);

        // Muting gives no callback; it sends a message through the IM host, so the step polls
        // alice's sent messages until the newest one is RCRTC:ModifyResource.
        RongRTCCapture.getInstance().muteMicrophone(true);
        waitUntil(new Check() {
            public boolean ok() {
                return lastSent().equals("RCRTC:ModifyResource");
            }
        });
        step("microphone muted, message sent", lastSent());

        final Result<Void> attributeSet = new Result<>();
        // Plain writes its Result directly on the thread the library calls it from, unlike
        // UiResult, which posts first.
        room.setRoomAttributeValue("topic", "demo", null, new Plain(attributeSet));
        await(attributeSet);
        final Result<Map<String, String>> attributes = new Result<>();
        room.getRoomAttributes(Collections.singletonList("topic"), new RongRTCDataResultCallBack<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> data) {
                attributes.ok(data);
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                attributes.fail(errorCode);
            }
        });
        step("room attribute read back", String.valueOf(await(attributes)));
        // await returned without throwing, so attributes.value holds the map delivered to
        // onSuccess.
        assertEquals("demo", attributes.value.get("topic"));

        final Result<Void> unsubscribed = new Result<>();
        room.unsubscribeAVStream(bob.getRemoteAVStreams(), new UiResult(unsubscribed));
        await(unsubscribed);
        step("unsubscribed", String.valueOf(bob.getRemoteAVStreams().get(0).getAVInputStreamState()));

        final Result<Void> unpublished = new Result<>();
        room.getLocalUser().unpublishDefaultAVStream(new UiResult(unpublished));
        await(unpublished);
        // Prints the name of the newest message alice sent after unpublishing.
        step("unpublished, message sent", lastSent());

        final Result<Void> quit = new Result<>();
        RongRTCEngine.getInstance().quitRoom(ROOM, new UiResult(quit));
        await(quit);
        // Prints whether the IM server still lists alice in the room after quitting.
        step("quit, still a member on the IM server", String.valueOf(IMServer.getInstance().isMember("alice", ROOM)));
        // Reached only when every step has passed, since await and waitUntil throw on a failure or
        // a timeout.
        mediaServer.stop();
    }

    private static void step(String what, String result) {
        System.out.println("[example] " + what + ": " + result);
    }

    /**
     * Returns the object name of alice's newest sent message, or "" when she has sent none, so
     * callers can use equals without a null or index check.
     */
    private String lastSent() {
        List<Message> sent = IMServer.getInstance().getSentMessages("alice");
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1).getObjectName();
    }

    private interface Check {
        boolean ok();
    }

    /** Lets the IM host, the engine and the main looper run until the check holds (10 s at most). */
    private static void waitUntil(Check check) throws InterruptedException {
        // The deadline is set once per call, so each wait gets its own 10 s. The check runs before
        // any idling, so a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue("step timed out", System.currentTimeMillis() < end);
            // Each pass first drains the IM host's pending work. It then runs every task queued on
            // the main looper and sleeps 20 ms so other threads can make progress.
            IMServer.getInstance().waitIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Blocks until the Result is done, then turns a reported error into an AssertionError carrying
     * the code; otherwise it returns the value, which is null for Result<Void>.
     */
    private static <T> T await(final Result<T> result) throws InterruptedException {
        waitUntil(new Check() {
            public boolean ok() {
                return result.done;
            }
        });
        if (result.error != null) {
            throw new AssertionError("step failed: " + result.error);
        }
        return result.value;
    }

    /**
     * Connects a UI-posted library callback to a Result<Void>; either outcome lands only when the
     * UI handler's queue runs.
     */
    private static class UiResult extends RongRTCResultUICallBack {
        private final Result<Void> result;

        UiResult(Result<Void> result) {
            this.result = result;
        }

        @Override
        public void onUiSuccess() {
            result.ok(null);
        }

        @Override
        public void onUiFailed(RTCErrorCode errorCode) {
            result.fail(errorCode);
        }
    }

    /**
     * Direct callback: it fills the Result on whatever thread the library calls it from.
     */
    private static class Plain implements RongRTCResultCallBack {
        private final Result<Void> result;

        Plain(Result<Void> result) {
            this.result = result;
        }

        @Override
        public void onSuccess() {
            result.ok(null);
        }

        @Override
        public void onFailed(RTCErrorCode errorCode) {
            result.fail(errorCode);
        }
    }

    /**
     * An inner class so it can append to this test's events list. Only publish, join, video-track
     * and first-frame events are recorded; the empty overrides ignore all others.
     */
    private class EventLog extends RongRTCEventsListener {
        @Override
        public void onRemoteUserPublishResource(RongRTCRemoteUser user, List<RongRTCAVInputStream> streams) {
            // The count is the size of the stream list, so bob's two URIs give "published by bob:
            // 2 streams", the exact text the test waits for.
            events.add("published by " + user.getUserId() + ": " + streams.size() + " streams");
        }

        @Override
        public void onRemoteUserAudioStreamMute(RongRTCRemoteUser user, RongRTCAVInputStream stream, boolean mute) {
        }

        @Override
        public void onRemoteUserVideoStreamEnabled(RongRTCRemoteUser user, RongRTCAVInputStream stream, boolean enable) {
        }

        @Override
        public void onRemoteUserUnpublishResource(RongRTCRemoteUser user, List<RongRTCAVInputStream> streams) {
        }

        @Override
        public void onUserJoined(RongRTCRemoteUser user) {
            events.add("joined: " + user.getUserId());
        }

        @Override
        public void onUserLeft(RongRTCRemoteUser user) {
        }

        @Override
        public void onUserOffline(RongRTCRemoteUser user) {
        }

        @Override
        public void onVideoTrackAdd(String userId, String tag) {
            events.add("video track of " + userId);
        }

        @Override
        public void onFirstFrameDraw(String userId, String tag) {
            events.add("first frame of " + userId);
        }

        @Override
        public void onLeaveRoom() {
        }

        @Override
        public void onReceiveMessage(Message message) {
        }
    }
}
