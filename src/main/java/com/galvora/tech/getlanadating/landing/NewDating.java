/*
 * Activity that only shows the activity_new_dating layout; it reads no extras and sets no
 * listeners or state.
 */
package com.galvora.tech.getlanadating.landing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;

public class NewDating extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_dating);
    }
}
