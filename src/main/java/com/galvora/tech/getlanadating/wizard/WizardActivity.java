/*
 * Shows the activity_wizard layout and wires its three buttons, each of which starts one screen
 * with an explicit intent: LoginActivity, SignUp or MainPhonee. This activity does nothing else.
 */
package com.galvora.tech.getlanadating.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.MainPhonee;
import com.galvora.tech.getlanadating.registration.LoginActivity;
import com.galvora.tech.getlanadating.registration.SignUp;

/**
 * Entry screen for users who are not logged in: log in, sign up, or sign in with a phone number.
 */
public class WizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null
        // and setting the listeners would throw.
        setContentView(R.layout.activity_wizard);

        Button loginButt = findViewById(R.id.wizardLoginButt);
        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click starts a fresh intent with no extras, so the started screen gets
                // nothing from this one.
                startActivity(new Intent(WizardActivity.this, LoginActivity.class));
            }
        });

        Button signUpButt = findViewById(R.id.wizardSignUpButt);
        signUpButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WizardActivity.this, SignUp.class));
            }
        });

        Button phoneButt = findViewById(R.id.wizardPhoneButt);
        phoneButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WizardActivity.this, MainPhonee.class));
            }
        });
    }
}
