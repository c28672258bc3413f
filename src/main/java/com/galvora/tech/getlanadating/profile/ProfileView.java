/*
 * Wires six buttons in onCreate to start the account screens through openOnClick, and fills the
 * text and avatar in onStart from the current ParseUser. The name line falls back from the full
 * name to the username and adds the age only when it is above zero. For example, a missing full
 * name, username "sam" and age 30 give "sam, 30". City and about text fall back to empty strings,
 * and the avatar falls back to the app logo when loading fails.
 */
package com.galvora.tech.getlanadating.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.configuration.Feedbacks;
import com.galvora.tech.getlanadating.configuration.InviteFriend;
import com.galvora.tech.getlanadating.configuration.MainPhonee;
import com.galvora.tech.getlanadating.premium.PremiumPlan;
import com.galvora.tech.getlanadating.registration.ManagePhotos;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.ParseImageUtils;
import com.parse.ParseUser;

/**
 * The signed-in user's own profile: photo, name, age, city and about text, with buttons to the
 * account screens (edit profile, photos, premium, invite friends, feedback, phone).
 */
public class ProfileView extends AppCompatActivity {

    ImageView avatarImage;
    TextView nameText;
    TextView cityText;
    TextView aboutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);

        avatarImage = findViewById(R.id.pv_avatar_iv);
        nameText = findViewById(R.id.pv_name_tv);
        cityText = findViewById(R.id.pv_city_tv);
        aboutText = findViewById(R.id.pv_about_tv);
        // Only the name line gets this typeface.
        nameText.setTypeface(Configs.titilliumSemibold);

        openOnClick(R.id.pv_edit_btn, EditProfileActivity.class);
        openOnClick(R.id.pv_photos_btn, ManagePhotos.class);
        openOnClick(R.id.pv_premium_btn, PremiumPlan.class);
        openOnClick(R.id.pv_invite_btn, InviteFriend.class);
        openOnClick(R.id.pv_feedback_btn, Feedbacks.class);
        openOnClick(R.id.pv_phone_btn, MainPhonee.class);
    }

    /**
     * Filled on every start, so changes saved on the screens opened from here show on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // No fetch is made here; every value comes from the locally held current user object.
        ParseUser user = ParseUser.getCurrentUser();

        String fullName = user.getString(Configs.keyFullName);
        // getString gives null for a missing key, which triggers the username fallback.
        String name = fullName != null ? fullName : user.getUsername();
        // getInt gives 0 for a missing age, so no ", 0" suffix is ever added.
        if (user.getInt(Configs.keyAgeReal) > 0) {
            name = name + ", " + user.getInt(Configs.keyAgeReal);
        }
        nameText.setText(name);
        String city = user.getString(Configs.keyCity);
        // The empty string clears a city shown on an earlier start when the key is now missing.
        cityText.setText(city != null ? city : "");
        String about = user.getString(Configs.keyAboutMe);
        aboutText.setText(about != null ? about : "");

        ParseImageUtils.loadImage(user, Configs.keyAvatar, new ParseImageUtils.ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                avatarImage.setImageBitmap(bitmap);
            }

            @Override
            public void onFailure() {
                // The logo also replaces an avatar left from an earlier start when loading fails.
                avatarImage.setImageResource(R.drawable.logo);
            }
        });
    }

    /**
     * screen is final so each listener keeps its own target class; one call per button keeps the
     * six bindings alike.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        Button button = findViewById(buttonId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ProfileView.this, screen));
            }
        });
    }
}
