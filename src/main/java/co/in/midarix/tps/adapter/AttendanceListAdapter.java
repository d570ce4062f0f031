/*
 * Shows one row per Attendance record, numbering each student's full name and drawing a status
 * image whose meaning depends on whether the owning fragment's selection checkbox is visible.
 * While that checkbox is visible, rows show checked or unchecked boxes. toggleChecked and
 * markCheckedAll flip those boxes by changing isPresent on the held records, then call
 * notifyDataSetChanged to redraw. Otherwise rows show a present or absent image, and only for
 * records whose attendance was taken. setData must be given a non-null list before any toggle,
 * mark or check method is called.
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
import co.in.midarix.tps.fragment.AttendanceListFragment;
import co.in.midarix.tps.model.Attendance;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.utils.Utils;

import java.util.List;

public class AttendanceListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private static class ViewHolder {
        TextView txtStudentName;
        ImageView checkBox;
    }

    private AttendanceListFragment mFragment;

    /**
     * Holds the very list passed to setData, so presence changes made here land on the same
     * Attendance objects the caller's list refers to.
     */
    public List<Attendance> mItems;

    public AttendanceListAdapter(Context context, AttendanceListFragment fragment) {
        this.mFragment = fragment;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<Attendance> attendances){
        this.mItems = attendances;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null){
            return 0;
        } else {
            return mItems.size();
        }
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_attendance, viewGroup, false);
            holder = new ViewHolder();
            holder.txtStudentName = (TextView) view.findViewById(R.id.txt_student_name);
            holder.checkBox = (ImageView)view.findViewById(R.id.img_checkbox);
            // The holder is stored as the view's tag so a recycled row reuses its looked-up views
            // instead of searching the layout again.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Attendance attendance = mItems.get(i);
        Student student = attendance.getStudent();
        // Rows are numbered from 1, so position 0 shows "1. " followed by the name
        // Utils.getFullName builds from the first, middle and last name.
        String deviceUserName = (i + 1) + ". " + Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
        holder.txtStudentName.setText(deviceUserName);

        // The fragment's selection checkbox acts as a mode switch: while it is visible, every row
        // shows an editable box whether or not attendance was taken.
        if (mFragment.mCBSelection.getVisibility() == View.VISIBLE){
            holder.checkBox.setVisibility(View.VISIBLE);
            if (attendance.isPresent()){
                holder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
            } else {
                holder.checkBox.setImageResource(R.drawable.ic_checkbox_unchecked);
            }
        } else {
            if (attendance.isAttendanceTaken()){
                holder.checkBox.setVisibility(View.VISIBLE);
                if (attendance.isPresent()){
                    holder.checkBox.setImageResource(R.drawable.img_present);
                } else {
                    holder.checkBox.setImageResource(R.drawable.img_absent);
                }
            } else {
                // INVISIBLE keeps the image's layout space, unlike GONE. It must be set here
                // because a recycled row may still show the image from an earlier record.
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    public void toggleChecked(int i) {
        Attendance a = mItems.get(i);
        a.setIsPresent(!a.isPresent());
        notifyDataSetChanged();
    }

    public void markCheckedAll(boolean check){
        for (int i = 0, len = mItems.size(); i < len; i++){
            Attendance a = mItems.get(i);
            a.setIsPresent(check);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list, since no record fails the check, and stops at the first
     * absent record.
     */
    public boolean areAllPresent(){
        for (int i = 0, len = mItems.size(); i < len; i++){
            Attendance a = mItems.get(i);
            if (!a.isPresent()){
                return false;
            }
        }
        return true;
    }
}
