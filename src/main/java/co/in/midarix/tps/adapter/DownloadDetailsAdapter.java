/*
 * Backs a ListView of per-student download details. setItems swaps in the list and triggers a
 * redraw, and getView fills each recycled card with the student's full name, a coloured yes/no
 * registration flag and the formatted last login time. Rows reuse a ViewHolder kept in the view's
 * tag, so each bind must set every field again.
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
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.Utils;

import java.util.List;

/**
 * A {@link BaseAdapter} which shows students with their registration and last login.
 */
public class DownloadDetailsAdapter extends BaseAdapter {

    /**
     * Null until setItems is called, which getCount treats as zero rows.
     */
    private List<Downloads.StudentDataModel> mItems;
    private Context mContext;
    private LayoutInflater mInflater;

    public DownloadDetailsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list by reference rather than copying it.
     */
    public void setItems(List<Downloads.StudentDataModel> items) {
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
            view = mInflater.inflate(R.layout.list_item_downloads_details, viewGroup, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) view.findViewById(R.id.cardView);
            holder.txtStudentName = (TextView) view.findViewById(R.id.txt_student_name);
            holder.txtRegistered = (TextView) view.findViewById(R.id.txt_registered);
            holder.txtLoginTime = (TextView) view.findViewById(R.id.txt_last_login);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Downloads.StudentDataModel item = mItems.get(position);
        // The three name parts are joined by Utils.getFullName, so a missing middle name is
        // handled there.
        String studentName = Utils.getFullName(item.getFirst_name(), item.getMiddle_name(), item.getLast_name());
        holder.txtStudentName.setText(studentName);
        // Both branches set text and colour, since a recycled row may still show the other state.
        if (item.is_register()) {
            holder.txtRegistered.setText(mContext.getString(R.string.yes));
            holder.txtRegistered.setTextColor(mContext.getResources().getColor(R.color.widgetBGColorPrimary));
        } else {
            holder.txtRegistered.setText(mContext.getString(R.string.no));
            holder.txtRegistered.setTextColor(mContext.getResources().getColor(R.color.red));
        }
        // The raw last-login value is converted to display form by DateTimeHelper before being
        // shown.
        String lastLogin = DateTimeHelper.getUIDateTime(item.getLast_login());
        holder.txtLoginTime.setText(lastLogin);

        return view;
    }


    private static class ViewHolder {
        CardView cardView;
        TextView txtStudentName;
        TextView txtRegistered;
        TextView txtLoginTime;
    }
}
