/*
 * Shows a list of file items as grid cells, with paged loading, multi-select and a photo cart.
 * Items are appended through addItems or addItem, and getView binds each one to one of two
 * recycled layouts, chosen by whether its file type is "images". In edit mode each cell shows a
 * checkbox whose clicks flip the item's selected flag, capped at mMaxFile, and report through
 * ApiInteractionListener. Otherwise a cart button adds image-like items to the shared
 * PreferenceManager cart. When the last loaded row is bound and fewer than totalItems are held,
 * the listener is asked for the next page.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GalleryAdapter extends BaseAdapter {
    /**
     * Item count the source reports in total; set from outside and compared in getView to decide
     * whether another page is needed, so while it stays 0 no page request is made.
     */
    public int totalItems = 0;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Upper bound on selected items; 0 or less turns the limit off.
     */
    private int mMaxFile = 0;
    private int mNumColumns = 1;
    private final ArrayList<FileItem> mItems = new ArrayList<>();
    private boolean mIsEditMode = false;
    private ApiInteractionListener mListener;

    public GalleryAdapter(Context context, ApiInteractionListener listener, int maxFile, int numColumns) {
        mContext = context;
        mListener = listener;
        mMaxFile = maxFile;
        if (numColumns > 0) {
            mNumColumns = numColumns;
        }
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Callbacks from the adapter back to its host: page requests from getView, selection flips
     * from the checkbox, and cart additions from the cart button.
     */
    public interface ApiInteractionListener {
        void onGetItemFromApi(int index, boolean fetchApi);

        void onItemToggle(FileItem item);

        void onCartItemChanged();
    }

    /**
     * Rebinding every row is what swaps each cell between the checkbox and the cart button.
     */
    public void setEditMode(boolean editMode) {
        mIsEditMode = editMode;
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }

    /**
     * Returns the live backing list, so changes made through it are not shown until the adapter is
     * notified.
     */
    public List<FileItem> getItems() {
        return mItems;
    }

    public List<FileItem> getItemsExcludingDirectories() {
        List<FileItem> _items = new ArrayList<>();
        for (FileItem item : mItems) {
            if (!item.isDirectory()) {
                _items.add(item);
            }
        }
        return _items;
    }

    /**
     * Items with a null or empty id are left out even when selected.
     */
    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> _items = new ArrayList<>();
        for (FileItem item : mItems) {
            if (item.isSelected() && !TextUtils.isEmpty(item.getId())) {
                _items.add(item);
            }
        }
        return _items;
    }

    /**
     * Counts every selected item, including those without an id; the edit-mode limit check relies
     * on this count.
     */
    public int getSelectedCount() {
        int count = 0;
        for (FileItem item : mItems) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Does not notify, so the grid keeps showing stale rows until a later add or
     * notifyDataSetChanged.
     */
    public void clear() {
        mItems.clear();
    }

    /**
     * Position must lie between 0 and the current size, or ArrayList throws.
     */
    public void addItem(int position, FileItem item) {
        mItems.add(position, item);
        this.notifyDataSetChanged();
    }

    public void addItems(ArrayList<FileItem> items) {
        mItems.addAll(items);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so a recycled view always comes from
        // the same layout and its tagged holder fits.
        return 2;  // item types
    }

    @Override
    public int getItemViewType(int position) {
        // Matching is case-insensitive here, so "Images" also gets the image layout.
        String type = mItems.get(position).getFileType();
        if ("images".equalsIgnoreCase(type)) {
            return 0;
        } else {
            return 1; //non image
        }
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public ProgressBar progressBar;
        public ImageView selectBtn;
        public View retryView;
        public View cartBtn;
    }

    public View getView(int position, View view, final ViewGroup viewGroup) {
        final int itemType = getItemViewType(position);
        final ViewHolder holder;
        // Lookups happen once per inflated view; recycled views reuse the holder stored in the
        // tag.
        if (view == null) {
            if (itemType == 0) {
                view = mInflater.inflate(R.layout.fragment_gallery_item_image, viewGroup, false);
            } else {
                view = mInflater.inflate(R.layout.fragment_gallery_item, viewGroup, false);
            }
            holder = new ViewHolder();
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            holder.imageView = (ImageView) view.findViewById(R.id.imageView);
            holder.textView = (TextView) view.findViewById(R.id.textView);
            holder.selectBtn = (ImageView) view.findViewById(R.id.selectBtn);
            holder.retryView = view.findViewById(R.id.retryView);
            holder.cartBtn = view.findViewById(R.id.cartBtn);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final FileItem item = mItems.get(position);
        if (mIsEditMode) {
            holder.selectBtn.setVisibility(View.VISIBLE);
            // The checkbox image is set again on every bind because a recycled view may still show
            // another item's state.
            holder.selectBtn.setImageResource(item.isSelected() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
            holder.selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newSelectedState = !item.isSelected();
                    // Only selecting is limited; deselecting always passes. With mMaxFile 5 and 5
                    // already selected, tapping an unselected box shows the alert and leaves the
                    // item unchanged.
                    if (mMaxFile > 0 && newSelectedState && getSelectedCount() >= mMaxFile) {
                        String msg = String.format(Locale.ENGLISH, mContext.getString(R.string.max_limit_msg), mMaxFile);
                        Utils.showAlertDialog(mContext, mContext.getString(R.string.max_limit_title), msg);
                        return;
                    }
                    item.setSelected(newSelectedState);
                    ImageView selectBtn = (ImageView) v;
                    // Only the clicked view is redrawn, instead of refreshing the whole list.
                    selectBtn.setImageResource(newSelectedState ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                    if (mListener != null) {
                        mListener.onItemToggle(item);
                    }
                }
            });
            if (holder.cartBtn != null) {
                holder.cartBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.selectBtn.setVisibility(View.INVISIBLE);
            if (holder.cartBtn != null) {
                holder.cartBtn.setVisibility(View.VISIBLE);
            }
        }

        if (item.isDirectory()) {
            holder.imageView.setImageResource(R.drawable.ic_folder);
        } else {
            // These case labels are case-sensitive. Any type other than exactly "video" or
            // "audio", including "images", falls to default and gets the cart action and an image
            // load.
            switch (item.getFileType()) {
                case "video":
                    holder.imageView.setImageResource(R.drawable.ic_videocam_black_24dp);
                    break;
                case "audio":
                    holder.imageView.setImageResource(R.drawable.ic_mic_black_24dp);
                    break;
                default:
                    // Tapping adds this item to the shared photo cart, then tells the host so it
                    // can refresh cart state.
                    holder.cartBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PreferenceManager.sharedInstance().addItemToPhotoCart(item);
                            if (mListener != null) {
                                mListener.onCartItemChanged();
                            }
                        }
                    });
                    // Retrying repeats the same load with the same local path and URL.
                    holder.retryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Utils.loadImage(holder.imageView, holder.progressBar, item.localFilePath, item.getUrl(), holder.retryView);
                        }
                    });
                    Utils.loadImage(holder.imageView, holder.progressBar, item.localFilePath, item.getUrl(), holder.retryView);
            }
        }
        // Only some layouts carry a title view, hence the null check.
        if (holder.textView != null) {
            holder.textView.setText(item.getTitle());
        }
        // Paging trigger. With 20 items loaded and totalItems 50, binding position 19 calls
        // onGetItemFromApi(21, true), asking for the item after the last loaded one.
        if (mListener != null && position >= mItems.size() - 1 && mItems.size() < totalItems) {
            mListener.onGetItemFromApi(mItems.size() + 1, true);
        }
        return view;
    }
}
