/*
 * Drives AdDetailsActivity through the real users list against a live Parse Server. Each test
 * creates the shown user with two photos, an about text and one active interest, and then
 * registers a viewer. Because newUser logs out before signing up, the viewer is the current user.
 * The details screen is opened by tapping the shown user's cell, and each test checks what the
 * screen shows or what its like, report and block actions leave on the server. Dialogs are found
 * through ShadowDialog and confirmed by their buttons.
 */
package com.galvora.tech.getlanadating.ads.activities;

import static com.galvora.tech.getlanadating.MeetKit.openUsersList;
import static com.galvora.tech.getlanadating.MeetKit.positionOf;
import static com.galvora.tech.getlanadating.MeetKit.registeredUser;
import static com.galvora.tech.getlanadating.MeetKit.rows;
import static com.galvora.tech.getlanadating.MeetKit.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.galvora.tech.getlanadating.MeetKit;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.configuration.ReportAdOrUserActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.FullScreenPreview;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class AdDetailsActivityTest extends TestSupport {

    /** A woman in the "Salir" category with two photos, an about text and one interest. */
    private static ParseUser shownUser() throws Exception {
        // registeredUser leaves this user logged in, so the extra photo, the about text and the
        // interest row below are all saved as this user.
        ParseUser user = registeredUser("Ana María Torres", 30, Configs.genderWoman, Configs.labelExit);
        user.put(Configs.keyImage2, MeetKit.photo("second.png"));
        user.put(Configs.keyAboutMe, "Me gusta correr");
        user.save();
        ParseObject interest = new ParseObject(Configs.classHistorialInterest);
        interest.put(Configs.keyCurrUserInterest, user);
        interest.put(Configs.keyActiveInterest, true);
        interest.put(Configs.keyInterestPointer, Configs.INTEREST_MUSIC);
        interest.save();
        return user;
    }

    /** Opens the user's details from the users list, as a tap on the user's cell does. */
    private static AdDetailsActivity openDetails(ParseUser shown) throws Exception {
        // R.id.buttonMUJER is the Setting button tapped before the list reloads; the test expects
        // the shown user in the reloaded grid.
        AdsListActivity list = openUsersList(Configs.labelExit, R.id.buttonMUJER).get();
        GridView grid = list.findViewById(R.id.hCategoriesGridView);
        int position = positionOf(grid, shown.getObjectId());
        grid.performItemClick(null, position, position);
        return Robolectric.buildActivity(AdDetailsActivity.class, started(list, AdDetailsActivity.class)).setup().get();
    }

    private static AlertDialog latestAlert() {
        // Both checks are needed: the latest dialog can be an older one, or one already dismissed.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void detailsShowTheUserAndAPhotoOpensFullScreen() throws Exception {
        ParseUser shown = shownUser();
        registeredUser("Leo Campos", 32, Configs.genderMan, Configs.labelExit);

        AdDetailsActivity details = openDetails(shown);

        // The expected title is the first word of the full name, a comma, two spaces and the age.
        assertEquals("Ana,  30", ((TextView) details.findViewById(R.id.aad_title_tv)).getText().toString());
        // This is the status text registeredUser writes by default, built from the first word of
        // the name.
        assertEquals("Hola, soy Ana", ((TextView) details.findViewById(R.id.textviewcurrentstatus)).getText().toString());
        assertEquals("Me gusta correr", ((TextView) details.findViewById(R.id.aad_description_tv)).getText().toString());
        GridView interests = details.findViewById(R.id.grid_view_image_text);
        waitFor("the interests", () -> interests.getAdapter() != null && interests.getAdapter().getCount() == 1);
        // The interest cell is built through the adapter, since the grid may not have laid out any
        // children yet.
        Button interest = interests.getAdapter().getView(0, null, interests).findViewById(R.id.nameInterestbtn);
        assertEquals(Configs.INTEREST_MUSIC, interest.getText().toString());

        ViewPager photos = details.findViewById(R.id.aad_images_vp);
        // Two pages: the avatar from registeredUser and the second photo saved in shownUser.
        assertEquals(2, photos.getAdapter().getCount());
        waitFor("the first photo page", () -> photos.getChildCount() > 0);
        photos.getChildAt(0).performClick();
        Intent preview = started(details, FullScreenPreview.class);
        // The first page is the avatar, so the preview receives that column's name and the shown
        // user's id.
        assertEquals(Configs.keyAvatar, preview.getStringExtra("imageName"));
        assertEquals(shown.getObjectId(), preview.getStringExtra("objectID"));

        FullScreenPreview full = Robolectric.buildActivity(FullScreenPreview.class, preview).setup().get();
        ImageView image = full.findViewById(R.id.fspImage);
        // The picture loads asynchronously, so the test waits until the image view has a drawable.
        waitFor("the photo", () -> image.getDrawable() != null);
    }

    @Test
    public void likeSavesTheRequestAndCloses() throws Exception {
        ParseUser shown = shownUser();
        ParseUser me = registeredUser("Leo Campos", 32, Configs.genderMan, Configs.labelExit);

        AdDetailsActivity details = openDetails(shown);
        details.findViewById(R.id.aad_options_btn).performClick();

        // isFinishing turns true as soon as finish is called, while the like's saves may still be
        // running; waitForParse lets them end before the server is read.
        waitFor("the screen to close", details::isFinishing);
        waitForParse("the saves the like leaves running");
        List<ParseObject> requests = rows(Configs.classRelationsLike, Configs.keyUserLike, shown);
        assertEquals(1, requests.size());
        // The like must leave one relations row from the viewer to the shown user, and the shown
        // user's id in the viewer's own liked-by list.
        assertEquals(me.getObjectId(), requests.get(0).getParseObject(Configs.keyCurrUser).getObjectId());
        assertTrue(ParseUser.getQuery().get(me.getObjectId()).getList(Configs.keyLikedByList)
                .contains(shown.getObjectId()));
    }

    @Test
    public void reportSavesTheReportAndTheUserIsMarkedReported() throws Exception {
        ParseUser shown = shownUser();
        ParseUser me = registeredUser("Leo Campos", 32, Configs.genderMan, Configs.labelExit);

        ReportAdOrUserActivity report = openReport(openDetails(shown));

        ((EditText) report.findViewById(R.id.repReasonTxt)).setText("Perfil falso");
        report.findViewById(R.id.repSendButt).performClick();
        // Confirming the alert shown after sending lets the screen finish; idling the main looper
        // runs the work that click posted.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(report.isFinishing());
        // The rows are read as the viewer, who is still the current user.
        List<ParseObject> reports = rows(Configs.classReports, Configs.keyReportedUser, shown);
        assertEquals(1, reports.size());
        assertEquals("Perfil falso", reports.get(0).getString(Configs.keyReportReason));
        assertEquals(me.getObjectId(), reports.get(0).getParseObject(Configs.keyReportedBy).getObjectId());
        // The reported flag is saved separately, so it is polled. Any read error counts as not yet
        // set.
        waitFor("the user to be marked reported", () -> {
            try {
                return ParseUser.getQuery().get(shown.getObjectId()).getBoolean(Configs.keyIsReported);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void aReportWithoutReasonIsNotSaved() throws Exception {
        ParseUser shown = shownUser();
        registeredUser("Leo Campos", 32, Configs.genderMan, Configs.labelExit);

        ReportAdOrUserActivity report = openReport(openDetails(shown));

        // Send is clicked with the reason field left empty.
        report.findViewById(R.id.repSendButt).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With no reason the screen stays open and no report row exists.
        assertTrue(!report.isFinishing());
        assertTrue(rows(Configs.classReports, Configs.keyReportedUser, shown).isEmpty());
    }

    /** The details screen's options, then "report": the report screen it opens. */
    private static ReportAdOrUserActivity openReport(AdDetailsActivity details) {
        // The options dialog's positive button leads to the report screen; the block test uses its
        // negative button.
        details.findViewById(R.id.aad_comment_tv).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(ReportAdOrUserActivity.class,
                started(details, ReportAdOrUserActivity.class)).setup().get();
    }

    @Test
    public void blockAddsTheUserToMyBlockedList() throws Exception {
        ParseUser shown = shownUser();
        ParseUser me = registeredUser("Leo Campos", 32, Configs.genderMan, Configs.labelExit);

        AdDetailsActivity details = openDetails(shown);
        // The session ended elsewhere: the block is not saved, and the screen says so and stays.
        MeetKit.endSession();
        details.findViewById(R.id.aad_comment_tv).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForParse("the refused save");
        // The refused save raises a second dialog, and its positive button only closes it: the
        // screen must not finish.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(details.isFinishing());

        // Logging in again creates a new session, so the same block can now be saved.
        ParseUser.logIn(me.getUsername(), "secret123");
        details.findViewById(R.id.aad_comment_tv).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The success dialog is held while the viewer's row is read from the server. Its positive
        // button then closes the details screen.
        AlertDialog done = latestAlert();
        assertTrue(ParseUser.getQuery().get(me.getObjectId()).getList(Configs.keyHasBlocked)
                .contains(shown.getObjectId()));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
    }
}
