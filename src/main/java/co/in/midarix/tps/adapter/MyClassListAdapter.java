/*
 * Lists the students of a class as cards, each with a photo and full name. For teacher users it
 * also shows an unverified label on students not yet approved. The signed-in user is read from the
 * session once, at construction. When that user is a student, their own card gets a distinct
 * background. If birthday wishing is turned on through setItems, classmates whose birthday is
 * today also get a wish button, and a tap on it is reported to the AdapterInteractionListener.
 * Photos load through Glide, with a progress bar that is shown before each load and hidden when
 * the load succeeds or fails.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MyClassListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Student> mItems;
    /**
     * Captured once, so a later change of session user is not seen by an existing adapter.
     */
    private User mCurrentUser;
    /**
     * May be null; wish taps are then ignored.
     */
    private AdapterInteractionListener mAdapterInteractionListener;
    private boolean mIswishByOthers;

    public MyClassListAdapter(Context context, AdapterInteractionListener listener) {
        mContext = context;
        mAdapterInteractionListener = listener;
        mItems = new ArrayList<>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
    }

    /**
     * Replaces both the list and the wish flag together, then redraws, so the flag always applies
     * to the list it came with.
     */
    public void setItems(final List<Student> items, boolean isWishByOthers) {
        mItems = items;
        mIswishByOthers = isWishByOthers;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_my_class, parent, false);
            holder = new ViewHolder();
            holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
            holder.imageStudentProfile = (CircleImageView) convertView.findViewById(R.id.img_profile);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.txtStudentName = (TextView) convertView.findViewById(R.id.txt_student_name);
            holder.txtIsVerified = (TextView) convertView.findViewById(R.id.txt_is_verified);
            holder.btnWishBirthday = (Button) convertView.findViewById(R.id.btn_submit_wish);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Student student = mItems.get(position);

        //If current user and student in the list is same then give different view for that.
        if (mCurrentUser instanceof Student) {
            Student currentStudent = (Student) mCurrentUser;
            // Rows are matched by session detail id, ignoring case. The signed-in student's own
            // card gets the primary background and every other card the alternate colour.
            if (student.getStudentSessionDetailId().equalsIgnoreCase(currentStudent.getStudentSessionDetailId())) {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
            } else {
                holder.cardView.setCardBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetTextColorPrimary));
            }

            // A wish button needs three things: wishing enabled, a birthday today, and a student
            // who is not the viewer. The viewer's own card never offers a wish, even on their
            // birthday.
            if (mIswishByOthers && student.isBirthdayToday() &&
                    !mCurrentUser.getId().equalsIgnoreCase(student.getId())) {
                holder.btnWishBirthday.setVisibility(View.VISIBLE);
                holder.btnWishBirthday.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapterInteractionListener != null) {
                            mAdapterInteractionListener.onWishBirthdayClick(student);
                        }
                    }
                });
            } else {
                holder.btnWishBirthday.setVisibility(View.GONE);
            }
        }

        // Shown before every load because a recycled row may have hidden it after an earlier image
        // finished.
        holder.progressBar.setVisibility(View.VISIBLE);

        // Requests a thumbnail sized to 60dp in device pixels.
        int pixel = Utils.dpToPx(60);
        String profileImageURL = student.getProfileThumbUrl(pixel);
        // A final copy so the anonymous Glide listener can reach this row's progress bar.
        final ViewHolder viewHolder = holder;
        Glide.with(AppController.sharedInstance()).load(profileImageURL).
                placeholder(R.drawable.ph_profile).error(R.drawable.ph_profile).dontAnimate().listener(
                new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide go on and show the error drawable; the
                        // listener only hides the progress bar.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        // Returning false lets Glide set the loaded image into the view as usual.
                        return false;
                    }
                }).into(holder.imageStudentProfile);

        String studentName = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
        holder.txtStudentName.setText(studentName);

        // Only teachers see the unverified label, and only for students whose isApproved is false.
        // Every other user has it hidden.
        if (mCurrentUser instanceof Teacher) {
            if (student.isApproved()) {
                holder.txtIsVerified.setVisibility(View.GONE);
            } else {
                holder.txtIsVerified.setVisibility(View.VISIBLE);
            }
        } else {
            holder.txtIsVerified.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Implemented by the host screen to handle a wish tap for the given student.
     */
    public interface AdapterInteractionListener {
        void onWishBirthdayClick(Student student);
    }

    private static class ViewHolder {
        CircleImageView imageStudentProfile;
        ProgressBar progressBar;
        TextView txtStudentName, txtIsVerified;
        CardView cardView;
        Button btnWishBirthday;
    }
}
