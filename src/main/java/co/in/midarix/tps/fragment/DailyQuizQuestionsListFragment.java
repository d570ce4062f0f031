/*
 * Lists the questions of one daily quiz, loaded from the server and sorted by question date.
 * newInstance stores a title, the quiz id and an archived flag, and onCreate reads them together
 * with the session's current user. onCreateView wires the list, the swipe refresh and the add
 * button, then starts the first load if the network is available. getDailyQuizQuestionsListData
 * fetches the quiz, using the answers path for students, and onGetDataAPIServerResponse parses it
 * into mDailyQuiz, which the add button passes to DailyQuizQuestionAddEditFragment.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.DailyQuizQuestionsListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuiz;
import co.in.midarix.tps.model.DailyQuizQuestion;
import co.in.midarix.tps.model.Student;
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

public class DailyQuizQuestionsListFragment extends BaseFragment {
    private static final String ARG_QUIZ_ID = "ARG_QUIZ_ID";
    private static final String ARG_HISTORY = "ARG_HISTORY";

    /**
     * Created in onCreate rather than with the view, so the same adapter is attached again
     * whenever the view is rebuilt.
     */
    private DailyQuizQuestionsListAdapter mAdapter;
    /**
     * Null until the first successful response. The add button passes whatever this holds at the
     * moment it is tapped.
     */
    public DailyQuiz mDailyQuiz;
    private ListView mListView;
    private TextView mTxtEmpty;
    private String mQuizId;
    private User mCurrentUser;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Together with the user being a Student, this flag hides the add button.
     */
    public boolean mIsArchived = false;
    public static DailyQuizQuestionsListFragment newInstance(final String title, String quizId, boolean isArchived) {
        DailyQuizQuestionsListFragment fragment = new DailyQuizQuestionsListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_QUIZ_ID, quizId);
        args.putBoolean(ARG_HISTORY, isArchived);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new DailyQuizQuestionsListAdapter(getActivity(), this);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (getArguments() != null) {
            mQuizId = getArguments().getString(ARG_QUIZ_ID);
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_exam_questions_list, container, false);
        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the full load, so the progress dialog also appears during
                // a refresh.
                getDailyQuizQuestionsListData();
            }
        });
        mListView = rootView.findViewById(R.id.listView);
        mTxtEmpty = rootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Index -1 opens the form in create mode. Because of replace plus addToBackStack,
                // Back returns here and rebuilds this view, which runs onCreateView again and
                // reloads the list.
                fragmentTransaction.replace(R.id.fragment_container, DailyQuizQuestionAddEditFragment.newInstance(getString(R.string.create_question), mDailyQuiz, -1));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });
        // Students and archived quizzes get no add button.
        if (mCurrentUser instanceof Student || mIsArchived) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        if (Utils.isNetworkAvailable(getActivity())) {
            getDailyQuizQuestionsListData();
        } else {
            Utils.showAlertDialog(getActivity(),
                    getActivity().getResources().getString(R.string.app_name),
                    getActivity().getResources().getString(R.string.error_api_no_internet_connection));
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void getDailyQuizQuestionsListData() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url;

        // Students read from the answers path, others from the plain quiz path. In both cases the
        // quiz id is appended afterwards.
        if (mCurrentUser instanceof Student) {
            url = "https://api.school-portal.example/api/daily-quiz" + "/answers";
        } else
            url = "https://api.school-portal.example/api/daily-quiz";

        url = url + "/" + mQuizId;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both listeners stop the refresh spinner and the dialog before handling
                        // the result, so neither stays on after a reply or a failure.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        // Any parse failure, such as a missing "result" key or a question with no
                        // date during the sort, is caught here and shown as a generic error.
                        try {
                            onGetDataAPIServerResponse(response);
                        } catch (Exception ignore) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        Utils.showNetworkError(getActivity(), error, false, null);

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // "result" is read as a string and given to Gson, which builds the whole quiz, including
        // its question list.
        String resultStr = response.getString("result");
        Gson gson = new Gson();
        mDailyQuiz = gson.fromJson(resultStr, DailyQuiz.class);
        List<DailyQuizQuestion> mDailyQuizQuestions = mDailyQuiz.getQuestions();
        // Sorts the quiz's own list in place, in ascending order by String.compareTo on the
        // question date text. The same list object then goes to the adapter, so the stored
        // positions match what the list shows.
        Collections.sort(mDailyQuizQuestions, new Comparator<DailyQuizQuestion>() {
            public int compare(DailyQuizQuestion test1, DailyQuizQuestion test2) {
                return test1.getQuestionDate().compareTo(test2.getQuestionDate());
            }
        });
        mAdapter.setData(mDailyQuizQuestions);
        // The empty view is set only after a load, so the empty text does not appear while the
        // first request is still pending.
        mListView.setEmptyView(mTxtEmpty);
    }
}
