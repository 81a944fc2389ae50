/*
 * Stand-in for the Parse live-query client (com.parse.livequery), which no registry serves: the
 * handlers of one subscription, called by ParseLiveQueryClient for the server's events.
 */
package com.parse.livequery;

import com.parse.LiveQueryBridge;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {
    public enum Event { CREATE, ENTER, UPDATE, LEAVE, DELETE }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    public interface HandleUnsubscribeCallback<T extends ParseObject> {
        void onUnsubscribe(ParseQuery<T> query);
    }

    final int requestId;
    final ParseQuery<T> query;
    private final Map<Event, List<HandleEventCallback<T>>> eventCallbacks = new ConcurrentHashMap<>();
    private final List<HandleUnsubscribeCallback<T>> unsubscribeCallbacks = new CopyOnWriteArrayList<>();

    SubscriptionHandling(int requestId, ParseQuery<T> query) {
        this.requestId = requestId;
        this.query = query;
    }

    public SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        eventCallbacks.computeIfAbsent(event, e -> new CopyOnWriteArrayList<>()).add(callback);
        return this;
    }

    public SubscriptionHandling<T> handleUnsubscribe(HandleUnsubscribeCallback<T> callback) {
        unsubscribeCallbacks.add(callback);
        return this;
    }

    void dispatch(JSONObject message) {
        String op = message.optString("op");
        if ("unsubscribed".equals(op)) {
            for (HandleUnsubscribeCallback<T> callback : unsubscribeCallbacks) callback.onUnsubscribe(query);
            return;
        }
        // Ops that name no event, such as subscribed or error, are dropped here, while the library
        // passes them to subscribe and error handlers, which this stub does not have.
        Event event;
        try {
            event = Event.valueOf(op.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException notAnEvent) {
            return;
        }
        List<HandleEventCallback<T>> callbacks = eventCallbacks.get(event);
        JSONObject json = message.optJSONObject("object");
        if (callbacks == null || json == null) return;
        T object = LiveQueryBridge.fromJson(json);
        for (HandleEventCallback<T> callback : callbacks) callback.onEvent(query, object);
    }
}
