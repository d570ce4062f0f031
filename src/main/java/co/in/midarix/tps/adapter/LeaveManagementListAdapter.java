/*
 * Renders leave requests as list rows and sends approve, reject and delete calls for them to a
 * remote leave service. setData supplies the rows, and getView fills each recycled row through a
 * ViewHolder. The owning fragment's mTabPosition chooses the mode: tab 0 offers edit and delete,
 * and any other tab offers approve and reject with the applicant's photo and name. The click
 * handlers show a confirm dialog, then deleteLeave or approveRejectLeave queue an authenticated
 * Volley request. On success they ask the fragment to reload the list through getLeaveListData,
 * which is expected to call setData again.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.LeaveAddEditFragment;
import co.in.midarix.tps.fragment.LeaveManagementListFragment;
import co.in.midarix.tps.model.LeaveManagement;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter with two row types: one row per leave, plus one trailing spacer row that appears
 * only when the list is not empty.
 */
public class LeaveManagementListAdapter extends BaseAdapter {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;

    /**
     * Held by reference, not copied; positions from getView index straight into it, including in
     * the network calls.
     */
    private List<LeaveManagement> mItemsList;

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The fragment supplies the tab mode, the hosting activity for edit navigation, and the reload
     * callback used after each successful request.
     */
    private LeaveManagementListFragment mFragment;
    /**
     * Taken once in the constructor, so every row is compared against the start of the day on
     * which the adapter was built.
     */
    private long millisStartOfToday;

    public LeaveManagementListAdapter(Context context, LeaveManagementListFragment fragment) {
        this.mContext = context;
        this.mFragment = fragment;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        millisStartOfToday = DateTimeHelper.startOfToday();
    }

    /**
     * Replaces the list and asks the ListView to redraw. A null or empty list gives zero rows.
     */
    public void setData(List<LeaveManagement> itemsList) {
        mItemsList = itemsList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row for the trailing empty space
        if (mItemsList != null && mItemsList.size() > 0) {
            // For example, 3 leaves give a count of 4; the fourth position is the spacer.
            return mItemsList.size() + 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // The spacer position equals size(), so it falls through to null.
        if (mItemsList != null && position < mItemsList.size()) {
            return mItemsList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // All rows report id 0, so the ListView cannot tell rows apart by id.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep spacer views and leave views in separate recycle pools, so a convertView
        // handed to getView always matches the row's type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to size()-1 are leaves; position size() is the spacer. With 3 leaves,
        // position 3 is TYPE_EMPTY.
        return position < mItemsList.size() ? TYPE_ITEM : TYPE_EMPTY;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        // The view type is read before inflating so a new view gets the matching layout and a
        // recycled one can be trusted to be of that type.
        int viewType = getItemViewType(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();
            if (viewType == TYPE_EMPTY) {
                // Spacer rows keep an empty ViewHolder as their tag; its fields stay null and are
                // never read, because the method returns early for this type.
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                int resId = R.layout.list_item_leave_management;
                convertView = mInflater.inflate(resId, parent, false);

                viewHolder.layoutImage = (RelativeLayout) convertView.findViewById(R.id.layout_image);
                viewHolder.imgProfile = (CircleImageView) convertView.findViewById(R.id.img_profile);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                viewHolder.txtName = (TextView) convertView.findViewById(R.id.txt_name);
                viewHolder.txtLeaveType = (TextView) convertView.findViewById(R.id.txt_leave_type);
                viewHolder.txtDays = (TextView) convertView.findViewById(R.id.txt_days);
                viewHolder.txtStartDate = (TextView) convertView.findViewById(R.id.txt_start_date_value);
                viewHolder.txtEndDate = (TextView) convertView.findViewById(R.id.txt_end_date_value);
                viewHolder.txtReason = (TextView) convertView.findViewById(R.id.txt_reason_value);
                viewHolder.txtStatus = (TextView) convertView.findViewById(R.id.txt_status);
                viewHolder.txtActionedBy = (TextView) convertView.findViewById(R.id.txt_actioned_by);
                viewHolder.imgLeft = (ImageView) convertView.findViewById(R.id.img_left);
                viewHolder.imgRight = (ImageView) convertView.findViewById(R.id.img_right);
            }
            // The holder caches the findViewById lookups so recycled rows skip them.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // If it's empty space, then nothing to do, return
        if (viewType == TYPE_EMPTY) {
            return convertView;
        }

        LeaveManagement item = mItemsList.get(position);

        // A photo is loaded only when the applicant has a profile image; otherwise the else branch
        // resets the view.
        if (!TextUtils.isEmpty(item.getUserId().getProfileImage())) {
            int size = Utils.dpToPx(60);
            // The thumbnail URL is requested at the pixel size of a 60dp avatar.
            String url = item.getUserId().getProfileThumbUrl(size);
            // Glide is tied to the application context, so the load is not bound to the fragment's
            // lifecycle. The placeholder shows while loading and again if the load fails.
            Glide.with(AppController.sharedInstance())
                    .load(url)
                    .placeholder(R.drawable.ph_profile)
                    .error(R.drawable.ph_profile)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            // Returning false lets Glide still show the error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            // Returning false lets Glide set the loaded drawable into the view
                            // itself.
                            return false;
                        }
                    })
                    .into(viewHolder.imgProfile);
        } else {
            // Clearing first cancels any load still pending on this recycled ImageView, so a
            // finished earlier load cannot replace the placeholder.
            Glide.clear(viewHolder.imgProfile);
            viewHolder.imgProfile.setImageResource(R.drawable.ph_profile);
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
        }

        LeaveManagement.AppliedUser appliedUser = item.getUserId();
        final String name = Utils.getFullName(appliedUser.getFirstName(), appliedUser.getMiddleName(), appliedUser.getLastName());
        viewHolder.txtName.setText(name);
        // The leave type name gets a trailing colon as a label for the day count shown next to it.
        viewHolder.txtLeaveType.setText(item.getLeaveType().getName() + ":");

        int numDays = DateTimeHelper.getDaysBetween(item.getStartDate(), item.getEndDateString());
        // One is added so both the start and the end day are counted. A difference of 0 becomes
        // "1" with the singular string; a difference of 2 becomes "3" with the plural string.
        numDays = numDays + 1;
        String days = "";
        if (numDays > 1) {
            days = numDays + " " + mContext.getResources().getString(R.string.leave_days);
        } else {
            days = numDays + " " + mContext.getResources().getString(R.string.leave_day);
        }
        viewHolder.txtDays.setText(days);

        // The start and end values come from the item in ISO 8601 form and are shown as day, month
        // name and year.
        String startDateString = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getStartDate());
        viewHolder.txtStartDate.setText(startDateString);

        String endDateString = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getEndDateString());
        viewHolder.txtEndDate.setText(endDateString);

        viewHolder.txtReason.setText(item.getReason());

        // Leave status: 1 = approved, 2 = rejected, 3 = pending
        switch (item.getLeaveStatus()) {
            case 1:
                viewHolder.txtStatus.setText(mContext.getResources().getString(R.string.leave_approved));
                viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
                break;
            case 2:
                viewHolder.txtStatus.setText(mContext.getResources().getString(R.string.leave_rejected));
                viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.red));
                break;
            case 3:
                viewHolder.txtStatus.setText(mContext.getResources().getString(R.string.leave_pending));
                viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.red));
                break;
        }
        LeaveManagement.UpdatedUser updatedUser = item.getStatusUpdatedBy();
        // The approver line appears only when the updater has a first name; otherwise it is GONE
        // and takes no space.
        if (updatedUser != null && !TextUtils.isEmpty(updatedUser.getFirstName())) {
            String actionedBy = "By: " + Utils.getFullName(updatedUser.getFirstName(), updatedUser.getMiddleName(), updatedUser.getLastName());
            viewHolder.txtActionedBy.setText(actionedBy);
            viewHolder.txtActionedBy.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtActionedBy.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, so each click acts on this row's item and
        // position. The left button's meaning depends on the tab.
        viewHolder.imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In tab 0 the left button opens LeaveAddEditFragment for this leave under the
                // update title. The transaction is added to the back stack so Back returns to the
                // list.
                if (mFragment.mTabPosition == 0) {
                    FragmentTransaction fragmentTransaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, LeaveAddEditFragment.newInstance(mContext.getString(R.string.update_leave), item));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else {
                    Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_approve), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Status 1 is sent to the server as approve.
                            approveRejectLeave(position, 1);
                        }
                    });
                }
            }
        });
        viewHolder.imgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In tab 0 the right button deletes the leave after confirmation; in other tabs it
                // rejects it.
                if (mFragment.mTabPosition == 0) {
                    Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteLeave(position);
                        }
                    });
                } else {
                    Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_reject), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Status 2 is sent to the server as reject.
                            approveRejectLeave(position, 2);
                        }
                    });
                }
            }
        });

        // Every branch below resets visibility and icons so a recycled row never keeps the other
        // mode's state.
        if (mFragment.mTabPosition == 0) {
            viewHolder.layoutImage.setVisibility(View.GONE);
            viewHolder.txtName.setVisibility(View.GONE);
            viewHolder.imgLeft.setImageResource(R.drawable.ic_menu_edit);
            viewHolder.imgRight.setImageResource(R.drawable.ic_delete);

            // In tab 0, edit and delete are shown only while the leave is pending (status 3).
            if (item.getLeaveStatus() == 3) {
                viewHolder.imgLeft.setVisibility(View.VISIBLE);
                viewHolder.imgRight.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imgLeft.setVisibility(View.GONE);
                viewHolder.imgRight.setVisibility(View.GONE);
            }
        } else {
            viewHolder.layoutImage.setVisibility(View.VISIBLE);
            viewHolder.txtName.setVisibility(View.VISIBLE);
            viewHolder.imgLeft.setImageResource(R.drawable.ic_approve);
            viewHolder.imgRight.setImageResource(R.drawable.ic_reject);

            // In other tabs, each action already applied is hidden: an approved leave shows only
            // reject, a rejected one only approve, and a pending one shows both.
            if (item.getLeaveStatus() == 1) {
                viewHolder.imgLeft.setVisibility(View.GONE);
                viewHolder.imgRight.setVisibility(View.VISIBLE);
            } else if (item.getLeaveStatus() == 2) {
                viewHolder.imgLeft.setVisibility(View.VISIBLE);
                viewHolder.imgRight.setVisibility(View.GONE);
            } else if (item.getLeaveStatus() == 3) {
                viewHolder.imgLeft.setVisibility(View.VISIBLE);
                viewHolder.imgRight.setVisibility(View.VISIBLE);
            }

            // Reject is hidden for any leave that ended before the start of today, whatever its
            // status. A past approved leave therefore shows no buttons at all.
            if (item.getEndDateInMillis() < millisStartOfToday) {
                viewHolder.imgRight.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Sends a DELETE for the leave at this position. A non-cancelable progress dialog blocks input
     * until the response arrives. Success shows a message whose OK button reloads the list.
     */
    private void deleteLeave(int position) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The leave id is read when the user confirms, from whatever list the adapter holds at
        // that moment.
        String url = "https://api.leave-service.example/api/leave-management/" + mItemsList.get(position).getId();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject s) {
                        pDialog.dismiss();
                        try {
                            // The reload happens only after the user dismisses this dialog, in
                            // showMessage.
                            showMessage(mContext, mContext.getString(R.string.app_name), "Applied Leave Successfully Deleted");
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            // Both outcomes dismiss the progress dialog first so the screen is not left blocked.
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        int socketTimeout = 60000;// 60 seconds
        // A 60 s timeout with one retry and a backoff multiplier of 1, so the second attempt also
        // waits 60 s. The worst case is about two minutes before the error listener runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Updates a leave's status with a PUT whose JSON body is {"status": status}, where 1 means
     * approve and 2 means reject as passed by the click handlers. On success it reloads the list
     * at once, with no message.
     */
    private void approveRejectLeave(int position, int status) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.leave-service.example/api/leave-management/status/" + mItemsList.get(position).getId();

        JSONObject jsonObject = new JSONObject();
        // Putting an int under a fixed key cannot realistically throw; the catch only satisfies
        // the checked JSONException.
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject s) {
                        pDialog.dismiss();
                        try {
                            // Reloading lets the server's new status drive which buttons each row
                            // shows.
                            mFragment.getLeaveListData();
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        int socketTimeout = 60000;// 60 seconds
        // Same retry policy as deleteLeave: 60 s per attempt, one retry, no backoff growth.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        request.setRetryPolicy(policy);
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows a modal message that cannot be dismissed by Back or an outside tap. Its OK button both
     * closes it and triggers the list reload.
     */
    private void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                mFragment.getLeaveListData();
            }
        });
        builder.show();
    }

    /**
     * Holds the views looked up for one leave row. It is reused across binds through the row's
     * tag.
     */
    private static class ViewHolder {
        private RelativeLayout layoutImage;
        private CircleImageView imgProfile;
        private ProgressBar progressBar;
        private TextView txtName;
        private TextView txtLeaveType, txtDays;
        private TextView txtStartDate, txtEndDate;
        private TextView txtReason;
        private TextView txtStatus, txtActionedBy;
        private ImageView imgLeft, imgRight;
    }
}
