/*
 * Shows the persona review layout and nothing else; the activity has no listeners or state.
 */
package com.galvora.tech.getlanadating.configuration;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;

public class PersonaReview extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_persona_review);
    }

}
