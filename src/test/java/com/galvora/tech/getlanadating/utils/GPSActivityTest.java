/*
 * Runs GPSActivity under Robolectric with a geocoder that needs no network and checks what ends up
 * in the user's Parse record. The first test reaches the screen from log-in, simulates a fix,
 * waits for the screen to close, then polls the server until keyGpsDetected is true before
 * comparing city, country and point. The second test swaps in MapsTestKit.FakeGeocoder with its
 * places cleared. With every provider off it expects the no-GPS dialog. With GPS back on it
 * expects a toast, a screen that stays open and no saved detection.
 */
package com.galvora.tech.getlanadating.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.location.MapsTestKit;
import com.galvora.tech.getlanadating.registration.LoginActivity;
import com.galvora.tech.getlanadating.registration.Screens;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Every geocoding call in these tests resolves to Rosario, Argentina, so the expected city and
 * country are known in advance.
 */
@Config(shadows = FixedGeocoder.class)
public class GPSActivityTest extends TestSupport {

    @Test
    public void theDeviceFixIsSavedAsTheUsersCityCountryAndPoint() throws Exception {
        ParseUser user = newUser();
        // Without location permission the log-in screen sends the user to GPSActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = Screens.started(login, GPSActivity.class);

        // Permission is granted only after log-in has routed away, so log-in sees it missing while
        // GPSActivity starts with it.
        Screens.grantLocation();
        GPSActivity screen = Robolectric.buildActivity(GPSActivity.class, intent).setup().get();
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.65);
        // The fix goes to every known provider, so the test does not depend on which one
        // GPSActivity listens to.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).simulateLocation(provider, fix);
        }

        // The screen can close before the save reaches the server, so the record is polled until
        // the flag is set; a failed query counts as not yet.
        waitFor("the screen to close", screen::isFinishing);
        // A one-element array lets the lambda hand the fetched user out, because a lambda can only
        // capture effectively final locals.
        ParseUser[] stored = new ParseUser[1];
        waitFor("the saved location", () -> {
            try {
                stored[0] = ParseUser.getQuery().get(user.getObjectId());
                return stored[0].getBoolean(Configs.keyGpsDetected);
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("Rosario", stored[0].getString(Configs.keyCity));
        assertEquals("Argentina", stored[0].getString(Configs.keyCountry));
        ParseGeoPoint point = stored[0].getParseGeoPoint(Configs.keyLocation);
        assertEquals(-32.95, point.getLatitude(), 1e-6);
        assertEquals(-60.65, point.getLongitude(), 1e-6);
    }

    @Test
    @Config(shadows = MapsTestKit.FakeGeocoder.class)
    public void withLocationOffOrNoPlaceForTheFixTheUserIsToldAndNothingIsSaved() throws Exception {
        ParseUser user = newUser();
        Screens.grantLocation();
        MapsTestKit.FakeGeocoder.PLACES.clear();
        // Providers are switched off on the application's LocationManager before either
        // GPSActivity is built.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        // This first screen is not kept; only the dialog it raises is checked.
        Robolectric.buildActivity(GPSActivity.class).setup();
        Screens.waitForDialog(R.string.nogpss);

        // Location on, but the geocoder knows no place at the fix: the screen says so and stays.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSActivity screen = Robolectric.buildActivity(GPSActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-40.0);
        fix.setLongitude(-30.0);
        // Only GPS gets the fix, because it is the only provider turned back on.
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
        // The toast is the sign that the geocoder found no place. After it, the screen must still
        // be open and the record must not be marked as detected.
        waitFor("the notice", () -> "Geocoder not present!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        assertFalse(ParseUser.getQuery().get(user.getObjectId()).getBoolean(Configs.keyGpsDetected));
    }
}
