/*
 * Shows the self-study lessons of one subject for the signed-in student's class as a list, and
 * opens a lesson's questions when an item is tapped. onCreate reads the tab position and subject
 * id from the arguments and the class id from the session user. onCreateView wires the list and
 * pull-to-refresh and starts the first fetch. getSubjectContent sends an authenticated GET, and
 * the parsed response becomes mItems, which both the adapter and the item click listener read.
 * Because the list has no header, a clicked position indexes mItems directly.
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SelfStudyAllLessonListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SelfStudy;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelfStudyAllLessonListFragment extends BaseFragment {

    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";
    /**
     * Public bundle key for the subject id; newInstance stores it and onCreate reads it back.
     */
    public static final String SUBJECT_ID = "subjectID";

    //views

    private ListView mListView;
    private SelfStudyAllLessonListAdapter mAdapter;
    private List<SelfStudy> mItems;
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    //variables

    public int mTabPosition;
    private String mSubjectId;
    private User mCurrentUser;
    private String mClassId;
    /**
     * Becomes true once a response is parsed and stays true for this instance, so a later
     * onCreateView for the same fragment reuses the adapter's data instead of fetching again.
     */
    private boolean isDataLoad = false;
    DialogFragment newFragment;

    public SelfStudyAllLessonListFragment() {
        // Required empty public constructor
    }


    /**
     * Arguments go into a Bundle so the framework can restore them when it recreates the fragment;
     * the position is later passed to the adapter with the data.
     */
    public static SelfStudyAllLessonListFragment newInstance(int position, String subjectId) {
        SelfStudyAllLessonListFragment fragment = new SelfStudyAllLessonListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POSITION, position);
        args.putString(SUBJECT_ID, subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance, not per view, so its data survives the
        // view being rebuilt.
        mAdapter = new SelfStudyAllLessonListAdapter(getActivity());
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (getArguments() != null) {
            mTabPosition = getArguments().getInt(ARG_TAB_POSITION);
            mSubjectId = getArguments().getString(SUBJECT_ID);
        }
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        // The class id is set only for a Student session user; it becomes the first path segment
        // of the lesson URL.
        if (mCurrentUser instanceof Student) {
            mClassId = ((Student) mCurrentUser).getClassId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_lesson_list, container, false);
        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getSubjectContent();
                    }

                }
        );
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);

        mListView.setAdapter(mAdapter);
        // Before the first load, no empty view is attached, so the empty text is not shown while
        // the request is pending; once data exists, the empty view is attached straight away.
        if (!isDataLoad) {
            getSubjectContent();
        } else {
            mListView.setEmptyView(mTxtEmpty);
        }
        mListView.setOnItemClickListener(OnListItemClicked);
        return view;
    }

    public void getSubjectContent() {
        //get the lessons of the subject from server
        String url = "https://api.school-app.example/api/search-self-study/" + mClassId + "/" + mSubjectId;

        // The URL is built as the class id followed by the subject id; the request carries no
        // body.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                JsonObjectRequest.Method.GET,
                url,
                null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Refreshing is stopped in both the success and the error path, so the
                        // pull-to-refresh spinner never stays on after a reply.
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            // Any exception while parsing, such as a missing "result" key or
                            // malformed JSON, is shown as the same generic error as a network
                            // failure.
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Utils.showUnknownError(getActivity());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                // The token is read when Volley builds the headers, so it reflects the session at
                // send time.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        // Gives each attempt a 60-second timeout, with Volley's default retry count and backoff.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().

                addToRequestQueue(jsonObjectRequest);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {

        // getString also returns a JSON array as text, so "result" can hold the lesson array that
        // Gson then parses into a list.
        String result = response.getString("result");

            isDataLoad = true;
            Type listType = new TypeToken<List<SelfStudy>>() {
            }.getType();

            mItems = new Gson().fromJson(result, listType);

            // setData replaces the adapter content with the new list and passes the tab position
            // along with it.
            mAdapter.setData(mItems, mTabPosition);
            mListView.setEmptyView(mTxtEmpty);
    }


    private AdapterView.OnItemClickListener OnListItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            // The tapped lesson's id and title go to the questions screen; position i maps to
            // mItems one to one.
            transaction.replace(R.id.fragment_container, SelfStudyQuestionsFragment.newInstance(mItems.get(i).get_id(), mItems.get(i).getTitle()));
            // Adding to the back stack lets Back return to this lesson list.
            transaction.addToBackStack(null);

            // Commit the transaction
            transaction.commit();

        }
    };


}
