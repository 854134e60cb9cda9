/*
 * Shows one class record, fetched by the id in the "ClassObjectId" extra. Depending on the current
 * user, it lets them enroll or, for admins, start, end or message the class. onCreate starts two
 * independent background fetches. The user fetch decides the admin controls and whether the enroll
 * button appears. The class fetch fills the text views and picks, from its status, which of start
 * and end is visible. Both depend on the ClassObject field, which begins as a bare pointer and is
 * replaced by the fetched object. Enrolling saves the class, then the user, then pushes a notice
 * to every admin.
 */
package app.zoa;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import static app.zoa.Configurations.CLASSES_ADDRESS;
import static app.zoa.Configurations.CLASSES_CLASS;
import static app.zoa.Configurations.CLASSES_DAYS;
import static app.zoa.Configurations.CLASSES_DESCRIPTION;
import static app.zoa.Configurations.CLASSES_IMAGE;
import static app.zoa.Configurations.CLASSES_STATUS;
import static app.zoa.Configurations.CLASSES_TEACHER;
import static app.zoa.Configurations.CLASSES_TIMINGS;
import static app.zoa.Configurations.CLASSES_TITLE;
import static app.zoa.Configurations.USER_CLASS_NAME;
import static app.zoa.Configurations.USER_FULLNAME;
import static app.zoa.Configurations.USER_TYPE;

public class ClassDetailsActivity extends AppCompatActivity {
    Context ctx = this;
    /**
     * Ids of classes the current user is enrolled in, read from the user's "enrolledClasses" list
     * when the user fetch succeeds; the enroll handler appends to it, and the enroll button is
     * only made visible when this list is non-null.
     */
    List<String> myClasses;
    /**
     * Holds the class being shown and is read and saved by every button handler; it starts as an
     * id-only pointer and is swapped for the fetched object once the class fetch succeeds.
     */
    ParseObject ClassObject;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_details);
        ImageView imageView = findViewById(R.id.imageView);
        Intent intent = getIntent();
        final Button enrollBtn = findViewById(R.id.enrollBtn);
        // Hidden until the user fetch shows this class id is missing from the user's enrolled
        // list; it stays hidden if the user has no such list or the fetch fails.
        enrollBtn.setVisibility(View.GONE);
        TextView tvClassName = findViewById(R.id.tvClassName);
        TextView classDescriptionTV = findViewById(R.id.classDescriptionTV);
        TextView tvDate = findViewById(R.id.tvDate);
        TextView tvClassTime = findViewById(R.id.tvClassTime);
        TextView tvClassTeacher = findViewById(R.id.tvClassTeacher);
        TextView tvNumDays = findViewById(R.id.tvNumDays);
        TextView tvClassLocation = findViewById(R.id.tvClassLocation);

        findViewById(R.id.backAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Without the id extra nothing is fetched or wired, so only the layout and the back action
        // work.
        if (intent.hasExtra("ClassObjectId")){
            final ParseUser user = ParseUser.getCurrentUser();
            // Fetches the current user from the server so the type and the enrolled list reflect
            // stored data rather than the cached session copy.
            user.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null){
                        if (object.getString(USER_TYPE) != null){
                            // Admin controls are wired only when USER_TYPE is exactly "ADMIN"; the
                            // null check comes first because equals is called on the stored value.
                            if (object.getString(USER_TYPE).equals("ADMIN")){
                                findViewById(R.id.adminActions).setVisibility(View.VISIBLE);
                                findViewById(R.id.sendPush).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Configurations.AnimateView(ctx,v,4);
                                        // The sheet opens 1000 ms after the tap, once AnimateView
                                        // has been started on the tapped button.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                final BottomSheetDialog dialog = new BottomSheetDialog(ctx,R.style.AppBottomSheetDialogTheme);
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.dialog_two_inputs);
                                                Button sendBtn = dialog.findViewById(R.id.sendAction);
                                                final EditText etTitle = dialog.findViewById(R.id.etTitle);
                                                final EditText etMsg = dialog.findViewById(R.id.etMsg);
                                                dialog.setCancelable(true);
                                                sendBtn.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Both fields are required; the first empty one gets
                                                        // an error and nothing is sent.
                                                        if (etTitle.getText().toString().isEmpty()){
                                                            etTitle.setError("Required");
                                                            return;
                                                        }
                                                        if (etMsg.getText().toString().isEmpty()){
                                                            etMsg.setError("Required");
                                                            return;
                                                        }

                                                        //Loop through all the enrolled users and send push notifications to them
                                                        List<String> usersEnrolled = ClassObject.getList("UserEnrolled");

                                                        // With no "UserEnrolled" field the sheet stays open
                                                        // and nothing is sent; an empty list closes it and
                                                        // shows the toast without sending anything.
                                                        if (usersEnrolled != null) {
                                                            for (String userId : usersEnrolled){
                                                                // Each stored id becomes an unfetched user pointer,
                                                                // which is enough to address that user's push. Title
                                                                // and body are joined with a comma, e.g. "Update"
                                                                // and "Room moved" send "Update, Room moved".
                                                                ParseUser enrolledUser = (ParseUser) ParseUser.createWithoutData(USER_CLASS_NAME,userId);
                                                                Configurations.sendPushNotification(etTitle.getText().toString() + ", " + etMsg.getText().toString(),enrolledUser, ctx);
                                                            }
                                                            dialog.dismiss();
                                                            Configurations.ShowToast(ctx, "Sent Successfully");
                                                        }
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        },1000);
                                    }
                                });
                                // One progress dialog serves both the end and start buttons; each
                                // shows it before saving and dismisses it on every outcome.
                                final ProgressDialog pd = new ProgressDialog(ctx);
                                pd.setTitle("Processing");
                                pd.setMessage("Please wait while we do changes...");
                                findViewById(R.id.endBtn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pd.show();
                                        // The status is set locally and then saved; on success
                                        // each enrolled user gets "<title> is marked as ended.",
                                        // and on failure the server's message is shown in an
                                        // alert.
                                        ClassObject.put(CLASSES_STATUS,"ENDED");
                                        ClassObject.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null){
                                                    pd.setMessage("Informing all the enrolled users...");
                                                    //Loop through all the enrolled users and send push notifications to them
                                                    List<String> usersEnrolled = ClassObject.getList("UserEnrolled");
                                                    if (usersEnrolled != null) {
                                                        for (String userId : usersEnrolled){
                                                            ParseUser enrolledUser = (ParseUser) ParseUser.createWithoutData(USER_CLASS_NAME,userId);
                                                            Configurations.sendPushNotification(ClassObject.getString(CLASSES_TITLE) + " is marked as ended.",enrolledUser, ctx);
                                                        }
                                                        // The end button is hidden only when an enrolled
                                                        // list exists; without one the dialog closes and the
                                                        // button stays.
                                                        findViewById(R.id.endBtn).setVisibility(View.GONE);
                                                        pd.dismiss();
                                                    }
                                                    else
                                                        pd.dismiss();
                                                }
                                                else {
                                                    pd.dismiss();
                                                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                                }
                                            }
                                        });
                                    }
                                });
                                findViewById(R.id.startBtn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        pd.show();
                                        // Starting follows the same steps with "STARTED" and
                                        // "<title> is started.", then swaps the visible button
                                        // from start to end so the class can later be ended.
                                        ClassObject.put(CLASSES_STATUS,"STARTED");
                                        ClassObject.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e == null){
                                                    pd.setMessage("Informing all the enrolled users...");
                                                    //Loop through all the enrolled users and send push notifications to them
                                                    List<String> usersEnrolled = ClassObject.getList("UserEnrolled");
                                                    if (usersEnrolled != null) {
                                                        for (String userId : usersEnrolled){
                                                            ParseUser enrolledUser = (ParseUser) ParseUser.createWithoutData(USER_CLASS_NAME,userId);
                                                            Configurations.sendPushNotification(ClassObject.getString(CLASSES_TITLE) + " is started.",enrolledUser, ctx);
                                                        }
                                                        findViewById(R.id.endBtn).setVisibility(View.VISIBLE);
                                                        findViewById(R.id.startBtn).setVisibility(View.GONE);
                                                        pd.dismiss();
                                                    }
                                                    else
                                                        pd.dismiss();
                                                }
                                                else {
                                                    pd.dismiss();
                                                    Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        // Runs for every successfully fetched user, admin or not.
                        myClasses = object.getList("enrolledClasses");

                        if (myClasses != null){
                            // The button appears only when the list exists and lacks this class
                            // id, e.g. ids [a, b] with class id c shows it, while class id b hides
                            // it.
                            if (myClasses.contains(intent.getExtras().getString("ClassObjectId"))){
                                enrollBtn.setVisibility(View.GONE);
                            }
                            else enrollBtn.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            enrollBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh progress dialog for each tap; it is dismissed before either failure
                    // alert and before the user-save result is handled.
                    final ProgressDialog pd = new ProgressDialog(ctx);
                    pd.setMessage("Enrolling...");
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.show();

                    // added on the server, so an enrolment saved meanwhile by another user stays
                    ClassObject.addUnique("UserEnrolled",ParseUser.getCurrentUser().getObjectId());
                    ClassObject.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // If the class save fails the user record is left untouched, so the
                            // user is not listed in a class that did not record them.
                            if (e != null) {
                                pd.dismiss();
                                Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                return;
                            }

                            // The user's list is updated only after the class save succeeds and is
                            // written back whole with put; this depends on myClasses being loaded,
                            // which is also what made the button visible.
                            myClasses.add(intent.getExtras().getString("ClassObjectId"));
                            user.put("enrolledClasses",myClasses);

                            user.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    pd.dismiss();

                                    final ScrollView scrollView = findViewById(R.id.scrollView);
                                    // Posting the scroll to the view's queue lets it run after
                                    // pending layout, so fullScroll reaches the real bottom.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                        }
                                    });
                                    if (e == null){
                                        // Admins are found by querying users whose "UserType" is
                                        // "ADMIN", and each gets a push naming the current user
                                        // and the class title; a query failure is ignored and does
                                        // not undo the enrolment.
                                        ParseQuery<ParseUser> adminQuery = ParseUser.getQuery();
                                        adminQuery.whereEqualTo("UserType","ADMIN");
                                        adminQuery.findInBackground(new FindCallback<ParseUser>() {
                                            @Override
                                            public void done(List<ParseUser> objects, ParseException e) {
                                                if (e == null){
                                                    for (ParseUser admin : objects){
                                                        Configurations.sendPushNotification(ParseUser.getCurrentUser().getString(USER_FULLNAME) + " just enrolled into " + ClassObject.getString(CLASSES_TITLE) + ".",admin, ctx);
                                                    }

                                                }
                                            }
                                        });

                                        // On success the enroll button is hidden, the success view
                                        // is shown and animated, and the screen is left 3000 ms
                                        // later through onBackPressed.
                                        enrollBtn.setVisibility(View.GONE);
                                        Handler mHandler = new Handler();
                                        findViewById(R.id.successfullyEnrolled).setVisibility(View.VISIBLE);
                                        Configurations.AnimateView(ctx,findViewById(R.id.successfullyEnrolled),2);
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                onBackPressed();
                                            }
                                        },3000);
                                    }
                                    else {
                                        Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                                    }
                                }
                            });
                        }
                    });
                }
            });

            // Assigned synchronously here, before onCreate returns, so it is already set when the
            // user-fetch callback wires handlers that read it.
            ClassObject = ParseObject.createWithoutData(CLASSES_CLASS,intent.getExtras().getString("ClassObjectId"));
            // fetchIfNeeded goes to the server only when the object has no data, which is always
            // the case for this freshly created pointer.
            ClassObject.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null){
                        ClassObject = object;
                        // The status picks which of start and end is visible: AVAILABLE offers
                        // start, STARTED offers end, ENDED offers neither, and any other value
                        // leaves both as the layout set them.
                        switch(ClassObject.getString(CLASSES_STATUS)) {
                            case "AVAILABLE" : {
                                findViewById(R.id.startBtn).setVisibility(View.VISIBLE);
                                findViewById(R.id.endBtn).setVisibility(View.GONE);
                            }break;
                            case "STARTED" : {
                                findViewById(R.id.endBtn).setVisibility(View.VISIBLE);
                                findViewById(R.id.startBtn).setVisibility(View.GONE);
                            }break;
                            case "ENDED" : {
                                findViewById(R.id.endBtn).setVisibility(View.GONE);
                                findViewById(R.id.startBtn).setVisibility(View.GONE);
                            }break;
                        }
                        Configurations.LoadImageFromUrl(ctx,
                                object.getParseFile(CLASSES_IMAGE).getUrl(),imageView);
                        tvClassName.setText(object.getString(CLASSES_TITLE));
                        classDescriptionTV.setText(object.getString(CLASSES_DESCRIPTION));
                        tvClassTime.setText(object.getString(CLASSES_TIMINGS));
                        tvClassTeacher.setText(object.getString(CLASSES_TEACHER));
                        tvNumDays.setText(object.getString(CLASSES_DAYS));
                        tvClassLocation.setText(object.getString(CLASSES_ADDRESS));
                        // The date shown is the record's last update time as formatted by
                        // FormatDate, not a scheduled class date.
                        tvDate.setText(Configurations.FormatDate(object.getUpdatedAt()));
                    }
                    else {
                        Configurations.simpleAlert(e.getLocalizedMessage(),ctx);
                    }
                }
            });
        }
    }
}
