/*
 * Binds a list of Teacher records into list rows that show a school name beside a circular
 * picture. setItems only swaps the list reference and does not refresh, so the caller must call
 * notifyDataSetChanged afterwards. Rows are recycled through a ViewHolder kept in each row's tag.
 * The picture is either loaded from the school image URL with Glide, or replaced by a plain
 * coloured circle showing the name's first letter.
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
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.AppController;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class SchoolListAdapter extends BaseAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Null until setItems is called; getCount treats a null list as zero rows.
     */
    private List<Teacher> mItems;

    public SchoolListAdapter(Context context){

        this.mContext = context;
    }

    public void setItems(List<Teacher> list){
        this.mItems = list;
    }

    @Override
    public int getCount() {
        // A null list gives 0 rows, so the list view never asks getItem or getView for a position.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {

        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The inflater is created on the first getView call, from the context given to the
        // constructor.
        if(mInflater == null)
            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;
        if(convertView == null){

            // Passing false inflates the row with the parent's layout params but leaves attaching
            // it to the list view.
            convertView = mInflater.inflate(R.layout.list_item_school_list, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.imageView = convertView.findViewById(R.id.image_view);
            viewHolder.txtImageView = convertView.findViewById(R.id.txtImage);
            viewHolder.txtSchoolName = convertView.findViewById(R.id.text_view);

            // The holder is cached in the tag so later binds of this recycled row skip the
            // findViewById lookups.
            convertView.setTag(viewHolder);
        }
        else{

            viewHolder = (ViewHolder) convertView.getTag();
        }


        Teacher teacher = mItems.get(position);

        String schoolName = teacher.getSchoolName();
        viewHolder.txtSchoolName.setText(schoolName);

        String profileImage = teacher.getSchoolImage();

        // With no image the first letter of the school name stands in. An empty school name shows
        // no letter.
        if(TextUtils.isEmpty(profileImage)){

            // Recycled rows may have hidden the initial letter
            viewHolder.txtImageView.setVisibility(View.VISIBLE);
            // The CircleImageView goes back to its plain colour so a recycled row does not keep
            // its last loaded image.
            Glide.clear(viewHolder.imageView);
            viewHolder.imageView.setImageResource(R.color.colorPrimary);
            viewHolder.txtImageView.setText(TextUtils.isEmpty(schoolName) ? "" : String.valueOf(schoolName.charAt(0)));
        }
        else{

            // The letter is hidden so it does not draw over the loaded picture.
            viewHolder.txtImageView.setVisibility(View.GONE);

            // The placeholder shows while loading and again if the load fails; dontAnimate shows
            // the result without a cross-fade.
            Glide.with(AppController.sharedInstance())
                    .load(profileImage)
                    .placeholder(R.drawable.ph_profile)
                    .error(R.drawable.ph_profile)
                    .dontAnimate()
                    .into(viewHolder.imageView);
        }

        return convertView;
    }

    /**
     * Holds the three child views that are looked up once per inflated row.
     */
    private static class ViewHolder{

        CircleImageView imageView;
        TextView txtSchoolName, txtImageView;
    }
}
