/*
 * Drives the SignUp screen under Robolectric the way a user reaches it: every test opens it
 * through the wizard's sign-up button, fills the form and checks the outcome in the Parse backend
 * or in the dialogs shown. Location permission is granted before the wizard is built. The location
 * tests then call the permission callback by hand and watch the LocationManager shadow to see when
 * the screen registers as a listener and when it drops out. Usernames come from unique() so each
 * run makes a new account. The taken-name case first makes a user with newUser() and logs it out.
 */
package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends TestSupport {

    /**
     * Grants location before any screen exists, then follows the real path. It clicks the wizard's
     * sign-up button, takes the Intent that Screens.started returns for SignUp, and builds SignUp
     * from that Intent with setup(), which takes it through create, start and resume.
     */
    private SignUp openFromWizard() {
        Screens.grantLocation();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.wizardSignUpButt).performClick();
        Intent intent = Screens.started(wizard, SignUp.class);
        return Robolectric.buildActivity(SignUp.class, intent).setup().get();
    }

    /**
     * The password is the same in every test, so only name, username and email vary between calls.
     * The check box is clicked once, so it ends up ticked only if it starts unticked.
     */
    private static void fill(SignUp screen, String fullName, String username, String email) {
        ((EditText) screen.findViewById(R.id.fullnameTxt)).setText(fullName);
        ((EditText) screen.findViewById(R.id.usernameTxt2)).setText(username);
        ((EditText) screen.findViewById(R.id.emailTxt2)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordTxt2)).setText("secret123");
        screen.findViewById(R.id.supCheckBoxButt).performClick();
    }

    @Test
    public void signUpCreatesTheUserWithItsFieldsAndOpensBirthday() throws Exception {
        SignUp screen = openFromWizard();
        String name = unique("Ana");
        fill(screen, "Ana Pérez", name, name + "@Example.com");
        screen.findViewById(R.id.signUpButt2).performClick();

        // The Birthday screen must have been started; the returned Intent is not needed here.
        Screens.started(screen, Birthday.class);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name.toLowerCase(), user.getUsername());
        // The record is fetched again by object id, so the checks see the stored fields and not
        // only the cached current user.
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals((name + "@example.com").toLowerCase(), stored.getEmail());
        assertEquals("Ana Pérez", stored.getString(Configs.keyFullName));
        // Only the first registration page counts as done. Page two and the completed-profile flag
        // stay false. The blocked list must exist, since a null list would fail on isEmpty, and it
        // must be empty.
        assertTrue(stored.getBoolean(Configs.keyRegisterPageOne));
        assertFalse(stored.getBoolean(Configs.keyRegisterPageTwo));
        assertFalse(stored.getBoolean(Configs.keyProfileCompleted));
        assertTrue(stored.getList(Configs.keyHasBlocked).isEmpty());
    }

    /**
     * Only the full name is empty, so that field alone has to stop the sign-up with the
     * espacioVacio message.
     */
    @Test
    public void anEmptyFieldShowsItsMessage() {
        SignUp screen = openFromWizard();
        String name = unique("ana");
        fill(screen, "", name, name + "@example.com");
        screen.findViewById(R.id.signUpButt2).performClick();

        Screens.waitForDialog(R.string.espacioVacio);
    }

    @Test
    public void aTakenUsernameShowsItsMessage() throws Exception {
        String taken = newUser().getUsername();
        // Logging out after newUser() means the sign-up starts with no current user, while the
        // username stays taken.
        ParseUser.logOut();
        SignUp screen = openFromWizard();
        String other = unique("ana");
        fill(screen, "Ana", taken, other + "@example.com");
        screen.findViewById(R.id.signUpButt2).performClick();

        Screens.waitForDialog(R.string.UserExist);
        // A failed sign-up must not leave its wait dialog up once the UserExist message is shown.
        assertFalse("the wait message is gone", ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }

    /**
     * Calls the permission callback directly with request code 1 and one granted fine-location
     * result, as the system would after the user agrees. No location is simulated, so the screen
     * is left waiting for a fix. It returns the manager whose shadow lists the registered
     * listeners.
     */
    private static LocationManager grantWithoutFix(SignUp screen) {
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        return (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    public void locationUpdatesStopAtTheFirstFixAndWhenTheScreenCloses() {
        SignUp screen = openFromWizard();
        // This second instance uses a bare intent, because only its location listener is checked.
        // Both instances share the manager fetched from the first one.
        ActivityController<SignUp> closed = Robolectric.buildActivity(SignUp.class).setup();
        LocationManager manager = grantWithoutFix(screen);
        grantWithoutFix(closed.get());
        // The activity object itself is the registered listener, so the shadow's list is searched
        // for it.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(closed.get()));
        closed.pause().stop().destroy();
        assertFalse("closing stops the updates", shadowOf(manager).getLocationUpdateListeners().contains(closed.get()));

        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(screen));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.65);
        // The fix goes to every provider the manager knows, so the test does not depend on which
        // provider the screen asked for.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).simulateLocation(provider, fix);
        }
        // Idling the main looper runs any delivery posted there before the listener list is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("the first fix stops the updates", shadowOf(manager).getLocationUpdateListeners().contains(screen));
    }

    /**
     * Every provider is off before permission is granted. The screen must then not finish itself.
     * Only isFinishing is checked, not any dialog.
     */
    @Test
    public void locationOffLeavesTheScreenUp() {
        SignUp screen = openFromWizard();
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        grantWithoutFix(screen);

        assertFalse(screen.isFinishing());
    }
}
