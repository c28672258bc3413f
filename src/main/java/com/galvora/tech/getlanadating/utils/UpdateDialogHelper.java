/*
 * Asks the server's Parse config in the background whether a newer app version exists, and hands
 * the update URL to a listener the caller supplies. A caller gets a Builder from create, sets the
 * listener and then calls checkForUpdates. The config callback reads the two keys and checks that
 * the listener is set and the activity is not finishing. It then reads the installed versionName
 * from the package manager and compares the two with isNewer, which parses each dotted name part
 * by part through number.
 */
package com.galvora.tech.getlanadating.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.parse.ConfigCallback;
import com.parse.ParseConfig;
import com.parse.ParseException;

/**
 * Checks the server's Parse config for a newer version of the app. The config names the latest
 * version under "latestVersion" (e.g. "1.2") and where to get it under "updateUrl". When that
 * version is newer than the installed versionName, the listener is called with the URL.
 */
public class UpdateDialogHelper {

    static final String CONFIG_LATEST_VERSION = "latestVersion";
    static final String CONFIG_UPDATE_URL = "updateUrl";

    public interface UpdateListener {
        void showUpdateDialog(String updateUrl);
    }

    public static Builder create(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {

        private final Activity activity;
        private UpdateListener listener;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setUpdateListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public void checkForUpdates() {
            ParseConfig.getInBackground(new ConfigCallback() {
                @Override
                public void done(ParseConfig config, ParseException e) {
                    if (e != null) {
                        Log.i("log-", "Update check failed: " + e.getMessage());
                        return;
                    }
                    String latest = config.getString(CONFIG_LATEST_VERSION);
                    String url = config.getString(CONFIG_UPDATE_URL);
                    // Any missing piece ends the check quietly. The listener is read when the
                    // callback runs, so a listener set after checkForUpdates but before the answer
                    // still counts, and an activity that is already finishing gets no dialog.
                    if (latest == null || url == null || listener == null || activity.isFinishing()) {
                        return;
                    }
                    // installedVersion returns null when the package is not found, and isNewer
                    // then answers false, so no dialog is shown.
                    if (isNewer(latest, installedVersion())) {
                        listener.showUpdateDialog(url);
                    }
                }
            });
        }

        private String installedVersion() {
            try {
                return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9"); a
     * missing part counts as 0 and a part that is not a number as 0.
     */
    static boolean isNewer(String latest, String installed) {
        if (installed == null) {
            return false;
        }
        String[] a = latest.trim().split("\\.");
        String[] b = installed.trim().split("\\.");
        // Example: "1.10" against "1.9" splits into [1,10] and [1,9]; part 0 ties at 1, and part 1
        // gives 10 > 9, so it is newer. "1.2" against "1.2.0" pads the shorter one with 0, every
        // part ties, and the answer is false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        // Every part equal means the same version, which is not newer.
        return false;
    }

    private static int number(String part) {
        try {
            // Non-digits are stripped first, so "2b" reads as 2. A part with no digits left, or a
            // digit run too long for an int, fails to parse and counts as 0.
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
