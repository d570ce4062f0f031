/*
 * Lists the self-study entries for one subject of the current student's class, fetched with a GET
 * keyed by class id and subject id, and opens SelfStudyQuestionsFragment for a tapped entry.
 * onCreate takes the tab position and subject id from the arguments, and the class id from the
 * session user when that user is a Student. onCreateView builds the list, requests data when the
 * adapter is empty or the static mIsAddEdit flag is set, and adds a header on tab 0. The response
 * handler parses the result into mItems, which the click handler indexes, and passes it to the
 * adapter. Pull-to-refresh sends the same request again.
 */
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
import co.in.midarix.tps.adapter.SelfStudySharedKnowledgeAdapter;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment for showing the self-study entries of a subject
 */
public class SelfStudyShareKnowledgeFragment extends BaseFragment {
    public static final String ARG_TAB_NAME = "ARG_TAB_NAME";
    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";
    public static final String SUBJECT_ID = "subjectID";
    private ListView mListView;
    private List<SelfStudy> mItems;
    private User mCurrentUser;
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public int mTabPosition;
    /**
     * Because it is static, setting it forces a reload the next time any instance creates its
     * view, and only the tab 0 branch clears it.
     */
    public static boolean mIsAddEdit;
    /**
     * mClassId stays null when the session user is not a Student.
     */
    private String mClassId, mSubjectId;
    /**
     * Becomes true once a response has been parsed. It stops onCreateView from requesting again,
     * but pull-to-refresh ignores it.
     */
    private boolean isDataLoad = false;

    private SelfStudySharedKnowledgeAdapter mAdapter;

    public static SelfStudyShareKnowledgeFragment newInstance(int position, String subject_id) {
        SelfStudyShareKnowledgeFragment baseFragment = new SelfStudyShareKnowledgeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_TAB_POSITION, position);
        bundle.putString(SUBJECT_ID, subject_id);
        baseFragment.setArguments(bundle);
        return baseFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate, so it keeps its data when the view is destroyed and
        // rebuilt, and the isEmpty check below then skips the request.
        mAdapter = new SelfStudySharedKnowledgeAdapter(getActivity());
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (getArguments() != null) {
            mTabPosition = getArguments().getInt(ARG_TAB_POSITION);
            mSubjectId = getArguments().getString(SUBJECT_ID);
        }

        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (mCurrentUser instanceof Student) {
            mClassId = ((Student) mCurrentUser).getClassId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_hello_learning_list, container, false);
        TextView yourTodayTextView = view.findViewById(R.id.yourtodayhomework);
        yourTodayTextView.setVisibility(View.GONE);
        FloatingActionButton floatingActionButton = view.findViewById(R.id.fab);
        floatingActionButton.setVisibility(View.GONE);

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSubjectContent();
            }
        });

        mListView = view.findViewById(R.id.listView);
        mTxtEmpty = view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        // The tab position is normalised to 0, 4 or 1, so any other value such as 2 or 3 becomes 1
        // before the adapter sees it.
        if (mAdapter.isEmpty() || mIsAddEdit) {

            if(mTabPosition==0) {
                mIsAddEdit=false;
                mTabPosition = 0;
            }else if(mTabPosition==4){
                mTabPosition = 4;
            }else{
                mTabPosition = 1;
            }
            if (!isDataLoad) {
                getSubjectContent();
            }
        }

        // The header is added as not selectable and moves every entry down by one position, which
        // the click handler corrects for.
        if (mTabPosition == 0) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.list_header_homework, mListView, false);
            mListView.addHeaderView(headerView, null, false);
        }
        mListView.setOnItemClickListener(OnListItemClicked);

        return view;
    }


    private AdapterView.OnItemClickListener OnListItemClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

            // On tab 0, tapping the first entry gives position 1 because of the header, so
            // position - 1 reads mItems.get(0).
            if (mTabPosition == 0) {
                fragmentTransaction.replace(R.id.fragment_container,
                        SelfStudyQuestionsFragment.newInstance(mItems.get(position - 1).getId(), mItems.get(position - 1).getTitle()));
            } else {
                fragmentTransaction.replace(R.id.fragment_container,
                        SelfStudyQuestionsFragment.newInstance(mItems.get(position).getId(), mItems.get(position).getTitle()));
            }
            // Adding the transaction to the back stack lets Back return to this list.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    };

    public void getSubjectContent() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://api.study-portal.example/api/search-self-study/" + mClassId + "/" + mSubjectId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The refresh spinner and the progress dialog are stopped on both success and
                // error, so neither stays visible after the reply.
                mSwipeRefreshLayout.setRefreshing(false);

                pDialog.dismiss();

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
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {

        // The result value is read as JSON text, and Gson parses it into a list of SelfStudy
        // objects.
        String json = response.getString("result");
        // The loaded flag is set before parsing, so a result that fails to parse still counts as
        // loaded.
        isDataLoad = true;
        Gson gson = new Gson();
        Type listType = new TypeToken<List<SelfStudy>>() {
        }.getType();
        mItems = gson.fromJson(json, listType);

        // The adapter gets the normalised tab position along with the items.
        mAdapter.setData(mItems, mTabPosition);
        // The empty view is attached only after the first reply, so the empty text does not show
        // while the first load is running.
        mListView.setEmptyView(mTxtEmpty);
    }
}
