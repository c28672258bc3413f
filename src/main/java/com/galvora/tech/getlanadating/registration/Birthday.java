/*
 * Reads the picker's date when next is pressed, turns it into a midnight timestamp text, and
 * writes it with the page-two flag to the current Parse user in one background save. A progress
 * dialog covers the wait, and the next screen opens only when the save succeeds.
 */
package com.galvora.tech.getlanadating.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Registration step two: the user picks a birth date. It is saved as "yyyy-MM-dd HH:mm:ss" (the
 * format Dating parses to work out the age) together with the step flag, then Gendermio opens.
 */
public class Birthday extends AppCompatActivity {

    DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthday);

        datePicker = findViewById(R.id.birthdayPicker);
        // Capping the picker at the current moment keeps future dates out, so the stored birthday
        // never lies ahead of today.
        datePicker.setMaxDate(System.currentTimeMillis());

        Button nextButton = findViewById(R.id.birthdayNextButt);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar birthday = Calendar.getInstance();
                // clear() zeroes every field, including hour, minute, second and millisecond.
                // Without it the current time of day would leak into the text, giving for example
                // "1990-03-05 14:27:09" instead of "1990-03-05 00:00:00".
                birthday.clear();
                // DatePicker months are zero-based like Calendar's, so they pass straight through:
                // picking 5 March 1990 sets (1990, 2, 5).
                birthday.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                // Locale.US keeps the digits ASCII whatever the device language is, so the reader
                // can parse the same pattern back.
                String birthdayText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(birthday.getTime());

                // Shown before the save starts. The dialog cannot be cancelled, so the callback
                // below must dismiss it on both outcomes.
                Configs.showProgressDialog("Por favor espere...", Birthday.this);
                ParseUser currentUser = ParseUser.getCurrentUser();
                currentUser.put(Configs.keyBirthday, birthdayText);
                currentUser.put(Configs.keyRegisterPageTwo, true);
                // Both columns go up in the same save, so the step flag is never stored without
                // the date.
                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Dismissed before branching, so neither success nor error leaves the
                        // dialog on screen.
                        Configs.dismissProgress();
                        if (e == null) {
                            // This screen is not finished, so pressing back from the next step
                            // returns here.
                            startActivity(new Intent(Birthday.this, Gendermio.class));
                        } else {
                            // On failure the user stays here, and pressing next again puts both
                            // values and saves once more.
                            Configs.showErrorDialog(e.getMessage(), Birthday.this);
                        }
                    }
                });
            }
        });
    }
}
