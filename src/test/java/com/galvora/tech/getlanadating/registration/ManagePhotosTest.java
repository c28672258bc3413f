/*
 * Covers ManagePhotos filling photo slots from the gallery and the camera and then saving them.
 * Each slot tap opens a source dialog. The helper clicks a button and takes the intent the screen
 * started for a result. The test answers that intent with a result whose image bytes come from a
 * stream registered on the shadow content resolver. Saving must show the success dialog and store
 * files only on the filled slots. Saving with no avatar shows a prompt and stores nothing.
 */
package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ManagePhotosTest extends TestSupport {

    /**
     * Builds a 40 by 30 bitmap filled with one color and encodes it as PNG, so each slot gets
     * small, valid image bytes that differ only by color.
     */
    private static byte[] photo(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps a photo slot and picks a source in the dialog it opens; returns what the app asked Android to start. */
    private static Intent pick(ManagePhotos screen, int slot, int button) {
        screen.findViewById(slot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs the dialog's click work, so the started intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // A button that starts nothing gives null here, and the caller fails on it.
        return shadowOf(screen).getNextStartedActivityForResult().intent;
    }

    @Test
    public void photosFromTheGalleryAndTheCameraAreSavedOnTheUser() throws Exception {
        ParseUser user = newUser();
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ManagePhotos screen = Robolectric.buildActivity(ManagePhotos.class).setup().get();

        // Avatar from the gallery.
        Intent gallery = pick(screen, R.id.imageViewProfil, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver will return the red PNG for this URI, which is what the screen
        // reads when the result arrives.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo(Color.RED)));
        // The result carries the picked URI as its data, in the form a gallery chooser returns it.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        // Second photo from the camera, which writes where the app told it to.
        Intent camera = pick(screen, R.id.imageViewDos, DialogInterface.BUTTON_POSITIVE);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data, so the screen must read the image from the output URI
        // it put on its own intent; the blue PNG is registered there before the result is
        // delivered.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(app.getContentResolver()).registerInputStream(output, new ByteArrayInputStream(photo(Color.BLUE)));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        screen.findViewById(R.id.aep_save_iv).performClick();
        Screens.waitForDialog(R.string.cambiosSuccess);

        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        ParseFile avatar = stored.getParseFile(Configs.keyAvatar);
        assertNotNull(avatar);
        // getData reads the saved file's bytes, so this checks content as well as the file
        // reference.
        assertNotNull(avatar.getData());
        assertNotNull(stored.getParseFile(Configs.keyImage2));
        // Slot three was never tapped, so nothing may be saved there.
        assertNull(stored.getParseFile(Configs.keyImage3));
    }

    @Test
    public void savingWithoutAProfilePhotoAsksForOne() throws Exception {
        ParseUser user = newUser();
        ManagePhotos screen = Robolectric.buildActivity(ManagePhotos.class).setup().get();
        // No slot is filled before saving.
        screen.findViewById(R.id.aep_save_iv).performClick();

        Screens.waitForDialog(R.string.apicleast);
        // After the prompt, the stored user must still lack an avatar.
        assertNull(ParseUser.getQuery().get(user.getObjectId()).getParseFile(Configs.keyAvatar));
    }
}
