// Stand-in for the Parse LiveQuery client (com.parse.livequery is not served here). Instead of the
// LiveQuery WebSocket it polls the subscribed query through the Parse SDK (the server, app id and
// client key of Parse.initialize; the URI is not used) once a second on a background thread, and
// reports each object created after subscribing as a CREATE event, on that thread. A subscription
// lasts until it is unsubscribed or the Parse set-up it was made under ends (on a phone, the app's process).
package com.parse.livequery;

import android.content.Context;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ParseLiveQueryClient {

    private static final long POLL_MILLIS = 1000;
    private static final String CREATED_AT = "createdAt";

    private static final ScheduledExecutorService POLLER = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ParseLiveQueryClient");
                    t.setDaemon(true);
                    return t;
                }
            });

    private final Map<ParseQuery<?>, ScheduledFuture<?>> polls = new HashMap<>();

    private ParseLiveQueryClient() {
    }

    public static class Factory {

        public static ParseLiveQueryClient getClient(URI uri) {
            return new ParseLiveQueryClient();
        }
    }

    /**
     * Only the created callback is ever driven here. The update, delete, enter and leave events
     * that LiveQuery reports never reach the handling.
     */
    public <T extends ParseObject> SubscriptionHandling<T> subscribe(ParseQuery<T> query) {
        final SubscriptionHandling<T> handling = new SubscriptionHandling<>(query);
        final ParseQuery<T> copy = new ParseQuery<>(query);
        final Context app = Parse.getApplicationContext();
        polls.put(query, POLLER.scheduleWithFixedDelay(new Runnable() {
            boolean started;
            Date since;
            final Set<String> seen = new HashSet<>();

            @Override
            public void run() {
                if (!sameParse(app)) {
                    // Parse was destroyed or set up anew (the app's process ended): the subscription ends with it.
                    throw new CancellationException();
                }
                try {
                    if (!started) {
                        // The newest object that already matches marks where "created" starts.
                        ParseQuery<T> newest = new ParseQuery<>(copy);
                        newest.orderByDescending(CREATED_AT);
                        newest.setLimit(1);
                        List<T> found = newest.find();
                        if (!found.isEmpty()) {
                            since = found.get(0).getCreatedAt();
                            seen.add(found.get(0).getObjectId());
                        }
                        started = true;
                        return;
                    }
                    ParseQuery<T> poll = new ParseQuery<>(copy);
                    if (since != null) {
                        poll.whereGreaterThanOrEqualTo(CREATED_AT, since);
                    }
                    poll.orderByAscending(CREATED_AT);
                    for (T object : poll.find()) {
                        if (seen.add(object.getObjectId())) {
                            since = object.getCreatedAt();
                            handling.created(object);
                        }
                    }
                } catch (ParseException e) {
                    // The server could not be reached this time: try again on the next poll.
                } catch (RuntimeException e) {
                    // Keep polling: a failing callback must not end the subscription.
                }
            }
        }, 0, POLL_MILLIS, TimeUnit.MILLISECONDS));
        return handling;
    }

    public <T extends ParseObject> void unsubscribe(ParseQuery<T> query) {
        ScheduledFuture<?> poll = polls.remove(query);
        if (poll != null) {
            poll.cancel(false);
        }
    }

    private static boolean sameParse(Context app) {
        try {
            return Parse.getApplicationContext() == app;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
