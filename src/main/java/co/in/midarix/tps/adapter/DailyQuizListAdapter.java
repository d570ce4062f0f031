/*
 * Feeds a ListView with daily quizzes, binding each quiz to a card row and appending one blank
 * spacer row after them. The owning DailyQuizListFragment supplies the list through setData, and
 * its mIsArchived flag helps decide which row buttons show. The signed-in user is read from the
 * session once, at construction, to tell students from other users. The row buttons do three
 * things: open the result list, open the edit screen, or confirm and send a DELETE request. The
 * first two replace fragment_container and go on the back stack. After a successful delete, the
 * dialog's OK button asks the fragment to reload through getDailyQuizListData.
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
import co.in.midarix.tps.fragment.DailyQuizAddEditFragment;
import co.in.midarix.tps.fragment.DailyQuizListFragment;
import co.in.midarix.tps.fragment.ResultListFragment;
import co.in.midarix.tps.model.DailyQuiz;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

public class DailyQuizListAdapter extends BaseAdapter {

    /**
     * These view type ids come back from getItemViewType. ListView uses them to index its pools of
     * recycled views, so they must stay within 0 to getViewTypeCount() - 1, here 0 and 1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;
    /**
     * Read by getCount, getItem, getView and deleteDailyQuiz; it stays null until setData is first
     * called.
     */
    private List<DailyQuiz> mItemsList;
    private DailyQuizListFragment mFragment;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Assigned only in the constructor, so this adapter instance keeps the user it saw when it was
     * created.
     */
    private User mCurrentUser;

    public DailyQuizListAdapter(Context context, DailyQuizListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the caller's list reference and tells the attached ListView to requery the count and
     * rebind the visible rows.
     */
    public void setData(List<DailyQuiz> parentPollList) {
        mItemsList = parentPollList;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // one extra trailing row of empty space
        if (mItemsList != null && mItemsList.size() > 0) {
            // For example, 3 quizzes give a count of 4: positions 0 to 2 are quizzes and position
            // 3 is the spacer. A null or empty list gives 0, so the spacer never shows on its own.
            return mItemsList.size() + 1;
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // The spacer position equals the list size, so it falls through to null.
        if (mItemsList != null && position < mItemsList.size()) {
            return mItemsList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A position at or past the list size, which in practice is only the last one, is the
        // spacer.
        if (position < mItemsList.size()) {
            return TYPE_ITEM;
        } else {
            return TYPE_EMPTY;
        }
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int listViewItemType = getItemViewType(position);
        // A recycled convertView comes from the pool for this row's view type, so a spacer view is
        // not handed back for a quiz row.
        if (convertView == null) {
            // Spacer rows get an empty holder as well, so every inflated view carries a tag.
            holder = new ViewHolder();
            if (listViewItemType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_exam, parent, false);

                holder.txtExamName = (TextView) convertView.findViewById(R.id.txt_exam_name);
                holder.txtExamStartDate = (TextView) convertView.findViewById(R.id.txt_exam_date_time);
                holder.txtExamEndDate = (TextView) convertView.findViewById(R.id.txt_duration);
                holder.txtTotalQuestions = (TextView) convertView.findViewById(R.id.txt_total_questions);
                holder.imgResult = (ImageView) convertView.findViewById(R.id.img_result);
                holder.btnEdit = (ImageView) convertView.findViewById(R.id.btn_edit);
                holder.btnDelete = (ImageView) convertView.findViewById(R.id.btn_delete);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (listViewItemType == TYPE_EMPTY) {
            return convertView;
        }

        // The question-total field of the shared exam layout is hidden on every quiz row.
        holder.txtTotalQuestions.setVisibility(View.GONE);
        final DailyQuiz dailyQuiz = mItemsList.get(position);

        holder.txtExamName.setText(dailyQuiz.getQuizName());

        // Start and end dates arrive as ISO-8601 strings. They are reformatted to day-month-year
        // and shown after a localized label.
        String startDate =  DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(dailyQuiz.getQuizStartDate());
        String quizStartDate = mContext.getString(R.string.quiz_start_date) + ": " + startDate;
        holder.txtExamStartDate.setText(quizStartDate);

        String endDate =  DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(dailyQuiz.getQuizEndDate());
        String quizEndDate = mContext.getString(R.string.quiz_end_date) + ": " + endDate;
        holder.txtExamEndDate.setText(quizEndDate);

        // Listeners are attached again on every bind. A recycled row's buttons therefore act on
        // the quiz now at this position, not the one the row first showed.
        holder.imgResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result list gets a title, this quiz's id and the daily-quiz label.
                ResultListFragment fragRec = ResultListFragment.newInstance(mContext.getString(R.string.title_daily_quiz_result) ,dailyQuiz.getId(), mContext.getString(R.string.daily_quiz));
                FragmentTransaction ft = mFragment.getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, fragRec);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit uses the activity's support fragment manager, while the result button uses
                // the fragment's own manager. Both push onto the back stack, so Back returns to
                // this list.
                android.support.v4.app.FragmentTransaction ft = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                DailyQuizAddEditFragment editFragment = DailyQuizAddEditFragment.newInstance(mContext.getString(R.string.update_daily_quiz), dailyQuiz);
                ft.replace(R.id.fragment_container, editFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });


        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs only when the user picks yes. The position is the one captured
                // when this row was bound.
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDailyQuiz(position);
                    }
                });
            }
        });

        // Visibility is set in every branch because rows are recycled. Students never get edit or
        // delete and see results only for archived quizzes. Other users also see results only when
        // the quiz is archived.
        if (mCurrentUser instanceof Student) {

            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);

            if (mFragment.mIsArchived) {
                holder.imgResult.setVisibility(View.VISIBLE);
            } else {
                holder.imgResult.setVisibility(View.GONE);
            }
        } else {

            if (mFragment.mIsArchived) {
                holder.imgResult.setVisibility(View.VISIBLE);
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            } else {
                holder.imgResult.setVisibility(View.GONE);
                // Both date strings must match this pattern, with milliseconds and a numeric zone
                // offset. Otherwise Joda's parseDateTime throws IllegalArgumentException, which
                // ends this bind.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                DateTime dateTime = formatter.parseDateTime(dailyQuiz.getQuizStartDate());
                Date startDateDate = dateTime.toDate();
                dateTime = formatter.parseDateTime(dailyQuiz.getQuizEndDate());
                Date endDateDate = dateTime.toDate();
                Date currentDate = new Date();
                // a running quiz can be neither edited nor deleted
                if (currentDate.after(startDateDate) && currentDate.before(endDateDate)) {
                    holder.btnEdit.setVisibility(View.GONE);
                    holder.btnDelete.setVisibility(View.GONE);
                } else {
                    // A quiz that has not started or has already ended shows edit and delete.
                    // Because after and before are strict, the exact start and end instants also
                    // count as outside the running window.
                    holder.btnEdit.setVisibility(View.VISIBLE);
                    holder.btnDelete.setVisibility(View.VISIBLE);
                }

            }
        }

        return convertView;
    }

    /**
     * Holds the row's subviews so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView txtExamName;
        TextView txtExamStartDate;
        TextView txtExamEndDate;
        TextView txtTotalQuestions;
        ImageView imgResult;
        ImageView btnEdit;
        ImageView btnDelete;
    }


    /**
     * Shows a progress dialog the user cannot cancel, then sends an authenticated DELETE for the
     * quiz at this position. Each callback dismisses the dialog before reporting.
     */
    private void deleteDailyQuiz(int position) {

        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String dailyQuizId = mItemsList.get(position).getId();

        // The quiz id is appended to the daily-quiz endpoint path.
        String url = "https://api.quizapp.example/api/daily-quiz/" + dailyQuizId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                pDialog.dismiss();

                try {
                    // The local list is left unchanged here; the OK button of this message
                    // triggers the refetch.
                    showMessage(mContext, mContext.getString(R.string.app_name), "Daily Quiz Successfully Deleted");


                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // Failures go to the shared network error display, and the list is not reloaded.
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley calls getHeaders when it sends the request, so the session token is read
                // at that point and sent as x-auth-token.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // The timeout is 60000 ms with one retry. With a backoff multiplier of 1, Volley adds the
        // current timeout to itself before retrying, so the retry waits up to 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }


    /**
     * The dialog cannot be cancelled, so OK is the only way out. OK dismisses it and asks the
     * fragment to fetch its quiz list again.
     */
    private void showMessage(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mFragment.getDailyQuizListData();
            }
        });
        builder.show();
    }


}
