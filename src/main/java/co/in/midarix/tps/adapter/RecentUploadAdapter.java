/*
 * Backs a RecyclerView of uploaded and pending files grouped under date section headers. Section
 * headers are FileItems with a null file type, stored inline in the same list. addItems inserts
 * them whenever the section title derived from a timestamp changes. Cells show either the finished
 * file or, when there is no URL yet, an upload button or progress driven by the status kept in
 * FileUploadService. A per-item selection toggle is capped at mMaxFile and reported to an
 * ApiInteractionListener.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentUploadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_SECTION = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_FILE = 2;

    /**
     * Section title of the last appended item. It persists across addItems calls, so a new batch
     * continues the current section instead of repeating its header. clear resets it.
     */
    private String mLastSectionTitle = null;
    private final ArrayList<FileItem> mItems;
    private ApiInteractionListener mListener;
    /**
     * Maximum number of selected items. Zero or less means no limit.
     */
    private int mMaxFile = 0;
    /**
     * Number of grid columns, used to size the requested image URL. It stays 1 when a non-positive
     * count is passed, so the width division never divides by zero.
     */
    private int mNumColumns = 1;
    private Context mContext;

    public RecentUploadAdapter(Context context, ApiInteractionListener listener, int maxFile, int numOfColumns) {
        mItems = new ArrayList<>();
        mContext = context;
        mListener = listener;
        mMaxFile = maxFile;
        if (numOfColumns > 0) {
            mNumColumns = numOfColumns;
        }
    }

    public List<FileItem> getItems() {
        return mItems;
    }

    /**
     * Returns only real files, dropping section headers, which are recognised by their null file
     * type.
     */
    public List<FileItem> getItemsExcludingSection() {
        ArrayList<FileItem> items = new ArrayList<>();
        for (FileItem item : mItems) {
            if (item.getFileType() != null) {
                items.add(item);
            }
        }
        return items;
    }

    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> items = new ArrayList<>();
        for (FileItem item : mItems) {
            // Selected items without an id are left out here, although getSelectedCount still
            // counts them toward the limit.
            if (item.isSelected() && !TextUtils.isEmpty(item.getId())) {
                items.add(item);
            }
        }
        return items;
    }

    public int getSelectedCount() {
        int count = 0;
        for (FileItem item: mItems) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void clear() {
        mItems.clear();
        mLastSectionTitle = null;
    }

    /**
     * Example: timestamps mapping to Today, Today and Yesterday produce Header(Today), item, item,
     * Header(Yesterday), item. Items are expected in section order, since a title that comes back
     * later gets a second header.
     */
    public void addItems(ArrayList<FileItem> items) {
        for (FileItem item: items) {
            String sectionTitle = DateTimeHelper.getSectionFromTimestamp(item.getTimestamp());
            // Titles are compared ignoring case. A null mLastSectionTitle never matches, so the
            // first item after clear always starts a header.
            if (!sectionTitle.equalsIgnoreCase(mLastSectionTitle)) {
                mLastSectionTitle = sectionTitle;
                mItems.add(new FileItem(sectionTitle, null, null));
            }
            mItems.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Puts the item right after a leading header titled todayTitle, creating that header at index
     * 0 when the list is empty or starts with another title. It does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void addItemInTodaySection(FileItem item, String todayTitle) {
        if (mItems.size() == 0) {
            mItems.add(0, new FileItem(todayTitle, null, null));
        } else {
            // Assumes element 0 is a section header, since its title is compared with the today
            // title.
            if (!mItems.get(0).getTitle().equalsIgnoreCase(todayTitle)) {
                mItems.add(0, new FileItem(todayTitle, null, null));
            }
        }
        // Index 1 is right below the today header, so the newest item comes first in that section.
        mItems.add(1, item);
    }

    /**
     * Keeps a header only when the entry right after it is a file. A header followed by another
     * header, or at the end of the list, is removed. After a removal i and ln are both decremented
     * so the element shifted into slot i is checked too. Example: [H1, H2, f] becomes [H2, f].
     */
    public void removeEmptySection() {
        for (int i = 0, ln = mItems.size(); i < ln; i++) {
            FileItem item = mItems.get(i);
            if (item.getFileType() == null) {
                if (i + 1 < ln && mItems.get(i + 1).getFileType() != null) {
                    continue;
                }
                mItems.remove(i);
                i--;
                ln--;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SECTION) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recent_upload_item_section, parent, false);
            return new SectionViewHolder(view);
        } else if (viewType == TYPE_IMAGE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recent_upload_item_image, parent, false);
            return new CellViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_recent_upload_item, parent, false);
            return new CellViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final FileItem item = mItems.get(position);
        if (holder instanceof SectionViewHolder) {
            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            viewHolder.textView.setText(item.getTitle());
        } else if (holder instanceof CellViewHolder) {
            CellViewHolder viewHolder = (CellViewHolder) holder;
            viewHolder.itemView.setTag(item);
            // The URL is requested at the width of one column, for example 1080 / 3 = 360 pixels
            // on a three-column grid. A null URL is taken to mean the file is not yet uploaded.
            String imageUrl = item.getUrl(Utils.getWindowWidth() / mNumColumns);
            if (imageUrl == null) {
                viewHolder.transparentView.setVisibility(View.VISIBLE);
                final long localId = item.getLocalId();
                int status = FileUploadService.getStatus(localId);
                // A status of -2 shows the upload button. Tapping it sets status 0, starts the
                // upload and rebinds all rows so this cell switches to progress.
                if (status == -2) {
                    // show upload Button
                    viewHolder.uploadProgressBar.setVisibility(View.INVISIBLE);
                    viewHolder.selectBtn.setVisibility(View.VISIBLE);
                    viewHolder.uploadBtn.setVisibility(View.VISIBLE);
                    viewHolder.uploadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FileUploadService.setStatus(localId, 0);
                            FileUploadService.uploadFile(mContext, item.localFilePath, "https://api.uploads.example/api/recent-upload", localId);
                            notifyDataSetChanged();
                        }
                    });
                } else {
                    // show progress
                    viewHolder.uploadBtn.setVisibility(View.INVISIBLE);
                    viewHolder.uploadProgressBar.setVisibility(View.VISIBLE);
                    viewHolder.selectBtn.setVisibility(View.INVISIBLE);
                    // A status of -1 starts the upload from within binding and stores 0, so the
                    // next bind shows progress instead of starting again. Any other status is used
                    // directly as the progress value.
                    if (status == -1) {
                        status = 0;
                        FileUploadService.setStatus(localId, status);
                        FileUploadService.uploadFile(mContext, item.localFilePath, "https://api.uploads.example/api/recent-upload", localId);
                    }
                    viewHolder.uploadProgressBar.setProgress(status);
                }
            } else {
                viewHolder.transparentView.setVisibility(View.INVISIBLE);
                viewHolder.uploadBtn.setVisibility(View.INVISIBLE);
                viewHolder.uploadProgressBar.setVisibility(View.INVISIBLE);
                viewHolder.selectBtn.setVisibility(View.VISIBLE);
            }
            // The item is stored in the select button's tag so that the listener, created once in
            // the holder's constructor, acts on whatever item is currently bound.
            viewHolder.selectBtn.setImageResource(item.isSelected() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
            viewHolder.selectBtn.setTag(item);
            // Only cells reach this point, and they have a non-null file type. Audio and video use
            // fixed icons, doc picks an icon from the extension, and every other type loads the
            // image from the local path or the URL.
            switch (item.getFileType()) {
                case "audio":
                    viewHolder.imageView.setImageResource(R.drawable.ic_mic_black_24dp);
                    break;
                case "video":
                    viewHolder.imageView.setImageResource(R.drawable.ic_videocam_black_24dp);
                    break;
                case "doc":
                    viewHolder.imageView.setImageResource(item.getIconFromExt());
                    break;
                default:
                    Utils.loadImage(viewHolder.imageView, viewHolder.progressBar, item.localFilePath, imageUrl, null);
                    break;
            }
            viewHolder.textView.setText(item.getTitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mItems.get(position).getFileType() == null) {
            return TYPE_SECTION;
        }
        // Only the exact type "images" (ignoring case) gets the image layout, and all other file
        // types use the generic file layout.
        return mItems.get(position).getFileType().equalsIgnoreCase("images")
                ? TYPE_IMAGE: TYPE_FILE;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public boolean isSectionHeaderPosition(int position) {
        return mItems.get(position).getFileType() == null;
    }

    private static class SectionViewHolder extends RecyclerView.ViewHolder {

        final TextView textView;

        public SectionViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Not static, because its listeners read mMaxFile, mContext, mListener and getSelectedCount
     * from the adapter.
     */
    private class CellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final View uploadBtn;
        final View transparentView;
        final ProgressBar uploadProgressBar;
        final ProgressBar progressBar;
        final ImageView imageView;
        final TextView textView;
        final ImageView selectBtn;

        public CellViewHolder(@NonNull View itemView) {
            super(itemView);
            // Row clicks read the bound FileItem from the item view's tag, which onBindViewHolder
            // sets.
            itemView.setOnClickListener(this);
            uploadBtn = itemView.findViewById(R.id.uploadBtn);
            transparentView = itemView.findViewById(R.id.transparentView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            uploadProgressBar = (ProgressBar) itemView.findViewById(R.id.uploadProgressBar);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            textView = (TextView) itemView.findViewById(R.id.textView);
            selectBtn = (ImageView) itemView.findViewById(R.id.selectBtn);
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileItem item = (FileItem) view.getTag();
                    if (item != null) {
                        boolean isSelected = !item.isSelected();
                        // The limit applies only when selecting. Deselecting always passes.
                        // Example: with mMaxFile 3 and three items selected, tapping a fourth
                        // shows the alert and leaves it unselected.
                        if (mMaxFile > 0 && isSelected) {
                            if (getSelectedCount() >= mMaxFile) {
                            String message = String.format(Locale.ENGLISH,
                               mContext.getString(R.string.max_limit_msg), mMaxFile);
                                Utils.showAlertDialog(mContext,
                                        mContext.getString(R.string.max_limit_title), message);
                                return;
                            }
                        }
                        // The model and the checkbox icon are updated directly, without a rebind,
                        // and then the listener is told.
                        item.setSelected(isSelected);
                        ((ImageView) view).setImageResource(isSelected ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);
                        if (mListener != null) {
                            mListener.onItemToggle(item);
                        }
                    }
                }
            });
        }

        @Override
        public void onClick(@NonNull View view) {
            FileItem item = (FileItem) view.getTag();
            if (item != null && mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }

    public interface ApiInteractionListener {
        void onItemClick(FileItem item);
        void onItemToggle(FileItem item);
    }
}
