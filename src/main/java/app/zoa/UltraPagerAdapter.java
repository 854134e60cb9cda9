package app.zoa;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page for each image of AdPhotos.galleryList, the list that the photo viewer shows.
 */
public class UltraPagerAdapter extends PagerAdapter {

    private Context ctx;

    /**
     * isMultiScr asks for several pages on screen at once; the viewer shows one page at a time.
     */
    public UltraPagerAdapter(boolean isMultiScr, Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return AdPhotos.galleryList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(ctx);
        Configurations.LoadImageFromUrl(ctx, AdPhotos.galleryList.get(position).getParseFile(Configurations.HOME_SLIDER_IMAGE).getUrl(), imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
