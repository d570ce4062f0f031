/*
 * Shows the results of one daily quiz or online exam as a list of students ranked by percentage.
 * The factory stores the title, exam id and type in the arguments, and onCreate reads them back
 * together with the session's current user. onCreateView wires the list to the adapter and starts
 * the first load when the network is available. getResultListData builds the result URL from the
 * type, the exam id and, for a teacher, the current class id, then sends an authenticated GET
 * through the shared Volley queue. On success the response becomes a Result whose header fields
 * fill the two text views and whose sorted student list goes to the adapter; pull-to-refresh
 * repeats the same request.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.ResultListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Result;
import co.in.midarix.tps.model.StudentResult;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResultListFragment extends BaseFragment {
    private static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    private static final String ARG_TYPE = "ARG_TYPE";
    private TextView mTxtExamName, mTxtTotalQuestions;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ResultListAdapter mAdapter;
    /**
     * Read once in onCreate; its runtime type decides whether a class id is appended to the
     * request URL.
     */
    private User mCurrentUser;
    private String mExamId;
    /**
     * Compared case-insensitively with the daily quiz and online exam strings, both to pick the
     * endpoint and to pick which name field to show.
     */
    private String mType;

    public static ResultListFragment newInstance(String title, String examId, String type) {
        ResultListFragment fragment = new ResultListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_EXAM_ID, examId);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so the same adapter instance is reused if the
        // view is rebuilt.
        mAdapter = new ResultListAdapter(getActivity());
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (getArguments() != null) {
            mExamId = getArguments().getString(ARG_EXAM_ID);
            mType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_result_list, container, false);
        mTxtExamName = (TextView)rootView.findViewById(R.id.txt_exam_name);
        mTxtTotalQuestions = (TextView)rootView.findViewById(R.id.txt_total_questions);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        // A swipe reruns the full request, including the blocking progress dialog, without the
        // connectivity check done for the first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getResultListData();
            }
        });
        listView.setAdapter(mAdapter);
        // Only the first load checks connectivity; when offline, the list stays empty and an alert
        // gives the reason.
        if (Utils.isNetworkAvailable(getActivity())) {
            getResultListData();
        } else {
            Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), getActivity().getResources().getString(R.string.error_api_no_internet_connection));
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

    public void getResultListData() {
        // Not cancelable, so the user cannot interact until one of the two listeners dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "";
        // The type picks the result endpoint and the exam id is appended in both cases, so exam id
        // 12 gives that endpoint's path followed by 12.
        if (mType.equalsIgnoreCase(getString(R.string.daily_quiz)))
            url = "https://api.quizserver.example/api/daily-quiz/result/";
        else if (mType.equalsIgnoreCase(getString(R.string.online_exam)))
            url = "https://api.quizserver.example/api/online-exam/result/";
        url += mExamId;
        // Teachers see results for the class currently selected in the session, so its id becomes
        // an extra path segment; exam 12 and class 7 end the URL with 12/7.
        if (mCurrentUser instanceof Teacher) {
            String classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
            url += "/" + classId;
        }
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The swipe spinner and the dialog are cleared before parsing so they stop
                        // even if parsing fails.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        // Any parse or field error, such as a missing "result" key, is reported as
                        // a generic error instead of propagating out of the listener.
                        try {
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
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
        // 60 second initial timeout and one retry; with multiplier 1.0 the retry's timeout grows
        // to 120 seconds, so about three minutes can pass before the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // The "result" value is taken as JSON text and parsed again by Gson into the Result model.
        String resultOBJ = response.getString("result");
        Result result = new Gson().fromJson(resultOBJ, Result.class);
        // Quizzes and exams expose their titles through different getters, so the type decides
        // which one fills the header.
        if (mType.equalsIgnoreCase(getString(R.string.daily_quiz)))
            mTxtExamName.setText(result.getQuiz_name());
        else if (mType.equalsIgnoreCase(getString(R.string.online_exam)))
            mTxtExamName.setText(result.getExam_name());
        String totalQuestions = getString(R.string.total_questions) + ": " + result.getTotalQuestions();
        mTxtTotalQuestions.setText(totalQuestions);
        List<StudentResult> studentResults = result.getStudents();
        // Sorts in place, highest percentage first: for o1 at 80 and o2 at 65 the comparator
        // returns 65 - 80 = -15, so the 80 entry comes first.
        Collections.sort(studentResults, new Comparator<StudentResult>() {
            @Override
            public int compare(StudentResult o1, StudentResult o2) {
                return o2.getPercentage() - o1.getPercentage();
            }
        });
        // The adapter receives the same list object that was just sorted.
        mAdapter.setData(studentResults);
    }
}
