/*
 * Lists users for tagging and narrows them by a name filter. setItems stores the full list and
 * immediately runs filterITems, which builds mFilterItems. Every count, item and view call then
 * reads only that filtered list. Each row shows the user's full name and a Glide-loaded profile
 * image, with a placeholder image while loading and on error.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.Utils;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class TagUserAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<User> mItems;
    /**
     * Holds what the list view actually shows. It is either a new list of matches or the same
     * reference as mItems when no filter applies.
     */
    private List<User> mFilterItems;

    public TagUserAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The filter runs on the new list right away, so passing the current search text keeps the
     * filter in place across reloads.
     */
    public void setItems(List<User> items, String filter) {
        mItems = items;
        filterITems(filter);
    }

    /**
     * Matching is a case-insensitive substring test on the joined first, middle and last name,
     * after the query is trimmed and lowercased. For example, the query " Ra " becomes "ra" and
     * matches any full name whose lowercase form contains "ra". A null or empty query, or a null
     * full list, makes mFilterItems equal mItems.
     */
    public void filterITems(String name) {
        if (!TextUtils.isEmpty(name) && mItems != null) {
            // A new list is built on each call, so matches never carry over from an earlier
            // filter.
            mFilterItems = new ArrayList<>();
            String filterName = name.trim().toLowerCase();
            for (User item : mItems) {
                String fullName = Utils.getFullName(item.getFirstName(), item.getMiddleName(), item.getLastName()).toLowerCase();
                if (fullName.contains(filterName)) {
                    mFilterItems.add(item);
                }
            }
        } else {
            mFilterItems = mItems;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mFilterItems == null) ? 0 : mFilterItems.size();
    }

    @Override
    public Object getItem(int position) {
        // The position indexes the filtered list, not the full list.
        return mFilterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_tag_user_item, parent, false);

            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.textView);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows come from the filtered list, so they match what getCount reports.
        User user = mFilterItems.get(position);
        holder.textView.setText(Utils.getFullName(user.getFirstName(), user.getMiddleName(), user.getLastName()));

        Glide.with(AppController.sharedInstance())
                .load(user.getProfileImage())
                .placeholder(R.drawable.ph_profile)
                .error(R.drawable.ph_profile)
                .dontAnimate()
                .into(holder.imageView);

        return convertView;
    }

    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }
}
