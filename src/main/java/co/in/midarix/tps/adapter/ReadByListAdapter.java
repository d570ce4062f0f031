/*
 * Lists who has read something, as header rows that carry a name and student rows that carry a
 * full name and an optional read time. The item's type picks the layout when a row is inflated,
 * and isHeader picks which fields are bound. setItems replaces the list and refreshes it. A null
 * list counts as empty.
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
import co.in.midarix.tps.model.ReadByResponse;
import co.in.midarix.tps.model.Student;

import java.util.List;

public class ReadByListAdapter extends BaseAdapter {

    private static class ViewHolder {
        TextView titleView;
        TextView dateView;
    }

    private List<ReadByResponse.ReadBy> mItems;
    private LayoutInflater mInflater;

    public ReadByListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<ReadByResponse.ReadBy> items) {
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
        // Two row layouts exist, so the list reuses a recycled view only for an item whose getType
        // value matches.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReadByResponse.ReadBy item = mItems.get(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Type 1 inflates the header layout, which looks up only the title. Any other type
            // inflates the item layout and also caches the date view.
            if (item.getType() != 1) {
                convertView = mInflater.inflate(R.layout.fragment_read_by_list_item, parent, false);
                holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
            } else {
                convertView = mInflater.inflate(R.layout.fragment_read_by_list_header, parent, false);
            }
            holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Binding follows isHeader rather than getType. Header rows show the item's name, and
        // other rows show the student's full name.
        if (item.isHeader()) {
            holder.titleView.setText(item.name);
        } else {
            Student student = item.getStudent();
            holder.titleView.setText(student.getFullName());
            // The date view is hidden when there is no display time. It is made visible again
            // otherwise, because the row may be recycled from one that hid it.
            if (TextUtils.isEmpty(item.getDisplayTime())) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setText(item.getDisplayTime());
            }
        }
        return convertView;
    }
}
