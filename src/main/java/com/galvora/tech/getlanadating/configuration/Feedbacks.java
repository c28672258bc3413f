/*
 * Shows the static feedbacks layout in portrait, with a back button that closes the screen.
 */
package com.galvora.tech.getlanadating.configuration;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;

public class Feedbacks extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedbacks);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // BACK
        Button backButt = findViewById(R.id.feedsBackButt);
        // Back finishes this activity and returns to whichever one started it.
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
