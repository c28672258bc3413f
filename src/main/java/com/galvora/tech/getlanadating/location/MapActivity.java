/*
 * Shows the activity_map layout and nothing else; it keeps no state and handles no input.
 */
package com.galvora.tech.getlanadating.location;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;

public class MapActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
    }
}
