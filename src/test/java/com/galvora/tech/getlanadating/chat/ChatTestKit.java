/*
 * Static helpers for the chat tests. The crypto pair and rest() take their keys from Configs, so
 * rows the tests write match what the app reads. Any HTTP status of 400 or higher fails the
 * calling test with an AssertionError.
 */
package com.galvora.tech.getlanadating.chat;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.galvora.tech.getlanadating.R;
import com.galvora.tech.getlanadating.utils.AesCrypto;
import com.galvora.tech.getlanadating.utils.Configs;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * What the chat tests share: the app's message encryption, the backend's REST API for what another
 * device does (another user saving a message, a phone registering for pushes), the stand-in push
 * adapter's log, and reading rows and dialogs.
 */
public final class ChatTestKit {

    /**
     * Private so the class is never instantiated.
     */
    private ChatTestKit() {
    }

    /**
     * Derives the key with sha256Hex(Configs.serviceSecret, 32) and passes Configs.serviceAppId as
     * the third argument. decrypt uses the same inputs, and the tests rely on decrypt undoing
     * encrypt.
     */
    public static String encrypt(String text) throws Exception {
        return new AesCrypto().encrypt(text, AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
    }

    public static String decrypt(String text) throws Exception {
        return new AesCrypto().decrypt(text, AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
    }

    /**
     * The REST JSON form of a pointer, used as a field value in bodies sent by rest(), for example
     * a message's sender and receiver.
     */
    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** One call to the backend's REST API, as another device would make it (sessionToken may be null). */
    public static JSONObject rest(String method, String path, JSONObject body, String sessionToken) throws Exception {
        // Takes the server URL from the app's own resource, so these calls reach the same backend
        // the app uses.
        String server = ApplicationProvider.getApplicationContext().getString(R.string.parse_server_url);
        // A trailing slash is stripped before the path is appended: a server value ending in
        // "/parse/" plus "/login" becomes ".../parse/login", not "//login".
        HttpURLConnection c = (HttpURLConnection) new URL(server.replaceAll("/$", "") + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", Configs.serviceAppId);
        c.setRequestProperty("X-Parse-Client-Key", Configs.serviceSecret);
        c.setRequestProperty("Content-Type", "application/json");
        // With a session token the call acts as that user. A user can delete their own account
        // only this way.
        if (sessionToken != null) {
            c.setRequestProperty("X-Parse-Session-Token", sessionToken);
        }
        if (body != null) {
            // Output must be enabled before the body is written. Calls with a null body, such as
            // DELETE, send none.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request. Error statuses keep their body in the error stream,
        // so the stream is picked by status.
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        // The "\\A" delimiter reads the whole stream as one token. An empty body makes next()
        // throw.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        if (code >= 400) {
            throw new AssertionError(method + " " + path + " -> " + code + " " + text);
        }
        return new JSONObject(text);
    }

    /** A phone of the user registering for pushes, as Dating does: an installation with the user's id. */
    public static String installationOf(String userId) throws Exception {
        // A random UUID makes each call a new installation, so one user can have several devices,
        // as the push test does with two.
        String installationId = UUID.randomUUID().toString();
        rest("POST", "/installations", new JSONObject().put("deviceType", "android")
                .put("installationId", installationId).put("userID", userId), null);
        return installationId;
    }

    /** The installations that the stand-in push adapter has sent a push with this alert to. */
    public static List<String> pushedInstallations(String alert) throws Exception {
        // PARSE_STATE_DIR overrides the default state directory when set.
        String dir = System.getenv().getOrDefault("PARSE_STATE_DIR", "/var/lib/dating-parse-server");
        Path log = Paths.get(dir, "pushes.log");
        List<String> found = new ArrayList<>();
        // Before any push the log may not exist yet. An empty list lets a waitFor poll keep going
        // instead of throwing.
        if (!Files.exists(log)) {
            return found;
        }
        // Each line is one JSON entry. Only entries whose data.alert equals the alert exactly are
        // kept, and entries without data are skipped.
        for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
            JSONObject entry = new JSONObject(line);
            JSONObject data = entry.optJSONObject("data");
            if (data != null && alert.equals(data.optString("alert"))) {
                found.add(entry.optString("installationId"));
            }
        }
        return found;
    }

    /** The row view the list shows at this position (the list is laid out as on a phone screen). */
    public static View row(ListView list, int position) {
        // Measuring and laying out at 1080x1920 makes the ListView create its child views. Without
        // a layout pass getChildAt finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Children are indexed from the first visible position. A position scrolled off screen
        // gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Returns the newest dialog only when it is a showing androidx AlertDialog, so a dismissed or
     * platform dialog gives null.
     */
    public static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
