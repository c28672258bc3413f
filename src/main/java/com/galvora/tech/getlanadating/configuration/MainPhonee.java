/*
 * Collects a country and phone number, and starts VerifyPhoneActivity with the number in
 * international form. The spinner lists CountryCodes.countryNames, and the selected position
 * indexes CountryCodes.dialCodes, so both arrays must stay aligned in order and length. onStart
 * sends an already signed-in, completed and phone-verified user straight to MainActivity in a
 * fresh task.
 */
package com.galvora.tech.getlanadating.configuration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.parse.ParseUser;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.landing.MainActivity;
import com.galvora.tech.getlanadating.location.CountryCodes;
import com.galvora.tech.getlanadating.utils.Configs;

public class MainPhonee extends AppCompatActivity {

    private Spinner countrySpinner;
    private EditText phoneEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_phonee);

        ImageView backButt = findViewById(R.id.aad_back_iv);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The spinner's position is later used as an index into dialCodes, so countryNames entries
        // must line up with dialCodes one to one.
        countrySpinner = findViewById(R.id.spin);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item,
                CountryCodes.countryNames);
        countrySpinner.setAdapter(adapter);

        phoneEdit = findViewById(R.id.editphonetext);

        findViewById(R.id.buttonEnviar).setOnClickListener(v -> {
            // validate phone
            String code = CountryCodes.dialCodes[countrySpinner.getSelectedItemPosition()];
            String number = phoneEdit.getText().toString().trim();
            // Only length is checked after trimming: a nine-character entry is rejected and any
            // ten or more characters pass. Non-digits are not checked.
            if (number.isEmpty() || number.length() < 10) {
                phoneEdit.setError("Valid number is required");
                phoneEdit.requestFocus();
                return;
            }

            // A "+" is prepended here. For example, dial code "1" and number "5551234567" become
            // "+15551234567", passed under the "phonenumber" extra.
            String phoneNumberWithCode = "+" + code + number;
            Intent intent = new Intent(MainPhonee.this, VerifyPhoneActivity.class);
            intent.putExtra("phonenumber", phoneNumberWithCode);
            startActivity(intent);
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

        // When FirebaseAuth.getInstance().getCurrentUser() is non-null and the Parse user has a username, a
        // completed profile and a verified phone, MainActivity replaces the whole task, so Back
        // cannot return to this screen.
        if ( FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Assumes a Parse user exists whenever a Firebase user does; getCurrentUser() is
            // dereferenced without a null check.
            if ((ParseUser.getCurrentUser().getUsername() != null) && ((ParseUser.getCurrentUser().getBoolean(Configs.keyProfileCompleted)) )) {

                if (ParseUser.getCurrentUser().getBoolean(Configs.keyUserPhoneVerified)){
                    Intent intent = new Intent(MainPhonee.this, MainActivity.class);
                    // CLEAR_TASK with NEW_TASK removes every activity in the task, including this
                    // one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }


            }
        }


    }


}
