/*
 * Stand-in for the media server (the SFU the library reaches over HTTP): answers /exchange,
 * /subscribe, /broadcast/subscribe, /broadcast/exit, /exit and /server/resolution/change on
 * 127.0.0.1, computing SDP, published resources and live URLs from each request.
 * Resource URIs are <base>/<roomId>/<streamId>/<audio|video>; live URLs are
 * <base>/live/<roomId>/<streamId>/<kinds joined by '+'>.
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaServer {

    /** One request as received; header names are case-insensitive. */
    public static class Received {
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Received(String path, Map<String, String> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    /** Base of the offer that /subscribe answers with, in the media engine's own layout. */
    private static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=ice-ufrag:mediaserver\r\na=ice-pwd:mediaserverpassword\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000\r\n";

    private final HttpServer server;
    private final List<Received> requests = new CopyOnWriteArrayList<>();

    /** Binds 127.0.0.1 on the given port (0 picks a free one); {@link #start()} serves. */
    public MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public MediaServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL to give the library, e.g. http://127.0.0.1:40123 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request received so far, in order. */
    public List<Received> getRequests() {
        return requests;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.put(header.getKey(), header.getValue().get(0));
        }
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        Received received = new Received(path, headers, body.toString("UTF-8"));
        requests.add(received);
        JSONObject out;
        try {
            out = answer(received);
        } catch (JSONException e) {
            out = result("41002");
        }
        byte[] bytes = out == null ? new byte[0] : out.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(out == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The JSON answer for a request, or null for an unknown path. */
    private JSONObject answer(Received r) throws JSONException {
        String roomId = r.headers.get("RoomId");
        if (isEmpty(r.headers.get("App-Key")) || isEmpty(r.headers.get("Token")) || isEmpty(roomId)) {
            return result("41005");
        }
        JSONObject in = new JSONObject(r.body);
        JSONObject out = result("10000");
        switch (r.path) {
            case "/exchange": {
                String offer = in.getJSONObject("sdp").getString("sdp");
                out.put("sdp", sdp("answer", offer, uris(in.optJSONArray("subscribeList"))));
                JSONArray publishList = new JSONArray();
                String liveStream = null;
                String liveKinds = "";
                String userId = r.headers.get("UserId");
                for (String[] msid : msids(offer)) {
                    String streamId = msid[1];
                    if (streamId.endsWith("_tiny")) {
                        continue;
                    }
                    String tag = userId != null && streamId.startsWith(userId + "_")
                            ? streamId.substring(userId.length() + 1) : streamId.substring(streamId.lastIndexOf('_') + 1);
                    publishList.put(new JSONObject().put("msid", streamId).put("mediaType", "audio".equals(msid[0]) ? 0 : 1)
                            .put("uri", getUrl() + "/" + roomId + "/" + streamId + "/" + msid[0]).put("tag", tag).put("state", 0));
                    if (liveStream == null || liveStream.equals(streamId)) {
                        liveStream = streamId;
                        liveKinds += (liveKinds.isEmpty() ? "" : "+") + msid[0];
                    }
                }
                out.put("publishList", publishList);
                if ("2".equals(r.headers.get("RoomType")) && liveStream != null) {
                    out.put("urls", new JSONObject().put("liveUrl", getUrl() + "/live/" + roomId + "/" + liveStream + "/" + liveKinds));
                }
                return out;
            }
            case "/subscribe":
                return out.put("sdp", sdp("offer", OFFER, uris(in.optJSONArray("subscribeList"))));
            case "/broadcast/subscribe": {
                String liveUrl = in.getString("liveUrl");
                String[] parts = liveUrl.split("/");
                return out.put("sdp", sdp("answer", in.getJSONObject("sdp").getString("sdp"), Collections.singletonList(liveUrl)))
                        .put("roomId", parts[parts.length - 3]);
            }
            case "/exit":
            case "/broadcast/exit":
            case "/server/resolution/change":
                return out;
            default:
                return null;
        }
    }

    private static JSONObject result(String code) {
        try {
            return new JSONObject().put("resultCode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static List<String> uris(JSONArray subscribeList) throws JSONException {
        List<String> uris = new ArrayList<>();
        for (int i = 0; subscribeList != null && i < subscribeList.length(); i++) {
            uris.add(subscribeList.getJSONObject(i).getString("uri"));
        }
        return uris;
    }

    /** {kind, streamId} of each msid line of an SDP, in order. */
    private static List<String[]> msids(String sdp) {
        List<String[]> msids = new ArrayList<>();
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            } else if (line.startsWith("a=msid:") && kind != null) {
                msids.add(new String[]{kind, line.substring(7).split(" ")[0]});
            }
        }
        return msids;
    }

    /**
     * Echoes the sections and lines of base without its msid lines and adds, at the end of each
     * section, one msid line per stream that a URI names for that kind.
     */
    private static JSONObject sdp(String type, String base, List<String> uris) throws JSONException {
        StringBuilder sdp = new StringBuilder();
        String kind = null;
        for (String line : base.split("\r?\n")) {
            if (line.startsWith("m=")) {
                addMsids(sdp, kind, uris);
                kind = line.substring(2, line.indexOf(' '));
            }
            if (!line.isEmpty() && !line.startsWith("a=msid:")) {
                sdp.append(line).append("\r\n");
            }
        }
        addMsids(sdp, kind, uris);
        return new JSONObject().put("type", type).put("sdp", sdp.toString());
    }

    private static void addMsids(StringBuilder sdp, String kind, List<String> uris) {
        for (String uri : uris) {
            String[] parts = uri.split("/");
            String streamId = parts[parts.length - 2];
            for (String k : parts[parts.length - 1].split("\\+")) {
                if (k.equals(kind)) {
                    sdp.append("a=msid:").append(streamId).append(' ').append(streamId).append('_').append(k).append("\r\n");
                }
            }
        }
    }

    /** Runs the server on the port given as first argument (default any free one) and prints its URL. */
    public static void main(String[] args) throws IOException {
        System.out.println(new MediaServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start().getUrl());
    }
}
