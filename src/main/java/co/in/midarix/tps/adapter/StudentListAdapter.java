/*
 * Supplies student rows to a list widget. The caller hands over a list through setItems, and each
 * row shows the student's name, class and section, school name, a label shown only when the
 * student has no token, and a profile image loaded with Glide. Rows are recycled through a
 * ViewHolder kept in the view's tag, so getView rewrites every shown field for each position. The
 * layout inflater is fetched on the first getView call rather than in the constructor.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.Utils;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class StudentListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept by reference, not copied. It is null until setItems is called, and getCount reports
     * zero rows while it is null.
     */
    private List<Student> mItems;

    public StudentListAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the whole list and asks the attached list view to redraw. Because the reference is
     * stored directly, later changes the caller makes to that list appear on the next redraw.
     */
    public void setItems(List<Student> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Expects a position below getCount, because it reads the list with no null or range
        // check.
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (mInflater == null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        ViewHolder holder;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are looked up once. Otherwise the holder stored in the tag gives the same
        // views without new lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_student, parent, false);

            holder = new ViewHolder();
            holder.layoutMiddle = (LinearLayout) convertView.findViewById(R.id.layout_middle);
            holder.imageStudentProfile = (CircleImageView) convertView.findViewById(R.id.image_view);
            holder.txtStudentName = (TextView) convertView.findViewById(R.id.txt_student_name);
            holder.txtStudentClass = (TextView) convertView.findViewById(R.id.txt_student_class);
            holder.txtSchoolName = (TextView) convertView.findViewById(R.id.txt_student_school);
            holder.txtVerified = (TextView) convertView.findViewById(R.id.txt_is_verified);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Student student = mItems.get(position);
        holder.txtStudentName.setText(Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName()));
        // Class and section are joined with the same helper used for names, passing null as the
        // third part.
        holder.txtStudentClass.setText(Utils.getFullName(student.getClassName(), student.getSectionName(), null));
        holder.txtSchoolName.setText(student.getSchoolName());
        // The label is shown when the token is null or empty and hidden when any token is present.
        // Both branches set visibility, so a recycled row never keeps the previous student's
        // state.
        holder.txtVerified.setVisibility(TextUtils.isEmpty(student.getToken()) ? View.VISIBLE : View.GONE);

        // Displaying Profile Image
        Glide.with(AppController.sharedInstance())
                .load(student.getProfileImage())
                .placeholder(R.drawable.ph_profile)
                .error(R.drawable.ph_profile)
                .dontAnimate()
                .into(holder.imageStudentProfile);

        return convertView;
    }

    /**
     * Caches one row's child views, found once per inflated row, so that recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        LinearLayout layoutMiddle;
        CircleImageView imageStudentProfile;
        TextView txtStudentName;
        TextView txtStudentClass;
        TextView txtSchoolName;
        TextView txtVerified;
    }
}
