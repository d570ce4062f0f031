/*
 * Displays notifications as rows of display time, title and message, recycling row views through a
 * ViewHolder. The list is set later through setItems.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Notification;

import java.util.List;

public class NotificationListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Stays null until setItems is called, so the count and lookup methods guard against null.
     */
    private List<Notification> mItems;

    public NotificationListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(final List<Notification> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns 0 both before setItems and for an empty list, so getView is not asked for rows.
        if (mItems != null && mItems.size() > 0) {
            return mItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(final int position) {
        // Returns null for an index past the end instead of throwing. Negative indexes are not
        // checked.
        if (mItems != null && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_notification, parent, false);
            holder = new ViewHolder();
            holder.txtCreatedDate = (TextView) convertView.findViewById(R.id.txt_created_date);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.txt_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Relies on the list being set, which holds whenever getCount reported rows.
        final Notification item = mItems.get(position);
        holder.txtCreatedDate.setText(item.getDisplayTime());
        holder.txtTitle.setText(item.getTitle());
        holder.txtDescription.setText(item.getMessage());

        return convertView;
    }

    private static class ViewHolder {
        TextView txtTitle, txtCreatedDate, txtDescription;
    }
}
