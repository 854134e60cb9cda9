/*
 * Sends the user to a home screen chosen by UserType. A session already stored on the device skips
 * the form entirely; otherwise both fields must be filled before Parse logs in. On failure the
 * server's message is shown in an alert and the form stays.
 */
package app.zoa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.zoa.AdminModule.AdminMainActivity;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * The launcher: logs in, then opens the admin home for an admin and the user home for anyone else.
 */
public class LoginActivity extends AppCompatActivity {

    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ParseUser.getCurrentUser() != null) {
            openHome(ParseUser.getCurrentUser());
            // Returning before setContentView means the login layout is never inflated for a
            // stored session.
            return;
        }

        setContentView(R.layout.activity_login);
        final EditText etUsername = findViewById(R.id.etUsername);
        final EditText etPassword = findViewById(R.id.etPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked in order, so each tap marks only the first empty field.
                if (etUsername.getText().toString().isEmpty()) {
                    etUsername.setError("Required");
                } else if (etPassword.getText().toString().isEmpty()) {
                    etPassword.setError("Required");
                } else {
                    ParseUser.logInInBackground(etUsername.getText().toString(), etPassword.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            if (e == null) {
                                openHome(user);
                            } else {
                                Configurations.simpleAlert(e.getLocalizedMessage(), ctx);
                            }
                        }
                    });
                }
            }
        });
    }

    void openHome(ParseUser user) {
        // Comparing from the literal copes with a missing UserType: null is not "ADMIN", so that
        // account opens the user home.
        boolean isAdmin = "ADMIN".equals(user.getString(Configurations.USER_TYPE));
        startActivity(new Intent(ctx, isAdmin ? AdminMainActivity.class : MainActivity.class));
        // Finishing takes the login screen off the back stack, so Back from either home does not
        // return here.
        finish();
    }
}
