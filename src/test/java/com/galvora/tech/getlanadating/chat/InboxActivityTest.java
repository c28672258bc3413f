/*
 * Drives the InboxActivity conversation screen against a Parse backend. twoUsers fills the me and
 * other fields, inboxRow saves encrypted messages, and openConversation starts the screen as Chats
 * would and waits for its adapter. serverMessages and serverChats read rows back in both id
 * orders. Tests cover sending text, photos and smileys, push targeting, live messages from another
 * device, the name menu's block, report and delete actions, cancelling the scroll timer, recycled
 * cells and empty input.
 */
package com.galvora.tech.getlanadating.chat;

import static com.galvora.tech.getlanadating.chat.ChatTestKit.decrypt;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.encrypt;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.installationOf;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.latestAlert;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.message;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.pointer;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.pushedInstallations;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.rest;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.row;
import static com.galvora.tech.getlanadating.chat.ChatTestKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.configuration.ReportAdOrUserActivity;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

import javax.imageio.ImageIO;

public class InboxActivityTest extends TestSupport {

    /**
     * Pushes are matched against this alert text exactly.
     */
    static final String PUSH_TEXT = "Tenés un nuevo mensaje. Respondé pronto y concretá un encuentro.";

    /**
     * Set by twoUsers, which every test calls first.
     */
    ParseUser me, other;

    /** Two users who chat; "me" is logged in. */
    void twoUsers() throws Exception {
        // Created first, so the user created second is the one the tests treat as signed in.
        other = ChatsTest.chatUser("Bruno Díaz");
        me = ChatsTest.chatUser("Ana López");
    }

    ParseObject inboxRow(ParseUser from, ParseUser to, String text) throws Exception {
        // The inbox id is the sender's objectId followed by the receiver's, the same order the
        // screen writes.
        ParseObject inbox = new ParseObject(Configs.classInbox);
        inbox.put(Configs.keyMessage, encrypt(text));
        inbox.put(Configs.keySender, from);
        inbox.put(Configs.keyReceiver, to);
        inbox.put(Configs.keyInboxId, from.getObjectId() + to.getObjectId());
        inbox.save();
        return inbox;
    }

    /**
     * Kept so a test can later drive the screen to destroy. Each openConversation call replaces
     * it.
     */
    ActivityController<InboxActivity> conversation;

    /** The conversation with the other user, opened as Chats opens it. */
    InboxActivity openConversation() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), InboxActivity.class);
        intent.putExtra("sellerObjectID", other.getObjectId());
        // setup() runs the full lifecycle. The wait below covers only the adapter, so rows may
        // still be binding when it returns.
        conversation = Robolectric.buildActivity(InboxActivity.class, intent).setup();
        InboxActivity inbox = conversation.get();
        ListView list = inbox.findViewById(R.id.inInboxListView);
        waitFor("the messages to load", () -> list.getAdapter() != null);
        return inbox;
    }

    List<ParseObject> serverMessages() throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classInbox);
        // Each message's id starts with its sender, so both orders are needed. Ordering by
        // creation time makes the last index the newest message.
        query.whereContainedIn(Configs.keyInboxId, Arrays.asList(me.getObjectId() + other.getObjectId(),
                other.getObjectId() + me.getObjectId()));
        query.orderByAscending(Configs.keyCreatedAt);
        return query.find();
    }

    List<ParseObject> serverChats() throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.classChats);
        query.whereContainedIn(Configs.keyChatId, Arrays.asList(me.getObjectId() + other.getObjectId(),
                other.getObjectId() + me.getObjectId()));
        return query.find();
    }

    /**
     * Idling the main looper after the click runs the dialog's handlers and any work they post
     * before the next assertion.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog tapName(InboxActivity inbox) {
        // The earlier dialog is captured so the check proves the tap opened a new one. In these
        // tests the menu's buttons are positive for report, negative for block or unblock, and
        // neutral for delete.
        AlertDialog before = latestAlert();
        inbox.findViewById(R.id.inUsernameTxt).performClick();
        AlertDialog menu = latestAlert();
        assertTrue("the options dialog opens", menu != null && menu != before);
        return menu;
    }

    @Test
    public void showsTheConversationAndSendsAText() throws Exception {
        twoUsers();
        inboxRow(other, me, "Hola Ana");
        inboxRow(me, other, "Hola Bruno, ¿cómo estás?");

        InboxActivity inbox = openConversation();
        ListView list = inbox.findViewById(R.id.inInboxListView);
        // The header shows the first name and the age of 31 that chatUser gives every user.
        assertEquals("Bruno, 31", text(inbox.findViewById(android.R.id.content), R.id.inUsernameTxt));
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        View second = row(list, 1);
        // A message from the other user shows in receiverCell, and one of mine in senderCell, each
        // decrypted after binding.
        waitFor("the received message, decrypted", () -> first.findViewById(R.id.receiverCell).getVisibility() == View.VISIBLE
                && text(first, R.id.rMessTxt).equals("Hola Ana"));
        waitFor("my message, decrypted", () -> second.findViewById(R.id.senderCell).getVisibility() == View.VISIBLE
                && text(second, R.id.sMessTxt).equals("Hola Bruno, ¿cómo estás?"));

        ((EditText) inbox.findViewById(R.id.inMessageTxt)).setText("¿Nos vemos a las 8?");
        // The send saves a message and updates the chat row, so both are polled together.
        inbox.findViewById(R.id.inSendButt).performClick();
        waitFor("the message to be saved and the chat row updated", () -> {
            try {
                List<ParseObject> chats = serverChats();
                return serverMessages().size() == 3 && chats.size() == 1
                        && decrypt(chats.get(0).getString(Configs.keyLastMessage)).equals("¿Nos vemos a las 8?");
            } catch (Exception e) {
                return false;
            }
        });
        // The third message in creation order is the one just sent.
        ParseObject sent = serverMessages().get(2);
        assertEquals("¿Nos vemos a las 8?", decrypt(sent.getString(Configs.keyMessage)));
        // The stored text is ciphertext, so the plain words do not appear in it.
        assertFalse("stored encrypted", sent.getString(Configs.keyMessage).contains("Nos vemos"));
        assertEquals(me.getObjectId() + other.getObjectId(), sent.getString("inboxID"));
        assertEquals(me.getObjectId() + other.getObjectId(), serverChats().get(0).getString("chatID"));
        assertEquals(other.getObjectId(), serverChats().get(0).getParseObject(Configs.keyOtherUserChat).getObjectId());
        // The input is cleared after sending.
        assertEquals("", ((EditText) inbox.findViewById(R.id.inMessageTxt)).getText().toString());
    }

    @Test
    public void pushAndroidReachesOnlyTheOtherUsersInstallations() throws Exception {
        twoUsers();
        ParseUser third = ChatsTest.chatUser("Carla Ruiz");
        // Logs in so the send runs as this user.
        me = ParseUser.logIn(me.getUsername(), "secret123");
        // The other user has two installations, and the sender and a third user one each.
        String otherPhone = installationOf(other.getObjectId());
        String otherTablet = installationOf(other.getObjectId());
        String myPhone = installationOf(me.getObjectId());
        String thirdPhone = installationOf(third.getObjectId());

        InboxActivity inbox = openConversation();
        ((EditText) inbox.findViewById(R.id.inMessageTxt)).setText("Hola");
        inbox.findViewById(R.id.inSendButt).performClick();
        // Waits for both of the other user's installations. The following asserts then show that
        // no one else was pushed.
        waitFor("the push to both of the other user's installations", () -> {
            try {
                List<String> pushed = pushedInstallations(PUSH_TEXT);
                return pushed.contains(otherPhone) && pushed.contains(otherTablet);
            } catch (Exception e) {
                return false;
            }
        });
        List<String> pushed = pushedInstallations(PUSH_TEXT);
        assertFalse("not to the sender", pushed.contains(myPhone));
        assertFalse("not to anyone else", pushed.contains(thirdPhone));
    }

    @Test
    public void aPhotoFromTheCameraIsSent() throws Exception {
        twoUsers();
        Application app = ApplicationProvider.getApplicationContext();
        // Granting CAMERA lets the screen go straight to the capture intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The manifest's FileProvider, as the phone starts it.
        ProviderInfo provider = app.getPackageManager().resolveContentProvider(app.getPackageName() + ".provider",
                PackageManager.GET_META_DATA);
        // Creates the manifest's FileProvider under packageName + ".provider", so the screen can
        // turn the photo file into a content URI.
        Robolectric.buildContentProvider(FileProvider.class).create(provider);
        InboxActivity inbox = openConversation();

        inbox.findViewById(R.id.inUploadPicButt).performClick();
        // The source dialog's positive button chooses the camera.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes the photo where it was asked to.
        File photo = new File(inbox.getCacheDir(), "image.jpg");
        // The photo is written as image.jpg in the cache directory, where the capture was asked to
        // save.
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // RESULT_OK with an empty intent, so the screen must read the photo from the file.
        shadowOf(inbox).receiveResult(camera, Activity.RESULT_OK, new Intent());

        waitFor("the photo message", () -> {
            try {
                return serverMessages().size() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
        ParseObject sent = serverMessages().get(0);
        assertNotNull(sent.getParseFile(Configs.keyChatImage));
        // A photo message stores its file in keyChatImage and the encrypted text "[Picture]".
        assertEquals("[Picture]", decrypt(sent.getString(Configs.keyMessage)));
    }

    @Test
    public void aSmileyFromTheBackendIsSent() throws Exception {
        twoUsers();
        InboxActivity inbox = openConversation();
        // The second upload button opens the smiley panel, which loads its grid from the backend.
        inbox.findViewById(R.id.inUploadPicButt2).performClick();
        GridView grid = inbox.findViewById(R.id.hCategoriesGridView);
        waitFor("the smileys", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // A top margin of 0 means the panel is shown.
        assertEquals(0, ((RelativeLayout.LayoutParams) inbox.findViewById(R.id.sellCategoriesLayout).getLayoutParams()).topMargin);

        grid.performItemClick(null, 0, 0);
        waitFor("the smiley message", () -> {
            try {
                return serverMessages().size() == 1;
            } catch (ParseException e) {
                return false;
            }
        });
        ParseObject sent = serverMessages().get(0);
        assertNotNull(sent.getParseFile(Configs.keyChatImage));
        assertEquals("[Picture]", decrypt(sent.getString(Configs.keyMessage)));
        // After a pick the panel's top margin is set to 4000, pushing it out of view.
        assertEquals(4000, ((RelativeLayout.LayoutParams) inbox.findViewById(R.id.sellCategoriesLayout).getLayoutParams()).topMargin);
    }

    @Test
    public void aMessageTheOtherUserSavesAppearsLive() throws Exception {
        twoUsers();
        inboxRow(me, other, "¿Estás?");
        InboxActivity inbox = openConversation();
        ListView list = inbox.findViewById(R.id.inInboxListView);
        // One message before the other device writes.
        assertEquals(1, list.getAdapter().getCount());
        // The other user is logged in on their own phone.
        String otherPhoneSession = rest("POST", "/login", new JSONObject().put("username", other.getUsername())
                .put("password", "secret123"), null).getString("sessionToken");
        // Let the live subscription settle before the other phone writes.
        Thread.sleep(1500);

        // The other device saves a message with its own session token, using pointers to _User and
        // an id that starts with its own objectId.
        rest("POST", "/classes/" + Configs.classInbox, new JSONObject()
                .put(Configs.keyMessage, encrypt("Sí, acá estoy"))
                .put(Configs.keySender, pointer("_User", other.getObjectId()))
                .put(Configs.keyReceiver, pointer("_User", me.getObjectId()))
                .put(Configs.keyInboxId, other.getObjectId() + me.getObjectId()), otherPhoneSession);

        // The list grows without the screen being reopened.
        waitFor("the new message without reopening", () -> list.getAdapter().getCount() == 2);
        View cell = row(list, 1);
        waitFor("it shows decrypted as received", () -> cell.findViewById(R.id.receiverCell).getVisibility() == View.VISIBLE
                && text(cell, R.id.rMessTxt).equals("Sí, acá estoy"));

        // Once the screen is gone, its subscription ends too.
        conversation.pause().stop().destroy();
        // The second message is saved after the screen is destroyed.
        rest("POST", "/classes/" + Configs.classInbox, new JSONObject()
                .put(Configs.keyMessage, encrypt("¿Seguís ahí?"))
                .put(Configs.keySender, pointer("_User", other.getObjectId()))
                .put(Configs.keyReceiver, pointer("_User", me.getObjectId()))
                .put(Configs.keyInboxId, other.getObjectId() + me.getObjectId()), otherPhoneSession);
        // Waits past the time the first message took to arrive, then idles the looper so anything
        // posted would run.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        // The message list still holds two, so nothing reached the destroyed screen.
        assertEquals(2, inbox.messages.size());
    }

    @Test
    public void blockThenUnblock() throws Exception {
        twoUsers();
        InboxActivity inbox = openConversation();
        AlertDialog menu = tapName(inbox);
        // The negative button reads "Bloquear" while the other user is not blocked.
        assertEquals("Bloquear", menu.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(menu, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog[] done = new AlertDialog[1];
        // The wait skips the menu itself and takes the next dialog.
        waitFor("the blocked message", () -> (done[0] = latestAlert()) != null && done[0] != menu);
        assertEquals(inbox.getString(R.string.nomorechats), message(done[0]));
        // Fetching the current user shows the block was saved on the server.
        assertTrue(ParseUser.getCurrentUser().fetch().getList(Configs.keyHasBlocked).contains(other.getObjectId()));
        // Confirming the blocked message closes the screen.
        click(done[0], DialogInterface.BUTTON_POSITIVE);
        assertTrue(inbox.isFinishing());

        InboxActivity again = openConversation();
        AlertDialog menu2 = tapName(again);
        // On reopening, the same button reads "Desbloquear", and pressing it removes the objectId
        // from keyHasBlocked.
        assertEquals("Desbloquear", menu2.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(menu2, DialogInterface.BUTTON_NEGATIVE);
        waitFor("the unblocked message", () -> (done[0] = latestAlert()) != null && done[0] != menu2);
        assertEquals(again.getString(R.string.deblockUser), message(done[0]));
        assertFalse(ParseUser.getCurrentUser().fetch().getList(Configs.keyHasBlocked).contains(other.getObjectId()));
    }

    @Test
    public void reportOpensTheReportScreenForTheOtherUser() throws Exception {
        twoUsers();
        InboxActivity inbox = openConversation();
        // The positive button starts the report screen with the other user's objectId and report
        // type "Usuario".
        click(tapName(inbox), DialogInterface.BUTTON_POSITIVE);
        Intent report = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ReportAdOrUserActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(other.getObjectId(), report.getStringExtra("userObjectID"));
        assertEquals("Usuario", report.getStringExtra("reportType"));
    }

    @Test
    public void deleteTheChatRemovesItsMessagesAndRow() throws Exception {
        twoUsers();
        inboxRow(other, me, "Hola");
        inboxRow(me, other, "Chau");
        // Unlike the next test, a chat row exists here as well.
        ChatsTest.chatRow(me, other, "Chau");
        InboxActivity inbox = openConversation();
        // The neutral button asks for confirmation first, and positive on that dialog deletes.
        click(tapName(inbox), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog confirm = latestAlert();
        assertEquals(inbox.getString(R.string.eliminmensaje), message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // The screen closes before the deletes are confirmed, so server state is polled
        // separately.
        waitFor("the chat to be deleted", inbox::isFinishing);
        waitFor("its messages to be deleted", () -> {
            try {
                return serverMessages().isEmpty() && serverChats().isEmpty();
            } catch (ParseException e) {
                return false;
            }
        });
    }

    @Test
    public void deleteWithNoChatRowDeletesTheMessages() throws Exception {
        twoUsers();
        inboxRow(other, me, "Hola");
        InboxActivity inbox = openConversation();
        click(tapName(inbox), DialogInterface.BUTTON_NEUTRAL);
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the screen to close", inbox::isFinishing);
        waitFor("its messages to be deleted", () -> {
            try {
                return serverMessages().isEmpty();
            } catch (ParseException e) {
                return false;
            }
        });
    }

    @Test
    public void leavingBeforeTheMessagesLoadStopsTheScrollTimer() throws Exception {
        twoUsers();
        inboxRow(other, me, "Hola");
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), InboxActivity.class);
        intent.putExtra("sellerObjectID", other.getObjectId());
        // Created only, not started, then finished and destroyed before the messages query can
        // return.
        ActivityController<InboxActivity> controller = Robolectric.buildActivity(InboxActivity.class, intent).create();
        controller.get().finish();
        controller.destroy();
        // Lets the query finish after the screen is gone.
        waitForParse("the messages");
        try {
            // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled,
            // so scheduling a no-op task tests whether refreshTimer was stopped.
            controller.get().refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the scroll timer still runs after the screen is gone");
        } catch (IllegalStateException expected) {
            // A cancelled timer takes no more tasks.
        }
    }

    @Test
    public void aRecycledCellShowsOnlyItsOwnMessageOnMySide() throws Exception {
        twoUsers();
        // A username that does not match itself as a pattern.
        me.setUsername(unique("ana.lopez+"));
        // The username is saved before any message is written.
        me.save();
        // A "[Picture]" message with an 8x8 PNG attached, followed by a plain text message.
        ParseObject photo = inboxRow(me, other, "[Picture]");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        photo.put(Configs.keyChatImage, new ParseFile("image.png", png.toByteArray()));
        photo.save();
        inboxRow(me, other, "Hola");
        InboxActivity inbox = openConversation();
        ListView list = inbox.findViewById(R.id.inInboxListView);
        // The photo's sender is at hand and the text's comes from the server, so a cell recycled from
        // the text to the photo hears about the text last.
        ((ParseObject) list.getAdapter().getItem(0)).getParseObject(Configs.keySender).fetch();
        ((ParseObject) list.getAdapter().getItem(1)).put(Configs.keySender, ParseUser.createWithoutData(ParseUser.class, me.getObjectId()));
        // The first sender is fetched and the second replaced by an unfetched pointer. The cell is
        // then built for the text and rebound to the photo, so the text's late callback must not
        // override the photo.
        View cell = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, cell, list);
        waitForParse("both senders");
        // My photo shows in senderCell with the image visible and the text invisible.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.senderCell).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.sImage).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.sMessTxt).getVisibility());

        // Rebinding to the text shows the text and sets the image to GONE.
        list.getAdapter().getView(1, cell, list);
        waitForParse("the text");
        assertEquals("Hola", text(cell, R.id.sMessTxt));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.sMessTxt).getVisibility());
        assertEquals(View.GONE, cell.findViewById(R.id.sImage).getVisibility());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        twoUsers();
        InboxActivity inbox = openConversation();
        // Sending with an empty input shows the type_your_message alert.
        inbox.findViewById(R.id.inSendButt).performClick();
        AlertDialog alert = latestAlert();
        assertEquals(inbox.getString(R.string.type_your_message), message(alert));
        // After a short wait, the server still holds no message.
        Thread.sleep(500);
        assertTrue(serverMessages().isEmpty());
    }
}
