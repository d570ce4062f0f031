/*
 * Feeds a RecyclerView of attached images, each row an UploadImageView, and in editable mode adds
 * one trailing "add" cell while fewer than MAX_IMAGE images are held. During binding the position
 * is written as a string tag on the row and on its remove button. The holder's click handler
 * parses that tag back to decide between removing an item, opening an image or asking for more.
 * Every change to mItems is followed by notifyDataSetChanged, so the add cell appears or vanishes
 * as the count crosses the limit. getImagesArray exports the paths in display order.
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
import co.in.midarix.tps.view.UploadImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DiaryImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Upper bound on images while editing; also used to work out how many more the add cell may
     * request.
     */
    public static final int MAX_IMAGE = 5;

    /**
     * Backing list; setItems swaps in the caller's list by reference, so later changes by either
     * side show up here.
     */
    private List<FileItem> mItems = new ArrayList<FileItem>();
    private OnAdapterInteractionListener mListener;
    private int mImageSize;
    private boolean mIsEditable = false;


    public interface OnAdapterInteractionListener {
        void onImageClick(DiaryImageAdapter adapter, int position);

        /**
         * maxAllowedImage is the remaining room, e.g. 2 when three images are already held.
         */
        void onAddImageClick(int maxAllowedImage);
    }


    public DiaryImageAdapter(boolean isEditable, OnAdapterInteractionListener listener, int imageSize) {
        mIsEditable = isEditable;
        mListener = listener;
        mImageSize = imageSize;
    }

    public List<FileItem> getItems() {
        return mItems;
    }

    public void clearItems() {
        mItems.clear();
    }

    public void setItems(List<FileItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Wraps each plain path in a new FileItem with the "images" type argument and appends them in
     * order.
     */
    public void addItems(List<String> imagePaths) {
        for (String path : imagePaths) {
            mItems.add(new FileItem(null, path, "images"));
        }
        notifyDataSetChanged();
    }

    public void addFileItems(List<FileItem> fileItems) {
        mItems.addAll(fileItems);
        notifyDataSetChanged();
    }

    public void addFileItem(FileItem fi) {
        mItems.add(fi);
        notifyDataSetChanged();
    }

    /**
     * Collects only the path of each item, in list order, so two items give a two-element array of
     * their paths.
     */
    public JSONArray getImagesArray() {
        JSONArray array = new JSONArray();
        for (FileItem fi : mItems) {
            array.put(fi.getPath());
        }
        return array;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_daily_diary_image, parent, false);
        return new VHChild(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHChild) {
            VHChild vh = (VHChild) holder;
            // The row and its remove button carry the position as a string so VHChild.onClick can
            // recover which entry was tapped; it is reset on every bind because rows are recycled.
            String tag = String.valueOf(position);
            holder.itemView.setTag(tag);

            UploadImageView uploadImageView = (UploadImageView) holder.itemView;
            if (uploadImageView != null) {
                // Positions below the item count show a stored image; the one position past the
                // end exists only in editable mode, as the add cell.
                if (position < mItems.size()) {
                    FileItem fi = mItems.get(position);
                    if (mIsEditable) {
                        vh.removeBtn.setTag(tag);
                        vh.removeBtn.setVisibility(View.VISIBLE);
                    }
                    uploadImageView.setFileItem(fi, mImageSize, 0);
                } else if (mIsEditable) {
                    uploadImageView.setFileItem(null, mImageSize, 0);
                    vh.removeBtn.setVisibility(View.INVISIBLE);
                    // Cancels any image load still pending for this recycled view so it cannot
                    // overwrite the camera placeholder.
                    Glide.clear(vh.imageView);
                    vh.imageView.setImageResource(R.drawable.img_add_camera);
                    vh.progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Editable lists get one extra cell while below the limit: 3 items give 4 cells, 5 items
        // give 5, and read-only lists give exactly their size.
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
                removeBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(@NonNull View view) {
            // The tag comes from onBindViewHolder; -1 is passed as the fallback when it cannot be
            // parsed, and removal ignores negative positions.
            final String viewTag = (String) view.getTag();
            int position = Utils.parseInt(viewTag, -1);
            if (view.getId() == R.id.btn_remove) {
                if (position >= 0) {
                    mItems.remove(position);
                    notifyDataSetChanged();
                }
            } else if (mListener != null) {
                // The tapped position equals the item count only for the trailing add cell.
                if (position == mItems.size()) {
                    mListener.onAddImageClick(MAX_IMAGE - mItems.size());
                } else {
                    mListener.onImageClick(DiaryImageAdapter.this, position);
                }
            }
        }
    }


}
