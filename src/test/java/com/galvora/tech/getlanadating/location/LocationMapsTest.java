/*
 * Drives the map location screen end to end under Robolectric. MapsTestKit's geocoder stands in
 * for the platform one, and its FakeMap takes the place of the map a real device would hand over.
 * Each test creates a user with newUser and builds LocationMapsActivity. It then feeds the screen
 * map-ready calls, searches, radius drags or permission answers, and reads back what Parse stored
 * or what the screen showed. FakeMap only records, so a test calls onMapReady again whenever it
 * wants to see the screen's latest drawing.
 */
package com.galvora.tech.getlanadating.location;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.premium.PremiumPlan;
import com.galvora.tech.getlanadating.registration.Screens;
import com.galvora.tech.getlanadating.utils.Configs;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The Config swaps Geocoder for FakeGeocoder in this class only, so every lookup is answered from
 * the PLACES list.
 */
@Config(shadows = MapsTestKit.FakeGeocoder.class)
public class LocationMapsTest extends TestSupport {

    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Location permissions start granted; the prompt test denies them itself and grants them
        // again later.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // PLACES outlives each test, so it is emptied and refilled here; the two cities lie more
        // than 0.5 degrees apart, so a point near one never matches the other.
        MapsTestKit.FakeGeocoder.PLACES.clear();
        MapsTestKit.FakeGeocoder.PLACES.add(MapsTestKit.place("Rosario", "Argentina", -32.95, -60.66));
        MapsTestKit.FakeGeocoder.PLACES.add(MapsTestKit.place("Salta", "Argentina", -24.79, -65.41));
    }

    /** Lets go of the radius bar at the given km, as at the end of a drag. */
    static void slideTo(SeekBar bar, int km) throws Exception {
        // The listener is read from SeekBar's private field because there is no getter for it;
        // calling setProgress alone would skip the start and stop callbacks that a real drag
        // delivers.
        Field field = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
        field.setAccessible(true);
        SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) field.get(bar);
        listener.onStartTrackingTouch(bar);
        // setProgress from code reports fromUser as false to onProgressChanged; the start and stop
        // calls around it are what make the change look like a finished drag.
        bar.setProgress(km);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void aSearchedPlaceAndRadiusAreAppliedToTheUser() throws Exception {
        // The stored point is Rosario's exact coordinates and the stored radius is 100, which the
        // distance label must show as "100 km" once the screen opens.
        ParseUser me = newUser(Configs.keyCity, "Rosario", Configs.keyCountry, "Argentina",
                Configs.keyLocation, new ParseGeoPoint(-32.95, -60.66), Configs.keyLookingDistance, 100);

        // The screen is reached as a user would, through PremiumPlan's map button, and is built
        // from the very intent that button started, so any extras it carries reach the screen.
        PremiumPlan premium = Robolectric.buildActivity(PremiumPlan.class).setup().get();
        premium.findViewById(R.id.buttonMAP).performClick();
        Intent next = shadowOf(premium).getNextStartedActivity();
        assertEquals(LocationMapsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<LocationMapsActivity> controller = Robolectric.buildActivity(LocationMapsActivity.class, next).setup();
        LocationMapsActivity screen = controller.get();
        assertEquals("100 km", ((TextView) screen.findViewById(R.id.mapDistanceTxt)).getText().toString());

        // The map service answers getMapAsync: the stored point is pinned with its circle.
        MapsTestKit.FakeMap fake = new MapsTestKit.FakeMap();
        // Calling onMapReady by hand plays the part of getMapAsync's answer; a single marker at
        // latitude -32.95 shows the stored point was pinned.
        screen.onMapReady(fake.map);
        assertEquals(1, fake.markerOptions.size());
        assertEquals(-32.95, fake.markerOptions.get(0).getPosition().latitude, 1e-9);

        // Search a place: it is recorded as a keyword and becomes the point.
        EditText search = screen.findViewById(R.id.dmSearchTxt);
        String typed = "Salta";
        // Keyword rows are counted before the search, so the later check needs only a rise,
        // whatever rows earlier runs left under that name.
        int keywordsBefore = ParseQuery.getQuery(Configs.classCountryKeyword).whereEqualTo(Configs.keyCountryName, typed).count();
        search.setText(typed);
        // IME_ACTION_SEARCH stands for the keyboard's search key; FakeGeocoder resolves "Salta" by
        // locality and gives latitude -24.79.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second onMapReady redraws with the searched place, so the newest MarkerOptions, the
        // last in the list, holds it and carries the typed text as its title.
        screen.onMapReady(fake.map);
        LatLng pinned = fake.markerOptions.get(fake.markerOptions.size() - 1).getPosition();
        assertEquals(-24.79, pinned.latitude, 1e-9);
        assertEquals(typed, fake.markerOptions.get(fake.markerOptions.size() - 1).getTitle());

        // Set the radius to 10 km: the circle is drawn anew with 10 km.
        SeekBar radius = screen.findViewById(R.id.mapDistanceSeekBar);
        // 10 km becomes a circle radius of 10 × 1000 = 10000 metres; a single recorded circle
        // means the earlier 100 km circle did not survive the redraw.
        slideTo(radius, 10);
        assertEquals("10 km", ((TextView) screen.findViewById(R.id.mapDistanceTxt)).getText().toString());
        screen.onMapReady(fake.map);
        assertEquals(1, fake.circles.size());
        assertEquals(10000, fake.circles.get(0).getRadius(), 1e-6);

        // Apply saves and closes in the background, so the test polls isFinishing instead of
        // checking right after the click.
        screen.findViewById(R.id.mapApplyButt).performClick();
        waitFor("the screen to close with its result", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The user is read back with a query, so the assertions check what the server holds after
        // the save.
        ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
        assertEquals("Salta", saved.getString(Configs.keyCity));
        assertEquals(-24.79, saved.getParseGeoPoint(Configs.keyLocation).getLatitude(), 1e-6);
        assertEquals(10, saved.getInt(Configs.keyLookingDistance));
        // Both flags must be set by the apply, even though the point came from a search rather
        // than from the phone.
        assertTrue(saved.getBoolean(Configs.keyLocationChange));
        assertTrue(saved.getBoolean(Configs.keyGpsDetected));

        List<ParseObject> history = new ArrayList<>();
        // The history row is written after the screen closes, so it is polled; a ParseException
        // counts as "not yet" and the poll tries again instead of failing the test.
        waitFor("the location history row", () -> {
            try {
                history.clear();
                history.addAll(ParseQuery.getQuery(Configs.classHistorialLocation)
                        .whereEqualTo(Configs.keyCurrUserLocation, me).find());
                return history.size() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
        // Exactly one row for this user, holding the searched city, shows the apply logged the
        // change once.
        assertEquals("Salta", history.get(0).getString(Configs.keyCityHistory));
        waitFor("the keyword row", () -> {
            try {
                return ParseQuery.getQuery(Configs.classCountryKeyword).whereEqualTo(Configs.keyCountryName, typed)
                        .count() > keywordsBefore;
            } catch (ParseException e) {
                return false;
            }
        });
    }

    @Test
    public void applyingWithoutMovingTheRadiusKeepsTheStoredDistance() throws Exception {
        // Same stored 100 km as in the first test; never touching the bar must leave 100 in
        // keyLookingDistance after Apply.
        ParseUser me = newUser(Configs.keyCity, "Rosario", Configs.keyCountry, "Argentina",
                Configs.keyLocation, new ParseGeoPoint(-32.95, -60.66), Configs.keyLookingDistance, 100);
        LocationMapsActivity screen = Robolectric.buildActivity(LocationMapsActivity.class).setup().get();

        screen.findViewById(R.id.mapApplyButt).performClick();
        waitFor("the screen to close", screen::isFinishing);
        assertEquals(100, ParseUser.getQuery().get(me.getObjectId()).getInt(Configs.keyLookingDistance));
    }

    @Test
    public void withNoSavedPointAndLocationOffTheScreenStaysUsable() throws Exception {
        // The user has a radius but no city, country or point, and every provider is then switched
        // off, so no fix can arrive.
        newUser(Configs.keyLookingDistance, 100);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        LocationMapsActivity screen = Robolectric.buildActivity(LocationMapsActivity.class).setup().get();
        // The notice is matched by the exact text Screens.dialogMessage returns, and it is polled
        // because it appears after setup.
        waitFor("the no-fix notice", () -> "2131755324".equals(Screens.dialogMessage()));

        // Apply, the radius bar and the map answering before there is any point: nothing is applied.
        screen.findViewById(R.id.mapApplyButt).performClick();
        slideTo(screen.findViewById(R.id.mapDistanceSeekBar), 10);
        MapsTestKit.FakeMap fake = new MapsTestKit.FakeMap();
        screen.onMapReady(fake.map);
        // With no point the map gets no marker, and the screen staying open shows Apply did
        // nothing; none of the three calls may throw.
        assertTrue(fake.markerOptions.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aGrantInThePromptFindsThePhoneAndAPlaceWithoutAddressIsNotApplied() throws Exception {
        newUser(Configs.keyLookingDistance, 100);
        // Permissions are denied before the screen starts, so it has to ask; the
        // onRequestPermissionsResult call below stands for the user's answer.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationMapsActivity screen = Robolectric.buildActivity(LocationMapsActivity.class).setup().get();

        // The phone is at sea, where the geocoder knows no place; the user allows location in the prompt.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // (-40, -30) is more than 0.5 degrees in latitude from both known places (7.05 from
        // Rosario, 15.21 from Salta), so FakeGeocoder returns no address for it.
        fix.setLatitude(-40.0);
        fix.setLongitude(-30.0);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider and its last fix are set before the grant, so the screen can read the point
        // as soon as it handles the granted result.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The test calls the result method itself with request code 1, as the prompt's answer
        // would arrive.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        MapsTestKit.FakeMap fake = new MapsTestKit.FakeMap();
        screen.onMapReady(fake.map);
        assertEquals(-40.0, fake.markerOptions.get(0).getPosition().latitude, 1e-9);

        // With no address for the point, Apply shows this toast and keeps the screen open instead
        // of saving a place without a city.
        screen.findViewById(R.id.mapApplyButt).performClick();
        assertEquals("Geocoder not present!", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFixAfterTheScreenIsClosedIsLetGo() throws Exception {
        newUser(Configs.keyLookingDistance, 100);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The activity is taken through pause, stop and destroy before any fix exists, so the fix
        // arrives only after the screen is gone.
        Robolectric.buildActivity(LocationMapsActivity.class).setup().pause().stop().destroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.66);
        // There are no assertions: the test passes as long as delivering the fix and running the
        // queued main-thread work throw nothing for the destroyed screen.
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
