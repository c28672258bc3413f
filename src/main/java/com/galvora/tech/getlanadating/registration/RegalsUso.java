/*
 * Shows the usage-rules screen, whose button opens CountryClass, and on first creation sends the
 * new user a one-time welcome from a fixed admin account. The admin user is fetched first. The
 * chats class is then counted for a chat id built from both users' ids in either order. Only when
 * none is found does sendWelcomeMessages store an encrypted chat entry and an admin-message
 * activity.
 */
package com.galvora.tech.getlanadating.registration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;

import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.location.CountryClass;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;

public class RegalsUso extends AppCompatActivity {

    Button nextButton;
    ParseUser admin;

    /**
     * Kept as a field so the chat save callback can log the same text after the method has
     * returned.
     */
    String welcomeMessage;

    public void sendWelcomeMessages(ParseUser sender){

        ParseObject currentUser = ParseUser.getCurrentUser();

        ParseObject chat = new ParseObject(Configs.classChats);


        welcomeMessage = "Bienvenido a Lana, para qué estás hoy? ¡Conectá, concretá y compartí!";

        try {
            //encrypt the message before storing it
            AesCrypto aesCrypto = new AesCrypto();
            // The value from AesCrypto.sha256Hex over Configs.serviceSecret is passed, with
            // Configs.serviceAppId, to encrypt. Only the encrypted text is stored as the chat's
            // last message.
            String hash = AesCrypto.sha256Hex(Configs.serviceSecret, 32);
            String encryptedMessage = aesCrypto.encrypt(welcomeMessage, hash, Configs.serviceAppId);

            chat.put(Configs.keyLastMessage, encryptedMessage);

        } catch (Exception e) {
            // If encryption fails, the error is saved as a crash report, and the chat is still
            // saved below without a last message.
            e.printStackTrace();

            ParseObject report = new ParseObject(Configs.classCrashReports);
            report.put(Configs.keyMensajeCrash, e.getMessage());
            report.put(Configs.keyPage, "ReglasdeUso");
            report.saveInBackground();
        }


        chat.put(Configs.keyUserPointerChat, sender);
        chat.put(Configs.keyOtherUserChat, currentUser);
        // The chat id is the sender's id followed by the current user's id, which is one of the
        // two orders the onCreate query matches.
        chat.put(Configs.keyChatId, sender.getObjectId() + currentUser.getObjectId());
        chat.put(Configs.keyToDeleteFlag, false);

        // The chat and activity saves run independently of each other. A failed chat save shows an
        // error dialog, while the activity save reports nothing.
        chat.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i("log-", "LAST MESS SAVED: " + welcomeMessage);
                } else {
                    Configs.showErrorDialog(e.getMessage(), RegalsUso.this);
                }
            }
        });


        //save the admin message activity
        ParseObject activity = new ParseObject(Configs.classActivity);
        activity.put(Configs.keyCurrUserActivity, sender);
        activity.put(Configs.keyOtherUser, currentUser);
        activity.put(Configs.keyText, "Mensaje de admin a new users");
        activity.put(Configs.keyType, "ADMIN_MESSAGE");

        activity.saveInBackground();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regals_uso);

        nextButton = findViewById(R.id.buttonSiguiente);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegalsUso.this, CountryClass.class));
            }
        });

         // Creates a user pointer holding only the object id; fetchIfNeededInBackground below
         // loads its data before the chat query runs.
         admin = (ParseUser) ParseObject.createWithoutData(Configs.classUser, "H2dA0nWoao");

        // A screen rebuilt after a rotation has sent them already.
        if (savedInstanceState == null) {
            admin.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    if (e == null) {
                        // Sent once per user: with a chat with the admin already stored (the screen
                        // opened again) nothing is sent, whichever of the two last wrote in it.
                        String meId = ParseUser.getCurrentUser().getObjectId();
                        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classChats);
                        // Both concatenation orders are matched, so a chat stored from either side
                        // counts.
                        query.whereContainedIn(Configs.keyChatId, Arrays.asList(admin.getObjectId() + meId, meId + admin.getObjectId()));
                        query.countInBackground(new CountCallback() {
                            @Override
                            public void done(int count, ParseException e) {
                                if (e == null) {
                                    //send admin-user message and activity
                                    if (count == 0) sendWelcomeMessages(admin);
                                } else {
                                    // If the count fails, no welcome is sent when the screen opens
                                    // this time.
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
