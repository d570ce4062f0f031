/*
 * Feeds a ListView with the questions of one online exam and adds one blank trailing row after the
 * last question whenever the list is non-empty. Each question row shows the sequence number, the
 * question text, four lettered options and the correct answer; non-teachers also see their own
 * recorded answer or a not-given label. Edit and delete icons are hidden for students and in
 * archived mode. Edit replaces the host container with a question form on the back stack. Delete
 * confirms, sends an authenticated DELETE request and, once the success dialog is closed, asks the
 * host fragment to reload the questions.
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
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.OnlineExamQuestionAddEditFragment;
import co.in.midarix.tps.fragment.OnlineExamQuestionListFragment;
import co.in.midarix.tps.model.OnlineExamQuestion;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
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
 * @description This class is an adapter for online exam question list
 */
public class OnlineExamQuestionListAdapter extends BaseAdapter {

    /**
     * View type ids. getViewTypeCount returns 2, so spacer rows and question rows are recycled
     * separately and a recycled view always matches its type.
     */
    private static final int TYPE_EMPTY = 1;
    private static final int TYPE_ITEM = 0;
    private Context mContext;
    private List<OnlineExamQuestion> mItemsList;
    private LayoutInflater mInflater;
    /**
     * Host fragment: supplies the archived flag and the current exam, and reloads the questions
     * after a delete.
     */
    private OnlineExamQuestionListFragment mFragment;
    /**
     * Read once from the saved session in the constructor; every bind decides role-based
     * visibility from this captured user.
     */
    private User mCurrentUser;

    /**
     * @param context
     * @description Constructor
     */
    public OnlineExamQuestionListAdapter(Context context, OnlineExamQuestionListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * @param itemsList
     * @description Set online exam question list data
     */
    public void setData(List<OnlineExamQuestion> itemsList) {
        // Replaces the whole list. Null or an empty list makes getCount return 0, so not even the
        // spacer row is shown.
        mItemsList = itemsList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra position past the data is the blank spacer. With 5 questions the count is 6:
        // positions 0 to 4 are questions and position 5 is the spacer.
        if ((mItemsList != null) && (mItemsList.size() > 0))
            return (mItemsList.size() + 1);
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the spacer position instead of reading past the end of the list.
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
        // Has no null check; it is only reached while getCount is above 0, which requires a
        // non-null list. The position equal to the size is the spacer.
        if (position < mItemsList.size())
            return TYPE_ITEM;
        else
            return TYPE_EMPTY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        ViewHolder holder;
        // A spacer view gets an empty holder. That is harmless because the spacer branch below
        // returns before any holder field is used.
        if (convertView == null) {
            holder = new ViewHolder();

            if (type == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_exam_question, parent, false);

                holder.txtSequence = (TextView) convertView.findViewById(R.id.txt_sequence);
                holder.txtQuestion = (TextView) convertView.findViewById(R.id.txt_question);
                holder.txtOptionA = (TextView) convertView.findViewById(R.id.txt_option_a);
                holder.txtOptionB = (TextView) convertView.findViewById(R.id.txt_option_b);
                holder.txtOptionC = (TextView) convertView.findViewById(R.id.txt_option_c);
                holder.txtOptionD = (TextView) convertView.findViewById(R.id.txt_option_d);
                holder.txtAnswer = (TextView) convertView.findViewById(R.id.txt_answer);
                holder.txtYourAnswer = (TextView) convertView.findViewById(R.id.txt_student_answer);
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

        final OnlineExamQuestion question = (OnlineExamQuestion) mItemsList.get(position);

        // The sequence is an int, so it is converted with Integer.toString and placed after the
        // localized label and a colon; the third question reads label: 3.
        String str1 = mContext.getString(R.string.question) + ": " + Integer.toString(question.getSequence());
        holder.txtSequence.setText(str1);
        holder.txtQuestion.setText(question.getQuestion());
        // Each option is prefixed with its letter. getOptions must return a non-null object for
        // every question, or binding throws.
        String str = "A. " + question.getOptions().getA();
        holder.txtOptionA.setText(str);
        str = "B. " + question.getOptions().getB();
        holder.txtOptionB.setText(str);
        str = "C. " + question.getOptions().getC();
        holder.txtOptionC.setText(str);
        str = "D. " + question.getOptions().getD();
        holder.txtOptionD.setText(str);
        // The correct answer is bound for every user, students included; only the your-answer line
        // depends on the role.
        str = "Answer: " + question.getAnswer();
        holder.txtAnswer.setText(str);

        // Teachers have no answer of their own, so that line is hidden. For anyone else,
        // TextUtils.isEmpty treats a null and an empty response alike, and both show the not-given
        // label.
        if (mCurrentUser instanceof Teacher) {
            holder.txtYourAnswer.setVisibility(View.GONE);
        } else {
            String answer = question.getUserResponse();
            str = mContext.getString(R.string.your_answer) + " ";
            if (TextUtils.isEmpty(answer))
                str += mContext.getString(R.string.answer_not_given);
            else
                str += answer;
            holder.txtYourAnswer.setText(str);
        }
        // Students and archived mode lose edit and delete; teachers outside archived mode do not
        // enter this branch.
        if (mCurrentUser instanceof Student || mFragment.mIsArchived) {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
        }

        // Listeners are reassigned on every bind, so a recycled row acts on the question it now
        // shows.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                // The form receives this question plus the parent exam's id and question count
                // from the host fragment, so the fragment's mOnlineExam must be set before any row
                // is tapped.
                fragmentTransaction.replace(R.id.fragment_container, OnlineExamQuestionAddEditFragment.newInstance(mContext.getString(R.string.update_question), mFragment.mOnlineExam.getId(), mFragment.mOnlineExam.getNumberOfQuestions(), question));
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
                        // Uses the position captured at bind time. The question id is read from
                        // mItemsList only when the request is built, so the list must not change
                        // before the user confirms.
                        deleteOnlineExamQuestion(position);
                    }
                });
            }
        });

        return convertView;
    }

    /**
     * Shows a blocking progress dialog, sends an authenticated DELETE for the question at the
     * given position and reports the outcome. The local list is left as is; the host fragment's
     * reload removes the row.
     */
    private void deleteOnlineExamQuestion(final int position) {
        // show progress bar
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        // Not cancellable, so the list cannot be used until a response callback dismisses the
        // dialog.
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-portal.example/api/online-exam/question/" + mItemsList.get(position).getId();

        // The DELETE has a null body; the question id travels only in the path.
        JsonObjectRequest postRequest = new JsonObjectRequest(com.android.volley.Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();

                        try {
                            // The reload is tied to this message's OK button, so the question
                            // stays listed until the user closes it.
                            showMessage(mContext, mContext.getString(R.string.app_name), "Question Successfully Deleted");
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Dismissed before the error is reported, so the progress dialog never
                        // outlives a failure.
                        pDialog.dismiss();
                        // Show network error
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley calls getHeaders when it sends the request, so the session token is read
                // at send time.
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };

        int socketTimeout = 60000; // 60 seconds
        // A 60000 ms initial timeout, combined with Volley's default retry count and backoff
        // multiplier.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);

        // Adding request to request queue
        VolleyHelper.getInstance().addToRequestQueue(postRequest);
    }

    private void showMessage(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancellable, so the only way out is OK, which always triggers the question list
        // reload.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mFragment.getOnlineExamQuestionListData();
            }
        });
        builder.show();
    }

    /**
     * Caches a row's child views so findViewById runs once per inflated row; the fields stay null
     * for spacer rows.
     */
    private static class ViewHolder {
        TextView txtSequence;
        TextView txtQuestion;
        TextView txtOptionA;
        TextView txtOptionB;
        TextView txtOptionC;
        TextView txtOptionD;
        TextView txtAnswer;
        TextView txtYourAnswer;
        ImageView btnEdit;
        ImageView btnDelete;
    }
}
