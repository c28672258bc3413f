/*
 * Runs as a JUnit test on TestSupport's Robolectric host, but it is used to launch the app. It
 * resolves the package's launch intent, builds that activity through setup, and waits for it to
 * start another screen. It then repeats with that intent, for five hops at most. A screen that
 * starts nothing within waitFor's 20 seconds counts as the one shown, and the visible non-empty
 * texts in its view tree are printed depth-first.
 */
package com.galvora.tech.getlanadating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (scripts/start.sh), not a test: opens the launcher activity as Android would, follows the
 * screens it routes to, and prints what the first screen that stays shows.
 */
public class LaunchMain extends TestSupport {

    @Test
    public void launch() throws Exception {
        Intent intent = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        // Five hops bound a chain of screens that route to one another in a loop. A null intent,
        // from a missing launcher entry or a screen that stays, stops the loop.
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent[] next = new Intent[1];
            try {
                // waitFor fails with an AssertionError after 20 seconds, and catching it turns
                // that timeout into the answer that this screen stays.
                waitFor("the screen to settle", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
            } catch (AssertionError stays) {
                // no further screen: this one stays
            }
            // Only the first started intent is followed; the empty loop body just drains the rest.
            while (next[0] != null && shadowOf(activity).getNextStartedActivity() != null) {
                // the same screen asked for again (onCreate and onStart both route): it opens once
            }
            System.out.println("== " + type.getSimpleName() + (next[0] == null ? " (shown)" : " -> routes on"));
            if (next[0] == null) {
                print(activity.getWindow().getDecorView());
            }
            intent = next[0];
        }
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, because the return comes before any child is
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
