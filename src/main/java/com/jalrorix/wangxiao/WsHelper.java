package com.jalrorix.wangxiao;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The class WebSocket: one connection at a time, opened by the class screen; messages can be sent
 * on it from any thread.
 */
public class WsHelper {
    private static WsHelper instance;
    private WebSocket webSocket;

    public static synchronized WsHelper getInstance() {
        if (instance == null) {
            instance = new WsHelper();
        }
        return instance;
    }

    /**
     * Opens a connection to url (closing the one before); the listener hears of it.
     */
    public synchronized WebSocket connect(OkHttpClient client, String url, WebSocketListener listener) {
        close();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), listener);
        return webSocket;
    }

    public synchronized void close() {
        if (webSocket != null) {
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    /**
     * Sends a text frame; false when no connection is open or it is closing.
     */
    public synchronized boolean sendWsMessage(String json) {
        return webSocket != null && webSocket.send(json);
    }
}
