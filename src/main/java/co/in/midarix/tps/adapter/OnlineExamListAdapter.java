/*
 * Feeds a ListView of online exams and adds one blank trailing row after the last exam whenever
 * the list is non-empty. Each exam row shows the name, the formatted date and time, the duration
 * and the question count, and teachers also see an owner line. Edit and delete icons appear only
 * to the teacher who created the exam, and only outside archived mode; a results icon appears only
 * in archived mode. Edit and results taps replace the host container with another fragment on the
 * back stack. Delete asks for confirmation, sends an authenticated DELETE request and, once the
 * success dialog is closed, asks the host fragment to reload its list.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.OnlineExamAddEditFragment;
import co.in.midarix.tps.fragment.OnlineExamListFragment;
import co.in.midarix.tps.fragment.ResultListFragment;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description This class is an adapter for online exam list
 */
public class OnlineExamListAdapter extends BaseAdapter {

    /**
     * View type ids. getViewTypeCount returns 2, so the list recycles spacer rows and exam rows
     * separately, and getView can trust that a recycled view matches the type it was inflated for.
     */
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_ITEM = 0;
    private Context mContext;
    private List<OnlineExam> mItemsList;
    private LayoutInflater mInflater;
    /**
     * Read once from the saved session in the constructor; getView compares every row against this
     * captured user rather than re-reading the session.
     */
    private User mCurrentUser;
    /**
     * Host fragment: getView reads its archived flag, the click handlers use it to reach fragment
     * managers, and it reloads the list after a delete.
     */
    private OnlineExamListFragment mFragment;

    /**
     * @param context
     * @description Constructor
     */
    public OnlineExamListAdapter(Context context, OnlineExamListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @param itemsList
     * @description Set online exam list data
     */
    public void setData(List<OnlineExam> itemsList) {
        // Replaces the whole list. Passing null or an empty list hides every row, including the
        // trailing spacer, because getCount then returns 0.
        mItemsList = itemsList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The one extra position past the data is the blank spacer row. For 3 exams the count is
        // 4: positions 0 to 2 are exams and position 3 is the spacer.
        if ((mItemsList != null) && (mItemsList.size() > 0))
            return (mItemsList.size() + 1);
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the spacer position, which equals the list size, instead of reading
        // past the end.
        if ((mItemsList != null) && (position < mItemsList.size()))
            return mItemsList.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Has no null check; it is only reached while getCount is above 0, which already requires
        // a non-null list. Any position at or past the size, in practice only the last one, is the
        // spacer.
        if (position < mItemsList.size())
            return TYPE_ITEM;
        else
            return TYPE_EMPTY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder;
        // Each type gets its own inflated view. A spacer's holder keeps every field null, which is
        // harmless because the spacer branch below returns before any field is used.
        if (convertView == null) {
            holder = new ViewHolder();

            if (type == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_exam, parent, false);

                holder.txtExamName = (TextView) convertView.findViewById(R.id.txt_exam_name);
                holder.txtExamDateTime = (TextView) convertView.findViewById(R.id.txt_exam_date_time);
                holder.txtExamDuration = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.txtTotalQuestions = (TextView) convertView.findViewById(R.id.txt_total_questions);
                holder.txtOwner = (TextView) convertView.findViewById(R.id.txt_owner);
                holder.imgResult = (ImageView) convertView.findViewById(R.id.img_result);
                holder.btnEdit = (ImageView) convertView.findViewById(R.id.btn_edit);
                holder.btnDelete = (ImageView) convertView.findViewById(R.id.btn_delete);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Do not display the cell if type is alternative
        if (type == TYPE_EMPTY) {
            return convertView;
        }

        holder.txtExamDateTime.setVisibility(View.VISIBLE);
        final OnlineExam onlineExam = (OnlineExam) mItemsList.get(position);

        holder.txtExamName.setText(onlineExam.getExamName());
        // The label, the stored exam date reformatted through DateTimeHelper, and the raw exam
        // timing are joined with single spaces.
        String str = mContext.getString(R.string.date_and_time) + " " + DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(onlineExam.getExamDate()) + " " + onlineExam.getExamTiming();
        holder.txtExamDateTime.setText(str);
        // Reads as the duration label, the stored value and the localized minutes word; a stored
        // value of 45 gives label 45 minutes.
        str = mContext.getString(R.string.duration) + " " + onlineExam.getTimeDuration() + " " + mContext.getString(R.string.minutes);
        holder.txtExamDuration.setText(str);
        str = mContext.getString(R.string.questions) + " " + onlineExam.getNumberOfQuestions();
        holder.txtTotalQuestions.setText(str);

        // Students and archived mode never get edit or delete. Otherwise the user is cast to
        // Teacher, so any non-student user must be a Teacher or this throws ClassCastException.
        // Ownership compares creator id and teacher id ignoring case. Every branch sets both
        // icons, so a recycled row never keeps the previous exam's state.
        if (mCurrentUser instanceof Student || mFragment.mIsArchived) {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        } else {
            Teacher teacher = (Teacher) mCurrentUser;
            if (onlineExam.getCreatedBy().getId().equalsIgnoreCase(teacher.getId())) {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);
            } else {
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            }
        }
        // The results icon is the archived-mode action, the counterpart of edit and delete, which
        // are hidden there.
        if (mFragment.mIsArchived) {
            holder.imgResult.setVisibility(View.VISIBLE);
        } else {
            holder.imgResult.setVisibility(View.GONE);
        }
        // Listeners are reassigned on every bind, so a recycled row acts on the exam it now shows,
        // captured through the final onlineExam.
        holder.imgResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the result list for this exam's id. Replace plus addToBackStack lets Back
                // return to this exam list. This uses the fragment's own manager, while edit uses
                // the activity's support manager.
                ResultListFragment fragment = ResultListFragment.newInstance(mContext.getString(R.string.title_online_exam_result), onlineExam.getId(), mContext.getString(R.string.online_exam));
                FragmentTransaction fragmentTransaction = mFragment.getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                // start the transaction
                fragmentTransaction.commit();
            }
        });
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the full exam object so the update form can be filled in from it.
                FragmentTransaction fragmentTransaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, OnlineExamAddEditFragment.newInstance(mContext.getString(R.string.update_online_exam), onlineExam));
                fragmentTransaction.addToBackStack(null);
                // start the transaction
                fragmentTransaction.commit();
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Display pop up asking for confirmation
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the position captured when this row was bound. The id is
                        // looked up from mItemsList only when the request is built, so the list
                        // must not change between the tap and the confirmation.
                        deleteOnlineExam(position);
                    }
                });
            }
        });

        // The owner line is only set for teachers. It reads You when the creator id matches the
        // current teacher ignoring case; otherwise it shows the creator's full name, built from
        // first, middle and last names.
        if (mCurrentUser instanceof Teacher) {
            Teacher teacher = (Teacher) mCurrentUser;
            OnlineExam.CreatedBy createdBy = onlineExam.getCreatedBy();
            if (createdBy.getId().equalsIgnoreCase(teacher.getId())) {
                holder.txtOwner.setText("Owner: You");
            } else {
                String str2 = "Owner: "
                        + Utils.getFullName(createdBy.getFirstName(), createdBy.getMiddleName(), createdBy.getLastName());

                holder.txtOwner.setText(str2);
            }
        }

        return convertView;
    }

    /**
     * Shows a blocking progress dialog, sends an authenticated DELETE for the exam at the given
     * position and reports the outcome in a dialog. The local list is not edited; the row
     * disappears only when showMessage triggers the fragment reload.
     */
    private void deleteOnlineExam(final int position) {
        // show progress bar
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        // Not cancellable, so the user cannot act on the list until one of the response callbacks
        // dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-portal.example/api/online-exam/" + mItemsList.get(position).getId();

        // The request has a null body because the DELETE carries no payload; the exam id is
        // carried only in the path.
        JsonObjectRequest postRequest = new JsonObjectRequest(com.android.volley.Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();

                        try {
                            // The reload runs from the OK button of this message, not here, so the
                            // list stays stale until the user closes it.
                            showMessage(mContext, mContext.getString(R.string.app_name), "OnlineExam Successfully Deleted");
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissed before the error is shown, so the progress dialog never stays
                        // up after a failure.
                        pDialog.dismiss();
                        // Show network error
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the token is read from the
                // session at that moment, not when the request object was built.
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };

        int socketTimeout = 60000; // 60 seconds
        // DefaultRetryPolicy takes the initial timeout in milliseconds, here 60000 for 60 seconds,
        // along with Volley's default retry count and backoff multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);

        // Adding request to request queue
        VolleyHelper.getInstance().addToRequestQueue(postRequest);
    }

    private void showMessage(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancellable, so OK is the only way out, and every successful delete is followed by
        // the list reload.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mFragment.getOnlineExamsListData();
            }
        });
        builder.show();
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; the fields stay null
     * for spacer rows.
     */
    private static class ViewHolder {
        TextView txtExamName;
        TextView txtExamDateTime;
        TextView txtExamDuration;
        TextView txtTotalQuestions;
        TextView txtOwner;
        ImageView imgResult;
        ImageView btnEdit;
        ImageView btnDelete;
    }
}
