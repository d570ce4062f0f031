/*
 * Feeds a RecyclerView with up to MAX_IMAGE image tiles built from FileItem entries. In editable
 * mode, each tile shows a remove button. While fewer than MAX_IMAGE items exist, an extra trailing
 * tile shows a camera icon for adding more. Each tile's position travels as a string in the view
 * tags, which onBindViewHolder sets and VHChild.onClick parses back. Taps go to the listener,
 * either as a request for more images with the number of free slots, or as the index of the tapped
 * image. getImagesArray gives the current item paths as a JSONArray, in display order.
 */
package co.in.midarix.tps.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.Utils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SelfStudyAddImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tile cap: once reached, getItemCount stops adding the add tile, and onAddImageClick is told
     * how many slots are left under it.
     */
    public static final int MAX_IMAGE = 5;

    private List<FileItem> mItems = new ArrayList<>();
    private boolean mIsEditable = false;
    private OnAdapterInteractionListener mListener;
    private int mImageSize;

    public SelfStudyAddImageAdapter(boolean isEditable, OnAdapterInteractionListener listener, int imageSize) {
        this.mIsEditable = isEditable;
        this.mListener = listener;
        mImageSize = imageSize;
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in the
     * adapter.
     */
    public List<FileItem> getItems() {
        return mItems;
    }

    /**
     * Clears without notifying, so the caller must refresh the RecyclerView afterwards.
     */
    public void clearItems() {
        this.mItems.clear();
    }

    /**
     * Adopts the given list by reference, so later edits to that list change what the adapter
     * shows.
     */
    public void setItems(List<FileItem> items) {
        this.mItems = items;
        notifyDataSetChanged();
    }

    public void addItems(List<String> items) {

        for (String item : items) {
            // Each string is wrapped in a new FileItem built from null, the string and "images".
            this.mItems.add(new FileItem(null, item, "images"));
        }

        notifyDataSetChanged();
    }

    public void addFileItems(List<FileItem> items) {
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    public JSONArray getImagesArray() {

        JSONArray jsonArray = new JSONArray();

        for (FileItem item : mItems) {
            jsonArray.put(item.getPath());
        }

        return jsonArray;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_daily_diary_image, parent, false);
        return new VHChild(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof VHChild) {
            final VHChild viewHolder = (VHChild) holder;
            // Stored as a string because VHChild.onClick reads it back with Utils.parseInt.
            String positionString = String.valueOf(position);
            viewHolder.itemView.setTag(positionString);

            // A position at or past the list size can only be the add tile, which exists only in
            // editable mode.
            if (position < mItems.size()) {
                final FileItem item = mItems.get(position);

                if (mIsEditable) {
                    viewHolder.removeBtn.setTag(positionString);
                    viewHolder.removeBtn.setVisibility(View.VISIBLE);
                    viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                // The URL is requested for the image size passed to the constructor.
                final String url = item.getUrl(mImageSize);


                // The retry listener is set again on every bind, so a recycled holder retries the
                // item it currently shows.
                viewHolder.retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.loadImage(viewHolder.imageView, viewHolder.progressBar, item.localFilePath, url, viewHolder.retryView);
                    }
                });
                Utils.loadImage(viewHolder.imageView, viewHolder.progressBar, item.localFilePath, url, viewHolder.retryView);
            } else {
                if (mIsEditable) {
                    viewHolder.removeBtn.setVisibility(View.INVISIBLE);
                    viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Clearing cancels any load still pending for this recycled view, so an old
                    // image cannot arrive over the camera icon.
                    Glide.clear(viewHolder.imageView);
                    viewHolder.imageView.setImageResource(R.drawable.img_add_camera);
                    viewHolder.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // With editing on and 3 items, this gives 4 tiles and the last one is the add tile; with 5
        // items it gives 5; read-only mode always gives the list size.
        if (mIsEditable && mItems.size() < MAX_IMAGE) {
            return mItems.size() + 1;
        }

        return mItems.size();
    }

    class VHChild extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView imageView;
        final View removeBtn;
        final ProgressBar progressBar;
        final View retryView;


        public VHChild(@NonNull View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);

            imageView = itemView.findViewById(R.id.imageView);
            removeBtn = itemView.findViewById(R.id.btn_remove);
            progressBar = itemView.findViewById(R.id.progress_bar);
            retryView = itemView.findViewById(R.id.retryView);

            if (mIsEditable) {
                removeBtn.setOnClickListener(this);
                itemView.setOnClickListener(this);
            } else {
                // Read-only tiles never show the remove button, and bind never makes it visible in
                // that mode.
                removeBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(@NonNull View view) {

            // Both the tile and its remove button carry the position tag, so one handler serves
            // both; -1 is the fallback passed for a tag that cannot be parsed.
            int position = Utils.parseInt((String) view.getTag(), -1);

            if (view.getId() == R.id.btn_remove) {
                if (position >= 0) {
                    // Removing shifts every later item down by one, so the full refresh re-binds
                    // all tiles and rewrites their position tags.
                    mItems.remove(position);
                    notifyDataSetChanged();
                }
            } else {
                if (mListener != null) {
                    // A position equal to the item count is the add tile; with 3 items, tapping it
                    // asks for 5 - 3 = 2 more images.
                    if (position == mItems.size()) {
                        mListener.onAddImageClick(MAX_IMAGE - mItems.size());
                    } else {
                        mListener.onImageClick(SelfStudyAddImageAdapter.this, position);
                    }
                }
            }
        }
    }

    /**
     * Implemented by the screen that hosts the tiles, to pick new images and to react to a tapped
     * image.
     */
    public interface OnAdapterInteractionListener {
        void onAddImageClick(int maxPic);

        void onImageClick(SelfStudyAddImageAdapter adapter, int index);
    }
}
