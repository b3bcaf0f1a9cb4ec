/*
 * Tracks which streams of the current room are published and which are subscribed, as sorted
 * string keys, and logs the whole set through ReportUtil after every change. Every method
 * synchronizes on the one shared instance, so roomId and both sets always change together.
 * setRoomId should come before the reports so they name the room. release empties everything for
 * the next room.
 */
package cn.rongcloud.rtc.stat;

import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.stream.RongRTCStream;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the room's published and subscribed streams (as "streamId_kind") and reports them through
 * ReportUtil after each change.
 */
public class RongRtcStatMagr {
    public static final RongRtcStatMagr instance = new RongRtcStatMagr();

    private String roomId;
    /**
     * TreeSets keep the keys unique and sorted, so adding a key twice changes nothing and the
     * logged set keeps a stable order.
     */
    private final Set<String> published = new TreeSet<>();
    private final Set<String> subscribed = new TreeSet<>();

    private RongRtcStatMagr() {
    }

    public synchronized void setRoomId(String roomId) {
        this.roomId = roomId;
        ReportUtil.libReport("statRoom", "-S", "roomId", roomId);
    }

    /**
     * @param publish true for streams just published, false for streams just unpublished
     */
    public synchronized void reportPublish(boolean publish, List<? extends RongRTCStream> streams) {
        for (RongRTCStream stream : streams) {
            // The type's string form is lower-cased in Locale.US, so the key is the same whatever
            // the device locale is.
            String key = stream.getMediaId() + "_" + String.valueOf(stream.getMediaType()).toLowerCase(Locale.US);
            if (publish) {
                published.add(key);
            } else {
                published.remove(key);
            }
        }
        // The full published set is logged, not only the change. roomId is null here if setRoomId
        // has not run or release has run since.
        ReportUtil.libReport("statPublish", "-S", "roomId|published", roomId, published);
    }

    /**
     * Remote tracks just received, by the stream that carries them.
     */
    public synchronized void reportSubscribe(Map<MediaStream, MediaStreamTrack> streamTracks) {
        for (Map.Entry<MediaStream, MediaStreamTrack> entry : streamTracks.entrySet()) {
            // The key is the stream id plus the track's kind. A map holds one track per stream, so
            // one call adds at most one key per stream.
            subscribed.add(entry.getKey().getId() + "_" + entry.getValue().kind());
        }
        ReportUtil.libReport("statSubscribe", "-S", "roomId|subscribed", roomId, subscribed);
    }

    public synchronized void reportUnSubscribe(List<? extends RongRTCStream> streams) {
        for (RongRTCStream stream : streams) {
            // Removing a key that is absent is harmless. The full set is still logged, under the
            // same statSubscribe event as subscribing.
            subscribed.remove(stream.getMediaId() + "_" + String.valueOf(stream.getMediaType()).toLowerCase(Locale.US));
        }
        ReportUtil.libReport("statSubscribe", "-S", "roomId|subscribed", roomId, subscribed);
    }

    /**
     * Forgets the room and its streams.
     */
    public synchronized void release() {
        // Nothing is reported here. The next room's setRoomId and reports start from empty sets.
        roomId = null;
        published.clear();
        subscribed.clear();
    }
}
