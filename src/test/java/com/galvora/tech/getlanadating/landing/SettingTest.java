/*
 * Drives the Setting screen with Robolectric against the Parse server the tests read back from,
 * covering the filter controls, the city button and how a location lookup is saved on the current
 * user. setUp seeds the shared fake geocoder with one place, Mendoza, and switches on location and
 * the GPS provider, so every test starts from the same device state. Each test grants permission
 * itself when it needs it. Saves run in the background, so results are fetched again with onServer
 * and polled with waitFor rather than asserted at once.
 */
package com.galvora.tech.getlanadating.landing;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.location.MapsTestKit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;
import com.galvora.tech.getlanadating.ads.activities.AdsListActivity;
import com.galvora.tech.getlanadating.utils.Configs;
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

import java.util.ArrayList;
import java.util.List;

@Config(shadows = MapsTestKit.FakeGeocoder.class)
public class SettingTest extends TestSupport {

    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // PLACES is static and shared across tests, so it is cleared before seeding. Otherwise a
        // place added by one test, such as the one without a locality further down, would still be
        // there in the next.
        MapsTestKit.FakeGeocoder.PLACES.clear();
        MapsTestKit.FakeGeocoder.PLACES.add(MapsTestKit.place("Mendoza", "Argentina", -32.89, -68.83));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location is on by default here, and the third test turns it off itself to reach the
        // no-location path.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A user as Gendermio leaves it (defaults 18-65, 100 km, both), registered and complete. */
    private ParseUser registeredUser(Object... more) throws ParseException {
        // The defaults describe a registered user with full filters: both genders, 100 km and ages
        // 18-65. The extra pairs are appended after them, and the whole array must stay
        // alternating key, value, so more must have an even length.
        List<Object> values = new ArrayList<>(java.util.Arrays.asList(
                Configs.keyGenderLooking, Configs.labelBoth, Configs.keyLookingDistance, 100,
                Configs.keyLookingAgeMin, 18, Configs.keyLookingAgeMax, 65, Configs.keyProfileCompleted, true,
                Configs.keyStatus, Configs.labelExit, Configs.keyLocationChange, false,
                Configs.keyLikedByList, new ArrayList<String>(), Configs.keyDislikedBy, new ArrayList<String>()));
        values.addAll(java.util.Arrays.asList(more));
        return newUser(values.toArray());
    }

    /**
     * Fetches the user again by object id instead of reading the local object, so assertions see
     * what the screen actually stored on the server.
     */
    private static ParseUser onServer(ParseUser user) throws ParseException {
        return ParseUser.getQuery().get(user.getObjectId());
    }

    /**
     * Sends a down, move and up gesture at the bar's vertical centre, as a finger would, so the
     * widget sees a complete drag. The event times are the shared down time plus 0, 50 and 100 ms.
     */
    private static void drag(CrystalRangeSeekbar bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    @Test
    public void filtersFromTheUsersListAreSavedWithTheirHistoryRow() throws Exception {
        // Permission is granted before the screen opens, unlike in the second test, so no
        // permission request is involved here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ParseUser me = registeredUser(Configs.keyCity, "Rosario", Configs.keyCountry, "Argentina",
                Configs.keyLocation, new ParseGeoPoint(-32.95, -60.66));
        // Dating's category grid sets the category the users list shows before opening it; here the user's own.
        Configs.selectedCategory = Configs.labelExit;

        // The settings button only starts Setting. The test builds that activity from the captured
        // intent so any extras it carries reach the screen.
        AdsListActivity list = Robolectric.buildActivity(AdsListActivity.class).setup().get();
        list.findViewById(R.id.btnsetting).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Setting.class.getName(), next.getComponent().getClassName());
        Setting setting = Robolectric.buildActivity(Setting.class, next).setup().get();

        // The stored city is shown.
        assertEquals("Rosario", ((Button) setting.findViewById(R.id.btnLocation)).getText().toString());

        // Picks women, and the server check below expects Configs.genderWoman under
        // keyGenderLooking.
        setting.findViewById(R.id.buttonMUJER).performClick();
        // Anything under 2 km is shown and saved as 2 km.
        ((SeekBar) setting.findViewById(R.id.seekBar)).setProgress(1);
        // Progress 1 is below the 2 km floor, so both the label and the saved value must read 2.
        // Only the ending is compared because the label's leading text is not fixed here.
        assertTrue(((TextView) setting.findViewById(R.id.textViewKM)).getText().toString().endsWith("2 km"));

        // Drag the lower thumb of the 18-65 slider (thumbs 10dp wide at each end) to 30.
        CrystalRangeSeekbar ages = setting.findViewById(R.id.rangeSeekbar3);
        // Converts the 10dp thumb radius to pixels. The usable track lies between one radius in
        // from each edge.
        float radius = 10 * setting.getResources().getDisplayMetrics().density;
        float bar = ages.getWidth() - 2 * radius;
        // A thumb's position is (age - min) / (max - min) of the track past the left inset. For 30
        // on an 18-65 bar that is 12/47 of the track, about 25.5 percent.
        drag(ages, radius, radius + bar * (30 - 18) / 47f);
        assertEquals("30", ((TextView) setting.findViewById(R.id.textMin5)).getText().toString());

        // No save button is pressed, so the test polls until all four values match on the server.
        // The maximum must still be 65, which shows the upper thumb did not move. A ParseException
        // counts as not yet.
        waitFor("the filters on the server", () -> {
            try {
                ParseUser saved = onServer(me);
                return Configs.genderWoman.equals(saved.getString(Configs.keyGenderLooking))
                        && saved.getInt(Configs.keyLookingDistance) == 2 && saved.getInt(Configs.keyLookingAgeMin) == 30
                        && saved.getInt(Configs.keyLookingAgeMax) == 65;
            } catch (ParseException e) {
                return false;
            }
        });

        // The history row is only looked for after back is pressed, and exactly one is expected.
        // So the filter changes above, including the drag, must not each leave their own row.
        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        List<ParseObject> rows = new ArrayList<>();
        waitFor("the preference history row", () -> {
            try {
                // Cleared on every poll so a retry never adds to the rows of an earlier attempt.
                rows.clear();
                rows.addAll(ParseQuery.getQuery(Configs.classHistorialPreferencias)
                        .whereEqualTo(Configs.keyCurrUserPref, me).find());
                return rows.size() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
        // The row stores the filter values under its own keys, which are not the keys used on the
        // user.
        assertEquals(Configs.genderWoman, rows.get(0).getString(Configs.keyGenderLookingPref));
        assertEquals(2, rows.get(0).getInt(Configs.keyDistanceLooking));
        assertEquals(30, rows.get(0).getInt(Configs.keyMinAgeLooking));
        assertEquals(65, rows.get(0).getInt(Configs.keyMaxAgeLooking));
    }

    @Test
    public void withoutAStoredLocationTheCityIsFoundOnceLocationIsAllowed() throws Exception {
        // No permission has been granted and the user has no keyLocation, so the screen has
        // nothing to show and must ask.
        ParseUser me = registeredUser();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();

        // Not allowed yet: the screen asks for fine location (request code 1).
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(setting).getLastRequestedPermission().requestCode);

        // The permission is granted in the shadow first and the result is then delivered by hand.
        // Robolectric shows no dialog, so the callback is called directly with the same request
        // code 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setting.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // No fix is known yet: the first one the phone reports is used.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // These coordinates match the Mendoza place seeded in setUp, so the fake geocoder resolves
        // this fix to Mendoza, Argentina.
        fix.setLatitude(-32.89);
        fix.setLongitude(-68.83);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        Button location = setting.findViewById(R.id.btnLocation);
        waitFor("the city on the button", () -> "Mendoza".equals(location.getText().toString()));
        // A latitude within 1e-6 of -32.89 shows the fix itself was stored as the point, next to
        // the geocoded city and country.
        waitFor("the city on the server", () -> {
            try {
                ParseUser saved = onServer(me);
                return "Mendoza".equals(saved.getString(Configs.keyCity))
                        && "Argentina".equals(saved.getString(Configs.keyCountry))
                        && saved.getParseGeoPoint(Configs.keyLocation) != null
                        && Math.abs(saved.getParseGeoPoint(Configs.keyLocation).getLatitude() + 32.89) < 1e-6;
            } catch (ParseException e) {
                return false;
            }
        });
    }

    /**
     * Builds a GPS fix stamped with the current time, the same way the second test builds its fix
     * inline.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void aLookupWithLocationOffOrNoPlaceFoundKeepsTheScreenAndNoListenerOutlivesIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ParseUser me = registeredUser();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // Location switched off: no provider to ask, the button says there is no location.
        shadowOf(manager).setLocationEnabled(false);
        // Built while location is disabled, and the button must then show the noubicacion string.
        Setting off = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals(off.getString(R.string.noubicacion), ((Button) off.findViewById(R.id.btnLocation)).getText().toString());

        // Closed while it waits for a fix, the screen stops listening.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup runs the activity through resume, after which the shadow holds a GPS request.
        // Destroying the activity must remove that request, which shows no listener outlives the
        // screen.
        ActivityController<Setting> closed = Robolectric.buildActivity(Setting.class).setup();
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        closed.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // A fix where the geocoder finds no place: nothing is saved.
        Robolectric.buildActivity(Setting.class).setup();
        shadowOf(manager).simulateLocation(fix(0, 0));
        waitForParse("the screen to settle");
        // The user started without a location, so null means the failed lookup wrote nothing.
        assertNull(onServer(me).getParseGeoPoint(Configs.keyLocation));

        // A known fix at a place with no locality: saved with an empty city.
        MapsTestKit.FakeGeocoder.PLACES.add(MapsTestKit.place(null, "Argentina", -31.0, -64.0));
        // This time the fix is the last known location, so the new screen can use it at setup
        // without waiting for an update.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-31.0, -64.0));
        Robolectric.buildActivity(Setting.class).setup();
        waitFor("the place on the server", () -> {
            try {
                ParseUser saved = onServer(me);
                return "".equals(saved.getString(Configs.keyCity)) && "Argentina".equals(saved.getString(Configs.keyCountry))
                        && saved.getParseGeoPoint(Configs.keyLocation) != null;
            } catch (ParseException e) {
                return false;
            }
        });
    }
}
