/*
 * Stand-in for the Parse live-query client (com.parse.livequery), which no registry serves: a small
 * client of parse-server's live-query protocol (JSON over a websocket) with the members the app
 * calls. It connects with the application id and the current user's session token, subscribes a
 * query's class and where-clause, and hands each event's object, decoded as the registered
 * subclass, to the handlers of that subscription.
 */
package com.parse.livequery;

import com.parse.LiveQueryBridge;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ParseLiveQueryClient {
    private final URI uri;
    private final OkHttpClient client = new OkHttpClient();
    private final Map<Integer, SubscriptionHandling<?>> subscriptions = new HashMap<>();
    private WebSocket webSocket;
    private int nextRequestId = 1;

    private ParseLiveQueryClient(URI uri) {
        this.uri = uri;
    }

    public static class Factory {
        public static ParseLiveQueryClient getClient(URI uri) {
            return new ParseLiveQueryClient(uri);
        }
    }

    public synchronized <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        SubscriptionHandling<T> handling = new SubscriptionHandling<>(nextRequestId++, query);
        subscriptions.put(handling.requestId, handling);
        try {
            JSONObject message = new JSONObject();
            message.put("op", "subscribe");
            message.put("requestId", handling.requestId);
            message.put("query", LiveQueryBridge.queryJson(query));
            String token = LiveQueryBridge.sessionToken();
            if (token != null) message.put("sessionToken", token);
            socket().send(message.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return handling;
    }

    public synchronized <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        for (SubscriptionHandling<?> handling : subscriptions.values().toArray(new SubscriptionHandling<?>[0])) {
            if (handling.query == query && webSocket != null) {
                webSocket.send("{\"op\":\"unsubscribe\",\"requestId\":" + handling.requestId + "}");
            }
        }
    }

    private WebSocket socket() throws JSONException {
        if (webSocket == null) {
            webSocket = client.newWebSocket(new Request.Builder().url(uri.toString().replaceFirst("^ws", "http")).build(), new Listener());
            JSONObject connect = new JSONObject();
            connect.put("op", "connect");
            connect.put("applicationId", LiveQueryBridge.applicationId());
            String token = LiveQueryBridge.sessionToken();
            if (token != null) connect.put("sessionToken", token);
            webSocket.send(connect.toString());
        }
        return webSocket;
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                SubscriptionHandling<?> handling;
                synchronized (ParseLiveQueryClient.this) {
                    handling = subscriptions.get(message.optInt("requestId", -1));
                    if ("unsubscribed".equals(message.optString("op"))) subscriptions.remove(message.optInt("requestId"));
                }
                if (handling != null) handling.dispatch(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            synchronized (ParseLiveQueryClient.this) {
                // A failed socket is only dropped here: the next subscribe opens a new one and
                // sends connect, but subscriptions already made are not sent again, whereas the
                // library sends each stored subscription again once the server confirms a new
                // connection.
                if (webSocket == socket) webSocket = null;
            }
        }
    }
}
