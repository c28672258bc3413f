/*
 * Taps one gender button on Gendermio and checks that RegalsUso starts. It also checks that the
 * saved user holds that gender plus the search defaults written in the same step.
 */
package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GendermioTest extends TestSupport {

    @Test
    public void choosingAGenderSavesItWithTheProfileDefaultsAndOpensTheRules() throws Exception {
        // Page two is already marked done, which is the state BirthdayTest leaves behind.
        ParseUser user = newUser(Configs.keyRegisterPageTwo, true);
        Gendermio screen = Robolectric.buildActivity(Gendermio.class).setup().get();
        screen.findViewById(R.id.buttonMUJER).performClick();

        Screens.started(screen, RegalsUso.class);
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals(Configs.genderWoman, stored.getString(Configs.keyGender));
        // These defaults are written although the user chose only a gender, so changing any
        // default in the app means changing these expectations.
        assertEquals(Configs.labelBoth, stored.getString(Configs.keyGenderLooking));
        assertEquals(Configs.labelExit, stored.getString(Configs.keyStatus));
        assertEquals(18, stored.getInt(Configs.keyLookingAgeMin));
        assertEquals(65, stored.getInt(Configs.keyLookingAgeMax));
        assertEquals(100, stored.getInt(Configs.keyLookingDistance));
        assertFalse(stored.getBoolean(Configs.keyUserPremium));
        assertTrue(stored.getBoolean(Configs.keyRegisterPageThree));
    }
}
