/*
 * Backs a list of tags for a list view. setItems stores the list and refreshes the view, and
 * getView inflates or reuses a row, fills in the tag's name and wires the delete icon to the
 * listener with that row's tag id. The adapter never removes a tag itself. The list is held as
 * passed in, so the rows change only after a new setItems or a notifyDataSetChanged.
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
import co.in.midarix.tps.model.Tag;

import java.util.List;

/**
 * Rows of the people tagged in a gallery item: the tagged person's name and a delete icon that
 * hands the tag id to the listener (which confirms and calls the server).
 */
public class TagPersonAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Tag> mItems;
    private ApiInteractionListener mListener;

    public TagPersonAdapter(Context context, ApiInteractionListener listener) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;
    }

    public void setItems(List<Tag> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    public List<Tag> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        // A null list, as before the first setItems, counts as empty, so the list shows no rows
        // instead of failing.
        return (mItems == null) ? 0 : mItems.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Rows are recycled. Only a new row is inflated and has its views looked up; a reused row
        // brings its ViewHolder back from its view tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_tag_person, parent, false);

            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txt_tag_name);
            holder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete_tag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tag is captured as final so that the click handler built below keeps the tag of this
        // bind.
        final Tag tag = mItems.get(position);
        holder.txtName.setText(tag.getName());
        // The handler is set on every bind, not only on inflate. Otherwise a recycled row would
        // still delete the tag of the position it showed before.
        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, tapping the icon does nothing.
                if (mListener != null) {
                    mListener.onDeleteTag(tag.getId());
                }
            }
        });

        return convertView;
    }

    private static class ViewHolder {
        TextView txtName;
        ImageView imgDelete;
    }

    public interface ApiInteractionListener {
        void onDeleteTag(String tagId);
    }
}
