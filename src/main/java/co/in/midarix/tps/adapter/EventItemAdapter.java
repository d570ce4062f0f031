/*
 * Feeds a RecyclerView with an event's content blocks and picks an image, text or fallback row for
 * each block by its type. It supports drag-reorder and swipe-remove through ItemTouchHelperAdapter
 * callbacks, which edit mItems in place and then notify. In editable mode the count includes one
 * extra trailing slot with no list entry; it is inflated as a spacer and never bound. Image and
 * text rows read back the Content stored as the view's tag during binding and pass it to the
 * listener when clicked.
 */
package co.in.midarix.tps.adapter;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.recyclerhelper.ItemTouchHelperAdapter;
import co.in.midarix.tps.recyclerhelper.ItemTouchHelperViewHolder;
import co.in.midarix.tps.view.UploadImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventItemAdapter extends RecyclerView.Adapter<EventItemAdapter.ItemViewHolder> implements View.OnClickListener, ItemTouchHelperAdapter {

    /**
     * Swaps the two entries rather than removing and reinserting, e.g. a move from 2 to 3
     * exchanges items 2 and 3; both positions must be below mItems.size(), since the trailing slot
     * has no entry.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    public interface EventItemAdapterListener {
        void onItemClick(Event.Content item);
    }

    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_EMPTY = 2;

    /**
     * Also decides whether getItemCount counts the trailing slot.
     */
    private boolean mIsEditable = false;
    private List<Event.Content> mItems = new ArrayList<>();
    private EventItemAdapterListener mListener;
    /**
     * Passed unchanged to UploadImageView.setFileItem for every image row.
     */
    private int mImageSize;

    public EventItemAdapter(EventItemAdapterListener listener, boolean editable, int imageSize) {
        mListener = listener;
        mIsEditable = editable;
        mImageSize = imageSize;

    }

    /**
     * Keeps the caller's list object itself, so later changes on either side are shared; a null
     * list makes getItemCount return 0.
     */
    public void setItem(List<Event.Content> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, including any order changed by drags or removals by swipes.
     */
    public List<Event.Content> getItems() {
        return mItems;
    }

    public void addItem(Event.Content item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void addItems(List<Event.Content> items) {
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder viewHolder;
        if (viewType == TYPE_IMAGE) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    mIsEditable ? R.layout.item_image_edit : R.layout.item_image_edit, parent, false);
            itemView.setOnClickListener(this);
            viewHolder = new VHImage(itemView);
        } else if (viewType == TYPE_TEXT) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    mIsEditable ? R.layout.item_text_edit : R.layout.item_text_edit, parent, false);
            itemView.setOnClickListener(this);
            viewHolder = new VHText(itemView);

        } else if (viewType == TYPE_EMPTY) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false);
            viewHolder = new EventItemAdapter.VHText(itemView);

        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty_space, parent, false);
            viewHolder = new ItemViewHolder(itemView);

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The trailing slot's position equals mItems.size(), so it is left unbound.
        if (position < mItems.size()) {
            Event.Content item = mItems.get(position);
            // onClick reads this tag back.
            holder.itemView.setTag(item);
            if (holder instanceof VHText) {
                ((VHText) holder).textView.setText(item.getDescription());
            } else if (holder instanceof VHImage) {
                ((VHImage) holder).uploadImageView.setFileItem(item.getFileItem(), mImageSize, 0);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mItems.size()) {
            Event.Content item = mItems.get(position);
            // Matching ignores case; any other type, including null, gives TYPE_EMPTY.
            if ("images".equalsIgnoreCase(item.getType())) {
                return TYPE_IMAGE;
            } else if ("text".equalsIgnoreCase(item.getType())) {
                return TYPE_TEXT;
            } else {
                return TYPE_EMPTY;
            }
        } else {
            // For the trailing slot, e.g. position 3 when there are three items.
            return 1000;
        }
    }

    @Override
    public int getItemCount() {
        if (mItems == null) return 0;
        else
            // it's editable so add Last for Add Button
            return mIsEditable ? mItems.size() + 1 : mItems.size();
    }

    @Override
    public void onClick(@NonNull View view) {
        // The null check covers a clicked view whose tag was never set.
        Event.Content item = (Event.Content) view.getTag();
        if (item != null && mListener != null) {
            mListener.onItemClick(item);
        }
    }

    static class VHImage extends ItemViewHolder {
        final UploadImageView uploadImageView;

        public VHImage(@NonNull View itemView) {
            super(itemView);

            uploadImageView = itemView.findViewById(R.id.uploadImageView);
        }
    }

    static class VHText extends ItemViewHolder {
        final TextView textView;

        public VHText(@NonNull View itemView) {
            super(itemView);

            textView = itemView.findViewById(R.id.textView);
        }
    }

    /**
     * Base holder for all rows; cardView is looked up in each layout, and the drag callbacks set
     * its background to light gray while selected and back to white when cleared.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        public final CardView cardView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
        }

        @Override
        public void onItemSelected() {
            cardView.setCardBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            cardView.setCardBackgroundColor(Color.WHITE);
        }
    }
}
