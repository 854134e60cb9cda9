/*
 * Shows a horizontally swiped, portrait-locked pager of photos with a dot indicator and a dismiss
 * button. onCreate reads two extras. "What" chooses which other screen's static gallery list is
 * assigned, by reference, to this class's own static galleryList. "index" gives the page to open
 * on. Only after that assignment is the pager built by initializePagerView. The dismiss button
 * finishes the activity, and onDestroy re-tints it.
 */
package app.zoa;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.zoa.AdminModule.ManageGalleryActivity;

import com.parse.ParseObject;
import com.tmall.ultraviewpager.UltraViewPager;

import java.util.ArrayList;
import java.util.List;

public class AdPhotos extends AppCompatActivity {
    Context ctx = this;
    ImageView dismissButt;
    TextView adTitletxt;
    /**
     * Public and static, so it keeps whatever list was last assigned across instances; a "What"
     * value other than "Slider" or "Gallery" leaves the previous list in place.
     */
    public static List<ParseObject> galleryList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_photos);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        adTitletxt = findViewById(R.id.aphAdTitletxt);
        dismissButt = findViewById(R.id.adphDismissButt);
        Configurations.getTintedBackground(dismissButt,ctx,R.color.colorWhite);
        Bundle extras = getIntent().getExtras();
        int position = extras.getInt("index");
        switch (extras.getString("What")) {
            case "Slider" : {
                galleryList = ManageGalleryActivity.galleryList;
            }break;
            case "Gallery" : {
                galleryList = GalleryActivity.galleryList;
            }break;
        }
        initializePagerView(position);
        dismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    void initializePagerView(int pos){
        UltraViewPager ultraViewPager = findViewById(R.id.ultra_viewpager);
        ultraViewPager.setScrollMode(UltraViewPager.ScrollMode.HORIZONTAL);
        ultraViewPager.setAdapter(new UltraPagerAdapter(false,ctx));
        ultraViewPager.initIndicator();
        // The current item is set only after the adapter is attached, so the pager has pages to
        // move to; pos comes from the "index" extra.
        ultraViewPager.setCurrentItem(pos);
        ultraViewPager.getIndicator()
                .setOrientation(UltraViewPager.Orientation.HORIZONTAL)
                .setFocusColor(Color.WHITE)
                .setNormalColor(Color.GRAY)
                .setRadius((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()))
                .setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM)
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Configurations.getTintedBackground(dismissButt,ctx,android.R.color.black);
        Log.i("<><><><>","ON DESTROY");
    }
}
