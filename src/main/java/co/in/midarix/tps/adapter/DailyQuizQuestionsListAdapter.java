/*
 * Feeds a ListView with the questions of one daily quiz, followed by one blank spacer row. Each
 * row shows the question's date, text, four lettered options and the correct answer. The owning
 * DailyQuizQuestionsListFragment supplies questions through setData and also provides mIsArchived
 * and mDailyQuiz. The user read from the session at construction decides whether the edit and
 * delete buttons and the user's own answer appear. Edit opens DailyQuizQuestionAddEditFragment
 * with the quiz and the row position. Delete asks for confirmation, then sends an authenticated
 * DELETE; after the success dialog it calls getDailyQuizQuestionsListData on the fragment.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.DailyQuizQuestionAddEditFragment;
import co.in.midarix.tps.fragment.DailyQuizQuestionsListFragment;
import co.in.midarix.tps.model.DailyQuizQuestion;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DailyQuizQuestionsListAdapter extends BaseAdapter {

    /**
     * These ids index ListView's pools of recycled views, so they must stay below
     * getViewTypeCount(), which is 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;
    /**
     * It stays null until setData runs, and getItemViewType dereferences it directly.
     */
    private List<DailyQuizQuestion> mItemsList;
    private LayoutInflater mInflater;
    private Context mContext;
    private DailyQuizQuestionsListFragment mFragment;
    /**
     * Taken from the session in the constructor and never reassigned.
     */
    private User mCurrentUser;

    public DailyQuizQuestionsListAdapter(Context context, DailyQuizQuestionsListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list reference and makes the ListView rebind its visible rows.
     */
    public void setData(List<DailyQuizQuestion> parentPollList) {
        mItemsList = parentPollList;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // one extra trailing row of empty space
        if (mItemsList != null && mItemsList.size() > 0) {
            // For example, 5 questions give 6 rows, with the spacer at position 5. A null or empty
            // list shows nothing at all.
            return mItemsList.size() + 1;
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mItemsList != null && position < mItemsList.size()) {
            return mItemsList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0. hasStableIds is not overridden, so BaseAdapter reports false.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position equal to the list size reaches the spacer branch.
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
        // A recycled view always matches this row's type, so a question row's holder fields are
        // set whenever it is reused.
        if (convertView == null) {
            holder = new ViewHolder();
            if (listViewItemType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_exam_question, parent, false);

                // The layout's sequence field is reused here to show the question date.
                holder.txtQuestionDate = (TextView) convertView.findViewById(R.id.txt_sequence);
                holder.txtQuestion = (TextView) convertView.findViewById(R.id.txt_question);
                holder.txtOptionA = (TextView) convertView.findViewById(R.id.txt_option_a);
                holder.txtOptionB = (TextView) convertView.findViewById(R.id.txt_option_b);
                holder.txtOptionC = (TextView) convertView.findViewById(R.id.txt_option_c);
                holder.txtOptionD = (TextView) convertView.findViewById(R.id.txt_option_d);
                holder.txtAnswer = (TextView) convertView.findViewById(R.id.txt_answer);
                holder.txtStudentAnswer = (TextView) convertView.findViewById(R.id.txt_student_answer);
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

        DailyQuizQuestion dailyQuizQuestion = mItemsList.get(position);

        // Set on every bind. With a single float argument, setTextSize uses scaled pixels, so this
        // is 12 sp.
        holder.txtQuestionDate.setTextSize(12f);
        String questionDate =  DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(dailyQuizQuestion.getQuestionDate());
        holder.txtQuestionDate.setText(questionDate);

        holder.txtQuestion.setText(dailyQuizQuestion.getQuestion());
        // Each option gets its letter as a prefix, so an option x shows as "A. x". getOptions()
        // must be non-null for any question row.
        String optA = "A. " + dailyQuizQuestion.getOptions().getA();
        holder.txtOptionA.setText(optA);
        String optB = "B. " + dailyQuizQuestion.getOptions().getB();
        holder.txtOptionB.setText(optB);
        String optC = "C. " + dailyQuizQuestion.getOptions().getC();
        holder.txtOptionC.setText(optC);
        String optD = "D. " + dailyQuizQuestion.getOptions().getD();
        holder.txtOptionD.setText(optD);

        String ans = "Answer: " + dailyQuizQuestion.getAnswer();
        holder.txtAnswer.setText(ans);


        // Edit and delete show only for non-student users viewing a quiz that is not archived.
        // Both branches set visibility because rows are recycled.
        if ((mCurrentUser instanceof Student) || (mFragment.mIsArchived)) {
            holder.btnEdit.setVisibility(View.GONE);// not allowed to edit questions
            holder.btnDelete.setVisibility(View.GONE); // not allowed to delete question
        } else {
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.btnDelete.setVisibility(View.VISIBLE);
        }

        // Only Teacher users skip the user's-answer line. Any other user type, including one that
        // is neither Teacher nor Student, sees it.
        if (mCurrentUser instanceof Teacher) {
            holder.txtStudentAnswer.setVisibility(View.GONE);
        } else {
            holder.txtStudentAnswer.setVisibility(View.VISIBLE);
            String studentAnswer = dailyQuizQuestion.getUserResponse();
            String answer = mContext.getString(R.string.your_answer) + " ";
            // TextUtils.isEmpty treats null and "" alike, so either one shows the not-given text
            // after the label.
            if (TextUtils.isEmpty(studentAnswer)) {
                answer = answer + mContext.getString(R.string.answer_not_given);
            } else {
                answer = answer + studentAnswer;
            }
            holder.txtStudentAnswer.setText(answer);
        }

        // Rebinding the listeners each time keeps the captured position matched to the question
        // now in this row.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.FragmentTransaction ft = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                // The edit screen receives the fragment's whole quiz plus this row's position, not
                // the question object itself.
                DailyQuizQuestionAddEditFragment editFragment = DailyQuizQuestionAddEditFragment.newInstance(mContext.getString(R.string.update_question), mFragment.mDailyQuiz, position);
                ft.replace(R.id.fragment_container, editFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });


        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The question is deleted only if the user confirms with yes.
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDailyQuizQuestion(position);
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Caches subviews at inflation; spacer rows keep a holder whose fields are all null.
     */
    private static class ViewHolder {
        TextView txtQuestionDate;
        TextView txtQuestion;
        TextView txtOptionA;
        TextView txtOptionB;
        TextView txtOptionC;
        TextView txtOptionD;
        TextView txtAnswer;
        TextView txtStudentAnswer;
        ImageView btnEdit, btnDelete;
    }

    /**
     * Blocks the screen with a progress dialog the user cannot cancel, then sends a DELETE for the
     * question at the given position. Both outcomes dismiss the dialog.
     */
    private void deleteDailyQuizQuestion(int position) {

        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The question id goes into the path under the daily-quiz question endpoint.
        String dailyQuizQuestionId = mItemsList.get(position).getId();
        String url = "https://api.quizapp.example/api/daily-quiz/question/" + dailyQuizQuestionId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                pDialog.dismiss();

                try {
                    // The list is not edited locally; pressing OK on this message reloads it from
                    // the fragment.
                    showMessage(mContext, mContext.getString(R.string.app_name), "Question Successfully Deleted");
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The session token is fetched when Volley builds the request headers and is sent
                // as x-auth-token.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // A 60000 ms timeout with one retry. Backoff multiplier 1 doubles the timeout to 120000 ms
        // for that retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }


    /**
     * Because the dialog cannot be cancelled, the question list reload happens only through the OK
     * button.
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
                mFragment.getDailyQuizQuestionsListData();
            }
        });
        builder.show();
    }
}
