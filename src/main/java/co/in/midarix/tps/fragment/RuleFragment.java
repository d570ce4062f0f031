/*
 * Displays the numbered rules of a daily quiz or an online exam and, for an exam, offers a button
 * that opens the exam itself. The factory bundles the title, rule type, both model objects and a
 * return flag, and onCreate unpacks them. onCreateView then branches on the type. For a daily quiz
 * the button is hidden and the quiz's rules are shown; for an online exam the button is hidden
 * when returning from the exam, and otherwise a time-check request shows it on success and hides
 * it on failure. The start button replaces the current fragment with the exam screen and pushes
 * that change onto the back stack.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuizQuestion;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.Rule;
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

public class RuleFragment extends BaseFragment {
    private static final String ARG_RULE_TYPE = "ARG_RULE_TYPE";
    private static final String ARG_DAILY_QUIZ_QUESTION = "ARG_DAILY_QUIZ_QUESTION";
    private static final String ARG_ONLINE_EXAM = "ARG_ONLINE_EXAM";
    private static final String ARG_IS_EXAM_RETURN = "ARG_IS_EXAM_RETURN";
    /**
     * Matched case-insensitively against the daily quiz and online exam strings, and each branch
     * reads only its own model.
     */
    private String mType;
    private DailyQuizQuestion mDailyQuizQuestion;
    private OnlineExam mOnlineExam;
    /**
     * When true, the time check is skipped and the start button is hidden.
     */
    private boolean mIsExamReturn;

    private Button mBtnStartExam;
    /**
     * Activity captured in onCreate, used for the time check's progress dialog and error
     * reporting.
     */
    private Context mContext;
    private TextView mTextViewRules;

    public static RuleFragment newInstance(String title, String ruleType, DailyQuizQuestion dailyQuizQuestion, OnlineExam onlineExam, boolean isExamReturn) {
        RuleFragment fragment = new RuleFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_RULE_TYPE, ruleType);
        // Both models are stored as serializable values, so the one not used for this type can be
        // passed as null.
        args.putSerializable(ARG_DAILY_QUIZ_QUESTION, dailyQuizQuestion);
        args.putSerializable(ARG_ONLINE_EXAM, onlineExam);
        args.putBoolean(ARG_IS_EXAM_RETURN, isExamReturn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            mType = getArguments().getString(ARG_RULE_TYPE);
            mDailyQuizQuestion = (DailyQuizQuestion)getArguments().getSerializable(ARG_DAILY_QUIZ_QUESTION);
            mOnlineExam = (OnlineExam) getArguments().getSerializable(ARG_ONLINE_EXAM);
            mIsExamReturn = getArguments().getBoolean(ARG_IS_EXAM_RETURN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_daily_quiz_rule, container, false);
        mTextViewRules = (TextView)rootView.findViewById(R.id.txt_rules);
        mBtnStartExam = (Button) rootView.findViewById(R.id.btn_start_exam);
        mBtnStartExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing the container and adding the change to the back stack lets the back
                // button return to this rules screen.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                OnlineExamFragment fragment = OnlineExamFragment.newInstance(getString(R.string.title_online_exam), mOnlineExam.getId());
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // Daily quizzes have no start action here, so only the rules are shown.
        if (mType.equalsIgnoreCase(getString(R.string.daily_quiz))) {
            mBtnStartExam.setVisibility(View.GONE);
            showRules(mDailyQuizQuestion.getRules());
        }
        if (mType.equalsIgnoreCase(getString(R.string.online_exam))) {
            if (mIsExamReturn) {
                mBtnStartExam.setVisibility(View.GONE);
            } else {
                // The time check decides the button: its response handler shows it and its error
                // handler hides it.
                getRemainingTimeFromAPI();
            }

            // Rules are shown at once, without waiting for the time check to finish.
            showRules(mOnlineExam.getRules());
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one line per rule from its sequence, a dot and its name, in list order; rules (1, Be
     * seated) and (2, No phones) give "1. Be seated\n2. No phones\n". A null list leaves the text
     * view unchanged, and an empty list shows a centered placeholder message.
     */
    private void showRules(List<Rule> ruleList) {
        String rules = "";
        if (ruleList != null) {
            int size = ruleList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Rule rule = ruleList.get(i);
                    String ruleText = rule.getSequence() + ". " + rule.getName();
                    rules = rules + ruleText + "\n";
                }
                mTextViewRules.setText(rules);
            } else {
                mTextViewRules.setText("There is no rule for this exam");
                mTextViewRules.setGravity(Gravity.CENTER);
            }
        }
    }

    private void getRemainingTimeFromAPI() {
        // The check uses only the exam id; a successful response's body is ignored, and only
        // success or failure matters.
        String url = "https://api.quizserver.example/api/online-exam/check-exam-time/" + mOnlineExam.getId();
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        mBtnStartExam.setVisibility(View.VISIBLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                mBtnStartExam.setVisibility(View.GONE);
                // Any error, including an HTTP error status reported by Volley, hides the start
                // button and shows the network error.
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                String userToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                params.put("x-auth-token", userToken);
                return params;
            }
        };
        // Same policy as the other requests: 60 second first timeout and a single retry with a 120
        // second timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }
}
