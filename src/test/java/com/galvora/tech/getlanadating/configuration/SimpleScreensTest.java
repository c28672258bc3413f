/*
 * Opens screens that do little beyond showing a layout and checks that each opens and closes under
 * Robolectric without errors. The terms screen is reached as a user reaches it, from the sign-up
 * screen's terms link, and is built from the intent sign-up started. The others are built
 * directly, and each test shares the setup it inherits from TestSupport.
 */
package com.galvora.tech.getlanadating.configuration;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.landing.NewDating;
import com.galvora.tech.getlanadating.landing.RequestApproval;
import com.galvora.tech.getlanadating.location.MapActivity;
import com.galvora.tech.getlanadating.registration.Screens;
import com.galvora.tech.getlanadating.registration.SignUp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Screens that only show their layout (and a back button): they open and close without errors. */
public class SimpleScreensTest extends TestSupport {

    @Test
    public void theTermsOpenFromSignUpAndBackClosesThem() {
        // Location is granted before SignUp is built, so its setup runs with the permission
        // already in place.
        Screens.grantLocation();
        SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
        signUp.findViewById(R.id.touButt).performClick();
        // Screens.started hands back the intent SignUp launched for TermsOfUse, and the terms
        // screen is built from it so it receives whatever sign-up sent.
        Intent intent = Screens.started(signUp, TermsOfUse.class);

        TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class, intent).setup().get();
        terms.findViewById(R.id.termsBackButt).performClick();
        assertTrue(terms.isFinishing());
    }

    @Test
    public void feedbacksBackClosesIt() {
        Feedbacks screen = Robolectric.buildActivity(Feedbacks.class).setup().get();
        screen.findViewById(R.id.feedsBackButt).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theLayoutOnlyScreensOpenAndClose() {
        for (Class<? extends Activity> type : java.util.Arrays.asList(
                PersonaReview.class, NewDating.class, RequestApproval.class, MapActivity.class)) {
            // Each screen is finished, then driven through pause, stop and destroy so that
            // isDestroyed can report true. The class name labels a failing assertion, which shows
            // which screen broke.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            controller.get().finish();
            controller.pause().stop().destroy();
            assertTrue(type.getSimpleName(), controller.get().isDestroyed());
        }
    }
}
