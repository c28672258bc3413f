/*
 * Records the gender chosen on one of three buttons, writes a full set of default profile fields
 * onto the current Parse user, saves it, and then opens the next screen. The three click handlers
 * put the same fields with the same values except for the gender constant, so a change to one
 * default should be made in all three. They share the currentUser captured when the activity is
 * built and the selectedGender field. After a successful save, the keyRegisterPageFour flag
 * decides the next screen. Only the man button signs the user out on an invalid session token; the
 * other two show an error dialog for every failure.
 */
package com.galvora.tech.getlanadating.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.wizard.WizardActivity;

import java.util.ArrayList;

public class Gendermio extends AppCompatActivity {

    Button hombreButton;
    Button mujerButton;
    Button otroButton;

    /**
     * Read once when the activity instance is created, before onCreate, and reused by every
     * handler. The save callbacks read ParseUser.getCurrentUser() again rather than this field.
     */
    ParseUser currentUser = ParseUser.getCurrentUser();

    /**
     * Each handler assigns this before putting it under keyGender, so the initial genderMan value
     * is never the one saved without a click.
     */
    String selectedGender = Configs.genderMan;

    /**
     * Written as the starting keyUserPoints value, so a fresh profile starts at 0 points.
     */
    Integer initialCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gendermio);

        hombreButton = findViewById(R.id.buttonHOMBRE);
        hombreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Man button: every put below only changes the local user object, and nothing
                // reaches the server until saveInBackground further down.
                selectedGender = Configs.genderMan;
                currentUser.put(Configs.keyUserPremium, false);
                currentUser.put(Configs.keyPremiumVerification,false);
                currentUser.put(Configs.keyPhotoVerified,false);
                currentUser.put(Configs.keyIsNotShow,false);
                currentUser.put(Configs.keyLocationChange,false);
                currentUser.put(Configs.keyNoAgeShow,false);
                currentUser.put(Configs.keyNoDistanceShow,false);
                currentUser.put(Configs.keyUnlimitedLikes,false);
                // The like-limit numbers are written as they stand and are the same in all three
                // handlers.
                currentUser.put(Configs.keyLikeLimitTime,43200);
                currentUser.put(Configs.keyLikeLimit,48);
                currentUser.put(Configs.keyGender, selectedGender);
                // Every new profile starts by looking for both genders, whatever gender was
                // picked.
                currentUser.put(Configs.keyGenderLooking, Configs.labelBoth);
                currentUser.put(Configs.keyStatus, Configs.labelExit);
                currentUser.put(Configs.keyUserSystem, false);
                currentUser.put(Configs.keyAboutMe, "");
                currentUser.put(Configs.keyEstadoText, "");
                currentUser.put(Configs.keyIsReported, false);
                // The same empty list instance is put under both the liked-by and disliked-by
                // keys.
                ArrayList<String> blankArray = new ArrayList<String>();
                currentUser.put(Configs.keyLikedByList, blankArray);
                currentUser.put(Configs.keyDislikedBy, blankArray);
                currentUser.put(Configs.keyUserPoints,initialCount);
                currentUser.put(Configs.keyUserPlay,false);
                currentUser.put(Configs.keyUserPlayActive,false);
                currentUser.put(Configs.keyUserMapMode,true);
                // The default search window is ages 18 to 65 within distance 100; the minimum
                // stays below the maximum.
                currentUser.put(Configs.keyLookingAgeMax,65);
                currentUser.put(Configs.keyLookingAgeMin,18);
                currentUser.put(Configs.keyLookingDistance,100);
                // Marks this registration step as done, and is sent in the same save request as
                // the defaults.
                currentUser.put(Configs.keyRegisterPageThree,true);

                currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException ex) {
                            if(ex == null){
                                // Routing after a successful save: a user with a username whose
                                // page-four flag is false goes to RegalsUso, and every other user
                                // goes to Dating. A missing flag reads as false, so a new user
                                // goes to RegalsUso. This activity is not finished, so Back
                                // returns here.
                                if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyRegisterPageFour) == false) {
                                    startActivity(new Intent(Gendermio.this, RegalsUso.class));
                                } else {
                                    startActivity(new Intent(Gendermio.this, Dating.class));
                                }
                            }else {
                                // An invalid session token: both the Parse and
                                // Firebase sessions are ended, and the user starts again at the
                                // wizard.
                                if (ex.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                    ParseUser.logOutInBackground(new LogOutCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            FirebaseAuth.getInstance().signOut();
                                            Intent intent = new Intent(Gendermio.this, WizardActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                } else {
                                    // Shows the raw server message in a dialog, then files a crash
                                    // report that is saved in the background with no callback, so
                                    // a failure of the report itself is never seen.
                                    AlertDialog.Builder alert = new AlertDialog.Builder(Gendermio.this);
                                    alert.setMessage(ex.getMessage());
                                    alert.setTitle(R.string.app_name);
                                    alert.setPositiveButton(R.string.Ok, null);
                                    AlertDialog alertDialog = alert.create();
                                    alertDialog.setIcon(R.drawable.logo);
                                    alertDialog.show();

                                    // The crash report stores the fixed page name and the
                                    // exception message.
                                    ParseObject crashReporting = new ParseObject(Configs.classCrashReports);
                                    crashReporting.put(Configs.keyPage, "GendermioActivity");
                                    crashReporting.put(Configs.keyMensajeCrash, ex.getMessage());
                                    crashReporting.saveInBackground();
                                }
                            }
                        }
                });
            }
        });

        mujerButton = findViewById(R.id.buttonMUJER);
        mujerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Woman button: the same field values as the man handler, with only the gender
                // constant changed.
                selectedGender = Configs.genderWoman;
                currentUser.put(Configs.keyUserPremium, false);
                currentUser.put(Configs.keyPremiumVerification,false);
                currentUser.put(Configs.keyPhotoVerified,false);
                currentUser.put(Configs.keyIsNotShow,false);
                currentUser.put(Configs.keyLocationChange,false);
                currentUser.put(Configs.keyNoAgeShow,false);
                currentUser.put(Configs.keyNoDistanceShow,false);
                currentUser.put(Configs.keyUnlimitedLikes,false);
                currentUser.put(Configs.keyLikeLimitTime,43200);
                currentUser.put(Configs.keyLikeLimit,48);
                currentUser.put(Configs.keyGender, selectedGender);
                currentUser.put(Configs.keyGenderLooking, Configs.labelBoth);
                currentUser.put(Configs.keyStatus, Configs.labelExit);
                currentUser.put(Configs.keyUserSystem, false);
                currentUser.put(Configs.keyAboutMe, "");
                currentUser.put(Configs.keyEstadoText, "");
                currentUser.put(Configs.keyIsReported, false);
                ArrayList<String> blankArray = new ArrayList<String>();
                currentUser.put(Configs.keyLikedByList, blankArray);
                currentUser.put(Configs.keyDislikedBy, blankArray);
                currentUser.put(Configs.keyUserPoints,initialCount);
                currentUser.put(Configs.keyUserPlay,false);
                currentUser.put(Configs.keyUserPlayActive,false);
                currentUser.put(Configs.keyUserMapMode,true);
                currentUser.put(Configs.keyLookingAgeMax,65);
                currentUser.put(Configs.keyLookingAgeMin,18);
                currentUser.put(Configs.keyLookingDistance,100);
                currentUser.put(Configs.keyRegisterPageThree,true);

                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        if(ex == null){
                            if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyRegisterPageFour) == false) {
                                startActivity(new Intent(Gendermio.this, RegalsUso.class));
                            } else {
                                startActivity(new Intent(Gendermio.this, Dating.class));
                            }
                        }else {
                            // Every save error here, an invalid session token included, goes
                            // through Configs.showErrorDialog, and a crash report is filed after
                            // it.
                            Configs.showErrorDialog(ex.getMessage(), Gendermio.this);

                            ParseObject crashReporting = new ParseObject(Configs.classCrashReports);
                            crashReporting.put(Configs.keyPage, "GendermioActivity");
                            crashReporting.put(Configs.keyMensajeCrash, ex.getMessage());
                            crashReporting.saveInBackground();
                        }
                    }
                });

            }
        });

        otroButton = findViewById(R.id.buttonOtro);
        otroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other button: the same field values again, with genderOther stored as the
                // gender.
                selectedGender = Configs.genderOther;
                currentUser.put(Configs.keyUserPremium, false);
                currentUser.put(Configs.keyPremiumVerification,false);
                currentUser.put(Configs.keyPhotoVerified,false);
                currentUser.put(Configs.keyIsNotShow,false);
                currentUser.put(Configs.keyLocationChange,false);
                currentUser.put(Configs.keyNoAgeShow,false);
                currentUser.put(Configs.keyNoDistanceShow,false);
                currentUser.put(Configs.keyUnlimitedLikes,false);
                currentUser.put(Configs.keyLikeLimitTime,43200);
                currentUser.put(Configs.keyLikeLimit,48);
                currentUser.put(Configs.keyGender, selectedGender);
                currentUser.put(Configs.keyGenderLooking, Configs.labelBoth);
                currentUser.put(Configs.keyStatus, Configs.labelExit);
                currentUser.put(Configs.keyUserSystem, false);
                currentUser.put(Configs.keyAboutMe, "");
                currentUser.put(Configs.keyEstadoText, "");
                currentUser.put(Configs.keyIsReported, false);
                ArrayList<String> blankArray = new ArrayList<String>();
                currentUser.put(Configs.keyLikedByList, blankArray);
                currentUser.put(Configs.keyDislikedBy, blankArray);
                currentUser.put(Configs.keyUserPoints,initialCount);
                currentUser.put(Configs.keyUserPlay,false);
                currentUser.put(Configs.keyUserPlayActive,false);
                currentUser.put(Configs.keyUserMapMode,true);
                currentUser.put(Configs.keyLookingAgeMax,65);
                currentUser.put(Configs.keyLookingAgeMin,18);
                currentUser.put(Configs.keyLookingDistance,100);
                currentUser.put(Configs.keyRegisterPageThree,true);

                currentUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        if(ex == null){
                            if (ParseUser.getCurrentUser().getUsername() != null && ParseUser.getCurrentUser().getBoolean(Configs.keyRegisterPageFour) == false) {
                                startActivity(new Intent(Gendermio.this, RegalsUso.class));
                            } else {
                                startActivity(new Intent(Gendermio.this, Dating.class));
                            }
                        }else {
                            // Error handling matches the woman handler: a dialog, then a crash
                            // report tagged with the same page name.
                            Configs.showErrorDialog(ex.getMessage(), Gendermio.this);

                            ParseObject crashReporting = new ParseObject(Configs.classCrashReports);
                            crashReporting.put(Configs.keyPage, "GendermioActivity");
                            crashReporting.put(Configs.keyMensajeCrash, ex.getMessage());
                            crashReporting.saveInBackground();
                        }
                    }
                });

            }
        });

    }
}
