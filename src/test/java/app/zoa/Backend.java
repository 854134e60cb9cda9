package app.zoa;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseReset;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' side of the server on this machine (server/start.sh): makes accounts and classes and
 * reads what the app saved, over REST with the master key; and waits for the app's callbacks.
 */
public abstract class Backend {

    static final String SERVER = "http://127.0.0.1:1337/parse/";
    static final String PASSWORD = "secret";
    static final byte[] IMAGE = readImage();

    @After
    public void resetParse() {
        ParseReset.reset();
    }

    static byte[] readImage() {
        try {
            return Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject call(String method, String path, byte[] body, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "zoa");
        connection.setRequestProperty("X-Parse-Master-Key", "zoa-master-key");
        connection.setRequestProperty("Content-Type", contentType);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), "UTF-8");
            if (status >= 400) {
                throw new IllegalStateException(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        }
    }

    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        return call(method, path, body == null ? null : body.toString().getBytes("UTF-8"), "application/json");
    }

    /** An uploaded image, as a File field's value. */
    static JSONObject imageFile() throws Exception {
        return call("POST", "files/image.png", IMAGE, "image/png").put("__type", "File");
    }

    static String unique(String name) {
        return name + System.nanoTime();
    }

    /**
     * An account as the screens read it, with a device registered for push; returns its objectId
     * and username. The password is PASSWORD.
     */
    static JSONObject createUser(String fullName, String userType) throws Exception {
        String username = unique("user");
        JSONObject user = call("POST", "users", new JSONObject().put("username", username).put("password", PASSWORD)
                .put("FullName", fullName).put("UserType", userType).put("AVATAR", imageFile())
                .put("enrolledClasses", new JSONArray())).put("username", username);
        call("POST", "installations", new JSONObject().put("deviceType", "android")
                .put("installationId", UUID.randomUUID().toString()).put("userID", user.getString("objectId"))
                .put("deviceToken", unique("token")));
        return user;
    }

    static ParseUser logIn(JSONObject user) throws Exception {
        return ParseUser.logIn(user.getString("username"), PASSWORD);
    }

    /** A class with a cover; returns its objectId. */
    static String createClass(String title, String category, String status, String... enrolledUserIds) throws Exception {
        return call("POST", "classes/" + Configurations.CLASSES_CLASS, new JSONObject()
                .put(Configurations.CLASSES_TITLE, title).put(Configurations.CLASSES_CATEGORY, category)
                .put(Configurations.CLASSES_STATUS, status).put(Configurations.CLASSES_DESCRIPTION, "About " + title)
                .put(Configurations.CLASSES_TIMINGS, "10:00").put(Configurations.CLASSES_TEACHER, "Teacher of " + title)
                .put(Configurations.CLASSES_DAYS, "Mon").put(Configurations.CLASSES_ADDRESS, "Hall 1")
                .put(Configurations.CLASSES_IMAGE, imageFile()).put("UserEnrolled", new JSONArray(enrolledUserIds)))
                .getString("objectId");
    }

    static JSONArray find(String className, JSONObject where) throws Exception {
        return call("GET", "classes/" + className + "?order=createdAt&where=" + URLEncoder.encode(where.toString(), "UTF-8"), (JSONObject) null)
                .getJSONArray("results");
    }

    static JSONObject get(String className, String objectId) throws Exception {
        return call("GET", "classes/" + className + "/" + objectId, (JSONObject) null);
    }

    /** The texts of the pushes that reached the given user's installations, one a line. */
    static String pushesTo(JSONObject user) throws Exception {
        JSONArray statuses = find("_PushStatus", new JSONObject().put("query", new JSONObject().put("$regex", user.getString("objectId"))));
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            if (status.optInt("numSent") > 0) {
                texts.append(new JSONObject(status.getString("payload")).getString("alert")).append('\n');
            }
        }
        return texts.toString();
    }

    /** Ends the logged-in user's session on the server, as when it expires. */
    static void expireSession() throws Exception {
        String token = ParseUser.getCurrentUser().getSessionToken();
        JSONObject session = find("_Session", new JSONObject().put("sessionToken", token)).getJSONObject(0);
        call("DELETE", "classes/_Session/" + session.getString("objectId"), (JSONObject) null);
        // A request that was looking the session up meanwhile puts it back in the server's cache for
        // a few seconds, so wait until the server refuses the token (400, "Invalid session token").
        waitFor(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "classes/Clock?limit=0").openConnection();
            connection.setRequestProperty("X-Parse-Application-Id", "zoa");
            connection.setRequestProperty("X-Parse-Client-Key", "zoa-client-key");
            connection.setRequestProperty("X-Parse-Session-Token", token);
            return connection.getResponseCode() == 400;
        });
    }

    /** Runs the main thread's tasks, delayed ones too, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
    }

    /** Waits for the screen that the activity starts next. */
    static Intent started(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the screen that the activity starts next, and opens it as the system would. */
    static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the activity starts next, and waits until its list has loaded. */
    static <T extends Activity> T openLoaded(Activity from, Class<T> screen) throws Exception {
        T opened = open(from, screen);
        waitFor(() -> opened.findViewById(R.id.loader).getVisibility() == View.GONE);
        return opened;
    }

    /** Hands the image back to the activity as the system's picker would, for its pending request. */
    static void pick(Activity activity, String... images) throws Exception {
        Intent data = new Intent();
        ClipData clip = null;
        for (String name : images) {
            Uri uri = Uri.parse("content://media/external/images/" + unique(name));
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(IMAGE));
            data.setData(uri);
            if (clip == null) {
                clip = ClipData.newRawUri("", uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        if (images.length > 1) {
            data.setData(null);
            data.setClipData(clip);
        }
        result(activity, data);
    }

    static void result(Activity activity, Intent data) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.getNextStartedActivity();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    /** Scrolls the list to the item and taps it. */
    static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    static String alertMessage() {
        AlertDialog alert = latestAlert();
        return alert == null ? null : String.valueOf(((TextView) alert.findViewById(android.R.id.message)).getText());
    }
}
