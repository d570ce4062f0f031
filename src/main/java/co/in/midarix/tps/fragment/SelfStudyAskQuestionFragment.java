package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SelfStudyAskQuestionAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SelfStudyAskQuestionList;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Question forum tab of a self-study subject: the questions asked for the student's class and the
 * subject, loaded page by page as the list is scrolled. The add button opens the dialog for asking a
 * question; a tap on a question opens its answers.
 */
public class SelfStudyAskQuestionFragment extends BaseFragment
        implements SelfStudyAskQuestionAdapter.ApiInteractionListener,
        SelfStudyShareKnowledgeDialogFragment.OnDialogButtonClickListener {

    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";
    public static final String SUBJECT_ID = "subjectID";
    /**
     * Added to start to form the end of the requested range, so a request at start 1 asks for 1 to
     * 101.
     */
    private static final int PAGE_SIZE = 100;

    //views

    private ListView mListView;
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SelfStudyAskQuestionAdapter mAdapter;

    //variables

    public int mTabPosition;
    private User mCurrentUser;
    private String mUserId;
    private String mClassId;
    private String mSubjectId;
    /**
     * True while a page is on its way, so the adapter's repeated requests for the same next page
     * are not sent twice.
     */
    private boolean mIsLoading = false;

    public SelfStudyAskQuestionFragment() {
        // Required empty public constructor
    }

    public static SelfStudyAskQuestionFragment newInstance(int position, String subjectId) {
        SelfStudyAskQuestionFragment fragment = new SelfStudyAskQuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POSITION, position);
        args.putString(SUBJECT_ID, subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTabPosition = getArguments().getInt(ARG_TAB_POSITION);
            mSubjectId = getArguments().getString(SUBJECT_ID);
        }
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        // The adapter compares the user id with each question's author, so it must not be null.
        if (mCurrentUser instanceof Student) {
            mUserId = mCurrentUser.getId();
            mClassId = ((Student) mCurrentUser).getClassId();
        } else {
            mUserId = "";
        }
        mAdapter = new SelfStudyAskQuestionAdapter(getActivity(), mUserId, mClassId, mSubjectId, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_self_study_ask_question, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIsLoading = false;
                onGetItemFromApi(1, false);
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(OnListItemClicked);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelfStudyShareKnowledgeDialogFragment dialog = SelfStudyShareKnowledgeDialogFragment.newInstance(
                        false, mSubjectId, mClassId, mTabPosition, null, null, null);
                dialog.setCallBack(SelfStudyAskQuestionFragment.this);
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        // Answer counts and votes change on the question screen, so the first page is loaded
        // again whenever the view is built, also on return from the back stack.
        callNewData();
        return view;
    }

    private AdapterView.OnItemClickListener OnListItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            SelfStudyAskQuestionList.Question question = (SelfStudyAskQuestionList.Question) mAdapter.getItem(position);
            if (question == null) {
                return;
            }
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container,
                    SelfStudyAskQuestionDetailFragment.newInstance(mTabPosition, question.get_id()));
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    /**
     * Empties the list and loads it again from the first question. Called after a question is
     * asked, edited or deleted.
     */
    public void callNewData() {
        mIsLoading = false;
        mAdapter.clearData();
        mAdapter.notifyDataSetChanged();
        onGetItemFromApi(1, true);
    }

    @Override
    public void onButtonClick() {
        callNewData();
    }

    /**
     * Loads the questions from position start (1 for the first) to start plus PAGE_SIZE and
     * appends them to the list.
     */
    @Override
    public void onGetItemFromApi(final int start, boolean showProgress) {
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        if (showProgress) {
            pDialog.show();
        }

        String url = "https://backend.example/api/self-study-ask-a-question/question/list/"
                + mClassId + "/" + mSubjectId + "/" + start + "/" + (start + PAGE_SIZE);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mIsLoading = false;
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    onGetDataAPIServerResponse(response, start);
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mIsLoading = false;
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
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(JSONObject response, int start) throws Exception {
        String json = response.getString("result");
        SelfStudyAskQuestionList questionList = new Gson().fromJson(json, SelfStudyAskQuestionList.class);

        // A load from the first question replaces the list; later pages are appended.
        if (start <= 1) {
            mAdapter.clearData();
        }
        if (questionList != null && questionList.getQuestions() != null) {
            mAdapter.addData(questionList.getQuestions(), mTabPosition, questionList.getTotal());
        } else {
            mAdapter.notifyDataSetChanged();
        }
        mListView.setEmptyView(mTxtEmpty);
    }
}
