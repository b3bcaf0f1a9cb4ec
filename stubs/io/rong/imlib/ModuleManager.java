// Stand-in for the IM SDK's module manager: received messages go to the routers modules add.
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleManager {

    static final List<MessageRouter> routers = new CopyOnWriteArrayList<>();

    public interface MessageRouter {
        void onReceived(Message message);
    }

    public static void addMessageRouter(MessageRouter router) {
        routers.add(router);
    }

    static void route(Message message) {
        for (MessageRouter router : routers) {
            router.onReceived(message);
        }
    }
}
