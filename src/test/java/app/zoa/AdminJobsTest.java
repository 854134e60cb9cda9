/*
 * Drives each admin screen under Robolectric from a logged-in admin home, then checks the outcome
 * on the server through the Backend helpers. Rows are read with find and get, pushes delivered to
 * a user with pushesTo, and dialogs and toasts through the Robolectric shadows. A regular user is
 * created next to the admin so the push checks can compare what each of them received. Every
 * result that arrives in a background callback is read inside waitFor.
 */
package app.zoa;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.zoa.AdminModule.AddNewCourse;
import app.zoa.AdminModule.AdminMainActivity;
import app.zoa.AdminModule.ManageGalleryActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseUser;
import com.tmall.ultraviewpager.UltraViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The admin's jobs, each started from the admin home after logging in as an admin.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest extends Backend {

    JSONObject admin, user;
    AdminMainActivity home;

    /**
     * Runs before each test; setup() takes the home through create, start and resume, so its
     * onCreate work has begun by the time a test starts.
     */
    @Before
    public void logInAsAdmin() throws Exception {
        admin = createUser("Ada Admin", "ADMIN");
        user = createUser("Uma User", "USER");
        logIn(admin);
        home = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
    }

    @Test
    public void greetsTheAdminAndRegistersThisDeviceForPush() throws Exception {
        ImageView avatar = home.findViewById(R.id.userImage);
        // The avatar becomes a BitmapDrawable only once the background download posts it; the
        // welcome text shows the full name in upper case.
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals("Welcome back ADA ADMIN!", ((TextView) home.findViewById(R.id.TVWelcome)).getText().toString());

        // The expected installation carries the userID and username that registerForPush writes,
        // plus the Firebase token; a length of 1 means exactly one installation matches.
        JSONObject device = new JSONObject().put("userID", admin.getString("objectId")).put("username", admin.getString("username"))
                .put("deviceToken", FirebaseInstanceId.getInstance().getToken());
        waitFor(() -> find("_Installation", device).length() == 1);
    }

    /** Taps the push action and fills its sheet, whose title and message are each required. */
    static void sendPush(View action, String titleText, String messageText) throws Exception {
        // Keeping the previous dialog makes the wait pass only on a newly shown bottom sheet, not
        // on one left over from an earlier send.
        Dialog before = ShadowDialog.getLatestDialog();
        action.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText title = sheet.findViewById(R.id.etTitle), message = sheet.findViewById(R.id.etMsg);
        // Three taps: the first, with both fields empty, marks only the title; the second, with
        // the title set, marks the message; the third sends.
        sheet.findViewById(R.id.sendAction).performClick();
        assertEquals("Required", title.getError());
        title.setText(titleText);
        sheet.findViewById(R.id.sendAction).performClick();
        assertEquals("Required", message.getError());
        message.setText(messageText);
        sheet.findViewById(R.id.sendAction).performClick();
    }

    @Test
    public void pushesTitleAndMessageToEveryUserButAdmins() throws Exception {
        // More than a hundred extra users, so newest, created after them, gets the push only if
        // the send reaches every user and not just a first page or batch.
        JSONArray many = new JSONArray();
        for (int i = 0; i < 100; i++) {
            many.put(call("POST", "users", new JSONObject().put("username", unique("user")).put("password", PASSWORD).put("UserType", "USER")));
        }
        JSONObject newest = createUser("Nia New", "USER");
        sendPush(home.findViewById(R.id.actionPushToAll), "Update", "Room changed");
        waitFor(() -> pushesTo(user).equals("Update, Room changed\n") && pushesTo(newest).equals("Update, Room changed\n"));
        assertEquals("Sent Successfully", ShadowToast.getTextOfLatestToast());
        // Empty: admins get no push sent to all.
        assertEquals("", pushesTo(admin));

        // Reset so the count below covers only the second send, which, with the session expired,
        // must end in the server's error alert and no success toast.
        ShadowToast.reset();
        expireSession();
        sendPush(home.findViewById(R.id.actionPushToAll), "Update", "Again");
        waitFor(() -> "Invalid session token".equals(alertMessage()));
        assertEquals(0, ShadowToast.shownToastCount());
        for (int i = 0; i < many.length(); i++) {
            // The extra users are deleted so they do not swell the user lists of later tests.
            call("DELETE", "users/" + many.getJSONObject(i).getString("objectId"), (JSONObject) null);
        }
    }

    JSONArray galleryRowsSince(String iso) throws Exception {
        // A createdAt greater-than constraint with a typed Date, so only rows made after iso
        // match.
        return find("Gallery", new JSONObject().put("createdAt",
                new JSONObject().put("$gt", new JSONObject().put("__type", "Date").put("iso", iso))));
    }

    String now() throws Exception {
        // The time is the createdAt of a new Clock row, so it comes from the server's clock and
        // compares correctly with Gallery createdAt values even if the device clock differs.
        return call("POST", "classes/Clock", new JSONObject()).getString("createdAt");
    }

    /**
     * Positive in the choice dialog leads to uploading and negative to the manage screen, as the
     * tests below use it.
     */
    void chooseGalleryAction(int button) throws Exception {
        home.findViewById(R.id.actionAddGalaryPhotos).performClick();
        waitFor(() -> "Choose action...".equals(alertMessage()));
        click(latestAlert(), button);
    }

    @Test
    public void uploadsOneOrSeveralGalleryPhotos() throws Exception {
        // Counting from here, one photo and then two give the three rows checked below.
        String start = now();
        chooseGalleryAction(DialogInterface.BUTTON_POSITIVE);
        pick(home, "one");
        // A single pick and a multiple pick end in different messages.
        waitFor(() -> "Gallery Updated!".equals(alertMessage()));

        chooseGalleryAction(DialogInterface.BUTTON_POSITIVE);
        pick(home, "two", "three");
        waitFor(() -> "All Images Updated!".equals(alertMessage()));

        JSONArray rows = galleryRowsSince(start);
        assertEquals(3, rows.length());
        for (int i = 0; i < rows.length(); i++) {
            assertFalse(rows.getJSONObject(i).getBoolean("isHidden"));
            assertEquals("File", rows.getJSONObject(i).getJSONObject("ImageFile").getString("__type"));
        }
    }

    static boolean progressShowing() {
        // Every dialog shown so far is scanned, since earlier ones stay in the list; any
        // ProgressDialog still showing counts.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aGalleryUploadThatFailsClosesItsProgressAndSaysWhy() throws Exception {
        // With the session expired, the single and the multiple upload must each fail, alert the
        // reason and close their progress dialog.
        expireSession();
        chooseGalleryAction(DialogInterface.BUTTON_POSITIVE);
        pick(home, "one");
        waitFor(() -> "Invalid session token".equals(alertMessage()));
        assertFalse(progressShowing());

        chooseGalleryAction(DialogInterface.BUTTON_POSITIVE);
        pick(home, "two", "three");
        waitFor(() -> "Invalid session token".equals(alertMessage()));
        assertFalse(progressShowing());
    }

    ManageGalleryActivity manageGallery(JSONObject row) throws Exception {
        home.findViewById(R.id.actionManageSlider).performClick();
        // The grid holds every Gallery row, hidden ones included, as the count against an
        // unfiltered find shows.
        ManageGalleryActivity manage = openLoaded(home, ManageGalleryActivity.class);
        RecyclerView grid = manage.findViewById(R.id.galleryRV);
        assertEquals(find("Gallery", new JSONObject()).length(), grid.getAdapter().getItemCount());
        int position = 0;
        // The row is found by objectId in the static list; if it is absent the index runs past the
        // end and throws, failing the test.
        while (!ManageGalleryActivity.galleryList.get(position).getObjectId().equals(row.getString("objectId"))) {
            position++;
        }
        tap(grid, position);
        return manage;
    }

    void changeImage(int source) throws Exception {
        // Negative on the row's dialog offers the image sources; in the test below 0 is the camera
        // and 1 the device gallery.
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        ListView sources = latestAlert().getListView();
        sources.performItemClick(null, source, source);
    }

    String imageOf(JSONObject row) throws Exception {
        // A replaced image is stored under a new file name, so a changed name shows the row was
        // updated.
        return get("Gallery", row.getString("objectId")).getJSONObject("ImageFile").getString("name");
    }

    @Test
    public void managesGalleryImagesFromTheDeviceGalleryAndTheCamera() throws Exception {
        JSONObject row = call("POST", "classes/Gallery", new JSONObject().put("ImageFile", imageFile()).put("isHidden", false));
        String before = imageOf(row);

        ManageGalleryActivity manage = manageGallery(row);
        changeImage(1);
        pick(manage, "new");
        waitFor(() -> !imageOf(row).equals(before));

        String fromGallery = imageOf(row);
        manage = manageGallery(row);
        changeImage(0);
        // The camera result carries no data, so the image is read from image.jpg in external
        // storage: with the file deleted the toast reports failure, and with IMAGE written the
        // row's image changes.
        new File(Environment.getExternalStorageDirectory(), "image.jpg").delete();
        result(manage, null);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        manage = manageGallery(row);
        changeImage(0);
        Files.write(new File(Environment.getExternalStorageDirectory(), "image.jpg").toPath(), IMAGE);
        result(manage, null);
        waitFor(() -> !imageOf(row).equals(fromGallery));
    }

    @Test
    public void viewsAGalleryImageFullScreen() throws Exception {
        // The hidden row is created while the choice dialog is open, so the manage screen opened
        // by negative loads it as its last item.
        home.findViewById(R.id.actionAddGalaryPhotos).performClick();
        waitFor(() -> latestAlert() != null);
        JSONObject row = call("POST", "classes/Gallery", new JSONObject().put("ImageFile", imageFile()).put("isHidden", true));
        click(latestAlert(), DialogInterface.BUTTON_NEGATIVE);
        ManageGalleryActivity manage = openLoaded(home, ManageGalleryActivity.class);
        RecyclerView grid = manage.findViewById(R.id.galleryRV);
        int last = grid.getAdapter().getItemCount() - 1;
        assertEquals(row.getString("objectId"), ManageGalleryActivity.galleryList.get(last).getObjectId());
        tap(grid, last);
        // Positive on the row's dialog opens the full-screen viewer at the tapped index, with a
        // page for every row.
        click(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        AdPhotos viewer = open(manage, AdPhotos.class);
        UltraViewPager pager = viewer.findViewById(R.id.ultra_viewpager);
        assertEquals(last + 1, pager.getAdapter().getCount());
        assertEquals(last, pager.getCurrentItem());
        viewer.findViewById(R.id.adphDismissButt).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void addsAClassWithEveryFieldATypeAndACoverAndTellsEveryUser() throws Exception {
        home.findViewById(R.id.actionAddNewClass).performClick();
        AddNewCourse form = open(home, AddNewCourse.class);
        Button add = form.findViewById(R.id.btnAddClass);
        String title = unique("Pottery");
        // Each tap made before a field is filled must mark that very field, which checks that the
        // form tests the fields in this order; only the title is unique, the others get "x".
        for (int id : new int[]{R.id.etClassTitle, R.id.etTeacherName, R.id.etTimings, R.id.etDays, R.id.etAddress, R.id.etDescription}) {
            EditText field = form.findViewById(id);
            add.performClick();
            assertEquals("Required", field.getError());
            field.setText(id == R.id.etClassTitle ? title : "x");
        }
        add.performClick();
        // After the text fields, the type and then the cover image are required, each reported in
        // an alert.
        assertEquals("Kindly select the type first!", alertMessage());
        ((RadioButton) form.findViewById(R.id.typeSkills)).setChecked(true);
        add.performClick();
        assertEquals("Kindly cover image first!", alertMessage());
        form.findViewById(R.id.classCover).performClick();
        pick(form, "cover");
        add.performClick();

        // contains rather than equals, since the user may get other pushes; the text names the
        // user by full name.
        waitFor(() -> pushesTo(user).contains("Hi, Uma User, " + title + " was added.\n"));
        JSONObject saved = find(Configurations.CLASSES_CLASS, new JSONObject().put(Configurations.CLASSES_TITLE, title)).getJSONObject(0);
        // A new class starts as AVAILABLE, and the Skills radio button stores the category SKILL.
        assertEquals("AVAILABLE", saved.getString(Configurations.CLASSES_STATUS));
        assertEquals("SKILL", saved.getString(Configurations.CLASSES_CATEGORY));
        assertEquals("File", saved.getJSONObject(Configurations.CLASSES_IMAGE).getString("__type"));
        assertEquals("Saved successfully!", ShadowToast.getTextOfLatestToast());
    }

    /** Opens Manage Classes from the home, taps the class and answers the admin's choice. */
    <T extends android.app.Activity> T fromManageClasses(String classId, int button, Class<T> screen) throws Exception {
        home.findViewById(R.id.actionManageClasses).performClick();
        ClassesSingleListActivity list = openLoaded(home, ClassesSingleListActivity.class);
        int position = 0;
        while (!list.AllClasses.get(position).getObjectId().equals(classId)) {
            position++;
        }
        tap(list.findViewById(R.id.mainRV), position);
        // For the admin, the row's enrolledText reads MORE.
        assertEquals("MORE", ((TextView) ((RecyclerView) list.findViewById(R.id.mainRV))
                .findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.enrolledText)).getText().toString());
        // Negative opens the class details and positive the edit form.
        click(latestAlert(), button);
        return open(list, screen);
    }

    @Test
    public void managesEveryClass() throws Exception {
        // An ENDED class is created so the list is checked to hold every class whatever its
        // status.
        String id = createClass(unique("Yoga"), "COMMON", "ENDED");
        home.findViewById(R.id.actionManageClasses).performClick();
        ClassesSingleListActivity list = openLoaded(home, ClassesSingleListActivity.class);
        assertEquals(find(Configurations.CLASSES_CLASS, new JSONObject()).length(), list.AllClasses.size());

        fromManageClasses(id, DialogInterface.BUTTON_NEGATIVE, ClassDetailsActivity.class);
        AddNewCourse form = fromManageClasses(id, DialogInterface.BUTTON_POSITIVE, AddNewCourse.class);
        // The form opens in update mode, with the class id in its extras.
        assertEquals("UPDATE", form.getIntent().getStringExtra("Type"));
        assertEquals(id, form.getIntent().getStringExtra("ClassObjectId"));
    }

    JSONObject classById(String id) throws Exception {
        return get(Configurations.CLASSES_CLASS, id);
    }

    @Test
    public void editsAClassWithAndWithoutANewCover() throws Exception {
        String title = unique("Chess");
        String id = createClass(title, "SPORTS", "STARTED", user.getString("objectId"));
        String cover = classById(id).getJSONObject(Configurations.CLASSES_IMAGE).getString("name");

        AddNewCourse form = fromManageClasses(id, DialogInterface.BUTTON_POSITIVE, AddNewCourse.class);
        EditText titleField = form.findViewById(R.id.etClassTitle);
        // The form fills from the server in the background, so the title is awaited before it is
        // edited.
        waitFor(() -> titleField.getText().toString().equals(title));
        assertTrue(((RadioButton) form.findViewById(R.id.typeSports)).isChecked());
        assertEquals("Teacher of " + title, ((EditText) form.findViewById(R.id.etTeacherName)).getText().toString());
        titleField.setText(title + " II");
        form.findViewById(R.id.btnAddClass).performClick();
        waitFor(() -> classById(id).getString(Configurations.CLASSES_TITLE).equals(title + " II"));
        JSONObject saved = classById(id);
        // Saving without a new cover keeps the old file, the enrolled user and the STARTED status.
        assertEquals(cover, saved.getJSONObject(Configurations.CLASSES_IMAGE).getString("name"));
        assertEquals(user.getString("objectId"), saved.getJSONArray("UserEnrolled").getString(0));
        assertEquals("STARTED", saved.getString(Configurations.CLASSES_STATUS));

        AddNewCourse again = fromManageClasses(id, DialogInterface.BUTTON_POSITIVE, AddNewCourse.class);
        waitFor(() -> ((EditText) again.findViewById(R.id.etClassTitle)).getText().toString().equals(title + " II"));
        again.findViewById(R.id.classCover).performClick();
        pick(again, "cover");
        again.findViewById(R.id.btnAddClass).performClick();
        waitFor(() -> !classById(id).getJSONObject(Configurations.CLASSES_IMAGE).getString("name").equals(cover));
        // A new cover changes the file name, and the update still leaves exactly one enrolled
        // user.
        assertEquals(1, classById(id).getJSONArray("UserEnrolled").length());
    }

    ClassDetailsActivity viewClass(String title, String status) throws Exception {
        // The user is enrolled so the pushes sent from the details screen reach them.
        String id = createClass(title, "COMMON", status, user.getString("objectId"));
        ClassDetailsActivity details = fromManageClasses(id, DialogInterface.BUTTON_NEGATIVE, ClassDetailsActivity.class);
        waitFor(() -> details.findViewById(R.id.adminActions).getVisibility() == View.VISIBLE
                && title.equals(((TextView) details.findViewById(R.id.tvClassName)).getText().toString()));
        return details;
    }

    @Test
    public void startsAndEndsAClassAndTellsItsUsers() throws Exception {
        String title = unique("Drums");
        ClassDetailsActivity details = viewClass(title, "AVAILABLE");
        String id = details.ClassObject.getObjectId();
        // An AVAILABLE class shows only Start; Start makes it STARTED and swaps in End, and End
        // makes it ENDED and hides End.
        assertEquals(View.GONE, details.findViewById(R.id.endBtn).getVisibility());
        details.findViewById(R.id.startBtn).performClick();
        waitFor(() -> details.findViewById(R.id.endBtn).getVisibility() == View.VISIBLE);
        assertEquals("STARTED", classById(id).getString(Configurations.CLASSES_STATUS));
        assertEquals(View.GONE, details.findViewById(R.id.startBtn).getVisibility());

        details.findViewById(R.id.endBtn).performClick();
        waitFor(() -> details.findViewById(R.id.endBtn).getVisibility() == View.GONE);
        assertEquals("ENDED", classById(id).getString(Configurations.CLASSES_STATUS));
        // equals, so the user received exactly these two pushes, in this order.
        waitFor(() -> pushesTo(user).equals(title + " is started.\n" + title + " is marked as ended.\n"));
    }

    @Test
    public void pushesTitleAndMessageToTheClassUsers() throws Exception {
        ClassDetailsActivity details = viewClass(unique("Choir"), "STARTED");
        // The class push reaches its enrolled user and not the admin.
        sendPush(details.findViewById(R.id.sendPush), "Hall", "moved to room 2");
        waitFor(() -> pushesTo(user).equals("Hall, moved to room 2\n"));
        assertEquals("", pushesTo(admin));
    }

    @Test
    public void settingsShowTheAdminAndLogOut() throws Exception {
        // The avatar area opens Settings; Log out must clear the current user and start
        // LoginActivity.
        home.findViewById(R.id.imageContainer).performClick();
        Settings settings = open(home, Settings.class);
        ImageView avatar = settings.findViewById(R.id.userImage);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals("Ada Admin", ((TextView) settings.findViewById(R.id.tvName)).getText().toString());
        settings.findViewById(R.id.btnLogout).performClick();
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), started(settings).getComponent().getClassName());
    }
}
