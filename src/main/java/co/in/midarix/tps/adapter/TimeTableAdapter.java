/*
 * Renders the periods of a timetable as rows, in one of two modes fixed at construction. In week
 * mode, a row shows the period number and the period's subject string only. In day mode, it shows
 * the subject name, or a free-period label when that name is empty. When a user is attached to the
 * period, the row also shows that user's full name and the bell timings. The period list is given
 * only to the constructor and kept by reference.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.TimeTable;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.Utils;

import java.util.List;
import java.util.Locale;

public class TimeTableAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Chooses between week mode and day mode for every row. It is set only in the constructor.
     */
    private boolean mIsWeekTimeTable;
    /**
     * A null list gives zero rows. getItem and getView index it without a range check.
     */
    private List<TimeTable.Period> mItems;

    public TimeTableAdapter(Context context, boolean isWeekTimeTable, List<TimeTable.Period> items) {
        mContext = context;
        mIsWeekTimeTable = isWeekTimeTable;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    @Override
    public int getCount() {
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_class_time_table, parent, false);

            holder = new ViewHolder();
            holder.periodView = (TextView) convertView.findViewById(R.id.periodView);
            holder.subjectView = (TextView) convertView.findViewById(R.id.subjectView);
            holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
            holder.bellTimeView = (TextView) convertView.findViewById(R.id.bellTimeView);
            // Bell time starts hidden on each new row and is made visible only when its text is
            // set below.
            holder.bellTimeView.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TimeTable.Period period = mItems.get(position);

        // The period number is inserted into the period_no string resource using an English
        // locale, so the number is formatted the same way whatever the device locale is.
        String number = String.format(Locale.ENGLISH, mContext.getString(R.string.period_no), period.getPeriodNumber());
        holder.periodView.setText(number);

        // Week mode hides both the teacher name and the bell time, and it uses the period's
        // combined subject string instead of its subject name.
        if (mIsWeekTimeTable) {
            holder.nameView.setVisibility(View.GONE);
            holder.subjectView.setText(period.getSubjectString());
            holder.bellTimeView.setVisibility(View.GONE);
        } else {
            // A null or empty subject name is treated as a free period.
            holder.subjectView.setText(TextUtils.isEmpty(period.getSubjectName()) ? mContext.getString(R.string.free_period) : period.getSubjectName());

            User user = period.getUser();
            // The name and the bell time appear together only when a user is attached. Each branch
            // sets both visibilities, so a recycled row from another period cannot leave stale
            // name or time text on screen.
            if (user != null) {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(Utils.getFullName(user.getFirstName(), user.getMiddleName(), user.getLastName()));
                holder.bellTimeView.setText(period.getBellTimings());
                holder.bellTimeView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
                holder.bellTimeView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Caches the four text views of one row between recycles.
     */
    private static class ViewHolder {
        TextView periodView;
        TextView subjectView;
        TextView nameView;
        TextView bellTimeView;
    }
}
