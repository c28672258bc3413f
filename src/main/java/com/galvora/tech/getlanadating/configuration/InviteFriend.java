/*
 * Shows an invitation screen whose button opens the system share chooser with a subject and body
 * taken from string resources. The back and logo images navigate away.
 */
package com.galvora.tech.getlanadating.configuration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.Configs;

public class InviteFriend extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);


        TextView inviteMsgText = findViewById(R.id.invitationmsg);
        inviteMsgText.setTypeface(Configs.heavitasFont);



            Button sendInviteButt = findViewById(R.id.buttonsendinvite);
            // The share text is rebuilt from resources on every tap, so it follows the current
            // locale.
            sendInviteButt.setOnClickListener(v -> {

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain"); // intent type
                String shareBody = getResources().getString(R.string.invitemsgphone); // message

                // Receiving apps may ignore the subject. EXTRA_TEXT carries the actual invitation.
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.downloadlana)); //Subject
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody); //Body
                // The chooser shows the app picker on every tap, titled with the compartirvia
                // string, rather than reusing a default app.
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.compartirvia)));



            });




        ImageView backButt = findViewById(R.id.aad_back_iv);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView logoButt = findViewById(R.id.btnlogo);
        logoButt.setOnClickListener(v -> {
            // Opens Dating on top of this screen without flags, so Back returns here.
            startActivity(new Intent(InviteFriend.this, Dating.class));

        });





    }
}
