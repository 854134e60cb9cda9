/*
 * Drives the login screen against the local server: each test makes an account over REST with
 * Backend's helpers, types the credentials into the screen, taps login and checks which screen is
 * started next or what alert appears. logInAs keeps the built screen in the login field and waits
 * until it either finishes or shows an alert, then returns the next started intent, which is null
 * when no screen was started. The push test goes on to open the user home from that intent and
 * polls the installation class for this user's device.
 */
package app.zoa;

import android.content.Intent;
import android.widget.EditText;

import app.zoa.AdminModule.AdminMainActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends Backend {

    /**
     * The login screen built most recently; logInAs sets it and its wait condition reads it.
     */
    LoginActivity login;

    Intent logInAs(JSONObject user, String password) throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user.getString("username"));
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Either outcome ends the wait: a successful login finishes the screen, a failed one shows
        // an alert; waitFor fails after 30 seconds if neither happens.
        waitFor(() -> login.isFinishing() || alertMessage() != null);
        // Read from the application's shadow, so it returns null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void anAdminLandsOnTheAdminHome() throws Exception {
        Intent next = logInAs(createUser("Ada Admin", "ADMIN"), PASSWORD);
        assertEquals(AdminMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aUserLandsOnTheUserHomeWhichRegistersThisDeviceForPush() throws Exception {
        JSONObject user = createUser("Uma User", "USER");
        Intent next = logInAs(user, PASSWORD);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building the home from the login's intent runs its setup, which registers the device.
        Robolectric.buildActivity(MainActivity.class, next).setup();
        // createUser's own installation has no username and another token, so it never matches;
        // exactly one row means the home added one.
        JSONObject device = new JSONObject().put("userID", user.getString("objectId")).put("username", user.getString("username"))
                .put("deviceToken", FirebaseInstanceId.getInstance().getToken());
        waitFor(() -> find("_Installation", device).length() == 1);
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        // Null here means no screen was started after the failed login.
        assertNull(logInAs(createUser("Uma User", "USER"), "wrong"));
        assertTrue(alertMessage(), alertMessage().contains("Invalid username/password"));
    }

    @Test
    public void emptyFieldsAreRequired() throws Exception {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = login.findViewById(R.id.etUsername);
        EditText password = login.findViewById(R.id.etPassword);
        // With both fields empty the username is flagged; filling it in makes the password the
        // next field flagged.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Required", username.getError());
        username.setText("someone");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Required", password.getError());
        // Neither click started a screen, so validation stopped both attempts before any login.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
