/*
 * Callback contract through which a peer connection reports ICE candidate changes, connection
 * state, errors, statistics, closure and newly arrived remote tracks. Every method takes the user
 * id first, so one implementation can tell apart several connections that share it.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.stream.MediaType;

public interface RongRTCConnectionEvents {
    void onIceCandidate(String userId, final IceCandidate candidate);
    void onIceCandidatesRemoved(String userId, final IceCandidate[] candidates);
    void onIceConnected(String userId);
    void onIceDisconnected(String userId);
    void onRongRTCConnectionError(String userId, final String description);
    void onRongRTCConnectionStatsReady(String userId, final StatsReport[] reports);
    void onRongRTCConnectionClosed(final String userId);

    /**
     * Video and audio tracks arrive through separate callbacks, each with the stream tag and media
     * type.
     */
    void onVideoTrackAdded(String userId, String tag, MediaType mediaType,VideoTrack track);
    void onAudioTrackAdded(String userId,String tag,MediaType mediaType,AudioTrack track);
}
