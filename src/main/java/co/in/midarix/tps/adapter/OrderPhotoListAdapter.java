/*
 * Binds a list of OrderPhoto records to list rows and asks for the next page through a listener
 * when the last row is drawn. Items arrive through setItems or clear, and each call refreshes the
 * list. getView reuses rows through a ViewHolder kept in the view tag. Local orders show a fixed
 * label and a delete label, while other orders show their id, date and status with a cancel label.
 * The same listener gets button clicks and page requests, and totalItems, set from outside, limits
 * how far paging goes.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.OrderPhoto;

import java.util.List;
import java.util.Locale;

public class OrderPhotoListAdapter extends BaseAdapter {

    private List<OrderPhoto> mItems;
    private LayoutInflater mInflater;
    private ApiInteractionListener mListener;
    private Context mContext;
    /**
     * Compared against the loaded item count to decide whether another page exists; while it stays
     * 0, no page request is ever made.
     */
    public int totalItems = 0;

    public OrderPhotoListAdapter(Context context, ApiInteractionListener listener) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
    }

    public void setItems(List<OrderPhoto> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * A null list counts as empty, so the adapter can be attached before any data arrives; getItem
     * and getView still expect a non-null list.
     */
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    public void clear() {
        mItems = null;
        notifyDataSetChanged();
    }

    public List<OrderPhoto> getItems() {
        return mItems;
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // The row position doubles as the id, so ids follow list order, not order identity.
        return position;
    }

    public View getView(int position, View view, ViewGroup container) {
        getItemViewType(position);
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.fragment_order_photo_item, container, false);
            holder = new ViewHolder();
            holder.orderNoView = (TextView) view.findViewById(R.id.txt_order_no);
            holder.itemCountView = (TextView) view.findViewById(R.id.txt_count);
            holder.orderDateView = (TextView) view.findViewById(R.id.txt_date);
            holder.orderStatusView = (TextView) view.findViewById(R.id.txt_status);
            holder.cancelOrderBtn = (Button) view.findViewById(R.id.cancelOrderBtn);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Final so the click listener below can capture this row's order.
        final OrderPhoto orderPhoto = mItems.get(position);
        if (orderPhoto.isLocalOrder()) {
            holder.orderNoView.setText(mContext.getString(R.string.current_order));
            // Rows are reused, so both branches set visibility explicitly; otherwise a local row
            // could inherit a shown date from an earlier remote order.
            holder.orderDateView.setVisibility(View.GONE);
            holder.orderStatusView.setVisibility(View.GONE);
            holder.cancelOrderBtn.setText(mContext.getString(R.string.delete_order));
        } else {
            holder.cancelOrderBtn.setText(mContext.getString(R.string.cancel_order));
            holder.orderDateView.setVisibility(View.VISIBLE);
            holder.orderStatusView.setVisibility(View.VISIBLE);
            holder.orderNoView.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.order_id), orderPhoto.getId()));
            holder.orderDateView.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.order_date), orderPhoto.getOrderDate()));
            holder.orderStatusView.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.order_status), orderPhoto.getOrderStatusString()));
        }
        holder.itemCountView.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.total_items), orderPhoto.getCount()));
        // The button is shown only for status values of 1 or less. Its listener is replaced on
        // every bind so a reused button acts on the current row's order, not a previous one.
        if (orderPhoto.getOrderStatus() <= 1) {
            holder.cancelOrderBtn.setVisibility(View.VISIBLE);
            holder.cancelOrderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onCancelOrder(orderPhoto);
                    }
                }
            });
        } else {
            holder.cancelOrderBtn.setVisibility(View.GONE);
        }
        // check to reach at bottom
        if (mListener != null && position >= mItems.size() - 1) {
            if (mItems.size() < totalItems) {
                mListener.onGetItemFromApi(mItems.size() + 1, true);
            }
        }
        return view;
    }

    public interface ApiInteractionListener {
        /**
         * offset receives the loaded count plus one, the one-based index of the first missing
         * item.
         */
        void onGetItemFromApi(int offset, boolean d);

        void onCancelOrder(OrderPhoto orderPhoto);
    }

    private static class ViewHolder {
        Button cancelOrderBtn;
        TextView itemCountView, orderNoView, orderDateView, orderStatusView;
    }

}
