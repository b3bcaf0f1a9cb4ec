// Stand-in for the IM SDK's callbacks of RTC calls and of sending messages.
package io.rong.imlib;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.RTCUser;

import java.util.List;
import java.util.Map;

public interface IRongCallback {

    interface IRTCJoinRoomCallbackEx<T> {
        void onSuccess(List<RTCUser> users, T data);

        void onError(RongIMClient.ErrorCode e);
    }

    interface IRtcIODataCallback {
        void onSuccess(Map<String, String> data);

        void onError(RongIMClient.ErrorCode e);
    }

    interface IRTCConfigCallback {
        void onSuccess(String config, long version);

        void onError(RongIMClient.ErrorCode e);
    }

    /**
     * The SDK's callback also has onAttached(Message), called before sending; this stub lacks it.
     */
    interface ISendMessageCallback {
        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode e);
    }
}
