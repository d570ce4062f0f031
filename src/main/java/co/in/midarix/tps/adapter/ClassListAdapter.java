/*
 * Shows school classes as cards labelled with the class and section name. A card gets a distinct
 * style and a class-teacher label when the user is that class's class teacher. setItems replaces
 * the list and redraws, and getCount treats a null list as empty.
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
import co.in.midarix.tps.model.SchoolClass;

import java.util.List;

public class ClassListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private static class ViewHolder {
        CardView cardView;
        TextView txtClassName;
        TextView txtClassTeacher;
    }

    private List<SchoolClass> mItems;

    private Context mContext;

    public ClassListAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<SchoolClass> items){
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        } else {
            return mItems.size();
        }
    }

    @Override
    public Object getItem(int i) {
        // Has no null or bounds check, unlike getCount, so positions must come from the current
        // list.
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
            view = mInflater.inflate(R.layout.list_item_class, viewGroup, false);
            holder = new ViewHolder();
            holder.cardView = (CardView)view.findViewById(R.id.cardView);
            holder.txtClassName = (TextView) view.findViewById(R.id.text_view_class_name);
            holder.txtClassTeacher = (TextView)view.findViewById(R.id.text_view_is_teacher);
            // The holder is tagged onto the view so later binds reuse the looked-up card and text
            // views.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        SchoolClass schoolClass = mItems.get(i);
        // Class and section are joined with no separator, so class "10" with section "A" shows as
        // "10A".
        String className = schoolClass.getClassName() + schoolClass.getSectionName();
        holder.txtClassName.setText(className);

        // Both branches set the label visibility, card color and text color, because a recycled
        // card may keep the other style from its previous class. Colors are read from resources
        // through the Context given at construction.
        if (schoolClass.isClassTeacher()){
            holder.txtClassTeacher.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.widgetBGColorPrimary));
            holder.txtClassName.setTextColor(mContext.getResources().getColor(R.color.widgetTextColorPrimary));
        } else {
            holder.txtClassTeacher.setVisibility(View.GONE);
            holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.layoutBGColorPrimary));
            holder.txtClassName.setTextColor(mContext.getResources().getColor(R.color.appTextColorPrimary));
        }

        return view;
    }
}
