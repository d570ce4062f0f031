/*
 * Shows a teacher's attendance dashboard with one row per class. Each row has the class and
 * section name, a report, a numbered list of absent students, and a link to take or edit
 * attendance. Tapping the link finds the matching class among the session teacher's classes and
 * makes it the session's current class. It then announces that change through a local broadcast
 * and opens the attendance list.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.AttendanceDashboardListFragment;
import co.in.midarix.tps.fragment.AttendanceListFragment;
import co.in.midarix.tps.model.AttendanceDashboard;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.util.List;

public class AttendanceDashboardListAdapter extends BaseAdapter {
    private Context mContext;
    private AttendanceDashboardListFragment mFragment;
    private LayoutInflater mInflater;
    private List<AttendanceDashboard> mItems;
    /**
     * Session user cast to Teacher at construction, so a Teacher must be signed in when the
     * adapter is built. This teacher's class list is where the attendance link looks up the tapped
     * class.
     */
    private Teacher mTeacher;

    public AttendanceDashboardListAdapter(Context context, AttendanceDashboardListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mTeacher = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces the whole list and refreshes; a null or empty list shows no rows.
     */
    public void setItems(List<AttendanceDashboard> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems != null && mItems.size() > 0) {
            return mItems.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions and a null list return null instead of throwing.
        if (mItems != null && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_attendance_admin_dashboard, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.txtClassName = (TextView) convertView.findViewById(R.id.txt_class_name);
            viewHolder.txtReport = (TextView) convertView.findViewById(R.id.txt_class_report);
            viewHolder.txtAbsentStudents = (TextView) convertView.findViewById(R.id.txt_absent_students);
            viewHolder.btnAttendance = (TextView) convertView.findViewById(R.id.btn_attendance);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final AttendanceDashboard item = mItems.get(position);

        // Row heading is the class name and section name joined by a space.
        String className = item.getClassName() + " " + item.getSectionName();
        viewHolder.txtClassName.setText(className);

        String report = "";
        // Untaken attendance shows a not-taken notice and an underlined take link. Taken
        // attendance shows total, present and absent counts on three lines and an underlined edit
        // link.
        if (!item.isAttendanceTaken()) {
            report = mContext.getResources().getString(R.string.attendance_not_taken);
            SpannableString spanString = new SpannableString(mContext.getString(R.string.take_attendance));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            viewHolder.btnAttendance.setText(spanString);
        } else {
            report = mContext.getString(R.string.total) + ": " + item.getTotal() + "\n"
                    + mContext.getString(R.string.present) + ": " + item.getPresent() + "\n"
                    + mContext.getString(R.string.absent) + ": " + item.getAbsent();
            SpannableString spanString = new SpannableString(mContext.getString(R.string.edit_attendance));
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            viewHolder.btnAttendance.setText(spanString);
        }
        viewHolder.txtReport.setText(report);
        List<Student> aItems = item.getAbsentStudentName();
        // Absent students are numbered from 1, one per line, with no newline after the last. Two
        // students give "1. " and the first name, a newline, then "2. " and the second name. The
        // view is hidden when the list is null or empty.
        if (aItems != null && aItems.size() > 0) {
            int len = aItems.size();
            String absentStudents = "";
            for (int i = 0; i < len; i++) {
                Student student = aItems.get(i);
                String name = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
                absentStudents += (i + 1) + ". " + name;
                if (i < len - 1) {
                    absentStudents += "\n";
                }
            }
            viewHolder.txtAbsentStudents.setText(absentStudents);
            viewHolder.txtAbsentStudents.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtAbsentStudents.setVisibility(View.GONE);
        }

        // Class ids are compared ignoring case, and only the first match is used. The session's
        // current class is set before the broadcast so receivers can read the new class, and the
        // fragment opens last. If no teacher class matches, the tap does nothing.
        viewHolder.btnAttendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (SchoolClass aClass : mTeacher.getClasses()) {
                    if (aClass.getId().equalsIgnoreCase(item.getClassId())) {
                        PreferenceManager.sharedInstance().getSession().setCurrentClass(aClass);
                        sendClassUpdateBroadcast();
                        openAttendanceFragment();
                        break;
                    }
                }

            }
        });

        return convertView;
    }

    /**
     * Replaces the dashboard in the fragment container with the attendance list, titled with the
     * attendance string. The transaction goes on the back stack, so back returns to the dashboard.
     */
    private void openAttendanceFragment() {
        FragmentTransaction fragmentTransaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container,
                AttendanceListFragment.newInstance(mContext.getString(R.string.attendance)));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Sends a local broadcast with action USER_CLASS_UPDATE_NOTIFICATION and no extras. The chosen
     * class travels only through the session, not the intent.
     */
    private void sendClassUpdateBroadcast() {
        Intent intent = new Intent("USER_CLASS_UPDATE_NOTIFICATION");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Cached child views of a class row, kept in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView txtClassName, txtReport, txtAbsentStudents, btnAttendance;
    }

}
