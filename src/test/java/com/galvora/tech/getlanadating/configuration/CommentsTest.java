/*
 * Drives the comments screen for one ad record from start to finish. ownerWithAnAd seeds an owner,
 * a commenter and a record carrying one comment. Each test then opens the screen either by tapping
 * the ad on the main screen's my-ads tab or directly with the record id extra. Tests check the
 * rendered list and dialogs, then query the backend for comments, the record's count, the owner's
 * activity row and the pushes sent. Loading and saving run asynchronously, so checks poll through
 * waitFor instead of asserting at once.
 */
package com.galvora.tech.getlanadating.configuration;

import static com.galvora.tech.getlanadating.chat.ChatTestKit.installationOf;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.latestAlert;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.message;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.pushedInstallations;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.row;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.landing.MainActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class CommentsTest extends TestSupport {

    /**
     * Set by ownerWithAnAd; comment and serverComments both read ad, so ownerWithAnAd must run
     * before either of them.
     */
    ParseUser owner;
    ParseObject ad;

    /** A user with one ad record that another user has already commented on. */
    void ownerWithAnAd() throws Exception {
        ParseUser commenter = newUser(Configs.keyFullName, "Bruno Díaz");
        owner = newUser(Configs.keyFullName, "Ana López");
        ad = new ParseObject(Configs.classPeople);
        ad.put(Configs.keyTitle, "Bicicleta de paseo");
        ad.put(Configs.keyUserPointer, owner);
        ad.put(Configs.keyCurrency, "$");
        ad.put(Configs.keyPrice, 25);
        // The stored count starts at 1 to match the single comment saved below; the posting test
        // expects the screen to raise it to 2.
        ad.put(Configs.keyComments, 1);
        ad.save();
        comment(commenter, "¿Sigue disponible?");
    }

    /**
     * Saves a comment row that points at its author and at the shared ad record, the same pointer
     * serverComments filters on.
     */
    void comment(ParseUser by, String text) throws ParseException {
        ParseObject comment = new ParseObject(Configs.classComments);
        comment.put(Configs.keyUserPointerComment, by);
        comment.put(Configs.keyAdPointer, ad);
        comment.put(Configs.keyComment, text);
        comment.save();
    }

    /** My ads page of the tabbed main screen, and a tap on the ad. */
    Comments openFromMyAds() {
        // setup runs the whole create, start, resume and visible sequence, so the bottom bar
        // exists and can be laid out and clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView tabs = main.findViewById(R.id.main_bottom_nav);
        // Views are not measured until laid out, so without this findViewHolderForAdapterPosition
        // finds no holder to click.
        layout(tabs);
        // The bar's fourth cell (after the special centre one) is the my-ads page.
        tabs.findViewHolderForAdapterPosition(3).itemView.performClick();
        RecyclerView ads = main.findViewById(R.id.fma_ads_rv);
        // The my-ads list loads asynchronously; the tap waits until exactly the one seeded record
        // is listed.
        waitFor("my ads", () -> ads != null && ads.getAdapter() != null && ads.getAdapter().getItemCount() == 1);
        layout(ads);
        ads.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tap only records the intent with the shadow; the comments screen is then built from
        // that same intent, so it gets whatever extras the tap set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Comments.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Comments.class, intent).setup().get();
    }

    /** The screen opened on a record (with its "objectID" extra), not yet shown. */
    static ActivityController<Comments> open(String recordId) {
        // Builds the intent by hand with the extra key the tap would set, for tests that skip the
        // main screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Comments.class).putExtra("objectID", recordId);
        // Stops short of visible so callers choose: one test attaches the window, another renders
        // rows through the adapter without one.
        return Robolectric.buildActivity(Comments.class, intent).create().start().resume();
    }

    /**
     * Measures at an exact width of 1080 with height capped at 1920, then lays out at the measured
     * height, so RecyclerView creates holders for the positions that fit.
     */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /**
     * Reads the comments on the shared ad straight from the backend, independent of what the list
     * shows.
     */
    List<ParseObject> serverComments() throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classComments);
        query.whereEqualTo(Configs.keyAdPointer, ad);
        return query.find();
    }

    @Test
    public void showsTheCommentsAndPostsOne() throws Exception {
        ownerWithAnAd();
        // The owner's installation is looked up before the screen opens, so the push check can
        // later look for it among the alert's recipients.
        String ownersPhone = installationOf(owner.getObjectId());
        Comments comments = openFromMyAds();
        assertEquals("Bicicleta de paseo", text(comments.findViewById(android.R.id.content), R.id.commAdNameTxt));
        ListView list = comments.findViewById(R.id.commListView);
        waitFor("the comment", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View cell = row(list, 0);
        // The row's text is filled in after a separate fetch, so it is polled as well.
        waitFor("the comment's row", () -> text(cell, R.id.cCommCommentTxt).equals("¿Sigue disponible?"));

        ((EditText) comments.findViewById(R.id.commCommentEditText)).setText("Sí, todavía está");
        comments.findViewById(R.id.commSendButt).performClick();
        // Built from the owner's username and the ad title; this exact string must match both the
        // activity row's text and the push alert.
        String alert = "@" + owner.getUsername() + " commented your Ad: 'Bicicleta de paseo'";
        // Waits for both the reload to two rows and the cleared input, which only follow a
        // finished save.
        waitFor("the list to reload with the new comment", () -> list.getAdapter().getCount() == 2
                && ((EditText) comments.findViewById(R.id.commCommentEditText)).getText().length() == 0);
        assertEquals(2, serverComments().size());
        // The count update is its own save, so it is polled; a failed fetch counts as not yet
        // updated instead of failing the test.
        waitFor("the record's count", () -> {
            try {
                return ParseQuery.getQuery(Configs.classPeople).get(ad.getObjectId()).getInt(Configs.keyComments) == 2;
            } catch (ParseException e) {
                return false;
            }
        });
        ParseQuery<ParseObject> activity = ParseQuery.getQuery(Configs.classActivity);
        activity.whereEqualTo(Configs.keyCurrUserActivity, owner);
        activity.whereEqualTo(Configs.keyText, alert);
        assertNotNull("the owner's activity row", activity.getFirst());
        // Push delivery is asynchronous; an error while listing pushes is treated as not yet sent.
        waitFor("the push to the owner", () -> {
            try {
                return pushedInstallations(alert).contains(ownersPhone);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void anEmptyCommentShowsItsMessage() throws Exception {
        ownerWithAnAd();
        Comments comments = openFromMyAds();
        // Send is clicked with the input never filled in.
        comments.findViewById(R.id.commSendButt).performClick();
        AlertDialog dialog = latestAlert();
        assertNotNull(dialog);
        assertEquals("You must type something!", message(dialog));
        // Gives any stray save time to land, then confirms that only the seeded comment exists.
        Thread.sleep(500);
        assertEquals(1, serverComments().size());
    }

    @Test
    public void aRecordOrOwnerNoLongerThereShowsTheError() throws Exception {
        ownerWithAnAd();
        // A record that is saved and then deleted yields a real-looking id with nothing behind it.
        ParseObject removed = new ParseObject(Configs.classPeople);
        removed.put(Configs.keyTitle, "Casco");
        removed.put(Configs.keyUserPointer, owner);
        removed.save();
        removed.delete();
        // Deleting the owner leaves the remaining ad pointing at a missing user, so posting on it
        // must end in an alert.
        owner.delete();
        newUser(Configs.keyFullName, "Carla Paz");

        // Opening on the missing record alone must produce an alert.
        open(removed.getObjectId()).visible();
        assertNotNull("the record's error", latestAlert());

        Comments comments = open(ad.getObjectId()).visible().get();
        ListView list = comments.findViewById(R.id.commListView);
        waitFor("the comment", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) comments.findViewById(R.id.commCommentEditText)).setText("¿Lo vendés?");
        comments.findViewById(R.id.commSendButt).performClick();
        waitFor("the owner's error", () -> latestAlert() != null);
        // Whatever the error, no progress dialog may still be showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void eachRowShowsItsOwnComment() throws Exception {
        ownerWithAnAd();
        // Three comments in all, the newest by a user deleted right after, so that row's author
        // cannot be fetched.
        comment(owner, "Sí, todavía está");
        ParseUser gone = newUser(Configs.keyFullName, "Iván Gil");
        comment(gone, "¿Acepta cambio?");
        gone.delete();
        newUser(Configs.keyFullName, "Carla Paz");
        // Not laid out on a screen: the rows are drawn here only, in the order below.
        ListView list = open(ad.getObjectId()).get().findViewById(R.id.commListView);
        waitFor("the comments", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Newest first: Iván's, Ana's, Bruno's. Bruno's late answer must not land on the row reused for Ana's.
        View cell = list.getAdapter().getView(1, null, list);
        waitFor("Ana's comment", () -> text(cell, R.id.cCommCommentTxt).equals("Sí, todavía está"));
        // Position 2 starts its own fetch and its view is at once reused for position 1;
        // waitForParse lets that pending fetch finish before the text is checked.
        View reused = list.getAdapter().getView(2, null, list);
        list.getAdapter().getView(1, reused, list);
        waitForParse("Bruno's fetch");
        assertEquals("Sí, todavía está", text(reused, R.id.cCommCommentTxt));
        // Position 0 belongs to the deleted author, whose failed fetch must surface an alert.
        list.getAdapter().getView(0, null, list);
        waitFor("the error about Iván's gone account", () -> latestAlert() != null);
    }
}
