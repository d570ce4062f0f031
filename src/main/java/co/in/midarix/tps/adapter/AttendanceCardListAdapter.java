/*
 * Lists each student's attendance card as a full name and an attendance percentage with the raw
 * present and total counts. setData supplies the whole list at once and refreshes the view.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.AttendanceScoreCardFragment;
import co.in.midarix.tps.model.Attendance;
import co.in.midarix.tps.utils.Utils;

import java.util.List;
import java.util.Locale;

public class AttendanceCardListAdapter extends BaseAdapter {

    /**
     * Null until setData runs; getCount treats null as an empty list.
     */
    public List<Attendance.AttendanceCard> mItems;
    private LayoutInflater mInflater;
    private AttendanceScoreCardFragment mFragment;

    public AttendanceCardListAdapter(Context context, AttendanceScoreCardFragment fragment) {
        this.mFragment = fragment;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public void setData(List<Attendance.AttendanceCard> list) {
        mItems = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(mItems == null)return 0;
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.list_item_attendance_card_teacher,parent,false);
            viewHolder = new ViewHolder();

            viewHolder.txtStudentName = (TextView) convertView.findViewById(R.id.txt_student_name);
            viewHolder.txtPercentage = (TextView) convertView.findViewById(R.id.txt_percentage);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Attendance.AttendanceCard card = mItems.get(position);

        String studentName = Utils.getFullName(card.getFirstName(), card.getMiddleName(), card.getLastName());
        viewHolder.txtStudentName.setText(studentName);
        int total = card.getTotalWorkingDays();
        int present = card.getPresentDays();
        // The percentage is present times 100 divided by total in float, printed to two decimals
        // in English locale, with the counts on a second line. For example, 45 of 60 days gives
        // 75.00% and (45/60). A total of 0 or less shows a fixed zero string and never divides.
        if (total > 0) {
            float x = (float) (present * 100) / total;
            String percentage = String.format(Locale.ENGLISH, "%.2f", x) + "%\n(" + present + "/" + total + ")";
            viewHolder.txtPercentage.setText(percentage);
        } else {
            viewHolder.txtPercentage.setText("0%\n(0/0)");
        }
        return convertView;
    }

    private static class ViewHolder{
        TextView txtStudentName, txtPercentage;
    }
}
