/*
 * Exercises phone sign-in. The wizard's phone button opens MainPhonee, which checks the typed
 * number and starts VerifyPhoneActivity with the full international number. On that screen, the
 * code shown in a toast is typed and submitted. Success signs into Firebase, marks the Parse
 * user's phone as verified and starts MainActivity with a cleared task, while a wrong code only
 * shows a dialog. FirebaseAuth keeps its signed-in user from one test to the next, so it is signed
 * out around each test.
 */
package com.galvora.tech.getlanadating.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.landing.MainActivity;
import com.galvora.tech.getlanadating.registration.Screens;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** MainPhonee and VerifyPhoneActivity: phone sign-in through the Firebase stand-in. */
public class PhoneVerificationTest extends TestSupport {

    /**
     * Runs both before and after each test, so a Firebase user signed in by one test never carries
     * into the next.
     */
    @Before
    @After
    public void signOutOfFirebase() {
        FirebaseAuth.getInstance().signOut();
    }

    private MainPhonee openFromWizard() {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.wizardPhoneButt).performClick();
        // Takes the intent the wizard started for MainPhonee and builds that screen from it.
        Intent intent = Screens.started(wizard, MainPhonee.class);
        return Robolectric.buildActivity(MainPhonee.class, intent).setup().get();
    }

    /** The code the stand-in "texted", as it shows it. */
    private static String sentCode() {
        // The code arrives asynchronously as a toast, and only the toast's first six characters
        // are taken as the code.
        waitFor("the code", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast().substring(0, 6);
    }

    @Test
    public void aShortNumberShowsItsError() {
        MainPhonee screen = openFromWizard();
        EditText phone = screen.findViewById(R.id.editphonetext);
        // Nine digits are refused here, while the ten-digit number in the next test passes the
        // same check.
        phone.setText("112345678");
        screen.findViewById(R.id.buttonEnviar).performClick();

        assertEquals("Valid number is required", String.valueOf(phone.getError()));
        // No screen is started when the number is refused.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void theTypedCodeVerifiesThePhoneAndOpensMainActivity() throws Exception {
        // Created first, so a successful verification has a Parse user whose phone flag it can
        // set.
        ParseUser user = newUser();
        MainPhonee phoneScreen = openFromWizard();
        ((EditText) phoneScreen.findViewById(R.id.editphonetext)).setText("1123456789");
        phoneScreen.findViewById(R.id.buttonEnviar).performClick();
        Intent intent = Screens.started(phoneScreen, VerifyPhoneActivity.class);
        // The ten typed digits come back with +54 in front.
        assertEquals("+541123456789", intent.getStringExtra("phonenumber"));

        VerifyPhoneActivity screen = Robolectric.buildActivity(VerifyPhoneActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(sentCode());
        screen.findViewById(R.id.buttonSignIn).performClick();

        Intent main = Screens.started(screen, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK drops the existing task, so back navigation cannot return to
        // the phone screens.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("+541123456789", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertTrue(ParseUser.getQuery().get(user.getObjectId()).getBoolean(Configs.keyUserPhoneVerified));
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        ParseUser user = newUser();
        Intent intent = new Intent().putExtra("phonenumber", "+541123456789");
        VerifyPhoneActivity screen = Robolectric.buildActivity(VerifyPhoneActivity.class, intent).setup().get();
        String code = sentCode();
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.buttonSignIn).performClick();

        waitFor("the error", () -> Screens.dialogMessage() != null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The phone flag must still read false after the refused code.
        assertEquals(false, ParseUser.getQuery().get(user.getObjectId()).getBoolean(Configs.keyUserPhoneVerified));
    }

    @Test
    public void aVerifiedCompleteUserGoesStraightToMainActivity() throws Exception {
        // A user with both the profile and the phone flags set, the case in which MainPhonee
        // should go straight on.
        newUser(Configs.keyProfileCompleted, true, Configs.keyUserPhoneVerified, true);
        // Already signed in with the phone earlier.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String[] id = new String[1];
        // Signs into Firebase directly, keeping the verification id from onCodeSent and pairing it
        // with the toast's code, so MainPhonee opens with a current user.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+541123456789", 60, TimeUnit.SECONDS, host,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }

                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }
                });
        String code = sentCode();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], code));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // Built without the wizard's intent; with a signed-in, verified and complete user, it must
        // start MainActivity immediately.
        MainPhonee screen = Robolectric.buildActivity(MainPhonee.class).setup().get();
        Screens.started(screen, MainActivity.class);
    }
}
