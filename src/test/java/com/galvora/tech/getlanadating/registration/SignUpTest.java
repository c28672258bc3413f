package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.wizard.WizardActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SignUpTest extends TestSupport {

    private SignUp openFromWizard() {
        Screens.grantLocation();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.wizardSignUpButt).performClick();
        Intent intent = Screens.started(wizard, SignUp.class);
        return Robolectric.buildActivity(SignUp.class, intent).setup().get();
    }

    private static void fill(SignUp screen, String fullName, String username, String email) {
        ((EditText) screen.findViewById(R.id.fullnameTxt)).setText(fullName);
        ((EditText) screen.findViewById(R.id.usernameTxt2)).setText(username);
        ((EditText) screen.findViewById(R.id.emailTxt2)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordTxt2)).setText("secret123");
        screen.findViewById(R.id.supCheckBoxButt).performClick();
    }

    @Test
    public void signUpCreatesTheUserWithItsFieldsAndOpensBirthday() throws Exception {
        SignUp screen = openFromWizard();
        String name = unique("Ana");
        fill(screen, "Ana Pérez", name, name + "@Example.com");
        screen.findViewById(R.id.signUpButt2).performClick();

        Screens.started(screen, Birthday.class);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(name.toLowerCase(), user.getUsername());
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals((name + "@example.com").toLowerCase(), stored.getEmail());
        assertEquals("Ana Pérez", stored.getString(Configs.keyFullName));
        assertTrue(stored.getBoolean(Configs.keyRegisterPageOne));
        assertFalse(stored.getBoolean(Configs.keyRegisterPageTwo));
        assertFalse(stored.getBoolean(Configs.keyProfileCompleted));
        assertTrue(stored.getList(Configs.keyHasBlocked).isEmpty());
    }

    @Test
    public void anEmptyFieldShowsItsMessage() {
        SignUp screen = openFromWizard();
        String name = unique("ana");
        fill(screen, "", name, name + "@example.com");
        screen.findViewById(R.id.signUpButt2).performClick();

        Screens.waitForDialog(R.string.espacioVacio);
    }

    @Test
    public void aTakenUsernameShowsItsMessage() throws Exception {
        String taken = newUser().getUsername();
        ParseUser.logOut();
        SignUp screen = openFromWizard();
        String other = unique("ana");
        fill(screen, "Ana", taken, other + "@example.com");
        screen.findViewById(R.id.signUpButt2).performClick();

        Screens.waitForDialog(R.string.UserExist);
        assertFalse("the wait message is gone", ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
    }
}
