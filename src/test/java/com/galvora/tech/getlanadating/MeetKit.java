/*
 * Static helpers shared by the meeting tests. master sends raw REST requests to the configured
 * server with the master key, and pushesTo, endSession and setConfig are built on it.
 * registeredUser creates a logged-in user with registration's defaults plus an avatar, and the
 * navigation helpers drive Dating, AdsListActivity and Setting by clicks. The waits go through
 * TestSupport.waitFor, which runs the main looper so Parse callbacks land. started and positionOf
 * poll until a screen is opened or a row appears, and fail the test after its 20-second limit.
 */
package com.galvora.tech.getlanadating;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galvora.tech.getlanadating.ads.activities.AdsListActivity;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.landing.Setting;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the meeting-people tests share: the server's own records (push log, config) read with the master key,
 * a user shaped as registration leaves it, and following a screen to the one it opens.
 */
public final class MeetKit {

    private MeetKit() {
    }

    /** A request to the server with the master key; body may be null. */
    public static JSONObject master(String method, String path, String body) throws Exception {
        // substring(1) drops the leading slash of path before it is appended to the
        // parse_server_url string, so callers pass paths such as "/config".
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.parse_server_url) + path.substring(1)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", Configs.serviceAppId);
        c.setRequestProperty("X-Parse-Master-Key", "datingMasterKey");
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 400 or above reads the error stream, so a server error comes back as the
        // returned JSON instead of an exception; callers see no failure unless they inspect it.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            // The body must be a JSON object; an empty or non-JSON body makes the JSONObject
            // constructor throw.
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** The texts of the pushes the server sent to the user (its _PushStatus rows). */
    public static List<String> pushesTo(String userId) throws Exception {
        // The where clause matches _PushStatus rows whose query field contains the user id as a
        // regular-expression pattern.
        String where = URLEncoder.encode("{\"query\":{\"$regex\":\"" + userId + "\"}}", "UTF-8");
        JSONArray rows = master("GET", "/classes/_PushStatus?where=" + where, null).getJSONArray("results");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Each row's payload is itself a JSON string, so it is parsed a second time to read
            // its alert. A payload without an alert makes getString throw.
            texts.add(new JSONObject(rows.getJSONObject(i).getString("payload")).getString("alert"));
        }
        return texts;
    }

    /** Ends the current user's session on the server, as a password change on another phone does. */
    public static void endSession() throws Exception {
        String where = URLEncoder.encode("{\"sessionToken\":\"" + ParseUser.getCurrentUser().getSessionToken() + "\"}", "UTF-8");
        // Only the first session with the current token is deleted. If no row matches,
        // getJSONObject(0) throws before any DELETE is sent.
        JSONObject session = master("GET", "/classes/_Session?where=" + where, null).getJSONArray("results").getJSONObject(0);
        master("DELETE", "/classes/_Session/" + session.getString("objectId"), null);
    }

    /** Sets a parameter of the server's Parse config; null deletes it. */
    public static void setConfig(String key, String value) throws Exception {
        // Null becomes Parse's Delete operation. Any other value is JSON-quoted, so every value
        // set here is stored as a string.
        String v = value == null ? "{\"__op\":\"Delete\"}" : JSONObject.quote(value);
        master("PUT", "/config", "{\"params\":{\"" + key + "\":" + v + "}}");
    }

    /** A user as registration leaves one (the flags and defaults Gendermio and EditProfile save), logged in. */
    public static ParseUser registeredUser(String fullName, int age, String gender, String status, Object... more)
            throws Exception {
        // The list alternates key and value, the form newUser reads two at a time. Pairs from more
        // are appended after these defaults, so a key repeated there is put later and overrides
        // the default.
        List<Object> values = new ArrayList<>(Arrays.asList(
                Configs.keyFullName, fullName, Configs.keyAgeReal, age, Configs.keyGender, gender,
                Configs.keyStatus, status, Configs.keyEstadoText, "Hola, soy " + fullName.split(" ")[0],
                Configs.keyAboutMe, "", Configs.keyProfileCompleted, true, Configs.keyGpsDetected, true,
                Configs.keyRegisterPageTwo, true, Configs.keyRegisterPageThree, true, Configs.keyRegisterPageFour, true,
                Configs.keyLookingAgeMin, 18, Configs.keyLookingAgeMax, 65, Configs.keyGenderLooking, Configs.labelBoth,
                Configs.keyLookingDistance, 100, Configs.keyBirthday, birthDate(age),
                Configs.keyLikedByList, new ArrayList<String>(), Configs.keyDislikedBy, new ArrayList<String>()));
        values.addAll(Arrays.asList(more));
        // The avatar is set only after newUser's signUp, because photo saves a file and that needs
        // a logged-in user; the second save stores the avatar on the user.
        ParseUser user = TestSupport.newUser(values.toArray());
        user.put(Configs.keyAvatar, photo("avatar.png"));
        user.save();
        return user;
    }

    /** The birth date Birthday saves for someone of that age. */
    private static String birthDate(int age) {
        java.util.Calendar born = java.util.Calendar.getInstance();
        // Example: for age 30 it takes the current date and time moved back 30 years, formatted in
        // the default time zone with the pattern below.
        born.add(java.util.Calendar.YEAR, -age);
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(born.getTime());
    }

    /** A saved one-pixel PNG (the server takes files from logged-in users only). */
    public static ParseFile photo(String name) throws Exception {
        ParseFile file = new ParseFile(name, android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC",
                android.util.Base64.DEFAULT));
        // The file is uploaded here, so the returned ParseFile already has a server URL when a
        // user column is set to it.
        file.save();
        return file;
    }

    /**
     * The way a user reaches the users list: Dating's grid, a tap on the category, then the list's settings
     * icon, the gender sought chosen in Setting (a button of activity_setting) and back to the list.
     */
    public static ActivityController<AdsListActivity> openUsersList(String category, int genderButton)
            throws Exception {
        ActivityController<AdsListActivity> list = openCategory(category);
        GridView users = list.get().findViewById(R.id.hCategoriesGridView);
        // The current adapter object is kept, so the later wait can tell a reload from the list
        // already shown; it waits for a different adapter object, not for different rows.
        Object before = users.getAdapter();

        list.get().findViewById(R.id.btnsetting).performClick();
        Intent toSetting = started(list.get(), Setting.class);
        // Pausing and stopping the list before Setting is built replays the lifecycle of a screen
        // covered by another. restart().resume() replays the return to it, and after that the wait
        // below expects a new adapter.
        list.pause().stop();
        Setting setting = Robolectric.buildActivity(Setting.class, toSetting).setup().get();
        setting.findViewById(genderButton).performClick();
        // onBackPressed ends Setting the way the back key would, and the choice made by the click
        // above is what the reloaded list should reflect.
        setting.onBackPressed();
        list.restart().resume();
        TestSupport.waitFor("the list to reload with the gender sought", () -> users.getAdapter() != before);
        return list;
    }

    /** Dating's grid, a tap on the category: the users list, once it has loaded. */
    public static ActivityController<AdsListActivity> openCategory(String category) throws Exception {
        Dating dating = Robolectric.buildActivity(Dating.class).setup().get();
        GridView grid = dating.findViewById(R.id.hCategoriesGridView);
        // The category row is read from the server, as the current user, to get its objectId.
        // getFirst throws when no category has that name.
        ParseObject tapped = ParseQuery.getQuery(Configs.classCategories).whereEqualTo(Configs.keyCategoryName, category).getFirst();
        int position = positionOf(grid, tapped.getObjectId());
        // The click passes no view and uses the position as the row id, which is enough for an
        // item-click listener that reads only the position.
        grid.performItemClick(null, position, position);
        ActivityController<AdsListActivity> list =
                Robolectric.buildActivity(AdsListActivity.class, started(dating, AdsListActivity.class)).setup();
        GridView users = list.get().findViewById(R.id.hCategoriesGridView);
        TestSupport.waitFor("the users list", () -> users.getAdapter() != null);
        return list;
    }

    /** Waits until the activity has started the given screen and returns that intent (other starts are skipped). */
    public static Intent started(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        TestSupport.waitFor(screen.getSimpleName() + " to be opened", () -> {
            // Every started intent is drained on each poll, and the last one for the wanted screen
            // is kept. Starts of other screens are consumed here and are no longer visible to
            // later callers.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits until the list shows the object with this id, and returns its position. */
    public static int positionOf(AdapterView<?> list, String objectId) {
        // -1 is never returned, because waitFor fails the test first if the row never appears.
        int[] at = {-1};
        TestSupport.waitFor("row " + objectId, () -> {
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Items are cast to ParseObject, so an adapter holding anything else throws
                // ClassCastException inside the wait.
                if (((ParseObject) adapter.getItem(i)).getObjectId().equals(objectId)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        return at[0];
    }

    /** The row's view as the list builds it. */
    public static View rowView(AdapterView<?> list, int position) {
        // Passing null as convertView makes the adapter build a new row instead of reusing one.
        View row = ((ListAdapter) list.getAdapter()).getView(position, null, list);
        assertNotNull(row);
        return row;
    }

    /** The rows of a class matching key == value (read as the current user). */
    public static List<ParseObject> rows(String className, String key, Object value) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        query.whereEqualTo(key, value);
        // find blocks until the server answers; an empty list means no row matched.
        return query.find();
    }
}
