// Stand-in for the Parse LiveQuery client's SubscriptionHandling (com.parse.livequery is not served
// here): the callbacks of one subscription. Only CREATE events are delivered (see ParseLiveQueryClient).
package com.parse.livequery;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriptionHandling<T extends ParseObject> {

    /**
     * Only CREATE is defined in this stub, unlike Parse LiveQuery, whose Event also has ENTER,
     * UPDATE, LEAVE and DELETE.
     */
    public enum Event {
        CREATE
    }

    public interface HandleEventCallback<T extends ParseObject> {
        void onEvent(ParseQuery<T> query, T object);
    }

    final ParseQuery<T> query;
    final List<HandleEventCallback<T>> createCallbacks = new CopyOnWriteArrayList<>();

    SubscriptionHandling(ParseQuery<T> query) {
        this.query = query;
    }

    public SubscriptionHandling<T> handleEvent(Event event, HandleEventCallback<T> callback) {
        if (event == Event.CREATE) {
            createCallbacks.add(callback);
        }
        return this;
    }

    void created(T object) {
        for (HandleEventCallback<T> callback : createCallbacks) {
            callback.onEvent(query, object);
        }
    }
}
