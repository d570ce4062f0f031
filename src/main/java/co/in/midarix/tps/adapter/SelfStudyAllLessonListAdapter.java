/*
 * Shows SelfStudy lessons in a ListView as cards with title, description, total points and
 * question count. setData replaces the list and tab index, then refreshes. Rows are recycled
 * through a ViewHolder kept in the view tag, with a separate recycle pool for each of two view
 * types. areAllPresent reports whether every loaded lesson says it is present.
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
import co.in.midarix.tps.fragment.SelfStudyHomeworkListFragment;
import co.in.midarix.tps.model.SelfStudy;

import java.util.List;

public class SelfStudyAllLessonListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setData is called; getCount and getItem treat a null list as empty.
     */
    private List<SelfStudy> mItemsList;
    private SelfStudyHomeworkListFragment mFragment;


    int mTabPosition;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;

    public SelfStudyAllLessonListAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    /**
     * Keeps the caller's list by reference, so later edits to it show up on the next refresh.
     */
    public void setData(List<SelfStudy> list, int tabPosition) {
        this.mItemsList = list;
        this.mTabPosition = tabPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero rows.
        if(mItemsList != null && mItemsList.size() > 0){
            return mItemsList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {

        // An index past the end gives null instead of throwing.
        if(mItemsList != null && i < mItemsList.size()){
            return mItemsList.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mItemsList.size()) {
            return TYPE_ITEM;
        } else {
            return TYPE_EMPTY;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types make ListView keep a separate recycle pool per type, so the convertView it
        // hands back always has the layout of the type asked for.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        int viewType = getItemViewType(position);

        // Only new rows are inflated and have their children looked up; recycled rows reuse the
        // holder from their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (viewType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.card_view_hello_learning, parent, false);
                viewHolder.mainTitle = convertView.findViewById(R.id.main_title);
                viewHolder.subTitle = convertView.findViewById(R.id.sub_title);
                viewHolder.txtPoints = convertView.findViewById(R.id.txt_points);
                viewHolder.txtQuestionCount = convertView.findViewById(R.id.txt_ques);
            }

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final SelfStudy lessonList = mItemsList.get(position);
        viewHolder.mainTitle.setText(lessonList.getTitle());
        viewHolder.subTitle.setText(lessonList.getDescription());
        // The counts are turned into strings because setText(int) would read the number as a
        // string resource id.
        viewHolder.txtPoints.setText(Integer.toString(lessonList.getTotalPoints()));
        viewHolder.txtQuestionCount.setText(Integer.toString(lessonList.getTotalQuestions()));

        return convertView;
    }

    /**
     * Returns false at the first lesson that is not present; an empty list gives true.
     */
    public boolean areAllPresent(){

        final int n = mItemsList.size();
        for(int i = 0; i < n; i++){

            if(!mItemsList.get(i).isPresent())
                return false;
        }

        return true;
    }

    public static class ViewHolder {

        TextView mainTitle;
        TextView txtQuestionCount;
        TextView txtPoints;
        TextView subTitle;
        ImageView playLessons;
    }

}
