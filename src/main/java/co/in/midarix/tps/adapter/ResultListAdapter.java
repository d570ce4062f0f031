/*
 * Binds a list of student results to cards showing the student's name, attempted and correct
 * question counts and the percentage. The current user is read once from the stored session when
 * the adapter is built. When that user is a student, each card is coloured to tell the user's own
 * result apart from the others. setData replaces the list and refreshes it. A null list shows as
 * empty.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.StudentResult;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.util.List;

public class ResultListAdapter extends BaseAdapter {

    private static class ViewHolder {
        CardView cardView;
        TextView txtStudentName;
        TextView txtAttemptedQuestions;
        TextView txtCorrectQuestions;
        TextView txtPercentage;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    private User mCurrentUser;
    private List<StudentResult> mItems;

    public ResultListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Read only once, so a later change of session user is not seen until the adapter is
        // created again.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
    }

    public void setData(List<StudentResult> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the row id, so ids are stable only while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_result, parent, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            holder.txtStudentName = (TextView) convertView.findViewById(R.id.txt_student_name);
            holder.txtAttemptedQuestions = (TextView) convertView.findViewById(R.id.txt_attempted_questions);
            holder.txtCorrectQuestions = (TextView) convertView.findViewById(R.id.txt_correct_questions);
            holder.txtPercentage = (TextView) convertView.findViewById(R.id.txt_percentage);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StudentResult result = mItems.get(position);
        Student student = result.getStudent();
        // Builds the display name from first, middle and last name through the shared helper.
        holder.txtStudentName.setText(Utils.getFullName(student.getFirstName(),
                student.getMiddleName(), student.getLastName()));
        // Card colour is set only when the signed-in user is a student. For any other user the
        // colour is left as the layout or a recycled row had it.
        if (mCurrentUser instanceof Student) {
            Student currentStudent = (Student) mCurrentUser;
            // Matches the row to the signed-in student by session detail id, ignoring case, rather
            // than by object identity. The matching row gets one colour and every other row gets
            // another, so a recycled card never keeps the wrong highlight.
            if (student.getStudentSessionDetailId().equalsIgnoreCase(currentStudent.getStudentSessionDetailId())) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
            } else {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetTextColorPrimary));
            }
        }
        String strAttemptedQuestions = mContext.getString(R.string.attempted_questions) + " " + result.getAttempted();
        holder.txtAttemptedQuestions.setText(strAttemptedQuestions);
        String strCorrectQuestions = mContext.getString(R.string.correct_questions) + " " + result.getCorrect_attempted();
        holder.txtCorrectQuestions.setText(strCorrectQuestions);
        // The percentage label and its value are put on separate lines, for example a label line
        // followed by 85%.
        String strPercentage = mContext.getString(R.string.percentage) + "\r\n" + result.getPercentage() + "%";
        holder.txtPercentage.setText(strPercentage);
        return convertView;
    }
}
