/*
 * Sets a date on the birthday picker and taps next. It then checks that Gendermio starts and that
 * the stored user now holds the formatted birth date with the page-two flag turned on.
 */
package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.DatePicker;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BirthdayTest extends TestSupport {

    @Test
    public void theBirthDateIsSavedAndGendermioOpens() throws Exception {
        ParseUser user = newUser(Configs.keyRegisterPageTwo, false);
        Birthday screen = Robolectric.buildActivity(Birthday.class).setup().get();
        ((DatePicker) screen.findViewById(R.id.birthdayPicker)).updateDate(1990, 4, 17);
        screen.findViewById(R.id.birthdayNextButt).performClick();

        Screens.started(screen, Gendermio.class);
        // The user is fetched again by id so the assertions check what was saved, not the
        // in-memory object.
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("1990-05-17 00:00:00", stored.getString(Configs.keyBirthday));
        assertTrue(stored.getBoolean(Configs.keyRegisterPageTwo));
    }
}
