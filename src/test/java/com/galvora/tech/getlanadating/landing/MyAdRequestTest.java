/*
 * Tests the screen that lists pending likes addressed to the logged-in user and lets that user
 * accept or reject each one. A request is seeded as a like row pointing at the receiver, the
 * screen is opened from Dating's request icon, and the test waits until the row shows the
 * requester's name and age. Accepting and rejecting are judged by the server rows they leave: the
 * like's pending flag cleared, an accept or reject row, a notification and a push, plus, on
 * accept, a chat with an encrypted opening sentence. Further tests cover a screen opened offline
 * and rows reused between requesters.
 */
package com.galvora.tech.getlanadating.landing;

import static com.galvora.tech.getlanadating.MeetKit.registeredUser;
import static com.galvora.tech.getlanadating.MeetKit.rows;
import static com.galvora.tech.getlanadating.MeetKit.started;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.latestAlert;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvora.tech.getlanadating.MeetKit;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.chat.InboxActivity;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;
import com.galvora.tech.getlanadating.utils.InternetConnection;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class MyAdRequestTest extends TestSupport {

    /**
     * Set by pendingRequest: the receiver, who is logged in and whose requests are listed, and the
     * first requester.
     */
    private ParseUser me;
    private ParseUser requester;

    /** Pablo likes Lucía (the row the users list's heart saves); Lucía is logged in. */
    private void pendingRequest() throws Exception {
        me = registeredUser("Lucía Gómez", 29, Configs.genderWoman, Configs.labelExit);
        requester = registeredUser("Pablo Pérez Ruiz", 31, Configs.genderMan, Configs.labelExit);
        requestFrom(requester);
        // The receiver logs in again after the requester's registration, so the screen lists
        // requests addressed to the current user.
        ParseUser.logIn(me.getUsername(), "secret123");
    }

    /** The logged-in user likes me. */
    private void requestFrom(ParseUser from) throws Exception {
        // keyCondicion true marks the request as pending. pendingCleared later looks for the same
        // row with the flag turned false, not for the row being deleted.
        ParseObject like = new ParseObject(Configs.classRelationsLike);
        like.put(Configs.keyCurrUser, from);
        like.put(Configs.keyUserLike, me);
        like.put(Configs.keyMessageLike, "Me Gusta");
        like.put(Configs.keyCondicion, true);
        like.put(Configs.keyToDelete, true);
        like.save();
    }

    /** Opens the requests from Dating's request icon and returns the requester's row. */
    private View openRequestRow(MyAdRequest[] screen) {
        Dating dating = Robolectric.buildActivity(Dating.class).setup().get();
        dating.findViewById(R.id.btnsolicitud).performClick();
        screen[0] = Robolectric.buildActivity(MyAdRequest.class, started(dating, MyAdRequest.class)).setup().get();
        ListView list = screen[0].findViewById(R.id.solicitudListView);
        waitFor("the request", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView is called directly with no view to reuse, so the row is built here rather than
        // taken from the ListView's own layout.
        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(R.id.ima_title_tvv);
        // The title is the first word of the full name, a comma and the age, as in "Pablo, 31" for
        // a 31-year-old registered under a three-word name.
        waitFor("the requester's name", () -> "Pablo, 31".equals(name.getText().toString()));
        return row;
    }

    private boolean pendingCleared() {
        try {
            List<ParseObject> requests = rows(Configs.classRelationsLike, Configs.keyUserLike, me);
            // There must be exactly one like row for the receiver, with its pending flag false. A
            // failed query counts as not yet cleared, so waitFor keeps polling.
            return requests.size() == 1 && !requests.get(0).getBoolean(Configs.keyCondicion);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void acceptCreatesTheChatNotifiesAndShowsTheMatch() throws Exception {
        pendingRequest();
        MyAdRequest[] screen = new MyAdRequest[1];
        View row = openRequestRow(screen);

        row.findViewById(R.id.btnAcceptSolicitud).performClick();

        // The match dialog is recognised by its send-message card, not only by being the latest
        // dialog that is showing.
        waitFor("the match dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.cardviesendmessage) != null);
        waitFor("the request to be cleared", this::pendingCleared);
        waitFor("the list without the request", () -> screen[0].findViewById(R.id.alNoResultsLayout).getVisibility() == View.VISIBLE);
        List<ParseObject> accepts = rows(Configs.ACCEPTS_CLASS_NAME, Configs.ACCEPTS_USER, requester);
        assertEquals(1, accepts.size());
        assertEquals("ACCEPTADO", accepts.get(0).getString(Configs.ACCEPTS_STATUS));

        // The chat id is the accepter's object id followed by the requester's.
        List<ParseObject> chats = rows(Configs.CHATS_CLASS_NAME, Configs.CHATS_ID, me.getObjectId() + requester.getObjectId());
        assertEquals(1, chats.size());
        assertEquals(requester.getObjectId(), chats.get(0).getParseObject(Configs.CHATS_RECEIVER).getObjectId());
        // The stored message is AES-encrypted. It is decrypted with a 32-long key derived by
        // sha256Hex from the chat key and with the chat IV, and it must be one of three phrases
        // built on the receiver's first name.
        String sentence = new AesCrypto().decrypt(chats.get(0).getString(Configs.CHATS_MESSAGE),
                AesCrypto.sha256Hex(Configs.CHAT_ENCRYPTION_KEY, 32), Configs.CHAT_ENCRYPTION_IV);
        assertTrue(sentence, Arrays.asList("Lucía te quiere conocer", "Lucía quiere hacer algo con vos",
                "Lucía te quiere proponer un plan").contains(sentence));

        List<ParseObject> notes = rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, requester);
        assertEquals(1, notes.size());
        assertEquals("LIKE_ACEPTADO", notes.get(0).getString(Configs.NOTIFICATIONS_TYPE));
        // The notification carries the same sentence as the chat, and the push is polled until it
        // contains that text.
        assertEquals(sentence, notes.get(0).getString(Configs.NOTIFICATIONS_TEXT));
        waitFor("the push", () -> {
            try {
                return MeetKit.pushesTo(requester.getObjectId()).contains(sentence);
            } catch (Exception e) {
                return false;
            }
        });

        Dialog match = ShadowDialog.getLatestDialog();
        // The send-message card opens the inbox with the requester passed as sellerObjectID and
        // dismisses the dialog.
        match.findViewById(R.id.cardviesendmessage).performClick();
        assertEquals(requester.getObjectId(),
                started(screen[0], InboxActivity.class).getStringExtra("sellerObjectID"));
        assertFalse(match.isShowing());
    }

    @Test
    public void rejectSavesTheRejectionNotifiesAndClearsTheRequest() throws Exception {
        pendingRequest();
        MyAdRequest[] screen = new MyAdRequest[1];
        View row = openRequestRow(screen);

        row.findViewById(R.id.btnRejectSolicitud).performClick();

        waitFor("the request to be cleared", this::pendingCleared);
        List<ParseObject> rejects = rows(Configs.REJECTS_CLASS_NAME, Configs.REJECTS_USER, requester);
        assertEquals(1, rejects.size());
        assertEquals("RECHAZADO", rejects.get(0).getString(Configs.REJECTS_STATUS));
        List<ParseObject> notes = rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, requester);
        assertEquals(1, notes.size());
        assertEquals("LIKE_RECHAZADO", notes.get(0).getString(Configs.NOTIFICATIONS_TYPE));
        // Rejecting creates no chat for the requester.
        assertTrue(rows(Configs.CHATS_CLASS_NAME, Configs.CHATS_RECEIVER, requester).isEmpty());
        waitFor("the list without the request", () -> screen[0].findViewById(R.id.alNoResultsLayout).getVisibility() == View.VISIBLE);
        // After a tap on aad_like_iv, the empty layout must still show, because the only request
        // is no longer pending.
        screen[0].findViewById(R.id.aad_like_iv).performClick();
        waitFor("the empty list", () -> screen[0].findViewById(R.id.alNoResultsLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aScreenOpenedOfflineAcceptsOnceTheConnectionIsBack() throws Exception {
        pendingRequest();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no network, setting up MyAdRequest is expected to start InternetConnection.
        shadowOf(manager).setActiveNetworkInfo(null);
        ActivityController<MyAdRequest> screen = Robolectric.buildActivity(MyAdRequest.class).setup();
        InternetConnection notice = Robolectric.buildActivity(InternetConnection.class,
                started(screen.get(), InternetConnection.class)).setup().get();
        // The screen is paused and stopped while the notice is in front. The restart and resume
        // after retry must then load the requests.
        screen.pause().stop();
        shadowOf(manager).setActiveNetworkInfo(online);
        notice.findViewById(R.id.retryButt).performClick();
        screen.restart().resume();

        ListView list = screen.get().findViewById(R.id.solicitudListView);
        waitFor("the request", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        waitFor("the requester's name", () -> "Pablo, 31".equals(text(row, R.id.ima_title_tvv)));
        row.findViewById(R.id.btnAcceptSolicitud).performClick();
        waitFor("the match dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cardviesendmessage) != null);
    }

    @Test
    public void eachRowShowsItsOwnRequesterWithOrWithoutPhotoOrAccount() throws Exception {
        pendingRequest();
        ParseUser noPhoto = registeredUser("Ana Ruiz", 27, Configs.genderWoman, Configs.labelExit);
        noPhoto.remove(Configs.keyAvatar);
        noPhoto.save();
        requestFrom(noPhoto);
        ParseUser gone = registeredUser("Iván Gil", 30, Configs.genderMan, Configs.labelExit);
        requestFrom(gone);
        // The third requester's account is deleted after its request is saved, so its row points
        // at a missing user.
        gone.delete();
        ParseUser.logIn(me.getUsername(), "secret123");
        // Not laid out on a screen: the rows are drawn here only, in the order below.
        ListView list = Robolectric.buildActivity(MyAdRequest.class).create().start().resume().get()
                .findViewById(R.id.solicitudListView);
        // Three requests reach the receiver: the first requester's, the one from the user without
        // a photo, and the one from the deleted account.
        waitFor("the requests", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Newest first: Iván's, Ana's, Pablo's. Pablo's late answer must not land on the row reused for Ana.
        View row = list.getAdapter().getView(1, null, list);
        waitFor("Ana's name", () -> "Ana, 27".equals(text(row, R.id.ima_title_tvv)));
        // The view built for position 2, the first requester, is reused for position 1 before the
        // first requester's fetch answers. After that fetch, the title must still show position
        // 1's name.
        View reused = list.getAdapter().getView(2, null, list);
        list.getAdapter().getView(1, reused, list);
        waitForParse("Pablo's fetch");
        assertEquals("Ana, 27", text(reused, R.id.ima_title_tvv));
        // A row that showed Pablo's photo, reused for Ana who has none, shows no photo.
        View shown = list.getAdapter().getView(2, null, list);
        ImageView picture = shown.findViewById(R.id.ima_picture_ivv);
        waitFor("Pablo's photo", () -> picture.getDrawable() != null);
        // A view that already shows the first requester's photo is rebound to a requester with no
        // avatar, and the image must be cleared rather than left over.
        list.getAdapter().getView(1, shown, list);
        waitFor("Ana's name", () -> "Ana, 27".equals(text(shown, R.id.ima_title_tvv)));
        assertNull(picture.getDrawable());
        // Binding the deleted account's row is expected to raise an error alert.
        list.getAdapter().getView(0, null, list);
        waitFor("the error about Iván's gone account", () -> latestAlert() != null);
    }
}
