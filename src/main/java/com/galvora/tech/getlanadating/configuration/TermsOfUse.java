/*
 * Inflates the terms layout and wires its back image to finish the activity; it holds no state,
 * saves nothing and sets no result.
 */
package com.galvora.tech.getlanadating.configuration;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;

/**
 * Shows the terms of use. Acceptance is recorded on the sign-up screen, not here; back closes it.
 */
public class TermsOfUse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);

        ImageView backButt = findViewById(R.id.termsBackButt);
        // The back control is an ImageView, so the listener goes straight on the view; finishing
        // returns to whichever screen opened this one.
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
