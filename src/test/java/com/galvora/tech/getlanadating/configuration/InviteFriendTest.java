/*
 * Checks that the invite button opens a system chooser titled with the share-via string, wrapping
 * a plain-text send intent whose text and subject come from the invitation and download strings.
 */
package com.galvora.tech.getlanadating.configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InviteFriendTest extends TestSupport {

    @Test
    public void theInvitationIsSharedThroughTheChooser() {
        InviteFriend screen = Robolectric.buildActivity(InviteFriend.class).setup().get();
        screen.findViewById(R.id.buttonsendinvite).performClick();

        // The chooser is the outer intent; the actual share intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.getString(R.string.compartirvia), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.invitemsgphone), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(screen.getString(R.string.downloadlana), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
