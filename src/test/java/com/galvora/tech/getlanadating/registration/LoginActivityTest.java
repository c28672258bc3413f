/*
 * Drives LoginActivity, reached from the wizard's login button, through a good login, a bad
 * password, an empty field and a password reset; each case ends in a started screen or a dialog
 * message. The tests also feed the location callbacks by hand. They call the permission result
 * directly and push fixes into the shadow LocationManager. Then they check the log, whether the
 * screen stays open, and whether the activity is still registered for updates. FixedGeocoder
 * applies to every test here; one test adds MapsTestKit's geocoder with an empty place list.
 */
package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.location.MapsTestKit;
import com.galvora.tech.getlanadating.utils.FixedGeocoder;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


@Config(shadows = FixedGeocoder.class)
public class LoginActivityTest extends TestSupport {

    /**
     * Location permission is granted before either screen is built. The intent the wizard started
     * is reused, so LoginActivity gets whatever extras the wizard put on it.
     */
    private LoginActivity openFromWizard() {
        Screens.grantLocation();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.wizardLoginButt).performClick();
        Intent intent = Screens.started(wizard, LoginActivity.class);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Both fields are always overwritten before the click, so passing an empty string is how a
     * test leaves a field blank.
     */
    private static void logIn(LoginActivity screen, String username, String password) {
        ((EditText) screen.findViewById(R.id.usernameTxt)).setText(username);
        ((EditText) screen.findViewById(R.id.passwordTxt)).setText(password);
        screen.findViewById(R.id.loginButt).performClick();
    }

    @Test
    public void theRightPasswordOpensDating() throws Exception {
        ParseUser user = newUser();
        // Logging out after creating the user makes the screen really authenticate instead of
        // finding a session already open.
        ParseUser.logOut();
        LoginActivity screen = openFromWizard();
        // Sign-up stores the name in lower case; the name is typed as the user first wrote it.
        logIn(screen, user.getUsername().toUpperCase(), "secret123");

        Intent dating = Screens.started(screen, Dating.class);
        // The clear-task flag means Dating replaces the whole back stack, so back does not return
        // to the login screen.
        assertTrue((dating.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The session now belongs to the user created above, which shows that the upper-cased name
        // still matched.
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void aWrongPasswordShowsTheCredentialsMessage() throws Exception {
        ParseUser user = newUser();
        ParseUser.logOut();
        LoginActivity screen = openFromWizard();
        logIn(screen, user.getUsername(), "wrong-password");

        Screens.waitForDialog(R.string.credencialProb);
    }

    @Test
    public void anEmptyFieldShowsItsMessage() {
        // No user is created, since only the empty username is under test.
        LoginActivity screen = openFromWizard();
        logIn(screen, "", "secret123");

        Screens.waitForDialog(R.string.espacioVacio);
    }

    @Test
    public void aPasswordResetByEmailIsSent() throws Exception {
        ParseUser user = newUser();
        ParseUser.logOut();
        LoginActivity screen = openFromWizard();
        screen.findViewById(R.id.forgotPassButt).performClick();

        // The reset prompt is the latest dialog; its text field is located by type through
        // Screens.find rather than by id.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        Screens.find(ask.getWindow().getDecorView(), EditText.class).setText(user.getEmail());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Screens.waitForDialog(R.string.forgetPassMess);
    }

    @Test
    public void aLocationFixIsUsedOnceThePermissionIsGranted() {
        LoginActivity screen = openFromWizard();
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // Calling the permission callback directly stands in for the system reporting that the
        // user allowed location.
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.65);
        // The same fix is pushed to every provider, so the test does not depend on which provider
        // the screen listens to.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).simulateLocation(provider, fix);
        }
        // Idling the main looper runs any queued callbacks before the log is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Success is visible only through the log: there must be an entry under tag "log-" whose
        // message starts with the geocoded text.
        assertTrue("the fix is geocoded", ShadowLog.getLogsForTag("log-").stream()
                .anyMatch(entry -> entry.msg.startsWith("GeocRosario, Argentina")));
    }

    @Test
    @Config(shadows = MapsTestKit.FakeGeocoder.class)
    public void locationOffOrAPlaceWithoutAddressLeavesTheScreenUp() {
        // Clearing PLACES leaves the fake geocoder with no entries, so the fix used below has no
        // place to match.
        MapsTestKit.FakeGeocoder.PLACES.clear();
        LoginActivity screen = openFromWizard();
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // First case: every provider is off when the permission arrives.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Second case: GPS is on and has a last known fix, and the permission callback runs again.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.65);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        screen.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Neither case may close the screen; isFinishing stays false only if no path called
        // finish.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void closingTheScreenStopsItsLocationUpdates() {
        Screens.grantLocation();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LocationManager manager = (LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE);
        controller.get().onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The activity itself is the listener, so it must be registered once the permission is
        // granted.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(controller.get()));

        // Pause, stop and destroy run in lifecycle order, and the listener must be gone by the
        // end.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(controller.get()));
    }
}
