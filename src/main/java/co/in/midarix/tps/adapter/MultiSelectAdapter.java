/*
 * Backs a multi-select list in which each Item has a title and a checked flag. Row taps flip that
 * flag and redraw a checked or unchecked box icon. When the all option is enabled, index 0 acts as
 * a select-all entry: tapping it sets every item to its new state, and tapping any other item
 * recomputes it from whether all the rest are checked. getSelectedItemString turns the current
 * choice into display text, and getItems hands the same changed Item objects back to the caller.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;

import java.io.Serializable;
import java.util.List;

public class MultiSelectAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Item> mItems;
    /**
     * When true, index 0 is the select-all entry and the list must hold at least one item.
     */
    private boolean mIsAllOptionEnable;

    public MultiSelectAdapter(Context context, boolean isAllOptionEnable, List<Item> items) {
        mContext = context;
        mIsAllOptionEnable = isAllOptionEnable;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    public List<Item> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    /**
     * If select-all is checked, returns its title alone. Otherwise joins the checked titles in
     * list order with ", ". For example, [All off, A on, B off, C on] gives "A, C". Returns an
     * empty string when nothing is checked or the list is null.
     */
    public String getSelectedItemString() {
        StringBuilder builder = new StringBuilder();
        if (mItems != null) {
            if (mIsAllOptionEnable && mItems.get(0).isChecked()) {
                return mItems.get(0).title;
            }

            int start = 0;
            if (mIsAllOptionEnable) {
                start = 1;
            }
            int count = mItems.size();
            // Despite its name, this tracks whether a title has been written yet, so the separator
            // goes only between titles and never before the first.
            boolean isAlreadySeparatorAdded = false;
            for (int i = start; i < count; i++) {
                Item item = mItems.get(i);
                if (item.isChecked()) {
                    if (isAlreadySeparatorAdded) {
                        builder.append(", ");
                    }
                    builder.append(item.title);
                    isAlreadySeparatorAdded = true;
                }
            }
        }
        return builder.toString();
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
            convertView = mInflater.inflate(R.layout.view_checked_textview, parent, false);
            holder = new ViewHolder();
            holder.rootView = convertView.findViewById(R.id.rootLayout);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Item item = mItems.get(position);
        holder.textView.setText(item.title);

        holder.checkBox.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_checked : R.drawable.ic_checkbox_unchecked);

        // The whole row is the tap target. Toggling changes the Item in place, and
        // notifyDataSetChanged redraws every icon, including the select-all one.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setChecked(!item.isChecked());
                if (mIsAllOptionEnable) {
                    if (position == 0) {
                        setAllItemChecked(item.isChecked());
                    } else {
                        // After tapping a normal item, select-all becomes checked only if every
                        // item from index 1 on is checked. So unchecking one item also unchecks
                        // All.
                        mItems.get(0).setChecked(isAllItemSelected());
                    }
                }

                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    /**
     * Skips index 0, the select-all entry. A list holding only that entry counts as all selected.
     */
    private boolean isAllItemSelected() {
        boolean isAllChecked = true;
        int count = mItems.size();
        for (int i = 1; i < count; i++) {
            Item item = mItems.get(i);
            if (!item.isChecked()) {
                isAllChecked = false;
                break;
            }
        }
        return isAllChecked;
    }

    /**
     * Includes index 0, so the select-all entry ends up in the same state as the rest.
     */
    private void setAllItemChecked(boolean check) {
        for (Item item : mItems) {
            item.setChecked(check);
        }
    }

    private static class ViewHolder {
        ImageView checkBox;
        View rootView;
        TextView textView;
    }

    /**
     * Serializable so item lists can be passed in a Bundle or Intent. The title cannot change
     * after construction.
     */
    public static class Item implements Serializable {

        public final String title;
        private boolean mIsChecked;

        public Item(String title, boolean isChecked) {
            this.title = title;
            mIsChecked = isChecked;
        }

        public boolean isChecked() {
            return mIsChecked;
        }

        /**
         * Package-private, so only code in this package, such as the adapter, can change the
         * checked state.
         */
        void setChecked(boolean isChecked) {
            mIsChecked = isChecked;
        }
    }
}
