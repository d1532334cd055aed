package kd.bos.msgjet.websocket;

/**
 * Stand-in for the host platform's WebSocket settings, read from the system properties
 * "websocket.maxConnections" (default 10000) and "websocket.maxMessageSize" (default 65536 bytes).
 */
public class WebSocketConfig {

    public static long getMaxConnections() {
        return Long.getLong("websocket.maxConnections", 10000L);
    }

    public static long getMaxMessageSize() {
        return Long.getLong("websocket.maxMessageSize", 65536L);
    }
}
