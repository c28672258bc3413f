/*
 * Turns the two extras into a pointer to a user row, fetches that row in the background, then has
 * ParseImageUtils load the named column into a zoomable PhotoView. If the fetch fails, the error
 * dialog is shown; if the image fails, the logo is shown.
 */
package com.galvora.tech.getlanadating.utils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows one photo of a user full screen, zoomable. Opened with the extras "objectID" (the user)
 * and "imageName" (the column that holds the photo).
 */
public class FullScreenPreview extends AppCompatActivity {

    PhotoView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the photo can use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_full_screen_preview);
        imageView = findViewById(R.id.fspImage);

        Bundle extras = getIntent().getExtras();
        final String imageName = extras.getString("imageName");
        // createWithoutData builds a pointer that holds only the id, so the fetch below downloads
        // the row's columns, file fields included.
        ParseObject user = ParseObject.createWithoutData(Configs.classUser, extras.getString("objectID"));
        user.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    Configs.showErrorDialog(e.getMessage(), FullScreenPreview.this);
                    return;
                }
                // imageName is passed through as the column key, so any photo column (avatar,
                // image2 and so on) can be previewed.
                ParseImageUtils.loadImage(object, imageName, new ParseImageUtils.ImageCallback() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailure() {
                        // The logo replaces the empty view when the file is missing or does not
                        // load.
                        imageView.setImageResource(R.drawable.logo);
                    }
                });
            }
        });
    }
}
