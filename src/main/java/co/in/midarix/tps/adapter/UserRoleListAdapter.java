/*
 * Lists role names as plain strings. Each row pairs the role text with an icon, chosen by
 * comparing the role against localized string resources. setData replaces the list and redraws it,
 * and getView reuses rows through a ViewHolder stored in the view tag.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class UserRoleListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setData is called. getCount treats that as zero rows.
     */
    private List<String> mItems;

    public UserRoleListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<String> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the role string at the position, with no null or range check.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the returned view is the layout's own root and is not
            // attached to any group here.
            convertView = mInflater.inflate(R.layout.list_item_user_role, null);

            holder = new ViewHolder();
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.image_view);
            holder.text = (TextView) convertView.findViewById(R.id.text_view);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String role = mItems.get(position);
        holder.text.setText(role);

        // Matching ignores case and compares against resource strings, so a role must equal the
        // label for the current language. School admin and teacher share the teacher image, and
        // parent gets the student image. A role that matches none of these three gets no
        // setImageResource call.
        if (role.equalsIgnoreCase(mContext.getString(R.string.school_admin))) {
            holder.imageView.setImageResource(R.drawable.img_teacher);
        } else if (role.equalsIgnoreCase(mContext.getString(R.string.teacher))) {
            holder.imageView.setImageResource(R.drawable.img_teacher);
        } else if (role.equalsIgnoreCase(mContext.getString(R.string.parent))) {
            holder.imageView.setImageResource(R.drawable.img_student);
        }

        return convertView;
    }

    private static class ViewHolder {
        CircleImageView imageView;
        TextView text;
    }
}
