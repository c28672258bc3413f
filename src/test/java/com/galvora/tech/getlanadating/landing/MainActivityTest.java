/*
 * Exercises MainActivity, reached the way a user reaches it: phone verification hands over to it.
 * The bottom navigation then moves the pager between the home, likes, my-ads and activity pages,
 * and one tab opens profile editing instead. Each test seeds Parse rows, opens the main screen,
 * taps a tab and waits for a RecyclerView to fill. It then checks row contents, the intent a tap
 * starts and the rows left on the server. cell, filledList and nextStarted poll because adapters,
 * layout and starts settle asynchronously, and rebound binds one holder twice to catch a late
 * answer landing on a recycled view.
 */
package com.galvora.tech.getlanadating.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.galvora.tech.getlanadating.MeetKit;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.ads.activities.AdDetailsActivity;
import com.galvora.tech.getlanadating.ads.activities.AdsListActivity;
import com.galvora.tech.getlanadating.configuration.Comments;
import com.galvora.tech.getlanadating.configuration.VerifyPhoneActivity;
import com.galvora.tech.getlanadating.profile.EditProfileActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.google.android.gms.ads.AdView;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.adapter.LikesAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends TestSupport {

    /** The way a user gets here: MainPhonee hands the number to VerifyPhoneActivity, which opens MainActivity. */
    private MainActivity openMainAfterPhoneVerification() {
        // The code is taken from the first six characters of the latest toast, so the flow depends
        // on the verification screen showing the code in a toast in this environment.
        Intent verify = new Intent(ApplicationProvider.getApplicationContext(), VerifyPhoneActivity.class)
                .putExtra("phonenumber", "+34600123456");
        VerifyPhoneActivity screen = Robolectric.buildActivity(VerifyPhoneActivity.class, verify).setup().get();
        waitFor("the SMS code", () -> ShadowToast.getTextOfLatestToast() != null);
        String code = ShadowToast.getTextOfLatestToast().toString().substring(0, 6);
        ((EditText) screen.findViewById(R.id.editTextCode)).setText(code);
        screen.findViewById(R.id.buttonSignIn).performClick();
        // MainActivity is built from the intent the verification screen started, so it receives
        // whatever extras that screen passes.
        return Robolectric.buildActivity(MainActivity.class, MeetKit.started(screen, MainActivity.class)).setup().get();
    }

    private static View cell(RecyclerView list, int position) {
        // A one-element array lets the lambda keep the holder it found. The wait lasts until the
        // list has laid out that adapter position.
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        waitFor("cell " + position, () -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView;
    }

    private static void tapTab(MainActivity main, int cell) {
        // Tabs are cells of the bottom-navigation RecyclerView, addressed by adapter position and
        // not by page index.
        cell(main.findViewById(R.id.main_bottom_nav), cell).performClick();
    }

    private static RecyclerView filledList(MainActivity main, int id, int count) {
        RecyclerView list = main.findViewById(id);
        assertNotNull(list);
        // The wait requires exactly count rows, so a list with more or fewer rows keeps it
        // waiting.
        waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return list;
    }

    /** A holder bound to one item and, before that item's answers arrive, recycled for another: its view after both. */
    @SuppressWarnings("unchecked")
    private static View rebound(RecyclerView.Adapter adapter, RecyclerView list, int first, int then) {
        // The holder is created with view type 0 and bound to first and then to then before either
        // load finishes. Any answer for first that lands afterwards shows up as a wrong view.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, first);
        adapter.bindViewHolder(holder, then);
        waitForParse("the answers for both items");
        return holder.itemView;
    }

    private static Intent nextStarted(MainActivity main, Class<?> screen) {
        Intent[] next = new Intent[1];
        // Intents are polled until one appears, and the first one found must be for screen, so an
        // unexpected earlier start fails the test.
        waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void tabsSelectTheirPagesAndTheSpecialTabOpensEditProfile() throws Exception {
        newUser(Configs.keyProfileCompleted, true);
        MainActivity main = openMainAfterPhoneVerification();
        ViewPager pager = main.findViewById(R.id.main_pager);
        // The session ends elsewhere: the pages built again below fail to load and leave no wait dialog open.
        waitForParse("the first pages");
        MeetKit.endSession();

        // Tab cells map to pages as 1 to 1, 3 to 2, 4 to 3 and 0 to 0. Cell 2 is the special tab,
        // which has no page, so cells after it sit one above their page.
        int[] cells = {1, 3, 4, 0};
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < cells.length; i++) {
            tapTab(main, cells[i]);
            assertEquals(pages[i], pager.getCurrentItem());
        }
        waitForParse("the pages' loads");
        // Every dialog shown so far is checked, not only the latest, so a wait dialog left open by
        // any failed load fails the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        tapTab(main, 2);
        nextStarted(main, EditProfileActivity.class);
        // The special tab starts EditProfileActivity without moving the pager, which the last loop
        // step left on page 0.
        assertEquals("the special tab selects no page", 0, pager.getCurrentItem());
    }

    @Test
    public void homePageListsTheCategoriesAndATapOpensThatCategorysUsers() throws Exception {
        ParseUser me = newUser(Configs.keyProfileCompleted, true);
        // The expected row count is the number of active categories on the server, so inactive
        // ones must not be listed.
        int active = ParseQuery.getQuery(Configs.classCategories).whereEqualTo(Configs.keyCategoryActive, true).count();
        MainActivity main = openMainAfterPhoneVerification();

        RecyclerView grid = filledList(main, R.id.fh_categories_rv, active);
        View first = cell(grid, 0);
        String title = ((TextView) first.findViewById(R.id.ibc_title_tv)).getText().toString();
        // A holder bound to position 1 and then back to 0 must end with position 0's title. A late
        // answer for item 1 would overwrite it.
        View again = rebound(grid.getAdapter(), grid, 1, 0);
        assertEquals(title, ((TextView) again.findViewById(R.id.ibc_title_tv)).getText().toString());
        first.performClick();

        nextStarted(main, AdsListActivity.class);
        ParseUser stored = ParseUser.getQuery().get(me.getObjectId());
        // The title is shown in upper case while the stored status keeps its own case, so the
        // stored value is upper-cased before comparing.
        assertEquals(title, stored.getString(Configs.keyStatus).toUpperCase());
        assertEquals(stored.getString(Configs.keyStatus), Configs.selectedCategory);
    }

    @Test
    public void likesPageListsMyLikesOpensTheUserAndRemovesTheLike() throws Exception {
        ParseUser ana = MeetKit.registeredUser("Ana Torres", 30, Configs.genderWoman, Configs.labelWalk);
        ParseUser eva = MeetKit.registeredUser("Eva Ríos", 27, Configs.genderWoman, Configs.labelWalk);
        ParseUser me = MeetKit.registeredUser("Pablo Ríos", 29, Configs.genderMan, Configs.labelWalk);
        // Likes are made through the users list's like button rather than by writing rows, so the
        // tally row and keyLikedBy are updated as the app updates them.
        GridView users = MeetKit.openUsersList(Configs.labelWalk, R.id.buttonMUJER).get()
                .findViewById(R.id.hCategoriesGridView);
        for (ParseUser liked : new ParseUser[]{ana, eva}) {
            MeetKit.rowView(users, MeetKit.positionOf(users, liked.getObjectId()))
                    .findViewById(R.id.buttonLIKE).performClick();
            // Each like waits for its tally and for the current user's keyLikedBy to hold the
            // liked id, so the second like starts only after the first is saved.
            waitFor("the like's tally", () -> tally(liked) != null
                    && ParseUser.getCurrentUser().getList(Configs.keyLikedBy).contains(liked.getObjectId()));
        }

        MainActivity main = openMainAfterPhoneVerification();
        tapTab(main, 1);
        assertTrue(main.findViewById(R.id.admobBanner) instanceof AdView);
        // Two rows, newest first: position 1 is the first like made and position 0 the second.
        RecyclerView likes = filledList(main, R.id.fml_likes_rv, 2);
        View row = cell(likes, 1);
        TextView name = row.findViewById(R.id.iml_title_tv);
        waitFor("the liked users' names", () -> "ANA".equals(name.getText().toString()));
        // The price field of a like row shows the liked user's age.
        assertEquals("30", ((TextView) row.findViewById(R.id.iml_price_tv)).getText().toString());
        assertEquals("EVA", ((TextView) cell(likes, 0).findViewById(R.id.iml_title_tv)).getText().toString());
        // The like rows are read in the same newest-first order to build a fresh LikesAdapter. The
        // newest row's liked user is fetched so that adapter has its data.
        List<ParseObject> mine = ParseQuery.getQuery(Configs.classRelationsLike).whereEqualTo(Configs.keyCurrUser, me)
                .orderByDescending(Configs.keyCreatedAtItem).find();
        mine.get(0).getParseObject(Configs.keyUserLike).fetch();
        // Rebinding position 1 and then 0 in the fresh adapter must leave the second liked user's
        // name, not the first's arriving late.
        View recycled = rebound(new LikesAdapter(mine, null), likes, 1, 0);
        assertEquals("EVA", ((TextView) recycled.findViewById(R.id.iml_title_tv)).getText().toString());

        row.findViewById(R.id.iml_ad_rl).performClick();
        Intent details = nextStarted(main, AdDetailsActivity.class);
        assertEquals(ana.getObjectId(), details.getStringExtra("objectID"));

        // Removing a like is expected to drop the row and set the tally to 0. It also deletes the
        // like row, empties the tally's keyLikedBy and leaves only the other id in the current
        // user's keyLikedBy.
        row.findViewById(R.id.iml_remove_iv).performClick();
        waitFor("the row to go", () -> likes.getAdapter().getItemCount() == 1);
        waitForParse("the like to be undone");
        assertEquals(0, tally(ana).getInt(Configs.keyLikes));
        assertEquals(0, ParseQuery.getQuery(Configs.classRelationsLike).whereEqualTo(Configs.keyUserLike, ana).count());
        assertEquals(new ArrayList<String>(), tally(ana).getList(Configs.keyLikedBy));
        assertEquals(Arrays.asList(eva.getObjectId()), ParseUser.getQuery().get(me.getObjectId()).getList(Configs.keyLikedBy));
        cell(likes, 0).findViewById(R.id.iml_remove_iv).performClick();
        // Once the last row is removed, the adapter is expected to be cleared to null and the
        // no-likes layout shown.
        waitFor("the last row to go", () -> likes.getAdapter() == null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mlNoLikesLayout).getVisibility());
        // The category is reopened to check that the first liked user still appears in its grid
        // after being unliked.
        GridView again = MeetKit.openCategory(Configs.labelWalk).get().findViewById(R.id.hCategoriesGridView);
        MeetKit.positionOf(again, ana.getObjectId());
    }

    /** The liked user's like tally (the Rating row the users list keeps), or null before there is one. */
    private static ParseObject tally(ParseUser liked) {
        // getFirst throws when no row matches, and any exception becomes null, so callers can poll
        // for the tally to appear.
        try {
            return ParseQuery.getQuery(Configs.Rating).whereEqualTo(Configs.RatingObjectKey, liked).getFirst();
        } catch (Exception none) {
            return null;
        }
    }

    @Test
    public void aLikedUserWhoWasReportedShowsAsUnavailableAndDoesNotOpen() throws Exception {
        // A reported user with an empty keyLikedBy list. The like to this user is written
        // directly, so there is no tally.
        ParseUser reported = newUser(Configs.keyFullName, "Carla", Configs.keyIsReportedField, true,
                Configs.keyLikedBy, new ArrayList<String>());
        ParseUser me = newUser(Configs.keyProfileCompleted, true);
        ParseObject like = new ParseObject(Configs.classRelationsLike);
        like.put(Configs.keyCurrUser, me);
        like.put(Configs.keyUserLike, reported);
        like.save();

        MainActivity main = openMainAfterPhoneVerification();
        tapTab(main, 1);
        View row = cell(filledList(main, R.id.fml_likes_rv, 1), 0);
        TextView title = row.findViewById(R.id.iml_title_tv);
        // A reported user's row shows N/A as its title.
        waitFor("the reported user's row", () -> "N/A".equals(title.getText().toString()));
        View container = row.findViewById(R.id.iml_ad_rl);
        // The container is disabled, so a click followed by a drained looper starts no activity.
        assertFalse(container.isEnabled());
        container.performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myAdsPageListsMyRecordsAndATapOpensTheirComments() throws Exception {
        ParseUser me = newUser(Configs.keyProfileCompleted, true);
        ParseObject older = new ParseObject(Configs.classPeople);
        older.put(Configs.keyUserPointer, me);
        // The older record has only an image. The newer one has a title, currency and price, and
        // it lists first.
        older.put(Configs.keyImage1, MeetKit.photo("older.png"));
        older.save();
        ParseObject record = new ParseObject(Configs.classPeople);
        record.put(Configs.keyUserPointer, me);
        record.put(Configs.keyTitle, "Paseo en bici");
        record.put(Configs.keyCurrency, "$");
        record.put(Configs.keyPrice, 25);
        record.save();

        MainActivity main = openMainAfterPhoneVerification();
        tapTab(main, 3);
        RecyclerView ads = filledList(main, R.id.fma_ads_rv, 2);
        View row = cell(ads, 0);
        // Rebinding a holder from the older record, which has an image, to the newer one, which
        // has none, must leave the logo placeholder rather than the older picture arriving late.
        ImageView picture = rebound(ads.getAdapter(), ads, 1, 0).findViewById(R.id.ima_picture_ivv);
        assertEquals(R.drawable.logo, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("Paseo en bici", ((TextView) row.findViewById(R.id.ima_title_tvv)).getText().toString());
        // Currency and price are joined with no space, so $ and 25 give $25.
        assertEquals("$25", ((TextView) row.findViewById(R.id.ima_price_tvv)).getText().toString());
        // A record that was just saved shows Ahora as its date.
        assertEquals("Ahora", ((TextView) row.findViewById(R.id.ima_date_tvv)).getText().toString());

        row.performClick();
        Intent comments = nextStarted(main, Comments.class);
        assertEquals(record.getObjectId(), comments.getStringExtra("objectID"));
    }

    @Test
    public void activityPageListsMyRowsNewestFirstOpensTheOtherUserAndDeletesOnLongTap() throws Exception {
        // An 8x8 bitmap compressed to PNG gives the other user a real avatar file, so the photo
        // view has something to decode.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ParseUser other = newUser(Configs.keyFullName, "Bruno");
        ParseFile avatar = new ParseFile("avatar.png", png.toByteArray());
        avatar.save();
        other.put(Configs.keyAvatar, avatar);
        other.save();
        ParseUser me = newUser(Configs.keyProfileCompleted, true);
        // The rows are saved in this order, so segunda is the newer row and shows first.
        for (String text : new String[]{"primera", "segunda"}) {
            ParseObject row = new ParseObject(Configs.classActivity);
            row.put(Configs.keyCurrUserActivity, me);
            row.put(Configs.keyOtherUser, other);
            row.put(Configs.keyText, text);
            row.save();
        }

        MainActivity main = openMainAfterPhoneVerification();
        tapTab(main, 4);
        RecyclerView list = filledList(main, R.id.ff_activity_rv, 2);
        View newest = cell(list, 0);
        assertEquals("segunda", ((TextView) newest.findViewById(R.id.actTextTxt)).getText().toString());
        ImageView photoView = newest.findViewById(R.id.actAvatarImg);
        waitFor("the other user's photo", () -> photoView.getDrawable() != null);

        newest.performClick();
        Intent details = nextStarted(main, AdDetailsActivity.class);
        assertEquals(other.getObjectId(), details.getStringExtra("objectID"));

        // A long tap deletes the row from the list and from the server, leaving one row. The list
        // then settles with the older text at position 0.
        newest.performLongClick();
        waitFor("the row to go", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, ParseQuery.getQuery(Configs.classActivity).whereEqualTo(Configs.keyCurrUserActivity, me).count());
        waitFor("the list to settle", () -> list.findViewHolderForAdapterPosition(0) != null
                && "primera".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.actTextTxt)).getText().toString()));
    }
}
