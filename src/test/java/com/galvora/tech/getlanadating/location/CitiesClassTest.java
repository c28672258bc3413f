/*
 * Walks the country-then-city picker. CountryClass lists countries loaded from the server, and
 * tapping one starts CitiesClass with that country's object id. Picking a city saves it on the
 * current user and moves on to EditProfileActivity. The user starts with keyGpsDetected false, so
 * reading true afterwards shows the pick set it. A second test gives CitiesClass an id the server
 * lacks and expects an error dialog, read through Screens.dialogMessage.
 */
package com.galvora.tech.getlanadating.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.profile.EditProfileActivity;
import com.galvora.tech.getlanadating.registration.Screens;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CitiesClassTest extends TestSupport {

    /** Argentina as seeded on the backend, one of the countries CitiesClass gives shortcuts for. */
    private static final String ARGENTINA = "emj7gm2L4O";

    @Test
    public void pickingACitySavesItOnTheUserAndOpensEditProfile() throws Exception {
        ParseUser user = newUser(Configs.keyGpsDetected, false);
        // The way in: CountryClass lists the countries and a tap opens CitiesClass for that country.
        CountryClass countries = Robolectric.buildActivity(CountryClass.class).setup().get();
        ListView countryList = countries.findViewById(R.id.countries_list);
        waitFor("the countries", () -> countryList.getAdapter() != null);
        int argentina = -1;
        // Scans the whole list rather than stopping at the first hit, so the last matching
        // position wins. That is the same as any match while names are unique.
        for (int i = 0; i < countryList.getAdapter().getCount(); i++) {
            if ("Argentina".equals(countryList.getAdapter().getItem(i))) {
                argentina = i;
            }
        }
        assertTrue("Argentina is listed", argentina >= 0);
        // A null view is enough, since the click listener works from the position and id.
        countryList.performItemClick(null, argentina, argentina);
        Intent intent = shadowOf(countries).getNextStartedActivity();
        assertEquals(CitiesClass.class.getName(), intent.getComponent().getClassName());
        assertEquals(ARGENTINA, intent.getStringExtra("countryObjectID"));
        CitiesClass screen = Robolectric.buildActivity(CitiesClass.class, intent).setup().get();

        ListView list = screen.findViewById(R.id.citys_list);
        waitFor("the cities", () -> list.getAdapter() != null);
        int rosario = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh through the adapter and searched by their city_name text.
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.city_name);
            if (name.getText().toString().equals("Rosario")) {
                rosario = i;
            }
        }
        assertTrue("Rosario is listed", rosario >= 0);
        // txtBA is one of the shortcut labels shown for Argentina, and it must read Buenos Aires.
        assertEquals("Buenos Aires", ((TextView) screen.findViewById(R.id.txtBA)).getText().toString());

        // The click goes to the city_name view of a freshly built row, so the screen's listener
        // must be attached to that view in each row, not to the list.
        list.getAdapter().getView(rosario, null, list).findViewById(R.id.city_name).performClick();

        Intent[] next = new Intent[1];
        // The next activity is polled for, and the one-element array lets the lambda hand out the
        // intent it found.
        waitFor("EditProfileActivity", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(EditProfileActivity.class.getName(), next[0].getComponent().getClassName());

        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("Rosario", stored.getString(Configs.keyCity));
        assertTrue(stored.getBoolean(Configs.keyGpsDetected));
        ParseGeoPoint point = stored.getParseGeoPoint(Configs.keyLocation);
        assertNotNull(point);
        // The 0.5 degree tolerance only checks that the point is near Rosario, not its exact
        // stored value.
        assertEquals(-32.9, point.getLatitude(), 0.5);
    }

    @Test
    public void aCountryTheServerCannotGiveIsShownAsAnError() throws Exception {
        newUser(Configs.keyGpsDetected, false);
        // The id goes straight to CitiesClass, skipping CountryClass.
        Intent intent = new Intent().putExtra("countryObjectID", "noSuchOne");
        Robolectric.buildActivity(CitiesClass.class, intent).setup();
        waitFor("the error", () -> Screens.dialogMessage() != null);
    }
}
