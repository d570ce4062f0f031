/*
 * Shows each challenge response as a numbered line with the responding student's full name.
 * setData replaces the held list and redraws.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.ChallengeResponseList;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.util.List;

public class ChallengeResponseAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private static final int TYPE_EMPTY = 1;
    private Context mContext;

    private static class ViewHolder {
        TextView studentName;
    }


    private List<ChallengeResponseList.Response> mItemsList;
    private boolean mIsArchived, mIsClassTeacher;
    private User mCurrentUser;

    /**
     * A session without a current class is tolerated here and leaves mIsClassTeacher false.
     */
    public ChallengeResponseAdapter(Context context) {
        this.mContext = context;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        SchoolClass currentClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
        if (currentClass != null) {
            mIsClassTeacher = currentClass.isClassTeacher();
        }
        mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<ChallengeResponseList.Response> items) {
        this.mItemsList = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // The count is 0 for a null or empty list, so no rows are requested until setData supplies
        // items.
        if (mItemsList != null && mItemsList.size() > 0) {
            return mItemsList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        // A null list, or a position at or past the end, gives null instead of throwing.
        if (mItemsList != null && pos < mItemsList.size()) {

            return mItemsList.get(pos);
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(pos);

        if (view == null) {
            view = mInflater.inflate(R.layout.item_respose_challenge, parent, false);
            holder = new ViewHolder();
            if (type == TYPE_EMPTY) {
                view = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                holder.studentName = (TextView) view.findViewById(R.id.txt_student_name);
            }
            // The holder is tagged onto the view so a recycled row skips the findViewById lookup.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Each response carries its student through getStudentId(), whose first, middle and last
        // names are joined by Utils.getFullName. Numbering starts at 1, so position 0 shows "1. "
        // before the name.
        final ChallengeResponseList.Response item = mItemsList.get(pos);

        String deviceUserName = (pos + 1) + ". " + Utils.getFullName(item.getStudentId().getFirstName(),
                item.getStudentId().getMiddleName(), item.getStudentId().getLastName());
        holder.studentName.setText(deviceUserName);

        return view;
    }
}
