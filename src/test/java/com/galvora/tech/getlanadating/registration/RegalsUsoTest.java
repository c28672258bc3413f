/*
 * Checks that the rules screen sends exactly one welcome chat and one matching admin activity to a
 * new user, however often the screen is created. It also checks that the next button opens the
 * country screen. The chat is found by the user, and its id must be the admin's id followed by the
 * user's. Its last message is decrypted with AesCrypto and compared with the exact text.
 */
package com.galvora.tech.getlanadating.registration;

import static org.junit.Assert.assertEquals;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.location.CountryClass;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class RegalsUsoTest extends TestSupport {

    @Test
    public void theRulesScreenSendsTheEncryptedWelcomeChatAndOpensTheCountries() throws Exception {
        ParseUser user = newUser();
        // A rotation rebuilds the screen, and the user may open it again; the welcome is sent once.
        RegalsUso screen = Robolectric.buildActivity(RegalsUso.class).setup().recreate().get();
        waitForParse("the welcome to be sent");
        // A fresh screen for the same user is the third creation, and the welcome count below must
        // still be one.
        Robolectric.buildActivity(RegalsUso.class).setup();
        waitForParse("the screen opened again");

        // The one-slot array lets the lambda pass the query result back out.
        List<ParseObject>[] chats = new List[1];
        waitFor("the welcome chat", () -> {
            try {
                chats[0] = ParseQuery.getQuery(Configs.classChats).whereEqualTo(Configs.keyOtherUserChat, user).find();
                // Query errors count as not yet, so polling goes on until exactly one chat exists.
                return chats[0].size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        ParseObject chat = chats[0].get(0);
        String admin = chat.getParseUser(Configs.keyUserPointerChat).getObjectId();
        // The chat id is the admin's object id joined to the user's, so ids "A1" and "U9" give
        // "A1U9".
        assertEquals(admin + user.getObjectId(), chat.getString(Configs.keyChatId));
        // The key is sha256Hex of serviceSecret with 32 as its second argument, and serviceAppId
        // is the third argument. The app must encrypt with the same inputs for the text to come
        // back.
        String text = new AesCrypto().decrypt(chat.getString(Configs.keyLastMessage),
                AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
        assertEquals("Bienvenido a Lana, para qué estás hoy? ¡Conectá, concretá y compartí!", text);

        List<ParseObject> activities = ParseQuery.getQuery(Configs.classActivity)
                .whereEqualTo(Configs.keyOtherUser, user).whereEqualTo(Configs.keyType, "ADMIN_MESSAGE").find();
        assertEquals(1, activities.size());
        // The admin who sent the chat must also be the activity's current user.
        assertEquals(admin, activities.get(0).getParseUser(Configs.keyCurrUserActivity).getObjectId());

        screen.findViewById(R.id.buttonSiguiente).performClick();
        Screens.started(screen, CountryClass.class);
    }
}
