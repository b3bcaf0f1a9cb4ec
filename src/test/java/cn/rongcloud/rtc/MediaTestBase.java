/*
 * Helpers for media tests that read what the fake IM and media servers recorded: the stored "uris"
 * datum for the local user, the last request on a path, and the URI the media server is expected
 * to assign. publishDefault starts camera capture before publishing the default streams.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.room.RongRTCRoom;
import cn.rongcloud.rtc.stream.local.RongRTCCapture;

import io.rong.imlib.IMServer;
import io.rong.imlib.model.RTCUser;

import mediaserver.MediaServer;

/** Helpers shared by the publish / subscribe / mute / live tests. */
public abstract class MediaTestBase extends RtcTestBase {

    /** Starts the camera and publishes the default camera and microphone streams. */
    protected void publishDefault(RongRTCRoom room) throws InterruptedException {
        RongRTCCapture.getInstance().startCameraCapture();
        publish(room);
    }

    /** The "uris" datum the IM server stores for the local user in roomId ("\\/" read as "/"). */
    protected static String storedUris(String roomId) {
        for (RTCUser user : IMServer.getInstance().members(roomId)) {
            if (ME.equals(user.getUid())) {
                // Returns null when the user is present but has no uris. If the user is absent,
                // the loop ends and null is returned as well.
                String uris = user.getData().get("uris");
                return uris == null ? null : uris.replace("\\/", "/");
            }
        }
        return null;
    }

    /** The last request the media server got on path, or null. */
    protected static MediaServer.Received lastRequest(String path) {
        MediaServer.Received found = null;
        // The whole request list is scanned and the last match is kept, so repeated requests on
        // one path yield the most recent.
        for (MediaServer.Received r : mediaServer.getRequests()) {
            if (r.path.equals(path)) {
                found = r;
            }
        }
        return found;
    }

    /** The URI the media server gives the local user's stream streamTag of kind (audio/video). */
    protected static String uriOf(String roomId, String streamTag, String kind) {
        // For example, room r1, tag screen and kind video give <server url>/r1/<ME>_screen/video.
        return mediaServer.getUrl() + "/" + roomId + "/" + ME + "_" + streamTag + "/" + kind;
    }
}
