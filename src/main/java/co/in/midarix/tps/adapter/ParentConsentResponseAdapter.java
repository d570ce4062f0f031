/*
 * Shows parent consent responses in a list with three row kinds: an accept header, a declined
 * header and a response row. The model's type field picks the layout. Only response rows get data
 * bound to them. setItems swaps the backing list and refreshes the list view. A null list shows as
 * an empty list.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.ParentConsentResponseModel;

import java.util.List;

public class ParentConsentResponseAdapter extends BaseAdapter {

    /**
     * Caches the two text views found when a row is first inflated, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        TextView textView;
        TextView commentView;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ParentConsentResponseModel> mItems;

    public ParentConsentResponseAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<ParentConsentResponseModel> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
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
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return, so each model type
        // should lie in 0 to 2 for recycling to work.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // The type stored on the model is used directly as the view type, so the list only hands
        // back a recycled view inflated for the same type.
        return mItems.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        ViewHolder holder;
        // Only a new row chooses a layout. Type 0 gets the accept header, type 1 the declined
        // header, and any other value the plain consent item layout.
        if (convertView == null) {
            switch (itemType) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item_consent_accept_header, parent, false);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.item_consent_declined_header, parent, false);
                    break;
                default:
                    convertView = mInflater.inflate(R.layout.item_consent, parent, false);
                    break;
            }
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.commentView = (TextView) convertView.findViewById(R.id.commentView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ParentConsentResponseModel item = mItems.get(position);
        // Header layouts get no data, so only type-2 rows have their title and comment set.
        if (itemType == 2) {
            // An empty or null title hides the title view. It is set back to visible in the other
            // branch because a recycled row may still be hidden.
            if (TextUtils.isEmpty(item.title)) {
                holder.textView.setVisibility(View.GONE);
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                String title = item.title;
                holder.textView.setText(title);
            }
            holder.commentView.setText(item.comment);
        }
        return convertView;
    }
}
