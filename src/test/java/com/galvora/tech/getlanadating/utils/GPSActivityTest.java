package com.galvora.tech.getlanadating.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.registration.LoginActivity;
import com.galvora.tech.getlanadating.registration.Screens;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@Config(shadows = FixedGeocoder.class)
public class GPSActivityTest extends TestSupport {

    @Test
    public void theDeviceFixIsSavedAsTheUsersCityCountryAndPoint() throws Exception {
        ParseUser user = newUser();
        // Without location permission the log-in screen sends the user to GPSActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = Screens.started(login, GPSActivity.class);

        Screens.grantLocation();
        GPSActivity screen = Robolectric.buildActivity(GPSActivity.class, intent).setup().get();
        LocationManager manager = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.65);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).simulateLocation(provider, fix);
        }

        waitFor("the screen to close", screen::isFinishing);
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
}
