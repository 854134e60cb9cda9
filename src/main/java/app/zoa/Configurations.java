package app.zoa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The names of the server's classes and fields, and the helpers that every screen shares.
 */
public class Configurations {

    public static final String USER_CLASS_NAME = "_User";
    public static final String USER_TYPE = "UserType";
    public static final String USER_FULLNAME = "FullName";

    public static final String CLASSES_CLASS = "Classes";
    public static final String CLASSES_CATEGORY = "Category";
    public static final String CLASSES_STATUS = "Status";
    public static final String CLASSES_TITLE = "Title";
    public static final String CLASSES_DESCRIPTION = "Description";
    public static final String CLASSES_TIMINGS = "Timings";
    public static final String CLASSES_TEACHER = "Teacher";
    public static final String CLASSES_DAYS = "Days";
    public static final String CLASSES_ADDRESS = "Address";
    public static final String CLASSES_IMAGE = "ClassImage";

    public static final String HOME_SLIDER_IMAGE = "ImageFile";

    /**
     * Tints the image of the view with the given colour resource.
     */
    public static void getTintedBackground(ImageView imageView, Context ctx, int colorRes) {
        imageView.setColorFilter(ContextCompat.getColor(ctx, colorRes));
    }

    /**
     * kind 2 pops the view in, kind 3 fades it in, and kind 4 presses it like a tapped tile.
     */
    public static void AnimateView(Context ctx, final View view, int kind) {
        switch (kind) {
            case 2:
                view.setScaleX(0);
                view.setScaleY(0);
                view.animate().scaleX(1).scaleY(1).setDuration(500);
                break;
            case 3:
                view.setAlpha(0);
                view.animate().alpha(1).setDuration(1000);
                break;
            case 4:
                view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.animate().scaleX(1).scaleY(1).setDuration(150);
                    }
                });
                break;
        }
    }

    // Pushes go out one at a time: the screens call sendPushNotification once per user, and
    // Parse's network queue turns away requests beyond its 128 waiting ones.
    private static final ExecutorService PUSHES = Executors.newSingleThreadExecutor();

    /**
     * Asks the server's sendPush cloud function to push the message to every installation of the
     * given user.
     */
    public static void sendPushNotification(String message, ParseUser to, Context ctx) {
        final HashMap<String, String> params = new HashMap<>(2);
        params.put("userId", to.getObjectId());
        params.put("message", message);
        PUSHES.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ParseCloud.callFunction("sendPush", params);
                } catch (ParseException e) {
                    Log.i("ERROR", e.getMessage());
                }
            }
        });
    }

    /**
     * Ties this installation to the logged-in user's objectId and username, then hands its push
     * token to the setDeviceToken cloud function.
     */
    public static void registerForPush() {
        final ParseInstallation inst = ParseInstallation.getCurrentInstallation();
        inst.put("GCMSenderId", "YOUR_GCM_SENDER_ID");
        inst.put("userID", ParseUser.getCurrentUser().getObjectId());
        inst.put("username", ParseUser.getCurrentUser().getUsername());

        inst.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                // This callback runs whether or not the installation save succeeded. On
                // success inst.getObjectId() is set before it is sent below.
                String token = FirebaseInstanceId.getInstance().getToken();

                // Capacity 2 fits the two parameters sent to the cloud function.
                HashMap<String, String> params = new HashMap<>(2);
                params.put("installationId", inst.getObjectId());
                params.put("deviceToken", token);

                // The setDeviceToken cloud function receives the installation id and the
                // device token. Its result is only logged.
                ParseCloud.callFunctionInBackground("setDeviceToken", params, new FunctionCallback<Boolean>() {
                    @Override
                    public void done(Boolean aBoolean, ParseException e) {
                        if (e == null) { // no error
                            Log.i("log-", "REGISTERED FOR PUSH NOTIFICATIONS!");
                        } else {
                            Log.i("ERROR", e.getMessage()); // error
                        }
                    }
                });

            }
        });
    }

    public static void ShowToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    public static void simpleAlert(String message, Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.logo)
                .show();
    }

    /**
     * Downloads the image off the main thread and shows it in the view once it has arrived.
     */
    public static void LoadImageFromUrl(Context ctx, final String url, final ImageView imageView) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    Log.i("ERROR", "image " + url + ": " + e.getMessage());
                }
            }
        });
    }

    public static String FormatDate(Date date) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
    }

    /**
     * How many columns of the given width in dp fit across the screen.
     */
    public static int calculateNoOfColumns(Context ctx, int columnWidthDp) {
        DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        return (int) (screenWidthDp / columnWidthDp + 0.5);
    }
}
