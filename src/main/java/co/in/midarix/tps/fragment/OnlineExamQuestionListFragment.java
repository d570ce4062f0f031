/*
 * Lists the questions of one online exam, loaded from the server and sorted by sequence number.
 * onCreate reads the exam id, the history flag and the current user. onCreateView wires
 * swipe-to-refresh, the list and a floating button that opens OnlineExamQuestionAddEditFragment
 * for a new question, then starts the first load. getOnlineExamQuestionListData picks the endpoint
 * by user type and passes the reply to onGetDataAPIServerResponse, which stores the exam in
 * mOnlineExam and gives the sorted questions to the adapter.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.OnlineExamQuestionListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.OnlineExamQuestion;
import co.in.midarix.tps.model.Student;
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

public class OnlineExamQuestionListFragment extends BaseFragment {

    private static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    private static final String ARG_HISTORY = "ARG_HISTORY";
    /**
     * True when opened as history; it hides the add button and turns on the options menu.
     */
    public boolean mIsArchived = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnlineExamQuestionListAdapter mAdapter;
    /**
     * Exam from the latest successful load; the add button reads its id and question count, so it
     * relies on a load having finished.
     */
    public OnlineExam mOnlineExam;
    private ListView mListView;
    private TextView mTxtEmpty;
    private String mExamId;
    /**
     * Read once in onCreate; its type decides whether the add button shows and which endpoint is
     * queried.
     */
    private User mCurrentUser;

    public static OnlineExamQuestionListFragment newInstance(String title, String examId, boolean isHistory) {
        OnlineExamQuestionListFragment fragment = new OnlineExamQuestionListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_EXAM_ID, examId);
        args.putBoolean(ARG_HISTORY, isHistory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created here rather than in onCreateView, so it outlives the view and
        // keeps its rows; it also receives this fragment.
        mAdapter = new OnlineExamQuestionListAdapter(getActivity(), this);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (getArguments() != null) {
            mExamId = getArguments().getString(ARG_EXAM_ID);
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
        }
        if (mIsArchived) {
            // The menu is enabled only for history, which is when the home handling in
            // onOptionsItemSelected applies.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View rootView = inflater.inflate(R.layout.fragment_exam_questions_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // A swipe reloads through the same method, and both of its callbacks stop the refresh
        // indicator.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOnlineExamQuestionListData();
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mTxtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnlineExam == null) {
                    return;
                }
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // replace plus addToBackStack lets the form's back navigation return to this list
                // after saving; the fresh OnlineExamQuestion puts the form in create mode, and the
                // exam's question count becomes its sequence limit.
                transaction.replace(co.in.midarix.tps.R.id.fragment_container, OnlineExamQuestionAddEditFragment.newInstance(getString(R.string.create_question), mOnlineExam.getId(), mOnlineExam.getNumberOfQuestions(), new OnlineExamQuestion()));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // Students and history views get no add button, so only other user types on a live exam
        // can add questions.
        if (mCurrentUser instanceof Student || mIsArchived) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        // Only the first load is gated by the network check; a swipe refresh calls the loader
        // directly.
        if (Utils.isNetworkAvailable(getActivity())) {
            getOnlineExamQuestionListData();
        } else {
            Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), getActivity().getResources().getString(R.string.error_api_no_internet_connection));
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getOnlineExamQuestionListData() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url;
        // Teachers fetch the exam itself; every other user type gets the answers path for the same
        // exam id.
        url = mCurrentUser instanceof Teacher ? "https://api.exams.example/api/online-exam/" + mExamId : "https://api.exams.example/api/online-exam/answers/" + mExamId;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            // Anything thrown while parsing, such as a missing "result" key or a
                            // reply that does not map to OnlineExam, is caught here and shown as a
                            // generic error.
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
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // getString also returns JSON text when "result" holds an object, which Gson then maps
        // onto OnlineExam.
        String result = response.getString("result");
        Gson gson = new Gson();
        mOnlineExam = gson.fromJson(result, OnlineExam.class);
        List<OnlineExamQuestion> mListArray = mOnlineExam.getQuestions();
        // Sorts the exam's own question list in place by ascending sequence; sequences 3, 1, 2
        // come out as 1, 2, 3.
        Collections.sort(mListArray, new Comparator<OnlineExamQuestion>() {
            @Override
            public int compare(OnlineExamQuestion lhs, OnlineExamQuestion rhs) {
                return lhs.getSequence() - rhs.getSequence();
            }
        });
        mAdapter.setData(mListArray);
        // The empty view is attached after a successful load, so from then on the ListView shows
        // mTxtEmpty whenever the adapter has no rows.
        mListView.setEmptyView(mTxtEmpty);
    }
}
