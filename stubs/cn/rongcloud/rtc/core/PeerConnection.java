// Stand-in for the media engine: a connection to the media server. It writes offers and answers
// from its local streams, turns the msid lines of remote descriptions into remote streams and
// tracks, is ICE-connected from the first remote description on, and reports stats from what went
// through its tracks. Everything it calls back runs on the engine thread.
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    private static final Pattern SDP_VERSION_LINE = Pattern.compile("(?m)^v=");
    private static final Pattern VIDEO_PAYLOADS = Pattern.compile("(?m)^m=video \\S+ \\S+ (\\d+)");

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER
    }

    public enum IceConnectionState {
        CONNECTED, DISCONNECTED, FAILED
    }

    public enum IceGatheringState {
        GATHERING, COMPLETE
    }

    public enum PeerConnectionState {
        CONNECTED
    }

    public enum TcpCandidatePolicy {
        ENABLED
    }

    public enum BundlePolicy {
        MAXBUNDLE
    }

    public enum RtcpMuxPolicy {
        REQUIRE
    }

    public enum ContinualGatheringPolicy {
        GATHER_CONTINUALLY
    }

    public enum KeyType {
        ECDSA
    }

    /** A STUN/TURN server; the stand-in needs none, as all media stays in the process. */
    public static class IceServer {
    }

    /** Transport settings; the stand-in has a single loopback transport whatever they say. */
    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;
        public KeyType keyType;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);

        void onTrack(RtpTransceiver transceiver);
    }

    private static final Random RANDOM = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
    private final List<RtpReceiver> receivers = new CopyOnWriteArrayList<>();
    // Engine thread only from here on.
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<MediaStreamTrack, Long> reportedBytes = new HashMap<>();
    private final int port = 50000 + RANDOM.nextInt(10000);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private int sdpVersion;
    private String iceUfrag;
    private String icePwd;
    private String gatheredUfrag;
    private String videoCodec = "VP8";
    private long bytesSent;
    private long bytesReceived;
    private volatile SessionDescription remoteDescription;
    private volatile boolean iceConnected;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
        newIceCredentials();
    }

    /** An offer from the local streams; new ICE credentials when the constraints ask IceRestart. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(SessionDescription.Type.OFFER, sdpObserver, constraints);
    }

    /**
     * The library fails createAnswer when no remote offer has been set; this writes an answer in
     * any signaling state.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(SessionDescription.Type.ANSWER, sdpObserver, constraints);
    }

    /**
     * The library rejects a description that does not fit the signaling state, such as an answer
     * with no remote offer; this accepts any type in any order. Where the library gathers
     * candidates from network interfaces and ICE servers over time, this sends one loopback host
     * candidate and completes gathering at once, and only when the ufrag has changed.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        onEngine(new Runnable() {
            @Override
            public void run() {
                if (!isSdp(sdp, sdpObserver)) {
                    return;
                }
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                if (!iceUfrag.equals(gatheredUfrag)) {
                    gatheredUfrag = iceUfrag;
                    observer.onIceGatheringChange(IceGatheringState.GATHERING);
                    observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port
                            + " typ host generation 0 ufrag " + iceUfrag));
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
            }
        });
    }

    /**
     * Applies the msid lines ("a=msid:<streamId> <trackId>" in an m=audio or m=video section) of
     * streams that are not local: new streams fire onAddStream then onAddTrack per track, new
     * tracks of known streams fire onAddTrack, streams no longer named fire onRemoveStream.
     */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        onEngine(new Runnable() {
            @Override
            public void run() {
                if (!isSdp(sdp, sdpObserver)) {
                    return;
                }
                remoteDescription = sdp;
                videoCodec = videoCodec(sdp.description);
                observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
                updateRemoteStreams(sdp.description);
                sdpObserver.onSetSuccess();
                // The library reports CONNECTED only after connectivity checks succeed, and it may
                // later report DISCONNECTED or FAILED; here the first valid remote description
                // connects, and the state never changes after that.
                if (!iceConnected) {
                    iceConnected = true;
                    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                    observer.onConnectionChange(PeerConnectionState.CONNECTED);
                }
            }
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /** Media never leaves the process, so remote candidates need no checks. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate itself is ignored, so a malformed one still returns true; the library's
        // addIceCandidate returns false for a candidate it cannot parse or apply.
        return !disposed;
    }

    public boolean addStream(MediaStream stream) {
        if (!localStreams.contains(stream)) {
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public int getStreamSize() {
        return localStreams.size();
    }

    public List<RtpReceiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    /**
     * Reports, on the engine thread: an "ssrc" report per local track (sent) and remote track
     * (received), or only the given track's; the "googCandidatePair" (active once ICE is connected)
     * and the "localcandidate".
     */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (disposed) {
            return false;
        }
        onEngine(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(stats(track));
            }
        });
        return true;
    }

    /**
     * The library's dispose also closes the connection and disposes the local streams it holds.
     * This one leaves local streams alone and disposes only the tracks of remote receivers. Engine
     * tasks still queued are dropped by onEngine, so pending SdpObserver callbacks never arrive.
     */
    public void dispose() {
        disposed = true;
        factory.connections.remove(this);
        for (RtpReceiver receiver : receivers) {
            receiver.track().dispose();
        }
    }

    /** Adds the live remote audio tracks that receive here to tracks. */
    void addReceivingAudioTracks(List<MediaStreamTrack> tracks) {
        if (!iceConnected) {
            return;
        }
        for (RtpReceiver receiver : receivers) {
            MediaStreamTrack track = receiver.track();
            if (track instanceof AudioTrack && track.live()) {
                tracks.add(track);
            }
        }
    }

    /** One remote frame reaches each remote video track. */
    void receiveVideo(int index) {
        if (!iceConnected) {
            return;
        }
        for (RtpReceiver receiver : receivers) {
            if (receiver.track() instanceof VideoTrack) {
                ((VideoTrack) receiver.track()).deliver(new VideoFrame(NV21Buffer.pattern(PeerConnectionFactory.REMOTE_WIDTH,
                        PeerConnectionFactory.REMOTE_HEIGHT, index), 0, System.nanoTime()));
            }
        }
    }

    private void create(final SessionDescription.Type type, final SdpObserver sdpObserver, final MediaConstraints constraints) {
        onEngine(new Runnable() {
            @Override
            public void run() {
                if (constraints != null && constraints.isTrue("IceRestart")) {
                    newIceCredentials();
                }
                sdpObserver.onCreateSuccess(new SessionDescription(type, writeSdp()));
            }
        });
    }

    private void onEngine(final Runnable runnable) {
        PeerConnectionFactory.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void newIceCredentials() {
        iceUfrag = UUID.randomUUID().toString().substring(0, 8);
        icePwd = UUID.randomUUID().toString().replace("-", "");
    }

    private String writeSdp() {
        // The library writes a section per transceiver, with DTLS fingerprint, ssrc and many codec
        // lines. This writes one fixed audio section and one fixed video section, offering only
        // opus, VP8 and H264.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sdpVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("a=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd).append("\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n")
                .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                sdp.append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000\r\n")
                .append("a=fmtp:98 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=")
                .append(DevicesUtils.isHighProfile() ? "640c1f" : "42e01f").append("\r\n");
        for (MediaStream stream : localStreams) {
            for (VideoTrack track : stream.videoTracks) {
                sdp.append("a=msid:").append(stream.getId()).append(' ').append(track.id()).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private static boolean isSdp(SessionDescription sdp, SdpObserver sdpObserver) {
        // Only the presence of a v= line is checked here, whereas the library parses every line
        // and fails on any malformed one.
        if (sdp.description != null && SDP_VERSION_LINE.matcher(sdp.description).find()) {
            return true;
        }
        sdpObserver.onSetFailure("Failed to parse SessionDescription: no v= line");
        return false;
    }

    /** Name of the first payload type of the m=video line, e.g. "H264" once the library preferred it. */
    private String videoCodec(String description) {
        Matcher payload = VIDEO_PAYLOADS.matcher(description);
        if (payload.find()) {
            Matcher rtpmap = Pattern.compile("(?m)^a=rtpmap:" + payload.group(1) + " ([^/\\s]+)").matcher(description);
            if (rtpmap.find()) {
                return rtpmap.group(1);
            }
        }
        return videoCodec;
    }

    private void updateRemoteStreams(String description) {
        Map<String, Map<String, String>> named = new LinkedHashMap<>();
        String kind = null;
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=") && line.indexOf(' ') > 0) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:") && ("audio".equals(kind) || "video".equals(kind))) {
                String[] ids = line.substring("a=msid:".length()).trim().split("\\s+");
                if (ids.length < 2 || isLocalStream(ids[0])) {
                    continue;
                }
                if (!named.containsKey(ids[0])) {
                    named.put(ids[0], new LinkedHashMap<String, String>());
                }
                named.get(ids[0]).put(ids[1], kind);
            }
        }
        for (Iterator<MediaStream> it = remoteStreams.values().iterator(); it.hasNext(); ) {
            MediaStream stream = it.next();
            if (!named.containsKey(stream.getId())) {
                it.remove();
                for (MediaStreamTrack track : stream.tracks()) {
                    dropTrack(stream, track);
                }
                observer.onRemoveStream(stream);
            }
        }
        for (Map.Entry<String, Map<String, String>> entry : named.entrySet()) {
            MediaStream stream = remoteStreams.get(entry.getKey());
            boolean isNew = stream == null;
            if (isNew) {
                stream = new MediaStream(entry.getKey());
                remoteStreams.put(entry.getKey(), stream);
            }
            Map<String, String> tracks = entry.getValue();
            for (MediaStreamTrack track : stream.tracks()) {
                if (!tracks.containsKey(track.id())) {
                    dropTrack(stream, track);
                } else {
                    tracks.remove(track.id());
                }
            }
            List<RtpReceiver> added = new ArrayList<>();
            for (Map.Entry<String, String> track : tracks.entrySet()) {
                MediaStreamTrack created;
                if ("audio".equals(track.getValue())) {
                    AudioTrack audio = new AudioTrack(track.getKey(), null);
                    stream.addTrack(audio);
                    created = audio;
                } else {
                    VideoTrack video = new VideoTrack(track.getKey(), null);
                    stream.addTrack(video);
                    created = video;
                }
                RtpReceiver receiver = new RtpReceiver(created);
                receivers.add(receiver);
                added.add(receiver);
            }
            if (isNew) {
                observer.onAddStream(stream);
            }
            for (RtpReceiver receiver : added) {
                observer.onAddTrack(receiver, new MediaStream[]{stream});
            }
        }
    }

    private boolean isLocalStream(String streamId) {
        for (MediaStream stream : localStreams) {
            if (stream.getId().equals(streamId)) {
                return true;
            }
        }
        return false;
    }

    private void dropTrack(MediaStream stream, MediaStreamTrack track) {
        if (track instanceof AudioTrack) {
            stream.removeTrack((AudioTrack) track);
        } else {
            stream.removeTrack((VideoTrack) track);
        }
        track.dispose();
        for (RtpReceiver receiver : receivers) {
            if (receiver.track() == track) {
                receivers.remove(receiver);
            }
        }
    }

    private StatsReport[] stats(MediaStreamTrack only) {
        List<StatsReport> reports = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.tracks()) {
                bytesSent += newBytes(track);
                if (only == null || only == track) {
                    reports.add(ssrc(track, true));
                }
            }
        }
        for (RtpReceiver receiver : receivers) {
            bytesReceived += newBytes(receiver.track());
            if (only == null || only == receiver.track()) {
                reports.add(ssrc(receiver.track(), false));
            }
        }
        // packetsLost and packetsDiscardedOnSend are always 0 here, as no packets cross a network;
        // the library reports measured values.
        reports.add(report("Conn-audio-1-0", "googCandidatePair", "googActiveConnection", iceConnected,
                "bytesSent", bytesSent, "bytesReceived", bytesReceived, "googLocalAddress", "127.0.0.1:" + port,
                "googLocalCandidateType", "host", "packetsDiscardedOnSend", 0));
        reports.add(report("Cand-" + port, "localcandidate", "ipAddress", "127.0.0.1", "portNumber", port,
                "networkType", "unknown", "candidateType", "host"));
        return reports.toArray(new StatsReport[0]);
    }

    /** Bytes the track carried since the last report, so the connection's totals only grow. */
    private long newBytes(MediaStreamTrack track) {
        Long reported = reportedBytes.put(track, track.bytes);
        return track.bytes - (reported == null ? 0 : reported);
    }

    private StatsReport ssrc(MediaStreamTrack track, boolean send) {
        // The library names ssrc reports by the real RTP SSRC; here the number is the track id's
        // hash with the sign bit cleared, so a track keeps the same report id across calls.
        String id = "ssrc_" + (track.id().hashCode() & 0x7fffffff) + (send ? "_send" : "_recv");
        String way = send ? "Sent" : "Received";
        if (track instanceof AudioTrack) {
            return report(id, "ssrc", "googTrackId", track.id(), "mediaType", "audio", "googCodecName", "opus",
                    "bytes" + way, track.bytes, "packets" + way, track.packets, "packetsLost", 0,
                    send ? "audioInputLevel" : "audioOutputLevel", track.level);
        }
        return report(id, "ssrc", "googTrackId", track.id(), "mediaType", "video", "googCodecName", videoCodec,
                "bytes" + way, track.bytes, "packets" + way, track.packets, "packetsLost", 0,
                "googFrameWidth" + way, track.width, "googFrameHeight" + way, track.height, "googFrameRate" + way, track.frameRate);
    }

    /** A report from name, value, name, value, ... */
    private static StatsReport report(String id, String type, Object... namesAndValues) {
        StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = new StatsReport.Value((String) namesAndValues[2 * i], String.valueOf(namesAndValues[2 * i + 1]));
        }
        return new StatsReport(id, type, System.currentTimeMillis(), values);
    }
}
