/*
 * Checks that log-in routes to InternetConnection when there is no active network.
 * InternetConnection must stay up on a connectivity broadcast while still offline, and finish on
 * the next broadcast once a network is active again.
 */
package com.galvora.tech.getlanadating.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.TestSupport;
import com.galvora.tech.getlanadating.registration.LoginActivity;
import com.galvora.tech.getlanadating.registration.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InternetConnectionTest extends TestSupport {

    @Test
    public void itAppearsWhenOfflineAndClosesWhenTheConnectionIsBack() {
        Context app = ApplicationProvider.getApplicationContext();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same connection can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network the device looks offline before log-in starts.
        shadowOf(manager).setActiveNetworkInfo(null);

        Screens.grantLocation();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = Screens.started(login, InternetConnection.class);
        InternetConnection screen = Robolectric.buildActivity(InternetConnection.class, intent).setup().get();

        // Idling the main looper after each broadcast lets the receiver run before isFinishing is
        // checked.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("still offline", screen.isFinishing());

        // The same broadcast, now with the saved network restored, must close the screen.
        shadowOf(manager).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
