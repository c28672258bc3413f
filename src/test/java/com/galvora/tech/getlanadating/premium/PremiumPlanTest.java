/*
 * Checks the premium screen's ad-free purchase. Reached from the profile's premium button, it must
 * report billing's refusal and leave the purchase locked. A user already flagged ad-free in the
 * myPref preferences is told so once and is not shown the buy button.
 */
package com.galvora.tech.getlanadating.premium;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galvora.tech.getlanadating.profile.ProfileView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PremiumPlanTest extends TestSupport {

    @Test
    public void buyingAdFreeGetsTheUnpaidAnswerAndUnlocksNothing() throws Exception {
        newUser();
        ProfileView profile = Robolectric.buildActivity(ProfileView.class).setup().get();
        profile.findViewById(R.id.pv_premium_btn).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(PremiumPlan.class.getName(), next.getComponent().getClassName());

        PremiumPlan premium = Robolectric.buildActivity(PremiumPlan.class, next).setup().get();
        // Billing answers BILLING_UNAVAILABLE (3) here: the user is told, and the buy button stays off.
        waitFor("billing's answer", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("COMPRA NO DISPONIBLE (3)"));
        View buy = premium.findViewById(R.id.buttonPremium);
        buy.performClick();
        // The tap changes nothing: the button stays disabled yet visible, and the inapp_ads_free
        // flag stays false.
        assertFalse(buy.isEnabled());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertFalse(premium.getSharedPreferences("myPref", Context.MODE_PRIVATE).getBoolean("inapp_ads_free", false));
    }

    @Test
    public void anAdFreeBuyerIsNotOfferedItAgain() throws Exception {
        newUser();
        Context context = androidx.test.core.app.ApplicationProvider.getApplicationContext();
        // commit writes synchronously, so the flag is stored before the screen below reads it.
        context.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit().putBoolean("inapp_ads_free", true).commit();

        PremiumPlan premium = Robolectric.buildActivity(PremiumPlan.class).setup().get();
        assertEquals("you are a premium user", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, premium.findViewById(R.id.buttonPremium).getVisibility());
        // A count of one means the screen showed no toast besides the premium notice.
        assertTrue(ShadowToast.shownToastCount() == 1);
    }
}
