/*
 * Drives the Chats screen against a Parse backend. Tests save users and chat rows, open Chats by
 * tapping Dating's chat button, then poll the list adapter and bind or read row views. They cover
 * opening a conversation and a profile, a partner who blocked the user, a deleted partner, a
 * recycled row whose users load at different times, and the empty state.
 */
package com.galvora.tech.getlanadating.chat;

import static com.galvora.tech.getlanadating.chat.ChatTestKit.encrypt;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.latestAlert;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.message;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.rest;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.row;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.ads.activities.AdDetailsActivity;
import com.galvora.tech.getlanadating.landing.Dating;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ChatsTest extends TestSupport {

    /**
     * Each user gets age 31, status labelDate, an empty block list, a completed profile and a
     * detected GPS location. Extra key and value pairs are appended after these, and the blocking
     * test passes keyHasBlocked again this way.
     */
    static ParseUser chatUser(String fullName, Object... more) throws Exception {
        Object[] base = {Configs.keyFullName, fullName, Configs.keyAgeReal, 31, Configs.keyStatus, Configs.labelDate,
                Configs.keyHasBlocked, new ArrayList<String>(), Configs.keyProfileCompleted, true,
                Configs.keyGpsDetected, true, Configs.keyLocation, new ParseGeoPoint(-34.6, -58.4)};
        // Concatenates the 14 base entries and the extra pairs into one flat array for newUser.
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return newUser(all);
    }

    /** A chat row as InboxActivity writes it after a message from sender to receiver. */
    static ParseObject chatRow(ParseUser sender, ParseUser receiver, String lastMessage) throws Exception {
        ParseObject chat = new ParseObject(Configs.classChats);
        // The last message is stored encrypted, as the screen expects to decrypt it.
        chat.put(Configs.keyLastMessage, encrypt(lastMessage));
        chat.put(Configs.keyUserPointerChat, sender);
        chat.put(Configs.keyOtherUserChat, receiver);
        chat.put(Configs.keyToDeleteFlag, true);
        // The chat id is the sender's objectId followed by the receiver's, so the order depends on
        // who wrote last. InboxActivityTest queries both orders.
        chat.put(Configs.keyChatId, sender.getObjectId() + receiver.getObjectId());
        chat.save();
        return chat;
    }

    static Chats openChatsFromDating() {
        // setup() runs Dating through its lifecycle to resume, so its button listeners are in
        // place before the click.
        Dating dating = Robolectric.buildActivity(Dating.class).setup().get();
        dating.findViewById(R.id.btnChatt).performClick();
        Intent intent = null;
        // All started intents are drained and the last one for Chats is kept, since Dating may
        // start other screens while it sets up.
        for (Intent next; (next = shadowOf(dating).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(Chats.class.getName())) {
                intent = next;
            }
        }
        assertNotNull("Dating's chat button opens Chats", intent);
        // Chats is built from Dating's own intent, so it receives whatever extras Dating put
        // there.
        return Robolectric.buildActivity(Chats.class, intent).setup().get();
    }

    @Test
    public void listsMyChatsAndOpensTheConversationAndTheProfile() throws Exception {
        ParseUser bruno = chatUser("Bruno Díaz");
        ParseUser ana = chatUser("Ana López");
        chatRow(bruno, ana, "Hola Ana, ¿tomamos un café?");

        Chats chats = openChatsFromDating();
        ListView list = chats.findViewById(R.id.chatsListView);
        // The adapter exists only after the chats query returns, so it is polled before the row is
        // read.
        waitFor("the chat row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View cell = row(list, 0);
        // The row shows the other party's name and the decrypted last message, both filled in
        // after fetches.
        waitFor("the other user's name", () -> text(cell, R.id.cchatsAdTitleTxt).equals("Bruno Díaz"));
        waitFor("the decrypted last message",
                () -> text(cell, R.id.cchatsLastMessTxt).equals("Hola Ana, ¿tomamos un café?"));
        // With a row present, the no-results layout stays invisible.
        assertEquals(View.INVISIBLE, chats.findViewById(R.id.alNoResultsLayout).getVisibility());

        list.performItemClick(cell, 0, 0);
        // A one-element array lets the lambda store the intent it found.
        Intent[] inbox = new Intent[1];
        waitFor("the conversation to open", () -> (inbox[0] = shadowOf(chats).getNextStartedActivity()) != null);
        assertEquals(InboxActivity.class.getName(), inbox[0].getComponent().getClassName());
        // The conversation opens for the other user, passed as "sellerObjectID".
        assertEquals(bruno.getObjectId(), inbox[0].getStringExtra("sellerObjectID"));

        View photo = cell.findViewById(R.id.cchatsAdImg);
        // The photo's listener is attached only after the row's user is fetched, so the test waits
        // for it.
        waitFor("the photo to open the profile", photo::hasOnClickListeners);
        photo.performClick();
        Intent details = shadowOf(chats).getNextStartedActivity();
        assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bruno.getObjectId(), details.getStringExtra("objectID"));
    }

    @Test
    public void aChatWithSomeoneWhoBlockedMeDoesNotOpen() throws Exception {
        ParseUser ana = chatUser("Ana López");
        // This user's block list holds the other user's objectId.
        ParseUser bruno = chatUser("Bruno Díaz", Configs.keyHasBlocked, new ArrayList<>(Arrays.asList(ana.getObjectId())));
        // Bruno wrote last, so he is the chat row's user pointer and Ana the other user.
        chatRow(bruno, ana, "Adiós");
        // Logs in explicitly so the current user is the one who was blocked.
        ParseUser.logIn(ana.getUsername(), "secret123");

        Chats chats = openChatsFromDating();
        ListView list = chats.findViewById(R.id.chatsListView);
        waitFor("the chat row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(row(list, 0), 0, 0);
        AlertDialog[] dialog = new AlertDialog[1];
        waitFor("the sorry message", () -> (dialog[0] = latestAlert()) != null);
        // The refusal dialog starts with the blocker's full name, and no conversation screen is
        // started.
        assertTrue(message(dialog[0]), message(dialog[0]).startsWith("Lo siento, Bruno Díaz"));
        assertNull("no conversation opens", shadowOf(chats).getNextStartedActivity());
    }

    @Test
    public void aChatWithADeletedAccountShowsTheErrorOnTap() throws Exception {
        ParseUser bruno = chatUser("Bruno Díaz");
        ParseUser ana = chatUser("Ana López");
        // Ana wrote last, then Bruno deleted his account: fetching him fails.
        chatRow(ana, bruno, "Hola");
        // Logs in through REST to get the account's own session token, which the delete call
        // needs.
        String brunoSession = rest("POST", "/login", new JSONObject().put("username", bruno.getUsername())
                .put("password", "secret123"), null).getString("sessionToken");
        rest("DELETE", "/users/" + bruno.getObjectId(), null, brunoSession);

        Chats chats = openChatsFromDating();
        ListView list = chats.findViewById(R.id.chatsListView);
        waitFor("the chat row", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View cell = row(list, 0);
        // Lets the row's background user fetches finish and fail before the tap.
        waitForParse("the row's users");
        // Remembers any dialog already shown, so only a new one counts as the error.
        AlertDialog before = latestAlert();
        list.performItemClick(cell, 0, 0);
        waitFor("the error", () -> latestAlert() != null && latestAlert() != before);
        assertNull("no conversation opens", shadowOf(chats).getNextStartedActivity());
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnChat() throws Exception {
        // A system user with an avatar, whose row shows a verified badge.
        ParseUser lana = chatUser("Lana", Configs.keyUserSystem, true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is enough for an image file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        lana.put(Configs.keyAvatar, new ParseFile("avatar.png", png.toByteArray()));
        lana.save();
        ParseUser bruno = chatUser("Bruno Díaz");
        ParseUser ana = chatUser("Ana López");
        chatRow(bruno, ana, "Hola");
        // This row is saved last and is the newest, so it sits at index 0.
        chatRow(lana, ana, "Bienvenida");

        Chats chats = openChatsFromDating();
        ListView list = chats.findViewById(R.id.chatsListView);
        waitFor("the chat rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Lana's row (the newest) has its users at hand and Bruno's come from the server, so a row
        // recycled from Bruno's chat to Lana's hears about Bruno last.
        chats.chatList.get(0).getParseObject(Configs.keyOtherUserChat).fetch();
        // Row 0's user is fetched up front, while row 1's is replaced by an unfetched pointer so
        // its data arrives from the server later.
        chats.chatList.get(1).put(Configs.keyOtherUserChat, ParseUser.createWithoutData(ParseUser.class, ana.getObjectId()));
        // The cell is inflated for row 1 and then rebound to row 0. Row 1's late callback must not
        // overwrite row 0's content.
        View cell = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, cell, list);
        waitForParse("both rows' users and Lana's avatar");
        TextView date = cell.findViewById(R.id.cchatsDateTxt);
        assertEquals("Lana", text(cell, R.id.cchatsAdTitleTxt));
        // Index 2 of the relative drawables is the end drawable, where the verified badge sits.
        assertNotNull("verified", date.getCompoundDrawablesRelative()[2]);
        Drawable lanaAvatar = ((ImageView) cell.findViewById(R.id.cchatsAdImg)).getDrawable();

        // Binding the same cell back to row 1 must clear the badge and replace the avatar.
        list.getAdapter().getView(1, cell, list);
        waitForParse("Bruno's row");
        assertEquals("Bruno Díaz", text(cell, R.id.cchatsAdTitleTxt));
        assertNull("not verified", date.getCompoundDrawablesRelative()[2]);
        assertNotSame("not Lana's avatar", lanaAvatar, ((ImageView) cell.findViewById(R.id.cchatsAdImg)).getDrawable());
    }

    @Test
    public void noChatsShowsTheEmptyMessage() throws Exception {
        // A user with no chat rows at all.
        chatUser("Carla Ruiz");
        Chats chats = openChatsFromDating();
        waitFor("the empty message", () -> chats.findViewById(R.id.alNoResultsLayout).getVisibility() == View.VISIBLE);
        // The adapter exists but holds no rows.
        assertEquals(0, ((ListView) chats.findViewById(R.id.chatsListView)).getAdapter().getCount());
    }
}
