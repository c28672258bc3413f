/*
 * Exercises the profile editor as users reach it, through ProfileView's edit button. Tests pick
 * photos from a faked camera or gallery by answering the screen's permission requests and activity
 * results by hand, with small PNGs written into its cache directory. They toggle interest buttons
 * and tap save or back, then query Parse for the saved user and for enabled interest rows. Saving
 * and loading run in the background, so nearly every step is followed by waitFor or waitForParse
 * before the next one acts on the screen.
 */
package com.galvora.tech.getlanadating.profile;

import static com.galvora.tech.getlanadating.MeetKit.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

public class EditProfileActivityTest extends TestSupport {

    @Test
    public void completeProfileIsSavedAndOpensDating() throws Exception {
        ParseUser user = newUser(Configs.keyFullName, "Ana Prueba", Configs.keyProfileCompleted, false);
        EditProfileActivity screen = openFromProfileView();

        // Slot 1 from the camera: the permission is asked first and the capture resumes once granted.
        screen.findViewById(R.id.ase_add_image1_fl).performClick();
        // Item 0 of the source list is the camera, and the screen must first request the camera
        // permission with request code 14.
        chooseSource(0);
        assertEquals(14, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not call this back after a grant, so the test delivers the user's yes
        // itself, and the capture intent follows.
        screen.onRequestPermissionsResult(14, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The test writes a PNG into the cache directory under the last path segment of the
        // EXTRA_OUTPUT Uri, then sends the result with null data.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(screen.getCacheDir(), output.getLastPathSegment()));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) screen.findViewById(R.id.ase_add_image1_iv)).getDrawable());
        waitForParse("photo 1 to be saved");

        // Slot 2 from the gallery, which needs only the storage permission.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Denying the camera shows the gallery path does not depend on it.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.ase_add_image2_fl).performClick();
        chooseSource(1);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("the gallery opens", Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The chooser wraps the real picker request, read from EXTRA_INTENT, which must be
        // ACTION_GET_CONTENT.
        Intent picker = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picked = writePng(new File(screen.getCacheDir(), "picked.png"));
        // Unlike the camera path, the picked image comes back as a file Uri in the result data.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotNull(((ImageView) screen.findViewById(R.id.ase_add_image2_iv)).getDrawable());
        waitForParse("photo 2 to be saved");

        ((EditText) screen.findViewById(R.id.aep_about_et)).setText("Me gusta viajar");
        ((EditText) screen.findViewById(R.id.workeditbox)).setText("Docente");
        toggleInterest(screen, R.id.btnViajes, true);
        // A photo's upload still under way when the toggle saves its row (or save is tapped) makes Parse drop the row;
        // a person is slower than that, so each step waits for the uploads before the next.
        waitFor("the travel interest row", () -> interestRows(user, Configs.INTEREST_TRAVEL) == 1);

        // Cleared so that the next started activity read below is the one caused by save, not the
        // earlier camera or chooser intents.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.aep_save_iv).performClick();
        // A one-slot array lets the polling lambda keep the intent it found, since a lambda can
        // only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor("Dating", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Dating.class.getName(), next[0].getComponent().getClassName());

        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertTrue(stored.getBoolean(Configs.USER_PROFILE_COMPLETE));
        assertTrue(stored.getBoolean(Configs.USER_PROFILE_ACTIVE));
        assertEquals("Me gusta viajar", stored.getString(Configs.USER_ABOUT));
        assertEquals("Docente", stored.getString(Configs.USER_WORK));
        // Studies was never typed, so it is saved as the empty string; slot 3 never got a photo
        // and holds no file.
        assertEquals("", stored.getString(Configs.USER_STUDIES));
        assertNotNull(stored.getParseFile(Configs.USER_AVATAR));
        assertNotNull(stored.getParseFile(Configs.USER_IMAGE2));
        assertNull(stored.getParseFile(Configs.USER_IMAGE3));
        assertEquals(1, interestRows(user, Configs.INTEREST_TRAVEL));
    }

    @Test
    public void saveRefusesWithoutPhotoInterestOrAbout() throws Exception {
        ParseUser user = newUser(Configs.keyProfileCompleted, false);
        EditProfileActivity screen = openFromProfileView();

        screen.findViewById(R.id.aep_save_iv).performClick();
        // The checks run in a fixed order (photo, then interest, then about), and each later step
        // fills one more need to bring out the next message.
        assertEquals(screen.getString(R.string.apicleast), latestMessage());

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.ase_add_image1_fl).performClick();
        chooseSource(1);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        File picked = writePng(new File(screen.getCacheDir(), "refused.png"));
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery start is cleared so the null check after back sees only what save or back
        // may have started.
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.aep_save_iv).performClick();
        assertEquals(screen.getString(R.string.aninterestleast), latestMessage());

        toggleInterest(screen, R.id.btnMusica, true);
        screen.findViewById(R.id.aep_save_iv).performClick();
        assertEquals(screen.getString(R.string.addyurbio), latestMessage());

        // Hardware back runs the same checks.
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.addyurbio), latestMessage());
        // Back stops on the missing about text too: the screen stays open, nothing is started, and
        // the stored flag stays false.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertFalse(stored.getBoolean(Configs.USER_PROFILE_COMPLETE));
    }

    /** A complete profile (about, studies, a photo and the art interest), logged in. */
    private static ParseUser storedProfile() throws Exception {
        ParseUser user = newUser(Configs.USER_ABOUT, "Hola", Configs.USER_STUDIES, "Letras",
                Configs.USER_PROFILE_COMPLETE, true);
        // The file is saved before it is put on the user, so user.save stores a reference to an
        // uploaded file.
        ParseFile avatar = new ParseFile("image.png", pngBytes());
        avatar.save();
        user.put(Configs.USER_AVATAR, avatar);
        user.save();
        // The interest is its own enabled row pointing at the user, which the editor must show as
        // the art button being selected.
        ParseObject interest = new ParseObject(Configs.INTERESTS_CLASS_NAME);
        interest.put(Configs.INTERESTS_USER, user);
        interest.put(Configs.INTERESTS_TYPE, Configs.INTEREST_ART);
        interest.put(Configs.INTERESTS_ENABLED, true);
        interest.save();
        return user;
    }

    /** My profile's edit button, once the stored photo and interest are shown. */
    private static EditProfileActivity openStoredProfile() {
        EditProfileActivity screen = openFromProfileView();
        TextView art = screen.findViewById(R.id.btnArte);
        ImageView photo = screen.findViewById(R.id.ase_add_image1_iv);
        // Polled until both the selected art button and the photo are shown, since either may
        // arrive after the other.
        waitFor("the stored profile", () -> art.isSelected() && photo.getDrawable() != null);
        return screen;
    }

    @Test
    public void editingOnlyTheTextsIsSaved() throws Exception {
        ParseUser user = storedProfile();
        // As the app starts: no photo or interest touched
        Configs.profileEdited = false;
        // profileEdited is static, so a value left by an earlier test in the same JVM would
        // otherwise reach this screen.
        EditProfileActivity screen = openStoredProfile();

        ((EditText) screen.findViewById(R.id.aep_about_et)).setText("Viajo mucho");
        ((EditText) screen.findViewById(R.id.workeditbox)).setText("Enfermera");
        screen.findViewById(R.id.aep_save_iv).performClick();
        started(screen, Dating.class);
        ParseUser stored = ParseUser.getQuery().get(user.getObjectId());
        assertEquals("Viajo mucho", stored.getString(Configs.USER_ABOUT));
        assertEquals("Enfermera", stored.getString(Configs.USER_WORK));
    }

    @Test
    public void storedProfileIsShownAndAnInterestTogglesOff() throws Exception {
        ParseUser user = storedProfile();
        EditProfileActivity screen = openStoredProfile();
        assertEquals("Hola", ((EditText) screen.findViewById(R.id.aep_about_et)).getText().toString());
        assertEquals("Letras", ((EditText) screen.findViewById(R.id.studieseditbox)).getText().toString());
        assertFalse(((TextView) screen.findViewById(R.id.btnOcio)).isSelected());

        // Turning art off must remove or disable its row, since interestRows counts only enabled
        // rows for the user.
        toggleInterest(screen, R.id.btnArte, false);
        waitFor("the art row to go", () -> interestRows(user, Configs.INTEREST_ART) == 0);
    }

    @Test
    public void aRefusedSaveTakesTheWaitDialogAway() throws Exception {
        storedProfile();
        EditProfileActivity screen = openStoredProfile();
        ((EditText) screen.findViewById(R.id.aep_about_et)).setText("Viajo mucho");
        // The session ended meanwhile (a password reset ends it), so the server refuses the save.
        ParseQuery.getQuery(ParseSession.class).getFirst().delete();
        screen.findViewById(R.id.aep_save_iv).performClick();
        // Two dialogs in all: index 0 is the wait dialog opened by save, and the latest is the
        // error; the wait dialog must be closed.
        waitFor("the error message", () -> ShadowDialog.getShownDialogs().size() == 2);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the wait dialog is gone", ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void thePhotoEditorWaitsForThePhotoAndATapClosesOnlyTheEditor() throws Exception {
        storedProfile();
        EditProfileActivity screen = openStoredProfile();
        screen.findViewById(R.id.ase_add_image1_fl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button leads to the photo editor; idling the main looper lets it show
        // before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        // Accept before the stored photo has arrived does nothing yet.
        editor.findViewById(R.id.txtaceptar).performClick();
        assertTrue(editor.isShowing());

        ImageView preview = editor.findViewById(R.id.iamgenprev);
        waitFor("the stored photo", () -> preview.getDrawable() != null);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant and point (5, 5) make a single tap on the preview.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        // Advancing the looper one second runs tap handling posted with a delay; the tap must
        // close the editor yet leave the edit screen open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(editor.isShowing());
        assertFalse(screen.isFinishing());
    }

    /** The user's way in: My profile's edit button. */
    private static EditProfileActivity openFromProfileView() {
        ProfileView profile = Robolectric.buildActivity(ProfileView.class).setup().get();
        profile.findViewById(R.id.pv_edit_btn).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        // The started intent is checked to target the editor and then used to build it, so the
        // screen gets whatever extras ProfileView put in.
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        EditProfileActivity screen = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        // Let loadProfile's interest queries answer before the test touches the buttons.
        waitForParse("the form to load");
        return screen;
    }

    private static void toggleInterest(EditProfileActivity screen, int id, boolean selected) {
        TextView button = screen.findViewById(id);
        button.performClick();
        // The selected state is polled until it reaches the expected value, since it may change
        // only after the interest save answers.
        waitFor("the interest toggle", () -> button.isSelected() == selected);
    }

    private static int interestRows(ParseUser user, String type) {
        try {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.INTERESTS_CLASS_NAME);
            query.whereEqualTo(Configs.INTERESTS_USER, user);
            query.whereEqualTo(Configs.INTERESTS_TYPE, type);
            // Only enabled rows count, so a row that is kept but switched off counts as gone.
            query.whereEqualTo(Configs.INTERESTS_ENABLED, true);
            return query.count();
        } catch (Exception e) {
            // Wrapped in an AssertionError so callers inside waitFor lambdas need not handle
            // checked exceptions, and a failed query fails the test.
            throw new AssertionError(e);
        }
    }

    /** Picks camera (0) or gallery (1) in the MediaPickerDialog that is showing. */
    private static void chooseSource(int source) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The list item is clicked with position and id both equal to the source index; the dialog
        // must be showing, or the assertion fails first.
        dialog.getListView().performItemClick(null, source, source);
    }

    private static String latestMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Reads the standard message view of the latest dialog, which must still be showing.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static byte[] pngBytes() throws Exception {
        // A 40 by 30 RGB image left all black, encoded as PNG in memory.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static File writePng(File file) throws Exception {
        // The stream is closed before the file is returned, so the bytes are on disk when the
        // screen reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pngBytes());
        }
        return file;
    }
}
