/*
 * Drives the users-list screen against a Parse backend. Each test registers users with
 * registeredUser, opens the list through the MeetKit helpers, and reads the grid adapter to see
 * who is shown. The last user registered is the one whose saved settings and lists the tests read
 * back, and its category, gender, age range and liked and disliked lists decide the grid. Later
 * tests check that taps start the right screens, that location answers and closing the screen
 * detach the location listener, and that like and dislike write their backend rows. Background
 * saves are awaited by polling with waitFor before the assertions run.
 */
package com.galvora.tech.getlanadating.ads.activities;

import static com.galvora.tech.getlanadating.MeetKit.openUsersList;
import static com.galvora.tech.getlanadating.MeetKit.positionOf;
import static com.galvora.tech.getlanadating.MeetKit.registeredUser;
import static com.galvora.tech.getlanadating.MeetKit.rowView;
import static com.galvora.tech.getlanadating.MeetKit.rows;
import static com.galvora.tech.getlanadating.MeetKit.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galvora.tech.getlanadating.MeetKit;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.chat.Chats;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.landing.Setting;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsListActivityTest extends TestSupport {

    /**
     * Returns the objectIds of every adapter item in order, or an empty list while the grid has no
     * adapter yet, so a waitFor condition can call it before loading ends. Each item is cast to
     * ParseObject.
     */
    private static List<String> shownIds(GridView grid) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ids.add(((ParseObject) adapter.getItem(i)).getObjectId());
        }
        return ids;
    }

    /**
     * Reads the user's row fresh from the server rather than the local copy, so lists written by
     * the app's background saves are visible. Parse's getList gives null when the key is unset.
     */
    private static List<String> ids(ParseUser me, String key) throws Exception {
        return ParseUser.getQuery().get(me.getObjectId()).getList(key);
    }

    @Test
    public void listShowsTheCategoryGenderAndAgeMatchesNotYetLikedOrDisliked() throws Exception {
        // Each of the next five users differs from this match in one filter only: category, age 50
        // above the viewer's maximum of 35, gender, or membership in the viewer's disliked or
        // liked list. Ages 29 and 31 fall inside 25..35, so only those lists can exclude those
        // two.
        ParseUser match = registeredUser("Ana Torres", 30, Configs.genderWoman, Configs.labelSex);
        ParseUser otherCategory = registeredUser("Bea Luna", 30, Configs.genderWoman, Configs.labelExit);
        ParseUser tooOld = registeredUser("Carla Paz", 50, Configs.genderWoman, Configs.labelSex);
        ParseUser man = registeredUser("Diego Sanz", 30, Configs.genderMan, Configs.labelSex);
        ParseUser disliked = registeredUser("Dora Gil", 29, Configs.genderWoman, Configs.labelSex);
        ParseUser liked = registeredUser("Lía Mora", 31, Configs.genderWoman, Configs.labelSex);
        // The viewer, registered last: age range 25 to 35, the liked user in keyLikedByList and
        // the disliked one in keyDislikedBy. Its settings drive the list opened next.
        registeredUser("Juan Pérez", 34, Configs.genderMan, Configs.labelExit, Configs.keyLookingAgeMin, 25,
                Configs.keyLookingAgeMax, 35, Configs.keyLikedByList, Arrays.asList(liked.getObjectId()),
                Configs.keyDislikedBy, Arrays.asList(disliked.getObjectId()));

        // Opens the labelSex category through the buttonMUJER choice, the path a user takes from
        // the category screen.
        AdsListActivity list = openUsersList(Configs.labelSex, R.id.buttonMUJER).get();

        GridView grid = list.findViewById(R.id.hCategoriesGridView);
        // The match's position is reused for its row view and for the item click below.
        int position = positionOf(grid, match.getObjectId());
        List<String> shown = shownIds(grid);
        for (ParseUser left : Arrays.asList(otherCategory, tooOld, man, disliked, liked)) {
            assertFalse(left.getString(Configs.keyFullName) + " is left out", shown.contains(left.getObjectId()));
        }
        TextView name = rowView(grid, position).findViewById(R.id.chCatNameTxt);
        // The name cell holds the first word of the full name in upper case, then a comma and the
        // age, 30 here. The screen title shows the category's display text.
        assertEquals("ANA, 30", name.getText().toString());
        assertEquals("SEXO", ((TextView) list.findViewById(R.id.titulolana)).getText().toString());

        // The view argument is null because only the position and id reach the click listener. The
        // row opens AdDetailsActivity with the user's objectId in "objectID", and each header
        // button then starts its own screen.
        grid.performItemClick(null, position, position);
        assertEquals(match.getObjectId(), started(list, AdDetailsActivity.class).getStringExtra("objectID"));
        list.findViewById(R.id.titulolana).performClick();
        started(list, Dating.class);
        list.findViewById(R.id.btnsetting).performClick();
        started(list, Setting.class);
        list.findViewById(R.id.buttonchat).performClick();
        started(list, Chats.class);
    }

    @Test
    public void theSavedGenderSoughtFiltersFromAFreshStart() throws Exception {
        ParseUser woman = registeredUser("Eva Ríos", 30, Configs.genderWoman, Configs.labelSex);
        ParseUser man = registeredUser("Hugo Vidal", 30, Configs.genderMan, Configs.labelSex);
        // This viewer's category differs from both candidates, and its saved keyGenderLooking is
        // the only thing that can exclude the man.
        registeredUser("Pablo Ortiz", 32, Configs.genderMan, Configs.labelExit, Configs.keyGenderLooking, Configs.genderWoman);
        // As the app starts: Setting has not been opened
        Configs.defaultGender = Configs.labelBoth;

        // openCategory skips the gender button, so with defaultGender reset to labelBoth the man
        // can be left out only through the saved keyGenderLooking.
        GridView grid = MeetKit.openCategory(Configs.labelSex).get().findViewById(R.id.hCategoriesGridView);
        positionOf(grid, woman.getObjectId());
        assertFalse(shownIds(grid).contains(man.getObjectId()));
    }

    @Test
    public void aUserWhoNeverDislikedAnyoneGetsTheListWhateverTheLocationAnswers() throws Exception {
        ParseUser me = registeredUser("Pablo Ríos", 29, Configs.genderMan, Configs.labelWalk);
        // Removing keyDislikedBy and saving leaves the viewer with no disliked list at all. The
        // list query must still run in that case.
        me.remove(Configs.keyDislikedBy);
        me.save();
        AdsListActivity list = MeetKit.openCategory(Configs.labelWalk).get();

        // An interrupted permission request answers with empty arrays.
        list.onRequestPermissionsResult(1, new String[0], new int[0]);
        // Allowed, with location switched off: no provider to ask.
        String[] both = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The results array runs parallel to the permissions array: one answer per permission,
        // both granted.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        shadowOf(list.getApplication()).grantPermissions(both);
        LocationManager manager = (LocationManager) list.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is switched off, so the granted answer finds nothing to ask and must not
        // fail.
        for (String provider : manager.getAllProviders()) {
            shadowOf(manager).setProviderEnabled(provider, false);
        }
        list.onRequestPermissionsResult(1, both, granted);
        // Switched on with no fix known: the first fix is taken, even one the geocoder has no address for.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        list.onRequestPermissionsResult(1, both, granted);
        // With GPS on and no last fix, exactly one update listener is registered.
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.66);
        fix.setTime(System.currentTimeMillis());
        // Delivering a fix and idling the main looper runs the callback, after which the listener
        // must be gone. The screen takes one fix and stops listening.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        // A screen closed before its first fix comes stops listening.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Clearing the last known GPS fix above makes this new screen register and wait for a fix.
        ActivityController<AdsListActivity> closed = MeetKit.openCategory(Configs.labelWalk);
        // The activity itself is the registered listener.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(closed.get()));
        // Driving the lifecycle to destroy must unregister the activity from the location manager.
        closed.pause().stop().destroy();
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(closed.get()));
    }

    @Test
    public void likeSendsARequestTalliesNotifiesAndPushes() throws Exception {
        // The target is registered first and the viewer last, so the viewer is the one who likes.
        ParseUser target = registeredUser("Rocío Vidal", 27, Configs.genderWoman, Configs.labelWalk);
        ParseUser me = registeredUser("Pablo Ríos", 29, Configs.genderMan, Configs.labelWalk);

        AdsListActivity list = openUsersList(Configs.labelWalk, R.id.buttonMUJER).get();
        GridView grid = list.findViewById(R.id.hCategoriesGridView);
        rowView(grid, positionOf(grid, target.getObjectId())).findViewById(R.id.buttonLIKE).performClick();

        // The like fans out into four backend writes with no guaranteed order, so all four are
        // polled together. A failing query while polling counts as not ready yet.
        waitFor("the like to be recorded", () -> {
            try {
                return ids(me, Configs.keyLikedByList).contains(target.getObjectId())
                        && !rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, target).isEmpty()
                        && !rows(Configs.classLikes, Configs.keyUserCurrent, target).isEmpty()
                        && !MeetKit.pushesTo(target.getObjectId()).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // Exactly one request row points from the viewer to the target, with keyCondicion true.
        List<ParseObject> requests = rows(Configs.classRelationsLike, Configs.keyUserLike, target);
        assertEquals(1, requests.size());
        assertEquals(me.getObjectId(), requests.get(0).getParseObject(Configs.keyCurrUser).getObjectId());
        assertTrue(requests.get(0).getBoolean(Configs.keyCondicion));
        // The target's tally row counts one like and lists only the viewer in keyLikedByList.
        ParseObject tally = rows(Configs.classLikes, Configs.keyUserCurrent, target).get(0);
        assertEquals(1, tally.getInt(Configs.keyLikesList));
        assertEquals(Arrays.asList(me.getObjectId()), tally.getList(Configs.keyLikedByList));
        assertEquals("LIKE", rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, target).get(0)
                .getString(Configs.NOTIFICATIONS_TYPE));
        // The push to the target carries exactly this alert text.
        assertEquals(Arrays.asList("Tenés una nueva solicitud. ¡Hay alguien que quiere compartir un plan con vos!"),
                MeetKit.pushesTo(target.getObjectId()));
        // Once liked, the target drops out of the viewer's grid.
        waitFor("the liked user to leave the list", () -> !shownIds(grid).contains(target.getObjectId()));
    }

    @Test
    public void dislikeSavesItsRowsAndDropsTheUser() throws Exception {
        ParseUser target = registeredUser("Nora Prieto", 33, Configs.genderWoman, Configs.labelDate);
        ParseUser me = registeredUser("Iván Soto", 35, Configs.genderMan, Configs.labelDate);

        AdsListActivity list = openUsersList(Configs.labelDate, R.id.buttonMUJER).get();
        GridView grid = list.findViewById(R.id.hCategoriesGridView);
        // btnrejectt in the target's row is the dislike action.
        rowView(grid, positionOf(grid, target.getObjectId())).findViewById(R.id.btnrejectt).performClick();

        // Polls for the row to vanish and for the three writes a dislike makes.
        waitFor("the user to leave the list", () -> {
            try {
                return !shownIds(grid).contains(target.getObjectId())
                        && ids(me, Configs.keyDislikedBy).contains(target.getObjectId())
                        && !rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, target).isEmpty()
                        && !rows(Configs.classLikes, Configs.keyUserCurrent, target).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // One dislike row carrying the fixed content text, a DislikesCount of 1 on the tally row,
        // and a DISLIKE notification.
        List<ParseObject> dislikes = rows(Configs.DislikeRequests, Configs.DislikeReceiver, target);
        assertEquals(1, dislikes.size());
        assertEquals("NO QUIERO", dislikes.get(0).getString(Configs.DislikeContent));
        assertEquals(1, rows(Configs.classLikes, Configs.keyUserCurrent, target).get(0).getInt(Configs.DislikesCount));
        assertEquals("DISLIKE", rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, target).get(0)
                .getString(Configs.NOTIFICATIONS_TYPE));
        // Unlike a like, a dislike sends the target no push.
        assertTrue(MeetKit.pushesTo(target.getObjectId()).isEmpty());
    }
}
