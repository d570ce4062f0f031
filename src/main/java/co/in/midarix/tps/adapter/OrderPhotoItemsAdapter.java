/*
 * Feeds a grid of photo cells from a list of FileItem objects. Each cell is loaded through
 * Utils.loadImage from the item's local path and URL, and its retry view repeats that same load.
 * In edit mode every cell shows a checkbox that toggles the item's own selected flag; callers
 * later read the selection back with getSelectedCount or getUnSelectedItems. The cart button in
 * the shared cell layout is always hidden.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OrderPhotoItemsAdapter extends BaseAdapter {

    public int totalItems = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<FileItem> mItems;
    private int mNumColumns = 1;
    private boolean mIsEditMode = false;

    /**
     * @description Constructor
     */
    public OrderPhotoItemsAdapter(Context context, int columns) {
        mContext = context;
        // A column count below 1 leaves the default of 1.
        if (columns > 0) {
            mNumColumns = columns;
        }
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setEditMode(boolean isEditMode) {
        // Notifies the list so every visible cell rebinds and shows or hides its checkbox at once.
        mIsEditMode = isEditMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it affect what the grid
     * shows.
     */
    public List<FileItem> getItems() {
        return mItems;
    }

    public ArrayList<FileItem> getUnSelectedItems() {
        // Builds a new list of the items whose selected flag is off. Like getSelectedCount, it
        // iterates mItems directly, so setItems must have been called with a non-null list first.
        ArrayList<FileItem> result = new ArrayList<>();
        for (FileItem item : mItems) {
            if (!item.isSelected()) {
                result.add(item);
            }
        }
        return result;
    }

    public int getSelectedCount() {
        int selectedCount = 0;
        for (FileItem item : mItems) {
            if (item.isSelected()) {
                selectedCount = selectedCount + 1;
            }
        }
        return selectedCount;
    }

    public void setItems(ArrayList<FileItem> items) {
        // Keeps the caller's list itself, so the selected flags set by the checkboxes live on the
        // caller's items.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid.
        if (mItems == null) {
            return 0;
        } else {
            return mItems.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.fragment_gallery_item_image, parent, false);

            holder = new ViewHolder();

            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.selectBtn = (ImageView) convertView.findViewById(R.id.selectBtn);
            holder.retryView = convertView.findViewById(R.id.retryView);
            View cartBtn = convertView.findViewById(R.id.cartBtn);
            // Hidden once at inflation; recycled cells keep that hidden state, so it never needs
            // to be set again on bind.
            cartBtn.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileItem item = mItems.get(position);

        if (mIsEditMode) {
            holder.selectBtn.setVisibility(View.VISIBLE);
            holder.selectBtn.setImageResource(item.isSelected() ? R.drawable.ic_checkbox_checked
                    : R.drawable.ic_checkbox_unchecked);
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Flips the flag on the item captured for this bind and swaps the checkbox
                    // image directly on the view, without a full notifyDataSetChanged; the count
                    // methods read the flag later.
                    boolean isSelected = !item.isSelected();
                    item.setSelected(isSelected);
                    ((ImageView) v).setImageResource(isSelected ? R.drawable.ic_checkbox_checked
                            : R.drawable.ic_checkbox_unchecked);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space, so cells have the same layout
            // in both modes.
            holder.selectBtn.setVisibility(View.INVISIBLE);
        }

        // Retrying repeats exactly the load call used below, with the same path, URL and views.
        holder.retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.loadImage(holder.imageView, holder.progressBar, item.localFilePath, item.getUrl(), holder.retryView);
            }
        });
        Utils.loadImage(holder.imageView, holder.progressBar, item.localFilePath, item.getUrl(), holder.retryView);

        return convertView;
    }

    /**
     * Caches each cell's child views so lookups happen once per inflated cell.
     */
    private static class ViewHolder {
        ProgressBar progressBar;
        ImageView imageView;
        ImageView selectBtn;
        View retryView;
    }
}
