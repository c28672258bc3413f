/*
 * Checks that tapping Argentina in CountryClass's server-loaded list starts CitiesClass and passes
 * that country's object id as the countryObjectID extra.
 */
package com.galvora.tech.getlanadating.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.registration.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CountryClassTest extends TestSupport {

    @Test
    public void pickingACountryOpensItsCities() throws Exception {
        newUser();
        CountryClass screen = Robolectric.buildActivity(CountryClass.class).setup().get();
        ListView list = screen.findViewById(R.id.countries_list);
        waitFor("the countries", () -> list.getAdapter() != null);

        int argentina = -1;
        // Finds Argentina by its label, wherever the server's order puts it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Argentina".equals(list.getAdapter().getItem(i))) {
                argentina = i;
            }
        }
        assertTrue("Argentina is listed", argentina >= 0);
        // getChildAt may return null when the row is not laid out. The position argument is what
        // selects the country.
        list.performItemClick(list.getChildAt(argentina), argentina, argentina);

        Intent cities = Screens.started(screen, CitiesClass.class);
        assertEquals("emj7gm2L4O", cities.getStringExtra("countryObjectID"));
    }
}
