/*
 * Registers the logged-in user's device for push, then wires each home tile to open its list
 * screen with a ClassCategory extra. The three categories go to the grouped class list, Upcoming
 * goes to the single list, and the gallery tile passes no category.
 */
package app.zoa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.parse.ParseUser;

/**
 * The user home: the three class categories, the upcoming classes and the gallery.
 */
public class MainActivity extends AppCompatActivity {

    Context ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registration needs the user's objectId, which registerForPush writes into the
        // installation.
        if (ParseUser.getCurrentUser().getObjectId() != null) {
            Configurations.registerForPush();
        }

        openOnClick(R.id.actionOnGoing, ClassesListActivity.class, "COMMON");
        openOnClick(R.id.actionSkill, ClassesListActivity.class, "SKILL");
        openOnClick(R.id.actionSports, ClassesListActivity.class, "SPORTS");
        openOnClick(R.id.actionUpcoming, ClassesSingleListActivity.class, "UPCOMING");
        openOnClick(R.id.actionGallery, GalleryActivity.class, null);
    }

    /**
     * A tap on the tile opens the screen, with the category it lists.
     */
    void openOnClick(int tileId, final Class<?> screen, final String classCategory) {
        findViewById(tileId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ctx, screen);
                // A null category is still put as an extra; GalleryActivity never reads it.
                intent.putExtra("ClassCategory", classCategory);
                startActivity(intent);
            }
        });
    }
}
