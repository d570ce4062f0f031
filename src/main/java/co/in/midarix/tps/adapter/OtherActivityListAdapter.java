/*
 * Shows the name of each MenuItem from setItems as a row of a list, inflating rows from a card
 * layout and reusing them through a ViewHolder stored in the view tag.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.MenuItem;

import java.util.List;

public class OtherActivityListAdapter extends BaseAdapter {

    private List<MenuItem> mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    public OtherActivityListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<MenuItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * A null list counts as empty, so the list can be shown before setItems is called; getItem and
     * getView expect a non-null list.
     */
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup container) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_class, container, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) view.findViewById(R.id.cardView);
            holder.txtClassName = (TextView) view.findViewById(R.id.text_view_class_name);
            holder.txtClassTeacher = (TextView) view.findViewById(R.id.text_view_is_teacher);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only the name text is bound per row; the other holder views keep whatever the layout or
        // an earlier bind left in them.
        String title = mItems.get(position).getName();
        holder.txtClassName.setText(title);
        return view;
    }

    private static class ViewHolder {
        CardView cardView;
        TextView txtClassName;
        TextView txtClassTeacher;
    }
}
