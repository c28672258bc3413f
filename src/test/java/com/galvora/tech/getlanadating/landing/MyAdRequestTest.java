package com.galvora.tech.getlanadating.landing;

import static com.galvora.tech.getlanadating.MeetKit.registeredUser;
import static com.galvora.tech.getlanadating.MeetKit.rows;
import static com.galvora.tech.getlanadating.MeetKit.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvora.tech.getlanadating.MeetKit;
import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.chat.InboxActivity;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class MyAdRequestTest extends TestSupport {

    private ParseUser me;
    private ParseUser requester;

    /** Pablo likes Lucía (the row the users list's heart saves); Lucía is logged in. */
    private void pendingRequest() throws Exception {
        me = registeredUser("Lucía Gómez", 29, Configs.genderWoman, Configs.labelExit);
        requester = registeredUser("Pablo Pérez Ruiz", 31, Configs.genderMan, Configs.labelExit);
        ParseObject like = new ParseObject(Configs.classRelationsLike);
        like.put(Configs.keyCurrUser, requester);
        like.put(Configs.keyUserLike, me);
        like.put(Configs.keyMessageLike, "Me Gusta");
        like.put(Configs.keyCondicion, true);
        like.put(Configs.keyToDelete, true);
        like.save();
        ParseUser.logIn(me.getUsername(), "secret123");
    }

    /** Opens the requests from Dating's request icon and returns the requester's row. */
    private View openRequestRow(MyAdRequest[] screen) {
        Dating dating = Robolectric.buildActivity(Dating.class).setup().get();
        dating.findViewById(R.id.btnsolicitud).performClick();
        screen[0] = Robolectric.buildActivity(MyAdRequest.class, started(dating, MyAdRequest.class)).setup().get();
        ListView list = screen[0].findViewById(R.id.solicitudListView);
        waitFor("the request", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(R.id.ima_title_tvv);
        waitFor("the requester's name", () -> "Pablo, 31".equals(name.getText().toString()));
        return row;
    }

    private boolean pendingCleared() {
        try {
            List<ParseObject> requests = rows(Configs.classRelationsLike, Configs.keyUserLike, me);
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

        waitFor("the match dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.cardviesendmessage) != null);
        waitFor("the request to be cleared", this::pendingCleared);
        List<ParseObject> accepts = rows(Configs.ACCEPTS_CLASS_NAME, Configs.ACCEPTS_USER, requester);
        assertEquals(1, accepts.size());
        assertEquals("ACCEPTADO", accepts.get(0).getString(Configs.ACCEPTS_STATUS));

        List<ParseObject> chats = rows(Configs.CHATS_CLASS_NAME, Configs.CHATS_ID, me.getObjectId() + requester.getObjectId());
        assertEquals(1, chats.size());
        assertEquals(requester.getObjectId(), chats.get(0).getParseObject(Configs.CHATS_RECEIVER).getObjectId());
        String sentence = new AesCrypto().decrypt(chats.get(0).getString(Configs.CHATS_MESSAGE),
                AesCrypto.sha256Hex(Configs.CHAT_ENCRYPTION_KEY, 32), Configs.CHAT_ENCRYPTION_IV);
        assertTrue(sentence, Arrays.asList("Lucía te quiere conocer", "Lucía quiere hacer algo con vos",
                "Lucía te quiere proponer un plan").contains(sentence));

        List<ParseObject> notes = rows(Configs.NOTIFICATIONS_CLASS_NAME, Configs.NOTIFICATIONS_TO_USER, requester);
        assertEquals(1, notes.size());
        assertEquals("LIKE_ACEPTADO", notes.get(0).getString(Configs.NOTIFICATIONS_TYPE));
        assertEquals(sentence, notes.get(0).getString(Configs.NOTIFICATIONS_TEXT));
        waitFor("the push", () -> {
            try {
                return MeetKit.pushesTo(requester.getObjectId()).contains(sentence);
            } catch (Exception e) {
                return false;
            }
        });

        Dialog match = ShadowDialog.getLatestDialog();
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
        assertTrue(rows(Configs.CHATS_CLASS_NAME, Configs.CHATS_RECEIVER, requester).isEmpty());
        screen[0].findViewById(R.id.aad_like_iv).performClick();
        waitFor("the empty list", () -> screen[0].findViewById(R.id.alNoResultsLayout).getVisibility() == View.VISIBLE);
    }
}
