/*
 * Tests the screens a USER account reaches from the user home, against the local server. Each test
 * makes its classes, gallery rows or other users over REST, then logInEnrolledIn sets the user's
 * enrolledClasses, logs in and builds the home, and the test clicks a home action and follows the
 * screens it starts with open, openLoaded and tap. Lists are checked through the activities' own
 * fields, and saved results are read back from the server. Titles carry a nanoTime suffix, and the
 * checks use contains or exact ids, because the server keeps rows from earlier tests.
 */
package app.zoa;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;
import com.tmall.ultraviewpager.UltraViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The user's jobs, each started from the user home after logging in as a user who is not an admin.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest extends Backend {

    JSONObject user;
    MainActivity home;
    String userId;

    /**
     * Runs before each test and only makes the account, so a test can create its classes before
     * logging in.
     */
    @Before
    public void logInAsUser() throws Exception {
        user = createUser("Uma User", "USER");
        userId = user.getString("objectId");
    }

    /** Enrolls the user in the classes, as the server would have them after Enroll, then logs in. */
    void logInEnrolledIn(String... classIds) throws Exception {
        // Sets enrolledClasses before logging in, so the logged-in user already carries it; with
        // no ids the list is empty.
        call("PUT", "users/" + userId, new JSONObject().put("enrolledClasses", new JSONArray(classIds)));
        logIn(user);
        // Built after logIn, so the home starts with this user as the current user.
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Keeps the list's order and any duplicate titles.
     */
    static List<String> titles(List<ParseObject> classes) {
        List<String> titles = new ArrayList<>();
        for (ParseObject parseObject : classes) {
            titles.add(parseObject.getString(Configurations.CLASSES_TITLE));
        }
        return titles;
    }

    @Test
    public void upcomingListsAvailableClassesTheUserIsNotIn() throws Exception {
        String open = unique("Open"), mine = unique("Mine"), running = unique("Running");
        createClass(open, "SPORTS", "AVAILABLE");
        // This class holds the user in UserEnrolled, and logInEnrolledIn also lists it in the
        // user's enrolledClasses.
        String mineId = createClass(mine, "SPORTS", "AVAILABLE", userId);
        createClass(running, "SPORTS", "STARTED");
        logInEnrolledIn(mineId);

        home.findViewById(R.id.actionUpcoming).performClick();
        ClassesSingleListActivity upcoming = openLoaded(home, ClassesSingleListActivity.class);
        assertEquals("Upcoming Classes", ((TextView) upcoming.findViewById(R.id.tvTitle)).getText().toString());
        List<String> shown = titles(upcoming.AllClasses);
        assertTrue(shown.contains(open));
        assertFalse(shown.contains(mine));
        assertFalse(shown.contains(running));
        for (ParseObject parseObject : upcoming.AllClasses) {
            assertEquals("AVAILABLE", parseObject.getString(Configurations.CLASSES_STATUS));
        }
        // The open class's index in the loaded list is also its adapter position in the list view.
        int last = shown.indexOf(open);
        tap(upcoming.findViewById(R.id.mainRV), last);
        // The details screen must be started for the object at the tapped position.
        assertEquals(upcoming.AllClasses.get(last).getObjectId(), started(upcoming).getStringExtra("ClassObjectId"));
    }

    @Test
    public void categoryListsSplitEnrolledAvailableAndEnded() throws Exception {
        // The six SKILL classes cover AVAILABLE, STARTED and ENDED, each with and without the
        // user; indexes 1 to 3 are the user's.
        String[] titles = {unique("Free"), unique("Joined"), unique("Running"), unique("Done"), unique("Others"), unique("Gone")};
        createClass(titles[0], "SKILL", "AVAILABLE");
        String joined = createClass(titles[1], "SKILL", "AVAILABLE", userId);
        String running = createClass(titles[2], "SKILL", "STARTED", userId);
        String done = createClass(titles[3], "SKILL", "ENDED", userId);
        createClass(titles[4], "SKILL", "STARTED");
        createClass(titles[5], "SKILL", "ENDED");
        // A COMMON class the user is in, which must stay out of the skill lists and is looked for
        // later in the on-going list.
        String common = createClass(unique("Common"), "COMMON", "AVAILABLE", userId);
        logInEnrolledIn(joined, running, done, common);

        home.findViewById(R.id.actionSkill).performClick();
        ClassesListActivity skills = openLoaded(home, ClassesListActivity.class);
        assertEquals("Skill Development", ((TextView) skills.findViewById(R.id.tvTitle)).getText().toString());
        // Enrolled takes the user's AVAILABLE and STARTED classes, compared as a set so order
        // doesn't matter; Ended takes only the user's ENDED one.
        assertEquals(Set.of(titles[1], titles[2]), new HashSet<>(titles(skills.EnrolledClasses)));
        assertEquals(List.of(titles[3]), titles(skills.EndedClasses));
        assertTrue(titles(skills.AvailableClasses).contains(titles[0]));
        for (ParseObject parseObject : skills.AllClasses) {
            assertEquals("SKILL", parseObject.getString(Configurations.CLASSES_CATEGORY));
        }
        // Classes 4 and 5 aren't available and class 1 is already enrolled, so none may show as
        // available.
        for (String title : new String[]{titles[4], titles[5], titles[1]}) {
            assertFalse(titles(skills.AvailableClasses).contains(title));
        }
        RecyclerView ended = skills.findViewById(R.id.endedRV);
        // The user's only ended skill class is at position 0.
        tap(ended, 0);
        assertEquals("Ended", ((TextView) ended.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.enrolledText)).getText().toString());
        assertEquals(done, started(skills).getStringExtra("ClassObjectId"));

        // The same home starts the next list; open reads the next intent the home started.
        home.findViewById(R.id.actionSports).performClick();
        ClassesListActivity sports = openLoaded(home, ClassesListActivity.class);
        assertEquals("Sport Skills", ((TextView) sports.findViewById(R.id.tvTitle)).getText().toString());
        // The user is in no SPORTS class, so both of these lists must be empty.
        assertEquals(0, sports.EnrolledClasses.size() + sports.EndedClasses.size());

        home.findViewById(R.id.actionOnGoing).performClick();
        ClassesListActivity onGoing = openLoaded(home, ClassesListActivity.class);
        // Passes only if the user's COMMON class comes first in this screen's enrolled list.
        assertEquals(common, onGoing.EnrolledClasses.get(0).getObjectId());
    }

    @Test
    public void aListSaysWhenTheUserCannotBeFetched() throws Exception {
        // No classes are needed; expireSession returns only once the server refuses the token, so
        // the list's fetch of the user must fail.
        logInEnrolledIn();
        expireSession();
        home.findViewById(R.id.actionSkill).performClick();
        // openLoaded still waits for the loader to be GONE, so this passes only if the screen
        // hides it on failure too.
        openLoaded(home, ClassesListActivity.class);
        assertEquals("Invalid session token", alertMessage());
    }

    /**
     * Opens the on-going list, taps the available class with this title and returns its details
     * screen; a title missing from the list gives -1, and tap then times out.
     */
    ClassDetailsActivity openAvailableClass(String title) throws Exception {
        home.findViewById(R.id.actionOnGoing).performClick();
        ClassesListActivity onGoing = openLoaded(home, ClassesListActivity.class);
        tap(onGoing.findViewById(R.id.availableRV), titles(onGoing.AvailableClasses).indexOf(title));
        ClassDetailsActivity details = open(onGoing, ClassDetailsActivity.class);
        // The name is filled in once the class has loaded, so the checks after this see the loaded
        // class.
        waitFor(() -> title.equals(((TextView) details.findViewById(R.id.tvClassName)).getText().toString()));
        return details;
    }

    @Test
    public void classDetailsShowTheClass() throws Exception {
        String title = unique("Painting");
        createClass(title, "COMMON", "AVAILABLE");
        logInEnrolledIn();
        ClassDetailsActivity details = openAvailableClass(title);

        // The two arrays pair each field with the value createClass saved for it.
        int[] fields = {R.id.classDescriptionTV, R.id.tvClassTime, R.id.tvClassTeacher, R.id.tvNumDays, R.id.tvClassLocation};
        String[] values = {"About " + title, "10:00", "Teacher of " + title, "Mon", "Hall 1"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], ((TextView) details.findViewById(fields[i])).getText().toString());
        }
        // Formatted with the same Configurations.FormatDate from the object's updatedAt.
        assertEquals(Configurations.FormatDate(details.ClassObject.getUpdatedAt()), ((TextView) details.findViewById(R.id.tvDate)).getText().toString());
        ImageView cover = details.findViewById(R.id.imageView);
        // The cover is drawn only once its bitmap has been fetched and decoded.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable);
        waitFor(() -> details.findViewById(R.id.enrollBtn).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.adminActions).getVisibility());
    }

    @Test
    public void enrollsAndTellsTheAdmins() throws Exception {
        // Made first, so the admin has a device for the enrollment push to reach.
        JSONObject admin = createUser("Ada Admin", "ADMIN");
        String title = unique("Guitar");
        String classId = createClass(title, "COMMON", "AVAILABLE");
        logInEnrolledIn();
        ClassDetailsActivity details = openAvailableClass(title);
        waitFor(() -> details.findViewById(R.id.enrollBtn).getVisibility() == View.VISIBLE);
        String other = createUser("Oli Other", "USER").getString("objectId");
        // Another user is enrolled on the server after the details loaded, so enrolling must add
        // to the server's list, not write back the loaded copy; the set check below needs both
        // ids.
        call("PUT", "classes/" + Configurations.CLASSES_CLASS + "/" + classId, new JSONObject().put("UserEnrolled", new JSONArray().put(other)));
        details.findViewById(R.id.enrollBtn).performClick();

        waitFor(() -> details.findViewById(R.id.successfullyEnrolled).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, details.findViewById(R.id.enrollBtn).getVisibility());
        // Exact equality means one push with this text reached the admin's device.
        waitFor(() -> pushesTo(admin).equals("Uma User just enrolled into " + title + ".\n"));
        JSONArray enrolled = get(Configurations.CLASSES_CLASS, classId).getJSONArray("UserEnrolled");
        assertEquals(Set.of(other, userId), Set.of(enrolled.getString(0), enrolled.getString(1)));
        // The user had no classes before, so the first entry must be the one just joined.
        assertEquals(classId, call("GET", "users/" + userId, (JSONObject) null).getJSONArray("enrolledClasses").getString(0));
    }

    @Test
    public void enrollingInAClassThatIsGoneEnrollsNobody() throws Exception {
        String title = unique("Gone");
        String classId = createClass(title, "COMMON", "AVAILABLE");
        logInEnrolledIn();
        ClassDetailsActivity details = openAvailableClass(title);
        waitFor(() -> details.findViewById(R.id.enrollBtn).getVisibility() == View.VISIBLE);
        // Deleted after the details loaded, so enrolling must fail on the server.
        call("DELETE", "classes/" + Configurations.CLASSES_CLASS + "/" + classId, (JSONObject) null);
        details.findViewById(R.id.enrollBtn).performClick();

        waitFor(() -> "Object not found.".equals(alertMessage()));
        assertEquals(View.GONE, details.findViewById(R.id.successfullyEnrolled).getVisibility());
        // The user's enrolledClasses is still empty, so a failed enroll leaves the user record
        // unchanged.
        assertEquals(0, call("GET", "users/" + userId, (JSONObject) null).getJSONArray("enrolledClasses").length());
    }

    @Test
    public void galleryShowsTheVisibleImagesAndOpensTheViewer() throws Exception {
        // One visible and one hidden row, to check that the gallery filters by isHidden.
        String shown = call("POST", "classes/Gallery", new JSONObject().put("ImageFile", imageFile()).put("isHidden", false)).getString("objectId");
        String hidden = call("POST", "classes/Gallery", new JSONObject().put("ImageFile", imageFile()).put("isHidden", true)).getString("objectId");
        logInEnrolledIn();
        home.findViewById(R.id.actionGallery).performClick();
        GalleryActivity gallery = openLoaded(home, GalleryActivity.class);
        // galleryList is static; its size must equal every visible row on the server, earlier
        // tests' rows included.
        assertEquals(find("Gallery", new JSONObject().put("isHidden", false)).length(), GalleryActivity.galleryList.size());
        // Stays -1 if the visible row is missing, and tap then times out.
        int position = -1;
        for (int i = 0; i < GalleryActivity.galleryList.size(); i++) {
            String id = GalleryActivity.galleryList.get(i).getObjectId();
            assertFalse(id.equals(hidden));
            position = id.equals(shown) ? i : position;
        }
        RecyclerView grid = gallery.findViewById(R.id.galleryRV);
        tap(grid, position);
        // The holder is looked up again after tap, as scrolling can bind a different one.
        ImageView image = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.galleryImage);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // Tapping an image starts the viewer over the whole gallery list.
        AdPhotos viewer = open(gallery, AdPhotos.class);
        UltraViewPager pager = viewer.findViewById(R.id.ultra_viewpager);
        assertEquals(GalleryActivity.galleryList.size(), pager.getAdapter().getCount());
        // The pager opens at the image that was tapped.
        assertEquals(position, pager.getCurrentItem());
        assertNotNull(pager.getViewPager().getChildAt(0));
        // The dismiss button must finish the viewer.
        viewer.findViewById(R.id.adphDismissButt).performClick();
        assertTrue(viewer.isFinishing());
    }
}
