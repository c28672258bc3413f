/*
 * Base class every test extends, run with Robolectric against a live Parse Server. Before each
 * test it registers Picasso's content provider. After each test it clears process-wide state that
 * would otherwise reach the next test in the same JVM: FileProvider's path cache, attached
 * windows, running Parse work, Parse's own setup and the LiveQuery poller. Tests then poll with
 * waitFor, which runs the main looper between checks. waitForParse adds a rule that Parse's
 * executors and the main looper must be idle three polls in a row. newUser gives each test a
 * fresh, logged-in account.
 */
package com.galvora.tech.getlanadating;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.core.content.FileProvider;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.livequery.ParseLiveQueryClient;
import com.squareup.picasso.PicassoProvider;

import bolts.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host for every test: Robolectric plays the phone (the manifest's Configs initialises Parse), the Parse
 * Server started by stubs/parse-server/start.sh is the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    @Before
    public void setUpHost() {
        // On a phone PicassoProvider hands Picasso its context; Robolectric creates no provider on its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.galvora.tech.getlanadating.com.squareup.picasso");
    }

    @After
    public void tearDownHost() throws Exception {
        // FileProvider keeps the folders of the first context it saw; each test has folders of its own.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // This test's windows go, as with the app's process: left attached, a later test's frame would lay them out.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null) {
                windows.removeView(root, true);
            }
        }
        // A Parse request of this test that ended later would call back on the next test's main looper (where this
        // test's screens and data are gone), so they end first; their callbacks are dropped with this test's looper.
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            quiet = parseIsIdle() ? quiet + 1 : 0;
        }
        // Each test's Application initialises Parse again on a fresh context. Parse builds its command cache on a
        // background thread; one caught half-built fails in onDestroy, so the cache is dropped before each try.
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        // Each attempt clears eventuallyQueue before calling destroy. After the third failure the
        // InvocationTargetException is rethrown and this teardown fails.
        for (int attempt = 1; ; attempt++) {
            queue.set(null, null);
            try {
                destroy.invoke(null);
                break;
            } catch (InvocationTargetException e) {
                if (attempt == 3) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The LiveQuery stand-in's subscriptions end with this Parse set-up; a poll under way finishes first.
        Field poller = ParseLiveQueryClient.class.getDeclaredField("POLLER");
        poller.setAccessible(true);
        ((ExecutorService) poller.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /** True when no Parse request or task is running or waiting (a request's retry included) on Parse's threads. */
    private static boolean parseIsIdle() {
        try {
            Field network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR");
            network.setAccessible(true);
            Method retries = Class.forName("com.parse.ParseExecutors").getDeclaredMethod("scheduled");
            retries.setAccessible(true);
            // All three executors are cast to ThreadPoolExecutor in idle, so any other executor
            // type throws ClassCastException. Reflection failures surface as AssertionError.
            return idle(Task.BACKGROUND_EXECUTOR) && idle(network.get(null)) && idle(retries.invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean idle(Object executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        // The active count and the queue are read one after the other, so a task moving from the
        // queue to a worker between the reads can look idle for an instant; the callers'
        // three-in-a-row rule covers that.
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Runs the main looper until the Parse work under way (requests and their callbacks) is over. */
    public static void waitForParse(String what) {
        int[] quiet = {0};
        // The counter sits in an array so the lambda can change it. It resets to 0 whenever Parse
        // or the main looper is busy, so three consecutive quiet polls, at least two of waitFor's
        // 50 ms sleeps apart, are needed.
        waitFor(what, () -> (quiet[0] = parseIsIdle() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) >= 3);
    }

    /** Runs the main looper (where Parse calls back) until the condition holds, for 20 seconds at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Running the main looper first delivers the callbacks Parse has posted, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored. Every later sleep then throws at once, so the
                // loop keeps polling without pausing until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws AssertionError, which LaunchMain catches to mean that a screen stays.
        fail("timed out waiting for " + what);
    }

    public static String unique(String prefix) {
        // The nanoTime suffix gives each call its own name in practice, keeping usernames and
        // emails apart between runs against the same server.
        return prefix + System.nanoTime();
    }

    /** Signs up a new user with a unique name, sets the given column/value pairs, and leaves it logged in. */
    public static ParseUser newUser(Object... columnsAndValues) throws ParseException {
        // Any current user is logged out first, so after signUp the new user is the current one.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String name = unique("user");
        user.setUsername(name);
        user.setPassword("secret123");
        user.setEmail(name + "@example.com");
        // Pairs are read two at a time. An odd trailing key is ignored, and a key that is not a
        // String throws ClassCastException.
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            user.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        user.signUp();
        return user;
    }
}
