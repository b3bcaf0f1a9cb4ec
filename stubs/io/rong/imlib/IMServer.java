// Stand-in for the IM server: keeps in memory the RTC rooms, their members, each member's data
// (type 2, e.g. "uris"), room (type 1) and user (type 2) attributes, the navigation info and the
// RTC config. Messages travel as object name + content; those for the local client (the member
// RongIMClient is logged in as, while CONNECTED) are decoded and routed through ModuleManager.
// A test or the example acts as the other members through the public methods. Joins and leaves
// are told to the room as "RCRTC:RoomUserState" messages, as the library's RoomUserStateMessage
// reads them.
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class IMServer {

    private static final IMServer INSTANCE = new IMServer();
    /** Runs IM callbacks and deliveries off the caller's thread, one at a time, in order. */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "IMServer");
            t.setDaemon(true);
            return t;
        }
    });
    public static final int MAX_STREAM_COUNT = 10;
    static final String USER_STATE = "RCRTC:RoomUserState";

    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private String mediaServerUrl;
    private String rtcConfig = "";
    private long rtcConfigVersion;

    private static class Room {
        final String sessionId = UUID.randomUUID().toString();
        final Map<String, String> data = new HashMap<>();
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    private static class Member {
        final Map<String, String> inner = new HashMap<>();
        final Map<String, String> outer = new HashMap<>();
    }

    public static IMServer getInstance() {
        return INSTANCE;
    }

    static void run(Runnable task) {
        EXECUTOR.execute(task);
    }

    /** Waits until the IM callbacks and deliveries queued so far have run. */
    public void waitIdle() {
        try {
            EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets rooms, messages, the media server URL and the RTC config. */
    public synchronized void reset() {
        rooms.clear();
        messages.clear();
        mediaServerUrl = null;
        rtcConfig = "";
    }

    public synchronized void setMediaServerUrl(String url) {
        mediaServerUrl = url;
    }

    /** Sets the RTC config JSON that getRTCConfig answers, under a new version. */
    public synchronized void setRTCConfig(String json) {
        rtcConfig = json;
        rtcConfigVersion++;
    }

    synchronized String getRTCConfig() {
        return rtcConfig;
    }

    synchronized long getRTCConfigVersion() {
        return rtcConfigVersion;
    }

    /** Navigation JSON with the RTC engine's media server, "" while no URL is set. */
    synchronized String getVoIPInfo() {
        if (mediaServerUrl == null || mediaServerUrl.isEmpty()) {
            return "";
        }
        try {
            JSONObject engine = new JSONObject().put("engineType", 4).put("mediaServer", mediaServerUrl)
                    .put("maxStreamCount", MAX_STREAM_COUNT);
            return new JSONObject().put("callEngine", new JSONArray().put(engine)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * userId joins roomId (kept with its data if already a member; others hear a JOIN state when
     * it is new). Returns the members with their data.
     */
    public synchronized List<RTCUser> join(String userId, String roomId) {
        Room room = rooms.get(roomId);
        if (room == null) {
            room = new Room();
            rooms.put(roomId, room);
        }
        if (!room.members.containsKey(userId)) {
            room.members.put(userId, new Member());
            sendState(roomId, userId, 0);
        }
        return members(roomId);
    }

    synchronized String getSessionId(String roomId) {
        return rooms.get(roomId).sessionId;
    }

    /** userId leaves roomId and the others hear a LEFT state; false if it was not a member. */
    public synchronized boolean leave(String userId, String roomId) {
        if (!drop(userId, roomId)) {
            return false;
        }
        sendState(roomId, userId, 1);
        return true;
    }

    /** Removes userId from roomId without telling anyone (the server lost it); false if not a member. */
    public synchronized boolean drop(String userId, String roomId) {
        Room room = rooms.get(roomId);
        if (room == null || room.members.remove(userId) == null) {
            return false;
        }
        if (room.members.isEmpty()) {
            rooms.remove(roomId);
        }
        return true;
    }

    public synchronized boolean isMember(String userId, String roomId) {
        Room room = rooms.get(roomId);
        return room != null && room.members.containsKey(userId);
    }

    /** The rooms userId is a member of. */
    synchronized List<String> roomsOf(String userId) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Room> entry : rooms.entrySet()) {
            if (entry.getValue().members.containsKey(userId)) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /** The members of roomId with copies of their data (e.g. "uris"); empty when there is no room. */
    public synchronized List<RTCUser> members(String roomId) {
        List<RTCUser> list = new ArrayList<>();
        Room room = rooms.get(roomId);
        if (room != null) {
            for (Map.Entry<String, Member> entry : room.members.entrySet()) {
                list.add(new RTCUser(entry.getKey(), new HashMap<>(entry.getValue().inner)));
            }
        }
        return list;
    }

    /** Member userId of roomId stores its "uris" datum and sends objectName/content (if any) to the room. */
    public boolean putUris(String userId, String roomId, String uris, String objectName, String content) {
        return putData(roomId, userId, 2, true, null, "uris", uris, objectName, content);
    }

    /**
     * Stores key/value (or removes deleteKeys when given) in the room's data (type 1) or the
     * member's data (type 2, inner or outer), then sends objectName/content if objectName is set.
     * False when userId is not a member.
     */
    synchronized boolean putData(String roomId, String userId, int type, boolean inner, String[] deleteKeys,
                                 String key, String value, String objectName, String content) {
        Map<String, String> store = store(roomId, userId, type, inner);
        if (store == null) {
            return false;
        }
        if (deleteKeys == null) {
            store.put(key, value);
        } else {
            for (String k : deleteKeys) {
                store.remove(k);
            }
        }
        if (objectName != null) {
            send(roomId, userId, objectName, content);
        }
        return true;
    }

    /**
     * The outer data of roomId: type 1 the room attributes, type 2 userId's attributes; only
     * keys (null = all). Null when userId is not a member.
     */
    public synchronized Map<String, String> getOuterData(String roomId, String userId, int type, String[] keys) {
        Map<String, String> store = store(roomId, userId, type, false);
        if (store == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        if (keys == null) {
            result.putAll(store);
        } else {
            for (String k : keys) {
                if (store.containsKey(k)) {
                    result.put(k, store.get(k));
                }
            }
        }
        return result;
    }

    private Map<String, String> store(String roomId, String userId, int type, boolean inner) {
        Room room = rooms.get(roomId);
        Member member = room == null ? null : room.members.get(userId);
        if (member == null) {
            return null;
        }
        return type == 1 ? room.data : inner ? member.inner : member.outer;
    }

    /**
     * Member senderId sends objectName/content to the other members of roomId; the local client
     * gets it through ModuleManager when it is one of them and CONNECTED. Returns the message,
     * null when senderId is not a member.
     */
    public synchronized Message send(String roomId, String senderId, String objectName, String content) {
        Room room = rooms.get(roomId);
        if (room == null || !room.members.containsKey(senderId)) {
            return null;
        }
        Message message = deliver(room, roomId, senderId, objectName, content);
        messages.add(message);
        return message;
    }

    private Message deliver(Room room, String roomId, String senderId, String objectName, String content) {
        final Message message = new Message(roomId, senderId, objectName, RongIMClient.decode(objectName, content));
        RongIMClient client = RongIMClient.getInstance();
        String me = client.getCurrentUserId();
        if (!senderId.equals(me) && room.members.containsKey(me) && client.notConnected() == null) {
            run(new Runnable() {
                @Override
                public void run() {
                    ModuleManager.route(message);
                }
            });
        }
        return message;
    }

    /** The messages userId sent (not the server's join/leave states), oldest first. */
    public synchronized List<Message> getSentMessages(String userId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages) {
            if (m.getSenderUserId().equals(userId)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Tells roomId that userId's state changed (0 join, 1 left), as from userId. */
    private void sendState(String roomId, String userId, int state) {
        Room room = rooms.get(roomId);
        if (room == null) {
            return;
        }
        try {
            JSONObject user = new JSONObject().put("userId", userId).put("state", state);
            deliver(room, roomId, userId, USER_STATE, new JSONObject().put("users", new JSONArray().put(user)).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
