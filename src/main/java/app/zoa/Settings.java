/*
 * Fetches the current user again from the server so the name and avatar shown are the stored ones,
 * and logs out on demand. Log out clears the Parse session before starting LoginActivity, which
 * then finds no current user and shows its form.
 */
package app.zoa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * The current user's name and avatar, and Log out back to the login screen.
 */
public class Settings extends AppCompatActivity {

    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    ((TextView) findViewById(R.id.tvName)).setText(object.getString(Configurations.USER_FULLNAME));
                    // The avatar comes from the user's AVATAR file and loads in the background
                    // after the fetch has returned.
                    Configurations.LoadImageFromUrl(ctx, object.getParseFile("AVATAR").getUrl(), (ImageView) findViewById(R.id.userImage));
                } else {
                    Configurations.simpleAlert(e.getLocalizedMessage(), ctx);
                }
            }
        });

        findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ParseUser.logOut();
                Intent intent = new Intent(ctx, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK drops every screen in the task, the home included, so
                // Back cannot return to a screen of the logged-out user.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
