/*
 * Watches connectivity broadcasts while visible and lets the retry button run the same check.
 * Whichever finds a live network finishes this notice. The static opener, filled in by Configs'
 * lifecycle callback, decides whether Dating is restarted before finishing.
 */
package com.galvora.tech.getlanadating.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.landing.Dating;

/**
 * Shown over the calling screen when there is no network. It closes by itself once the device is
 * connected again (or when "retry" finds a connection), uncovering the screen below; a Dating
 * below is opened anew.
 */
public class InternetConnection extends AppCompatActivity {

    /** The last screen created before this notice (Configs tells it), so the one that opened it. */
    static Class<?> opener;

    /**
     * Held in a field so the exact instance registered in onResume can be unregistered in onPause.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeIfConnected();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internet_connection);

        Button retryButt = findViewById(R.id.retryButt);
        retryButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeIfConnected();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while in the foreground and paired with onPause. CONNECTIVITY_ACTION is
        // sticky, so the last broadcast arrives on registering and the check also runs each time
        // the notice resumes.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Called both by the receiver and by the button, so a connection can end the notice either
     * way.
     */
    void closeIfConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected here; no active network keeps the
        // notice open.
        if (info != null && info.isConnectedOrConnecting()) {
            // A Dating opened offline never built its home: it is opened anew, as the launcher does
            if (opener == Dating.class) {
                // With CLEAR_TOP, the existing Dating and everything above it, this notice
                // included, are cleared, and Dating starts fresh.
                startActivity(new Intent(this, Dating.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // For any other opener, finishing simply uncovers that screen with its state kept.
            finish();
        }
    }
}
