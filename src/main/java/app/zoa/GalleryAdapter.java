/*
 * Binds each Gallery ParseObject to an inflated item by downloading its ImageFile into the item's
 * image view. Taps and long presses on a row go to a ClickListener with that row's adapter
 * position. The list is kept by reference, not copied, so its owner changes it and then calls
 * notifyDataSetChanged.
 */
package app.zoa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.parse.ParseObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Shows the image of each Gallery row in the given item layout.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    private int layout;
    private List<ParseObject> listdata;
    Context ctx;
    private final ClickListener listener;



    public GalleryAdapter(int layout, List<ParseObject> listdata, Context ctx, ClickListener listener) {

        this.layout = layout;
        this.listdata = listdata;
        this.ctx = ctx;
        this.listener = listener;

    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View listItem= layoutInflater.inflate(layout, parent, false);
        return new ViewHolder(listItem, listener);
    }



    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        ParseObject parseObject = listdata.get(position);

        // A new download starts each time a holder is bound, including when a row scrolled away
        // comes back; the bitmap is set later, on the main thread.
        Configurations.LoadImageFromUrl(ctx, parseObject.getParseFile(Configurations.HOME_SLIDER_IMAGE).getUrl(), holder.galleryImage);

    }



    @Override
    public int getItemCount() {
        return listdata.size();
    }



    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * The holder alone does not keep the listener alive; the adapter's final listener field
         * holds the strong reference for as long as the adapter lives.
         */
        private WeakReference<ClickListener> listenerRef;
        ImageView galleryImage;



        private ViewHolder(View itemView, ClickListener listener) {
            super(itemView);

            listenerRef =  new WeakReference<>(listener);

            galleryImage = itemView.findViewById(R.id.galleryImage);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }



        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed or a layout is pending, and that value is passed on unchanged.
            listenerRef.get().onPositionClicked(getAdapterPosition(), v);
        }



        @Override
        public boolean onLongClick(View v) {
            listenerRef.get().onLongClicked(getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    }

    /**
     * position is the index in the list backing the adapter.
     */
    public interface ClickListener {
        void onPositionClicked(int position, View view);
        void onLongClicked(int position);
    }
}
