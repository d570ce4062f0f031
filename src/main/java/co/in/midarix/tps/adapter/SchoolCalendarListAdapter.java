/*
 * Shows school calendar entries grouped under header rows, using three layouts: a section header,
 * a normal event and a last event in a group. The kind of each row comes from the item and from
 * whether the next item is a header or the list ends. setItems replaces the list and refreshes it.
 * A null list shows as empty.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.SchoolCalendar;

import java.util.List;

public class SchoolCalendarListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LAST_ITEM = 2;

    private static class ViewHolder {
        TextView textView;
        View holidayView;
        TextView dateView;
        TextView descriptionView;

    }

    private List<SchoolCalendar> mItems;
    private LayoutInflater mInflater;

    public SchoolCalendarListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<SchoolCalendar> items) {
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
        // Three types, one for each layout, so the list only hands getView a recycled row of the
        // same kind.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        SchoolCalendar item = mItems.get(position);
        if (item.isHeader()) {
            return TYPE_HEADER;
        }
        // An event becomes the last item when it ends the list or comes right before a header.
        // Example: [H, a, b, H, c] gives a as ITEM, b as LAST_ITEM and c as LAST_ITEM.
        if (position == mItems.size() - 1) {
            return TYPE_LAST_ITEM;
        }
        return mItems.get(position + 1).isHeader() ? TYPE_LAST_ITEM : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemType = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            // Header rows use the section layout through the default branch.
            switch (itemType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.list_item_calendar, parent, false);
                    break;
                case TYPE_LAST_ITEM:
                    convertView = mInflater.inflate(R.layout.list_item_calendar_last, parent, false);
                    break;
                default:
                    convertView = mInflater.inflate(R.layout.list_item_calenar_section, parent, false);
                    break;
            }
            holder = new ViewHolder();
            holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.holidayView = convertView.findViewById(R.id.txt_holiday);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.txt_description);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SchoolCalendar item = mItems.get(position);
        // Every row shows the event name in textView. For headers this is the only field bound.
        holder.textView.setText(item.getEventName());
        if (itemType != TYPE_HEADER) {
            holder.dateView.setText(item.getDay());
            // The holiday marker is set every time, whether visible or gone, so a recycled row
            // never keeps a stale marker.
            holder.holidayView.setVisibility(item.isHoliday() ? View.VISIBLE : View.GONE);
            holder.descriptionView.setText(item.getEventDescription());
        }
        return convertView;
    }
}
