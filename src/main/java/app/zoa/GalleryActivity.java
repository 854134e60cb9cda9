/*
 * Loads the Gallery rows whose isHidden is false into a static list and shows them in a grid whose
 * column count follows the screen width. The adapter is built on that same list object, so the
 * query callback refills it in place and then only has to notify the adapter. A tap hands the
 * tapped position and the source name "Gallery" to AdPhotos.
 */
package app.zoa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The users' gallery: every Gallery row that is not hidden, in a grid. A tap opens the photo
 * viewer on that image.
 */
public class GalleryActivity extends AppCompatActivity {

    Context ctx = this;
    /**
     * Shared with the adapter and with AdPhotos, which pages through it.
     */
    public static List<ParseObject> galleryList = new ArrayList<>();
    RecyclerView galleryRV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        GalleryAdapter adapter = new GalleryAdapter(R.layout.item_gallery, galleryList, ctx, new GalleryAdapter.ClickListener() {
            @Override
            public void onPositionClicked(int position, View view) {
                Intent intent = new Intent(ctx, AdPhotos.class);
                intent.putExtra("index", position);
                intent.putExtra("What", "Gallery");
                startActivity(intent);
            }

            @Override
            public void onLongClicked(int position) {
            }
        });

        galleryRV = findViewById(R.id.galleryRV);
        // Columns of 200dp, rounded to the nearest whole number: a screen 360dp wide gives 360 /
        // 200 + 0.5 = 2.3, so 2 columns.
        galleryRV.setLayoutManager(new GridLayoutManager(ctx, Configurations.calculateNoOfColumns(ctx, 200)));
        galleryRV.setAdapter(adapter);

        ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery("Gallery");
        parseQuery.whereEqualTo("isHidden", false);
        parseQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Cleared on success and on error alike, so a failed load shows an empty grid
                // rather than rows left in the static list from an earlier visit.
                galleryList.clear();
                // The loader is hidden whichever way the query ends.
                findViewById(R.id.loader).setVisibility(View.GONE);
                if (e == null) {
                    galleryList.addAll(list);
                } else {
                    Configurations.simpleAlert(e.getLocalizedMessage(), ctx);
                }
                galleryRV.getAdapter().notifyDataSetChanged();
            }
        });
    }
}
