/*
 * Backs a ListView of documents, inflating one row per FileItem and showing an icon chosen from
 * the item's extension beside its title. Each row's views are cached in a ViewHolder kept as the
 * row's tag, so recycled rows skip the view lookups.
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
import co.in.midarix.tps.model.FileItem;

import java.util.List;

/**
 * A {@link BaseAdapter} which shows icon and title of each document.
 */
public class DocumentAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<FileItem> mItems;

    public DocumentAdapter(Context context, List<FileItem> items) {
        super();
        mItems = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        if (mItems != null && mItems.size() > 0) {
            return mItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // A null list or an index past the end yields null instead of throwing.
        if (mItems != null && i < mItems.size()) {
            return mItems.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell documents apart.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row gets a holder created and tagged; a recycled row reuses the tag it got when
        // first inflated.
        ViewHolder holder = null;
        if (view == null) {
            view = mInflater.inflate(R.layout.fragment_document_list_item, viewGroup, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.imageView);
            holder.titleView = (TextView) view.findViewById(R.id.titleView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        FileItem item = mItems.get(i);
        int iconResId = item.getIconFromExt();
        holder.imageView.setImageResource(iconResId);
        holder.titleView.setText(item.getTitle());

        return view;
    }


    private static class ViewHolder {
        ImageView imageView;
        TextView titleView;
    }
}
