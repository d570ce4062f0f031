/*
 * Shows at most one homework lesson at a time, chosen through two ids kept in PreferenceManager:
 * the current homework id and the next one. getHomeWork is the single entry point, used by view
 * creation and pull-to-refresh. It either resolves the subject's first lesson and stores it as
 * current, or loads the stored one directly. The detail request then stores the lesson's successor
 * and hands the lesson to showHomeWork, which fills the one-row list. The fragment instance
 * outlives its view, so the adapter, list and loaded id kept in fields let a recreated view skip
 * reloading when the stored homework has not changed.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SelfStudyHomeWorkListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SelfStudy;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Homework tab of a self-study subject: shows today's homework, one lesson at a time. The lesson is
 * the one stored as the current homework id; when none is stored, the subject's first lesson is
 * asked for. Loading a lesson stores the lesson after it as the next homework id, which
 * SelfStudyQuestionsFragment makes the current one once all its questions are answered.
 */
public class SelfStudyHomeworkListFragment extends BaseFragment {

    /**
     * Argument keys read back in onCreate; newInstance is the only place that writes them.
     */
    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";
    public static final String SUBJECT_ID = "subjectID";

    //views

    private ListView mListView;
    /**
     * Shown only after the first load completes, because showHomeWork attaches it; attaching it
     * earlier would flash the empty text while the request runs.
     */
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SelfStudyHomeWorkListAdapter mAdapter;

    //variables

    public int mTabPosition;
    /**
     * Rebuilt by showHomeWork and holding zero or one lesson; the click listener indexes into it
     * by list position.
     */
    private List<SelfStudy> mItems;
    private User mCurrentUser;
    /**
     * Set only when the session user is a Student; it forms part of the first-lesson request path.
     */
    private String mClassId;
    private String mSubjectId;
    /**
     * The id of the homework shown. When the stored current homework id no longer matches it (a
     * homework was finished), the next view creation loads the new one.
     */
    private String mLoadedHomeWorkId;
    /**
     * False until showHomeWork has run once, so the first view creation always loads.
     */
    private boolean isDataLoad = false;

    public SelfStudyHomeworkListFragment() {
        // Required empty public constructor
    }

    public static SelfStudyHomeworkListFragment newInstance(int position, String subjectId) {
        SelfStudyHomeworkListFragment fragment = new SelfStudyHomeworkListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POSITION, position);
        args.putString(SUBJECT_ID, subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so the rows it holds survive while the view is torn
        // down and rebuilt.
        mAdapter = new SelfStudyHomeWorkListAdapter(getActivity());
        if (getArguments() != null) {
            mTabPosition = getArguments().getInt(ARG_TAB_POSITION);
            mSubjectId = getArguments().getString(SUBJECT_ID);
        }
        // Read once when the fragment is created; a later change of session user is not seen by
        // this instance.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (mCurrentUser instanceof Student) {
            mClassId = ((Student) mCurrentUser).getClassId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_self_study_homework_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reloads from scratch, using whichever current id is stored at that
                // moment.
                getHomeWork();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(OnListItemClicked);

        String currentHomeWorkId = PreferenceManager.sharedInstance().getCurrentHomeWorkId();
        // Example: a homework "H1" is shown, its questions are finished and the stored current id
        // becomes "H2". On return, "H1" no longer equals "H2", so the new lesson loads. If "H1" is
        // still current, the kept rows are reused and only the empty view is attached.
        if (!isDataLoad || !TextUtils.equals(mLoadedHomeWorkId, currentHomeWorkId)) {
            getHomeWork();
        } else {
            mListView.setEmptyView(mTxtEmpty);
        }
        return view;
    }

    private AdapterView.OnItemClickListener OnListItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            SelfStudy homeWork = mItems.get(position);
            // Uses the activity's fragment manager, not the child one, so the questions screen
            // replaces the whole tab host. The back stack entry returns the user to it.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container,
                    SelfStudyQuestionsFragment.newInstance(homeWork.getId(), homeWork.getTitle()));
            transaction.addToBackStack(null);
            transaction.commit();
        }
    };

    /**
     * Loads the stored current homework, or the subject's first lesson when none is stored.
     */
    public void getHomeWork() {
        String currentHomeWorkId = PreferenceManager.sharedInstance().getCurrentHomeWorkId();
        // An empty or null stored id means no homework has been started yet.
        if (TextUtils.isEmpty(currentHomeWorkId)) {
            getFirstHomeWorkId();
        } else {
            getHomeWorkDetail(currentHomeWorkId, false);
        }
    }

    /**
     * Asks for the first lesson of this class and subject and makes it the current homework.
     */
    private void getFirstHomeWorkId() {
        // Not cancelable, so the dialog stays until the response or error listener dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://backend.example/api/search-self-study-first/" + mClassId + "/" + mSubjectId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    String json = response.getString("result");
                    SelfStudy first = new Gson().fromJson(json, SelfStudy.class);
                    // Gson yields null here when "result" is JSON null, and a lesson with no id is
                    // treated the same way.
                    if (first == null || TextUtils.isEmpty(first.getId())) {
                        // The subject has no lesson yet.
                        mSwipeRefreshLayout.setRefreshing(false);
                        showHomeWork(null, null);
                    } else {
                        // Stored as current before the detail request. Passing isFirst true skips
                        // the subject check in getHomeWorkDetail, so a first lesson is never sent
                        // back here, which keeps the two requests from calling each other
                        // endlessly.
                        PreferenceManager.sharedInstance().setCurrentHomeWorkId(first.getId());
                        getHomeWorkDetail(first.getId(), true);
                    }
                } catch (Exception e) {
                    // A response without "result", or one Gson cannot parse, ends here and the
                    // list is left as it was.
                    mSwipeRefreshLayout.setRefreshing(false);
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
                // Volley calls getHeaders when the request is sent, so the token is read from the
                // session at that time.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Allows a 60-second timeout with one retry. With Volley's default backoff multiplier of
        // 1, the retry waits up to 120 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads one homework lesson, shows it and stores the lesson after it as the next homework.
     *
     * @param isFirst true when the id has just come from the subject's first lesson
     */
    private void getHomeWorkDetail(final String homeWorkId, final boolean isFirst) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://backend.example/api/self-study/" + homeWorkId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stopped before parsing, so every outcome below, including the redirect to the
                // first lesson, leaves the spinner off.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    String json = response.getString("result");
                    SelfStudy homeWork = new Gson().fromJson(json, SelfStudy.class);
                    // The stored homework ids are not kept per subject: a homework of another
                    // subject, or one the server no longer has, starts this subject from its
                    // first lesson.
                    if (!isFirst && (homeWork == null || (homeWork.getSubject() != null
                            && !TextUtils.equals(homeWork.getSubject().getId(), mSubjectId)))) {
                        getFirstHomeWorkId();
                        return;
                    }
                    // The stored next id is overwritten with the one this lesson reports.
                    // SelfStudyQuestionsFragment reads it when the homework is finished.
                    if (homeWork != null) {
                        PreferenceManager.sharedInstance().setNextHomeWorkId(homeWork.getNext_self_study_id());
                    }
                    // When isFirst is true and the server returned no lesson, this shows the empty
                    // list but still records homeWorkId as the loaded id.
                    showHomeWork(homeWork, homeWorkId);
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
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Marks the data as loaded and records which id it belongs to; onCreateView compares that id
     * against the stored current one.
     */
    private void showHomeWork(SelfStudy homeWork, String homeWorkId) {
        isDataLoad = true;
        mLoadedHomeWorkId = homeWorkId;
        // A new list rather than clearing the old one, so the adapter receives a fresh reference.
        mItems = new ArrayList<>();
        if (homeWork != null) {
            mItems.add(homeWork);
        }
        mAdapter.setData(mItems, mTabPosition);
        mListView.setEmptyView(mTxtEmpty);
    }
}
