/*
 * Shows notification settings as rows, each a label and a switch, where index 0 works as a master
 * switch. Toggling it sets every item to its new state, while toggling any other row sets index 0
 * to checked only when every other row is checked. State lives in the NotificationSettingItem
 * objects, which getItems returns to the caller with the user's changes.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.NotificationSettingItem;

import java.util.List;

public class NotificationSettingAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<NotificationSettingItem> mItems;

    public NotificationSettingAdapter(Context context, List<NotificationSettingItem> items) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    public List<NotificationSettingItem> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public Object getItem(final int position) {

        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_notification_setting_item, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.toggle = (Switch) convertView.findViewById(R.id.toggle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NotificationSettingItem item = mItems.get(position);
        holder.textView.setText(item.getName());
        // Tags the switch with its position as a string, for code that reads the tag off the view.
        holder.toggle.setTag(String.valueOf(position));
        // Removes the old listener before setting the stored state, so binding a recycled row does
        // not fire a change and flip an item.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setChecked(item.isChecked());
        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Flips the stored value rather than copying isChecked. This stays in step because
                // binding sets the switch from the item with the listener removed.
                item.setChecked(!item.isChecked());
                if (position == 0) {
                    // Row 0 drives all rows. For example, turning it on with rows [off, on, off]
                    // sets all three on.
                    setAllItemChecked(item.isChecked());
                } else {
                    // Turning row 2 off when rows 1 to 3 were all on sets row 0 off. Turning it
                    // back on sets row 0 on again.
                    mItems.get(0).setChecked(isAllItemSelected());
                }

                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Skips index 0, the master row. A list holding only that row counts as all selected.
     */
    private boolean isAllItemSelected() {
        boolean isAllChecked = true;
        int count = mItems.size();
        for (int i = 1; i < count; i++) {
            NotificationSettingItem item = mItems.get(i);
            if (!item.isChecked()) {
                isAllChecked = false;
                break;
            }
        }
        return isAllChecked;
    }

    /**
     * Includes index 0, so the master row matches the others.
     */
    private void setAllItemChecked(boolean check) {
        for (NotificationSettingItem item : mItems) {
            item.setChecked(check);
        }
    }

    private static class ViewHolder {
        Switch toggle;
        TextView textView;
    }
}
