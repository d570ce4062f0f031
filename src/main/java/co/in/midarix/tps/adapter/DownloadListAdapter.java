/*
 * Backs a ListView with one card per class, showing the class and section and the class download
 * count over its total student count. Items arrive through setItems, and getView reuses a
 * ViewHolder stored in each row's tag to refill recycled cards.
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
import co.in.midarix.tps.model.Downloads;

import java.util.List;

/**
 * A {@link BaseAdapter} which shows downloads count per class.
 */
public class DownloadListAdapter extends BaseAdapter {

    /**
     * Null until setItems is called, which getCount treats as an empty list.
     */
    private List<Downloads> mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    public DownloadListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list by reference and redraws at once.
     */
    public void setItems(List<Downloads> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_downloads_admin, viewGroup, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) view.findViewById(R.id.cardView);
            holder.txtClassName = (TextView) view.findViewById(R.id.text_view_class_name);
            holder.txtDownloads = (TextView) view.findViewById(R.id.text_view_downloads);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Downloads item = mItems.get(position);
        String className = item.getClass_name();
        String secName = item.getSection_name();
        int noOfDownloads = item.getClass_downloads();
        int totalStudentsCount = item.getTotalStudentsCount();

        // Builds the label from the localized prefix, e.g. class "5" and section "B" give the
        // prefix followed by "5 (B)".
        className = mContext.getString(R.string.class_name) + " " + className + " (" + secName + ")";
        holder.txtClassName.setText(className);
        // Shows downloads as a fraction of the class size, e.g. 12 downloads among 30 students
        // read as "12/30" after the prefix.
        String downloads = mContext.getString(R.string.downloads) + " " + Integer.toString(noOfDownloads) + "/" + Integer.toString(totalStudentsCount);
        holder.txtDownloads.setText(downloads);

        return view;
    }


    private static class ViewHolder {
        CardView cardView;
        TextView txtClassName;
        TextView txtDownloads;
    }
}
