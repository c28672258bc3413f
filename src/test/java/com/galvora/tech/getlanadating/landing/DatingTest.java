/*
 * Drives the Dating launcher screen against the Parse data set up for each test. It covers where a
 * launch sends a user, the home grid of categories and its request and chat badges, recovery after
 * an offline start, the stored age, the welcome push, the update dialog and the handling of
 * location permission results. Each test seeds users, likes and chats through MeetKit and the
 * helpers here, then launches Dating through the package's launch intent. It waits for
 * asynchronous Parse work with waitFor or waitForParse before asserting on server rows and started
 * intents. Badges are compared by pixel colour because what they show is a decoded bitmap, not a
 * resource id.
 */
package com.galvora.tech.getlanadating.landing;

import static com.galvora.tech.getlanadating.MeetKit.positionOf;
import static com.galvora.tech.getlanadating.MeetKit.registeredUser;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.MeetKit;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.ads.activities.AdsListActivity;
import com.galvora.tech.getlanadating.registration.Birthday;
import com.galvora.tech.getlanadating.utils.FixedGeocoder;
import com.galvora.tech.getlanadating.utils.GPSActivity;
import com.galvora.tech.getlanadating.utils.InternetConnection;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class DatingTest extends TestSupport {

    /**
     * Resolves the launcher intent declared for this package and checks that it points at Dating,
     * so every test starts the app as a tap on its icon would. setup then runs the activity
     * through creation up to visible.
     */
    private static Dating launch() {
        Intent intent = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        assertEquals(Dating.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Dating.class, intent).setup().get();
    }

    @Test
    public void launcherSendsAnAnonymousUserToTheWizard() {
        // With no session, the launch is expected to start the wizard and finish Dating itself.
        ParseUser.logOut();
        Dating dating = launch();

        started(dating, WizardActivity.class);
        assertTrue(dating.isFinishing());
    }

    @Test
    public void homeShowsCategoriesAndBadgesAndOpensTheUsersListOfTheTappedCategory() throws Exception {
        ParseUser other = registeredUser("Otro Usuario", 30, Configs.genderMan, Configs.labelExit);
        // The receiver is registered second, and the assertions below read this user's row as the
        // one the home updates.
        ParseUser me = registeredUser("Sofía Ruiz", 28, Configs.genderWoman, Configs.labelExit);
        // The request is sent twice, so the requests badge has two pending rows to count. The
        // offline test, with a single request, waits for a different drawable.
        sendRequest(other, me);
        sendRequest(other, me);
        ParseObject chat = new ParseObject(Configs.classChats);
        chat.put(Configs.keyUserPointerChat, other);
        chat.put(Configs.keyOtherUserChat, me);
        // The chat id is the sender's object id followed by the receiver's, the same concatenation
        // the accept flow in MyAdRequestTest checks.
        chat.put(Configs.keyChatId, other.getObjectId() + me.getObjectId());
        chat.save();

        Dating dating = launch();

        GridView grid = dating.findViewById(R.id.hCategoriesGridView);
        ParseObject sexo = ParseQuery.getQuery(Configs.classCategories).whereEqualTo(Configs.keyCategoryName, Configs.labelSex).getFirst();
        // The category's grid position is found by its object id rather than assumed, so the order
        // of the adapter's rows does not matter.
        int position = positionOf(grid, sexo.getObjectId());
        // The test asks for at least six rather than exactly six, so extra categories on the
        // server do not break it.
        assertTrue("the six categories are shown", grid.getAdapter().getCount() >= 6);

        ImageView requests = dating.findViewById(R.id.btnsolicitud);
        ImageView chats = dating.findViewById(R.id.btnChatt);
        // The badge images change only once the counts arrive asynchronously, so the test waits
        // until both match before going on.
        waitFor("the badges", () -> shows(requests, R.drawable.lanasolicituddos) && shows(chats, R.drawable.lanachatsone));

        // The listener receives no view and an id equal to the position.
        grid.performItemClick(null, position, position);
        Intent list = started(dating, AdsListActivity.class);
        // The tap is expected to record the category in the static Configs.selectedCategory and in
        // the user's status on the server, and to leave the category-hidden flag false.
        assertEquals(Configs.labelSex, Configs.selectedCategory);
        assertEquals(Configs.labelSex, ParseUser.getQuery().get(me.getObjectId()).getString(Configs.keyStatus));
        assertFalse(ParseUser.getQuery().get(me.getObjectId()).getBoolean(Configs.keyCategoryHidden));
        assertEquals(AdsListActivity.class.getName(), list.getComponent().getClassName());
    }

    @Test
    public void offlineLaunchEndsOnAWorkingHomeOnceTheConnectionIsBack() throws Exception {
        ParseUser other = registeredUser("Raúl Soto", 29, Configs.genderMan, Configs.labelExit);
        ParseUser me = registeredUser("Irene Calvo", 27, Configs.genderWoman, Configs.labelExit);
        sendRequest(other, me);
        ConnectivityManager manager = (ConnectivityManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later. Setting it to null makes the
        // launch see no connection.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        Dating offline = launch();
        // An offline launch is expected to start InternetConnection, which is built here from the
        // intent Dating started.
        InternetConnection notice = Robolectric.buildActivity(InternetConnection.class,
                started(offline, InternetConnection.class)).setup().get();

        // The network is restored before retry is tapped, so the notice finishes and starts a
        // fresh Dating whose grid and badges must then load normally.
        shadowOf(manager).setActiveNetworkInfo(online);
        notice.findViewById(R.id.retryButt).performClick();
        assertTrue(notice.isFinishing());
        Dating home = Robolectric.buildActivity(Dating.class, started(notice, Dating.class)).setup().get();
        GridView grid = home.findViewById(R.id.hCategoriesGridView);
        waitFor("the categories", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= 6);
        // With one pending request and no chat row seeded, both badges are expected to settle on
        // different drawables from the home test above.
        waitFor("the badges", () -> shows(home.findViewById(R.id.btnsolicitud), R.drawable.lanasolicitudone)
                && shows(home.findViewById(R.id.btnChatt), R.drawable.lanachats));
    }

    @Test
    public void theAgeStoredIsTheWholeYearsSinceTheBirthDate() throws Exception {
        // Both birth dates give 29 whole years. One is 29 years and a day ago, so that birthday
        // has just passed. The other is 30 years less a day ago, so the 30th birthday is still a
        // day away.
        Calendar passed = Calendar.getInstance();
        passed.add(Calendar.YEAR, -29);
        passed.add(Calendar.DAY_OF_MONTH, -1);
        Calendar toCome = Calendar.getInstance();
        toCome.add(Calendar.YEAR, -30);
        toCome.add(Calendar.DAY_OF_MONTH, 1);
        for (Calendar born : Arrays.asList(passed, toCome)) {
            // The age passed in, 99, differs from 29, so a passing assertion shows the launch
            // recomputed the age from the birthday string in the yyyy-MM-dd HH:mm:ss pattern.
            ParseUser me = registeredUser("Lola Prieto", 99, Configs.genderWoman, Configs.labelDate,
                    Configs.keyBirthday, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(born.getTime()));
            launch();
            // The age is saved asynchronously, so the wait lets that save finish before the row is
            // read back. Each pass through the loop registers a new user.
            waitForParse("the age to be saved");
            assertEquals(29, ParseUser.getQuery().get(me.getObjectId()).getInt(Configs.keyAgeReal));
        }
    }

    /** A pending request (a like) from one user to another. */
    private static void sendRequest(ParseUser from, ParseUser to) throws Exception {
        // keyCondicion true marks the like as pending. MyAdRequestTest treats a cleared request as
        // this flag turned false on the same row.
        ParseObject request = new ParseObject(Configs.classRelationsLike);
        request.put(Configs.keyCurrUser, from);
        request.put(Configs.keyUserLike, to);
        request.put(Configs.keyCondicion, true);
        request.save();
    }

    /**
     * The badge shows the drawable when its background, clear of the word and number, is that drawable's colour (a
     * scaled decode may be a unit off).
     */
    private static boolean shows(ImageView view, int drawableId) {
        // Anything other than a BitmapDrawable, including no drawable at all, counts as not shown.
        Drawable shown = view.getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap expected = BitmapFactory.decodeResource(view.getResources(), drawableId);
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // Pixel (1, 1) of the shown bitmap is compared with pixel (0, 0) of a fresh decode, and
        // each colour channel may differ by up to 4. For example, a shown red of 200 against an
        // expected 203 passes, and 205 fails. Alpha is not compared.
        int shownColour = bitmap.getPixel(1, 1);
        int colour = expected.getPixel(0, 0);
        return Math.abs(Color.red(shownColour) - Color.red(colour)) <= 4
                && Math.abs(Color.green(shownColour) - Color.green(colour)) <= 4
                && Math.abs(Color.blue(shownColour) - Color.blue(colour)) <= 4;
    }

    @Test
    public void welcomePushGoesOutOnce() throws Exception {
        // The welcome-pending flag is set on the user. The launch is expected to clear it and
        // leave exactly one notification and one push.
        ParseUser me = registeredUser("Tomás Vega", 33, Configs.genderMan, Configs.labelWalk, Configs.keyWelcomePending, true);

        launch();

        waitFor("the welcome push", () -> !ParseUser.getCurrentUser().getBoolean(Configs.keyWelcomePending));
        waitFor("the welcome notification", () -> {
            try {
                return !MeetKit.rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, me).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // The main looper is drained and a second is allowed to pass, so a second send would have
        // landed before the rows and pushes are counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(1000);
        List<ParseObject> rows = MeetKit.rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, me);
        assertEquals(1, rows.size());
        assertEquals("WELCOME_NOTIFICATION", rows.get(0).getString(Configs.NOTIFICATIONS_TYPE));
        assertEquals(1, MeetKit.pushesTo(me.getObjectId()).size());
        assertFalse(ParseUser.getQuery().get(me.getObjectId()).getBoolean(Configs.keyWelcomePending));
    }

    @Test
    public void aUserWithTheBirthdayStepLeftIsSentToThatStep() throws Exception {
        // A user with a name but keyRegisterPageTwo false has not finished the birthday step.
        newUser(Configs.keyFullName, "Laura Díaz", Configs.keyRegisterPageTwo, false);

        Dating dating = launch();

        List<String> opened = new ArrayList<>();
        // Every intent Dating started is drained, so the assertion also shows that nothing else,
        // such as the wizard, was opened.
        for (Intent next; (next = shadowOf(dating).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        assertEquals(Collections.singletonList(Birthday.class.getName()), opened);
    }

    @Test
    public void updateDialogShowsWhenTheServerNamesANewerVersion() throws Exception {
        registeredUser("Marta Sosa", 40, Configs.genderWoman, Configs.labelDate);
        // The server config names a version far above the app's, so the dialog must appear. Both
        // values are cleared in finally, so later tests see no update.
        MeetKit.setConfig("latestVersion", "99.0");
        MeetKit.setConfig("updateUrl", "https://example.com/app");
        try {
            Dating dating = launch();
            waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The positive button is expected to open the update link with ACTION_VIEW. The looper
            // is idled first, so the start is recorded before it is read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent browser = shadowOf(dating).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://example.com/app", browser.getDataString());
        } finally {
            MeetKit.setConfig("latestVersion", null);
            MeetKit.setConfig("updateUrl", null);
        }
    }

    @Test
    @Config(shadows = FixedGeocoder.class)
    public void aFixFromThePhoneIsSavedAndNoLocationListenerOutlivesTheHome() throws Exception {
        ParseUser me = registeredUser("Nora Gil", 31, Configs.genderWoman, Configs.labelDate);
        // Both location permissions are granted, so the permission-result handler can reach the
        // location manager.
        shadowOf(ApplicationProvider.<android.app.Application>getApplicationContext()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        Dating dating = Robolectric.buildActivity(Dating.class).setup().get();
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        // A cancelled request answers with empty arrays: nothing to do.
        dating.onRequestPermissionsResult(1, new String[0], new int[0]);

        // Location switched off: no provider to ask, the notice that leads to the GPS screen.
        shadowOf(manager).setLocationEnabled(false);
        // Request code 1 with fine location granted, while location is switched off, is expected
        // to show a dialog whose positive button leads to GPSActivity.
        dating.onRequestPermissionsResult(1, fine, granted);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(dating, GPSActivity.class);

        // Closed while it waits for a fix, a home stops listening.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A second home is used so that the first stays alive for the last step. A GPS request is
        // expected while it waits, and none once it is destroyed.
        ActivityController<Dating> closed = Robolectric.buildActivity(Dating.class).setup();
        closed.get().onRequestPermissionsResult(1, fine, granted);
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        closed.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // No fix known yet: the first one the phone reports is saved, and the home stops listening.
        dating.onRequestPermissionsResult(1, fine, granted);
        // A GPS fix timestamped now is pushed through the shadow manager. With the FixedGeocoder
        // shadow installed, the user's city on the server is expected to become the one named
        // below.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-32.95);
        fix.setLongitude(-60.66);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        waitFor("the city on the server", () -> {
            try {
                return "Rosario".equals(ParseUser.getQuery().get(me.getObjectId()).getString(Configs.keyCity));
            } catch (Exception e) {
                return false;
            }
        });
        // After taking its first fix the home has dropped its GPS request, so no listener is left
        // registered.
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
