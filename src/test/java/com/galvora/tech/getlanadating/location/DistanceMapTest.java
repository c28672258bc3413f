/*
 * Exercises DistanceMapActivity, the map of nearby people, using MapsTestKit's fake geocoder and
 * fake map against a Parse server that keeps users from other runs. setUp picks a random spot with
 * nobody within 200 km. people() seeds three profiles around it, and only one of them, Ana at 0.05
 * degrees, should appear. phoneIsAt gives the device a last known fix, and mapOf hands the screen
 * a fake map and waits for markers. The tests then drive the card, like, chat, incognito, radius
 * and permission paths and read the results back from the server.
 */
package com.galvora.tech.getlanadating.location;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.premium.PremiumPlan;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@Config(shadows = MapsTestKit.FakeGeocoder.class)
public class DistanceMapTest extends TestSupport {

    private Application app;
    /** A spot of its own for each test, so other tests' users are never near. */
    private double lat;
    private double lng;
    /**
     * Set by people(). This is the one profile every test expects as the only marker.
     */
    private ParseUser near;

    @Before
    public void setUp() throws ParseException {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Random random = new Random();
        // A spot where the server keeps nobody within reach (earlier runs leave their people on it).
        do {
            // Latitude is drawn in -50..50 and longitude in -170..170, keeping clear of the poles
            // and the date line. A new spot is drawn until a 200 km count around it finds nobody.
            lat = -50 + 100 * random.nextDouble();
            lng = -170 + 340 * random.nextDouble();
        } while (ParseUser.getQuery().whereWithinKilometers(Configs.keyLocation, new ParseGeoPoint(lat, lng), 200).count() > 0);
        // The geocoder knows only this spot, under the name Pueblo.
        MapsTestKit.FakeGeocoder.PLACES.clear();
        MapsTestKit.FakeGeocoder.PLACES.add(MapsTestKit.place("Pueblo", "Argentina", lat, lng));
    }

    /** A complete, visible profile at the given offset (degrees) from this test's spot. */
    private ParseUser profile(String fullName, double offset, boolean mapMode) throws ParseException {
        // Every flag that could hide a profile is set to its visible value, so only the offset and
        // mapMode separate the people. Offsets are in degrees of latitude, where one degree is
        // about 111 km.
        ParseUser user = newUser(Configs.keyFullName, fullName, Configs.keyAgeReal, 30, Configs.keyStatus, Configs.labelSex,
                Configs.keyGender, Configs.genderWoman, Configs.keyProfileCompleted, true, Configs.keyIsReported, false,
                Configs.keyProfileDeleted, false, Configs.keyUserSystem, false, Configs.keyIsNotShow, false,
                Configs.keyUserMapMode, mapMode, Configs.keyLocation, new ParseGeoPoint(lat + offset, lng),
                Configs.keyLikedByList, new ArrayList<String>(), Configs.keyDislikedBy, new ArrayList<String>());
        // Files are uploaded by users who are logged in.
        ParseFile avatar = new ParseFile("avatar.png", new byte[]{1, 2, 3});
        // The file is saved before it is put on the user, so the user's save refers to a stored
        // file.
        avatar.save();
        user.put(Configs.keyAvatar, avatar);
        user.save();
        return user;
    }

    /** Two others who don't match (too far, hidden from the map), one who does, then me, logged in. */
    private ParseUser people() throws ParseException {
        // 3 degrees is about 333 km, well past the 100 km my filter allows.
        profile("Lejos Lejano", 3, true);
        // About 1.1 km away, so only her map mode being off keeps her from the map.
        profile("Oculta Oculta", 0.01, false);
        // About 5.6 km away and visible, so she is the only expected marker.
        near = profile("Ana Pérez", 0.05, true);
        return newUser(Configs.keyFullName, "Beto Gómez", Configs.keyLookingAgeMin, 18, Configs.keyLookingAgeMax, 65,
                Configs.keyGenderLooking, Configs.labelBoth, Configs.keyLookingDistance, 100,
                Configs.keyUserMapMode, true, Configs.keyLocation, new ParseGeoPoint(lat, lng),
                Configs.keyLikedByList, new ArrayList<String>(), Configs.keyDislikedBy, new ArrayList<String>());
    }

    private void phoneIsAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only a last known location is set and no update is simulated, so the screen has to work
        // from this stored fix.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The map service answers getMapAsync, and the screen puts the people it found on it. */
    private MapsTestKit.FakeMap mapOf(DistanceMapActivity screen) {
        MapsTestKit.FakeMap fake = new MapsTestKit.FakeMap();
        // onMapReady is called by hand because no map service runs here. Markers are titled with
        // object ids and come from a background query, hence the wait for Ana's.
        screen.onMapReady(fake.map);
        waitFor("the markers", () -> fake.markerTitles.contains(near.getObjectId()));
        return fake;
    }

    private DistanceMapActivity openWithCardOfNear() throws Exception {
        people();
        phoneIsAt(lat, lng);
        DistanceMapActivity screen = Robolectric.buildActivity(DistanceMapActivity.class).setup().get();
        mapOf(screen).tapMarker(near.getObjectId());
        TextView name = screen.findViewById(R.id.nameuser);
        // The card shows the upper-cased first name and the age, so Ana Pérez at 30 reads ANA, 30.
        waitFor("the card", () -> "ANA, 30".equals(name.getText().toString()));
        return screen;
    }

    @Test
    public void peopleNearbyAreMarkersAndAMarkerShowsTheirCard() throws Exception {
        ParseUser me = people();
        phoneIsAt(lat, lng);
        // Enters the map the way a user does, through buttonHere on PremiumPlan.
        PremiumPlan premium = Robolectric.buildActivity(PremiumPlan.class).setup().get();
        premium.findViewById(R.id.buttonHere).performClick();
        Intent next = shadowOf(premium).getNextStartedActivity();
        assertEquals(DistanceMapActivity.class.getName(), next.getComponent().getClassName());
        DistanceMapActivity screen = Robolectric.buildActivity(DistanceMapActivity.class, next).setup().get();

        MapsTestKit.FakeMap fake = mapOf(screen);
        // Exactly one marker, Ana's. The far profile and the hidden one must both be left out.
        assertEquals(Arrays.asList(near.getObjectId()), fake.markerTitles);
        assertTrue(fake.calls.contains("setMyLocationEnabled[true]"));
        assertTrue(fake.uiSettings.contains("setZoomControlsEnabled[true]"));
        // The marker sits on Ana's stored point, lat + 0.05.
        assertEquals(lat + 0.05, fake.markerOptions.get(0).getPosition().latitude, 1e-9);
        // The card stays hidden until a marker is tapped.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.profilecard).getVisibility());

        // The first tap on the only marker shows that user's card.
        assertTrue(fake.tapMarker(near.getObjectId()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.profilecard).getVisibility());
        TextView name = screen.findViewById(R.id.nameuser);
        waitFor("the card", () -> "ANA, 30".equals(name.getText().toString()));
        assertEquals(Configs.labelSex, ((TextView) screen.findViewById(R.id.statustxt)).getText().toString());

        // The photo opens the full profile.
        screen.findViewById(R.id.ima_picture_ivv).performClick();
        Intent details = shadowOf(screen).getNextStartedActivity();
        // Tapping the photo passes the shown user's id as the objectID extra.
        assertEquals(near.getObjectId(), details.getStringExtra("objectID"));

        // A second tap on the same marker hides the card again.
        fake.tapMarker(near.getObjectId());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.profilecard).getVisibility());
        // Browsing the map must not change who is logged in.
        assertEquals(me.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void theRadiusAppliedOnTheLocationMapIsTheOneNearbyUses() throws Exception {
        // A fourth visible profile about 22 km away, inside the default 100 km.
        profile("Media Distancia", 0.2, true);
        people();
        phoneIsAt(lat, lng);
        LocationMapsActivity chooser = Robolectric.buildActivity(LocationMapsActivity.class).setup().get();
        chooser.onMapReady(new MapsTestKit.FakeMap().map);
        // The radius is slid to 10 and applied. That radius must drop the profile at 0.2 degrees
        // but keep Ana at 0.05.
        LocationMapsTest.slideTo(chooser.findViewById(R.id.mapDistanceSeekBar), 10);
        chooser.findViewById(R.id.mapApplyButt).performClick();
        // The map is opened only after the chooser finishes, so the applied radius is already in
        // place.
        waitFor("the location map to close", chooser::isFinishing);

        DistanceMapActivity screen = Robolectric.buildActivity(DistanceMapActivity.class).setup().get();
        assertEquals(Arrays.asList(near.getObjectId()), mapOf(screen).markerTitles);
    }

    @Test
    public void aLikeFromTheCardIsRecordedForBothUsers() throws Exception {
        DistanceMapActivity screen = openWithCardOfNear();
        ParseUser me = ParseUser.getCurrentUser();

        // One tap must create three records: a classRelationsLike row from me to Ana, a
        // classActivity row for Ana of type LIKE_MAP, and a classLikes row for Ana.
        screen.findViewById(R.id.btnSendRequest).performClick();
        waitFor("the like", () -> {
            try {
                return ParseQuery.getQuery(Configs.classRelationsLike).whereEqualTo(Configs.keyCurrUser, me)
                        .whereEqualTo(Configs.keyUserLike, near).count() == 1
                        && ParseQuery.getQuery(Configs.classActivity).whereEqualTo(Configs.keyCurrUserActivity, near)
                        .whereEqualTo(Configs.keyType, "LIKE_MAP").count() == 1
                        && ParseQuery.getQuery(Configs.classLikes).whereEqualTo(Configs.keyUserCurrent, near).count() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
        // The card is hidden again after a like.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.profilecard).getVisibility());
        // My keyLikedByList started empty in people() and must now hold Ana's id.
        waitFor("my liked list", () -> {
            try {
                List<Object> liked = ParseUser.getQuery().get(me.getObjectId()).getList(Configs.keyLikedByList);
                return liked != null && liked.contains(near.getObjectId());
            } catch (ParseException e) {
                return false;
            }
        });
    }

    @Test
    public void aChatFromTheCardOpensAConversationOnce() throws Exception {
        DistanceMapActivity screen = openWithCardOfNear();
        ParseUser me = ParseUser.getCurrentUser();

        // The first tap starts a conversation and shows the new_mensage_sent notice.
        screen.findViewById(R.id.btnSendChat).performClick();
        waitFor("the sent notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(screen.getString(R.string.new_mensage_sent),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("the chat row", () -> {
            try {
                // The chat id is my object id followed by Ana's, and exactly one row with it must
                // exist.
                return ParseQuery.getQuery(Configs.classChats)
                        .whereEqualTo(Configs.keyChatId, me.getObjectId() + near.getObjectId()).count() == 1;
            } catch (ParseException e) {
                return false;
            }
        });

        // Once a conversation exists, the same button opens the chats instead of a second one.
        screen.findViewById(R.id.btnSendChat).performClick();
        waitFor("the chats screen", () -> {
            // peek rather than get, so polling never consumes the started intent. Only the end of
            // the class name is checked.
            Intent next = shadowOf(screen).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith(".chat.Chats");
        });
    }

    @Test
    public void incognitoTakesMeOffTheMapAndBack() throws Exception {
        ParseUser me = people();
        phoneIsAt(lat, lng);
        DistanceMapActivity screen = Robolectric.buildActivity(DistanceMapActivity.class).setup().get();

        screen.findViewById(R.id.buttonIncognito).performClick();
        waitFor("the private notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.mensaje_modo_privado),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitFor("private on the server", () -> {
            try {
                return !ParseUser.getQuery().get(me.getObjectId()).getBoolean(Configs.keyUserMapMode);
            } catch (ParseException e) {
                return false;
            }
        });

        screen.findViewById(R.id.buttonIncognito).performClick();
        waitFor("visible on the server", () -> {
            try {
                return ParseUser.getQuery().get(me.getObjectId()).getBoolean(Configs.keyUserMapMode);
            } catch (ParseException e) {
                return false;
            }
        });
        // Switching modes leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void whoIsNearShowsWithLocationOffOrAFixWithoutPlaceAndACardWithoutPhoto() throws Exception {
        ParseUser me = people();
        // Logs in as Ana to remove her avatar and then logs back in as me, so her card must be
        // drawn without a photo.
        ParseUser ana = ParseUser.logIn(near.getUsername(), "secret123");
        ana.remove(Configs.keyAvatar);
        ana.save();
        ParseUser.logIn(me.getUsername(), "secret123");
        // I have never disliked anyone: no list is saved on me.
        ParseUser.getCurrentUser().remove(Configs.keyDislikedBy);
        ParseUser.getCurrentUser().save();

        // Every provider off: the position saved on me is used.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off, not only GPS, so no source can give a fix.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        DistanceMapActivity screen = Robolectric.buildActivity(DistanceMapActivity.class).setup().get();
        mapOf(screen).tapMarker(near.getObjectId());
        TextView name = screen.findViewById(R.id.nameuser);
        waitFor("the card", () -> "ANA, 30".equals(name.getText().toString()));

        // A fix where the geocoder knows no place.
        MapsTestKit.FakeGeocoder.PLACES.clear();
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        DistanceMapActivity second = Robolectric.buildActivity(DistanceMapActivity.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
        // Idling the main looper delivers the location update before the markers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(near.getObjectId()), mapOf(second).markerTitles);
    }

    @Test
    public void allowingLocationInThePromptLoadsWhoIsNear() throws Exception {
        people();
        // Permission is denied when the screen opens, so it has to ask. The fix and the grant come
        // only afterwards, and the result is delivered through the callback with request code 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DistanceMapActivity screen = Robolectric.buildActivity(DistanceMapActivity.class).setup().get();
        phoneIsAt(lat, lng);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(near.getObjectId()), mapOf(screen).markerTitles);
    }

    @Test
    public void aFixAfterTheMapIsClosedIsLetGo() throws Exception {
        newUser();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The screen goes through its whole lifecycle and is destroyed before any fix arrives. The
        // test passes if delivering a fix afterwards throws nothing.
        Robolectric.buildActivity(DistanceMapActivity.class).setup().pause().stop().destroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
