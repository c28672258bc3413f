/*
 * Helpers shared by the registration tests, built on Robolectric shadows and TestSupport.waitFor.
 * started polls the activity's queue of started intents, and waitForDialog polls the message of
 * the latest shown dialog. grantLocation sets both location permissions on the application, and
 * find searches a view tree. No state is kept between calls beyond what the shadows hold.
 */
package com.galvora.tech.getlanadating.registration;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.TestSupport;

import org.robolectric.shadows.ShadowDialog;

/** What the registration tests look at: started screens, the dialog on top, location permission. */
public final class Screens {

    private Screens() {
    }

    /** Waits until the app starts an activity of the given class and returns its intent; other starts are skipped. */
    public static Intent started(Activity from, Class<? extends Activity> type) {
        // The one-slot array lets the polling lambda pass the matching intent out.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(type.getSimpleName() + " to start", () -> {
            Intent next;
            // Each poll drains the queue; intents that do not match are consumed, so a later
            // started call cannot find a screen skipped here.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            // The queue ran empty without a match, so waitFor polls again.
            return false;
        });
        return found[0];
    }

    /** The message of the dialog shown last, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing filters it out.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with its own layout may have no android.R.id.message view, which also gives
        // null.
        return message == null ? null : message.getText().toString();
    }

    /** Waits until the dialog on top shows the string resource. */
    public static void waitForDialog(int stringId) {
        String text = ApplicationProvider.getApplicationContext().getString(stringId);
        // The comparison is written as text.equals, so a null message simply counts as no match.
        TestSupport.waitFor("dialog \"" + text + "\"", () -> text.equals(dialogMessage()));
    }

    /** The user has allowed location. */
    public static void grantLocation() {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The first view of the given type under root. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, then children in order, depth first, so the first
        // match met is returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // With no match anywhere under root, the result is null.
        return null;
    }
}
