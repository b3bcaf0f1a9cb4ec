// Stand-in for the IM SDK's client: one client (the current user) per process, talking to the
// in-memory IMServer. init starts the RTC module by class name, as a plug-in host does; connect
// logs in (the token is the user id) and reports login and status to the module.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.RawContent;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RongIMClient {

    private static final String MODULE = "cn.rongcloud.rtc.RongRTCModule";
    private static final RongIMClient INSTANCE = new RongIMClient();
    private static final Map<String, Class<? extends MessageContent>> types = new ConcurrentHashMap<>();
    private static Object module;

    private volatile String userId;
    private volatile ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;

    /**
     * Three codes only; the SDK's ErrorCode has many more, so an error the app handles may never
     * occur here.
     */
    public enum ErrorCode {
        /** Not connected to the IM server. */
        RC_NET_CHANNEL_INVALID(30001),
        /** Named by the heartbeat; the in-memory server always answers. */
        RC_MSG_RESP_TIMEOUT(30003),
        /** The user is not a member of the RTC room. */
        RC_RTC_NOT_IN_ROOM(40001);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface ConnectionStatusListener {
        /**
         * Three statuses only; the SDK also reports CONNECTING, TOKEN_INCORRECT and other states
         * that this stub never sets.
         */
        enum ConnectionStatus {
            CONNECTED, DISCONNECTED, NETWORK_UNAVAILABLE
        }
    }

    public interface OperationCallback {
        void onSuccess();

        void onError(ErrorCode e);
    }

    public interface ResultCallback<T> {
        void onSuccess(T t);

        void onError(ErrorCode e);
    }

    public interface ConnectCallback {
        void onSuccess(String userId);

        void onError(ErrorCode e);
    }

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the host afresh (logged out, no routers, no message types) and the RTC module:
     * {@code new RongRTCModule().onInitialized(context, appKey)}.
     */
    public static void init(Context context, String appKey) {
        ModuleManager.routers.clear();
        types.clear();
        IMLibRTCClient.setRtcRoomActionListener(null);
        INSTANCE.userId = null;
        INSTANCE.status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
        try {
            module = Class.forName(MODULE).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        callModule("onInitialized", new Class[]{Context.class, String.class}, context, appKey);
    }

    /**
     * Logs in as the user the token names (the token is the user id). Off the caller's thread the
     * module hears onConnected(userId, token), then the status CONNECTED; then the callback.
     */
    public static void connect(final String token, final ConnectCallback callback) {
        // Any token succeeds here, even null or empty, and onError is never called; the SDK's
        // connect reports an error for a token its server rejects.
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                INSTANCE.userId = token;
                callModule("onConnected", new Class[]{String.class, String.class}, token, token);
                INSTANCE.changeStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
                if (callback != null) {
                    callback.onSuccess(token);
                }
            }
        });
    }

    /**
     * Sets the connection status at once (e.g. NETWORK_UNAVAILABLE when the network is lost, then
     * CONNECTED when the client reconnects); off the caller's thread the module hears it and, on
     * CONNECTED, the room action listener hears onJoined for each room the user is still in.
     */
    public void setConnectionStatus(final ConnectionStatusListener.ConnectionStatus status) {
        this.status = status;
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                changeStatus(status);
            }
        });
    }

    private void changeStatus(ConnectionStatusListener.ConnectionStatus status) {
        this.status = status;
        callModule("onConnectionStatusChanged", new Class[]{ConnectionStatusListener.ConnectionStatus.class}, status);
        if (status == ConnectionStatusListener.ConnectionStatus.CONNECTED) {
            IMLibRTCClient.getInstance().onReconnected(userId);
        }
    }

    public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public String getCurrentUserId() {
        return userId;
    }

    /** Sends content (its class carries @MessageTag) to the other members of room targetId. */
    public void sendMessage(Conversation.ConversationType type, final String targetId, final MessageContent content,
                            String pushContent, String pushData, final IRongCallback.ISendMessageCallback callback) {
        // type, pushContent and pushData are ignored, and onAttached is never called as the SDK
        // would; only the in-memory room targetId is reached.
        IMServer.run(new Runnable() {
            @Override
            public void run() {
                String objectName = content.getClass().getAnnotation(MessageTag.class).value();
                ErrorCode e = notConnected();
                Message message = e != null ? null : IMServer.getInstance().send(targetId, userId, objectName,
                        new String(content.encode(), StandardCharsets.UTF_8));
                if (e == null && message == null) {
                    e = ErrorCode.RC_RTC_NOT_IN_ROOM;
                }
                if (callback == null) {
                    return;
                }
                if (e == null) {
                    callback.onSuccess(message);
                } else {
                    callback.onError(new Message(targetId, userId, objectName, content), e);
                }
            }
        });
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        types.put(type.getAnnotation(MessageTag.class).value(), type);
    }

    /** The body decoded by the class registered for objectName, else kept raw. */
    static MessageContent decode(String objectName, String content) {
        byte[] data = content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
        Class<? extends MessageContent> type = types.get(objectName);
        if (type == null) {
            return new RawContent(data);
        }
        try {
            return type.getConstructor(byte[].class).newInstance(data);
        } catch (Exception e) {
            throw new IllegalStateException("cannot decode " + objectName, e);
        }
    }

    ErrorCode notConnected() {
        return status == ConnectionStatusListener.ConnectionStatus.CONNECTED ? null : ErrorCode.RC_NET_CHANNEL_INVALID;
    }

    private static void callModule(String name, Class<?>[] params, Object... args) {
        if (module == null) {
            return;
        }
        try {
            module.getClass().getMethod(name, params).invoke(module, args);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }
}
