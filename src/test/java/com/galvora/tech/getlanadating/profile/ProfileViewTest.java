/*
 * Checks the own-profile screen end to end. A user with a completed, located profile is created,
 * and Dating's profile button must start ProfileView. That started intent is replayed to build
 * ProfileView, so the screen sees the same extras. The test reads the name, city and about text
 * from their views and waits for the avatar to get any drawable. It then clicks each account
 * button in turn, matching every click to the one activity it starts.
 */
package com.galvora.tech.getlanadating.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.configuration.Feedbacks;
import com.galvora.tech.getlanadating.configuration.InviteFriend;
import com.galvora.tech.getlanadating.configuration.MainPhonee;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.premium.PremiumPlan;
import com.galvora.tech.getlanadating.registration.ManagePhotos;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseGeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProfileViewTest extends TestSupport {

    @Test
    public void myProfileShowsMyDataAndOpensEachAccountScreen() throws Exception {
        // The arguments are key and value pairs stored on the new user; the profile screen later
        // reads the name, age, city and about text back from them.
        newUser(Configs.keyFullName, "Lucía Gómez", Configs.keyAgeReal, 29, Configs.keyCity, "Rosario",
                Configs.keyAboutMe, "Me encanta el cine", Configs.keyProfileCompleted, true,
                Configs.keyGpsDetected, true, Configs.keyLocation, new ParseGeoPoint(-32.94, -60.65));

        Dating dating = Robolectric.buildActivity(Dating.class).setup().get();
        dating.findViewById(R.id.btnmiperfil).performClick();
        Intent intent = null;
        // Every started activity is drained and the last one aimed at ProfileView is kept, so
        // starts that Dating makes on its own during setup are not taken for the profile screen.
        for (Intent next; (next = shadowOf(dating).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ProfileView.class.getName())) {
                intent = next;
            }
        }
        assertNotNull("Dating's profile button opens ProfileView", intent);

        ProfileView profile = Robolectric.buildActivity(ProfileView.class, intent).setup().get();
        // Name and age are joined with a comma and a space, so age 29 gives the suffix ", 29".
        assertEquals("Lucía Gómez, 29", ((TextView) profile.findViewById(R.id.pv_name_tv)).getText().toString());
        assertEquals("Rosario", ((TextView) profile.findViewById(R.id.pv_city_tv)).getText().toString());
        assertEquals("Me encanta el cine", ((TextView) profile.findViewById(R.id.pv_about_tv)).getText().toString());
        ImageView avatar = profile.findViewById(R.id.pv_avatar_iv);
        // The drawable is polled because it may be set only after setup returns; a placeholder
        // also satisfies the check.
        waitFor("the photo or its placeholder", () -> avatar.getDrawable() != null);

        // buttons and screens are parallel arrays: index i of one must match index i of the other,
        // so reorder or extend both together.
        int[] buttons = {R.id.pv_edit_btn, R.id.pv_photos_btn, R.id.pv_premium_btn, R.id.pv_invite_btn,
                R.id.pv_feedback_btn, R.id.pv_phone_btn};
        Class<?>[] screens = {EditProfileActivity.class, ManagePhotos.class, PremiumPlan.class, InviteFriend.class,
                Feedbacks.class, MainPhonee.class};
        for (int i = 0; i < buttons.length; i++) {
            profile.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the start, so each click is checked only against
            // what it started; a button that starts nothing yields null and fails here with an
            // exception.
            assertEquals(screens[i].getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
