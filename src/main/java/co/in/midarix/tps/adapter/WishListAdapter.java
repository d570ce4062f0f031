/*
 * Displays wish messages. Each row holds the message text, a "wished by" line with the sender's
 * full name, and a "wished at" line with the message's display time. The message list starts empty
 * and is swapped wholesale through setItems, which redraws the list. Rows are recycled through a
 * ViewHolder stored in the view tag.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.WishListFragment;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.WishList;

import java.util.ArrayList;
import java.util.List;

public class WishListAdapter extends BaseAdapter {

    private Context mContext;
    private WishListFragment mFragment;
    private LayoutInflater mInflater;
    private List<WishList.Messages> mItems;

    public WishListAdapter(Context context, WishListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        // Starting with an empty list gives a non-null list before setItems runs. setItems may
        // still replace it with null, and getCount treats that as zero rows.
        mItems = new ArrayList<WishList.Messages>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<WishList.Messages> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns zero for a null or empty list, and otherwise the list's size.
        return (mItems != null && mItems.size() > 0) ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getView, this returns null instead of throwing when the list is null or the
        // position is at or past the end.
        return (mItems != null && position < mItems.size()) ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_wishes, parent, false);

            holder = new ViewHolder();
            holder.txtStudentName = (TextView) convertView.findViewById(R.id.txt_wishes_by);
            holder.txtWishMessage = (TextView) convertView.findViewById(R.id.txt_wishes);
            holder.dateView = (TextView) convertView.findViewById(R.id.txt_date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WishList.Messages message = mItems.get(position);
        holder.txtWishMessage.setText(message.getMessage());

        User user = message.getUser();
        if (user != null) {
            // The label comes from the wished_by resource joined to the sender's full name with "
            // - ". For example, if the resource reads "Wished by" and the name is "A B", the row
            // shows "Wished by - A B".
            holder.txtStudentName.setText(mContext.getString(R.string.wished_by) + " - " + user.getFullName());
        } else {
            // Clear text left over from a recycled row
            holder.txtStudentName.setText("");
        }

        // This line is set on every bind, so no stale date survives recycling. The time text is
        // taken from the message as it is.
        holder.dateView.setText(mContext.getString(R.string.wished_at) + " - " + message.getDisplayTime());

        return convertView;
    }

    private static class ViewHolder {
        TextView txtStudentName;
        TextView txtWishMessage;
        TextView dateView;
    }
}
