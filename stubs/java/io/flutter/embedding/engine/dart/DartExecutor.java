// Stand-in for the Flutter embedding (not served): the messenger between the app and Dart. It also
// stands in for the Dart side: sendFromDart calls into a channel the app handles, and a handler set
// with setDartMessageHandler receives what the app sends to Dart. Messages pass as objects.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> appHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final Map<String, List<Runnable>> waitingForDart = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            appHandlers.remove(channel);
        } else {
            appHandlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler == null) {
            waitingForDart.computeIfAbsent(channel, c -> new ArrayList<>())
                    .add(() -> deliver(dartHandlers.get(channel), message, callback));
        } else {
            deliver(handler, message, callback);
        }
    }

    /** Dart's call into the app; a channel without handler answers null, as Flutter does. */
    public void sendFromDart(String channel, Object message, BinaryReply callback) {
        deliver(appHandlers.get(channel), message, callback);
    }

    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        dartHandlers.put(channel, handler);
        List<Runnable> waiting = waitingForDart.remove(channel);
        if (waiting != null) {
            waiting.forEach(Runnable::run);
        }
    }

    public Set<String> getChannels() {
        return appHandlers.keySet();
    }

    private static void deliver(BinaryMessageHandler handler, Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
