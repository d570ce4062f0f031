/*
 * Shows a checkable list of self-study items for one subject, fetched from the server, and opens
 * SelfStudyQuestionsFragment with the ids the user ticks. onCreate reads the tab position and
 * subject id from the arguments and the class id from a Student session. onCreateView wires the
 * select-all image, the list and the submit button, then calls getSubjectContent unless data was
 * already loaded. The Volley response is parsed into mItems and handed to the adapter, which holds
 * the checked state that every click handler reads and changes.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SelfStudyPracticeAdapter;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelfStudyPracticeFragment extends BaseFragment {

    private User mCurrentUser;
    // Static reference to the most recently created instance of this fragment.
    private static SelfStudyPracticeFragment mSharedInstance;

    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";
    public  static final String ARG_TAB_NAME = "ARG_TAB_NAME";
    public  static final String SUBJECT_ID = "subjectID";
    private ListView mListView;
    private TextView mTxtEmpty;
    private List<SelfStudy> mItems;
    private SelfStudyPracticeAdapter mAdapter;
    public ImageView mCBSelection;
    public static boolean mIsAddEdit = false;
    private String mClassId;
    private String mSubjectId;
    public int mTabPosition;
    /**
     * Rebuilt from scratch on each submit click, so ids from an earlier submission do not carry
     * over.
     */
    ArrayList<String> CheckedItem_id;
    public Button mSubmit;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set only after a successful parse and kept on the fragment instance, so a later onCreateView
     * does not fetch again, for example when the view is rebuilt on returning from the back stack;
     * the adapter is created in onCreate and keeps its items across that rebuild.
     */
    private boolean isDataLoad = false;

    /**
     * Returns the instance from the most recent onCreate, or null if none has run yet.
     */
    public static SelfStudyPracticeFragment sharedInstance() {
        return mSharedInstance;
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     * @return A new instance of fragment SelfStudyPracticeFragment.
     */
    public static SelfStudyPracticeFragment newInstance(int tabPosition,String subjectId) {
        SelfStudyPracticeFragment fragment = new SelfStudyPracticeFragment();
        // These keys are read back in onCreate; the tab position is later passed on to the
        // questions screen.
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POSITION, tabPosition);
        args.putString(SUBJECT_ID,subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    public SelfStudyPracticeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each onCreate overwrites the shared reference, so it points at the newest fragment even
        // while older ones are still on the back stack.
        mSharedInstance                 = this;
        mAdapter                        = new SelfStudyPracticeAdapter(getActivity(),this);
        mCurrentUser                    = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        // With no arguments, mTabPosition stays 0 and mSubjectId stays null.
        if( getArguments() != null ) {
            mTabPosition  = getArguments().getInt(ARG_TAB_POSITION);
            mSubjectId    = getArguments().getString(SUBJECT_ID);
        }
        mCurrentUser                    = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        // The class id forms the first path segment of the fetch URL and is set only for Student
        // sessions.
        if( mCurrentUser instanceof Student) {
            mClassId               = ((Student) mCurrentUser).getClassId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_view_practice_hello_learning, container, false);

        mCBSelection            = (ImageView) root.findViewById(R.id.cb_selection);
        mListView               = (ListView)   root.findViewById(R.id.listView);
        mSubmit                 = (Button)     root.findViewById(R.id.btn_submit);


        // The header image acts as a select-all toggle: when the adapter reports every row as
        // present it clears them all, otherwise it marks them all, and the icon is switched to
        // match.
        mCBSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.areAllPresent()) {
                    mAdapter.markCheckedAll(false);
                    mCBSelection.setImageResource(R.drawable.ic_checkbox_unchecked);
                }
                else {
                    mAdapter.markCheckedAll(true);
                    mCBSelection.setImageResource(R.drawable.ic_checkbox_checked);

                }

            }
        });

        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                    // Collect the ids of all checked items, not only the visible rows
                    int count = mAdapter.getCount();
                    CheckedItem_id = new ArrayList<String>();
                    // Walks every adapter index, not only the rows on screen, and keeps the id of
                    // each checked row in list order.
                    for (int i = 0; i < count; i++) {

                        boolean b = mAdapter.getCheckedStatus(i);
                        if (b) {
                            String ID = mAdapter.getIdFromList(i);
                            CheckedItem_id.add(ID);
                            Log.d("CheckItem", ID);
                        }
                    }
                    // Replaces the shared container and adds the transaction to the back stack, so
                    // Back returns to this list with its checked state still held by the adapter.
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, SelfStudyQuestionsFragment.newInstance(CheckedItem_id , mTabPosition));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
            }
        });

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Flips the tapped row first, then recomputes the header icon from the whole list
                // so it stays in step with individual taps.
                mAdapter.toggleChecked(position);
                if (mAdapter.areAllPresent()) {
                    mAdapter.markCheckedAll(true);
                    mCBSelection.setImageResource(R.drawable.ic_checkbox_checked);
                }
                else {
                    mCBSelection.setImageResource(R.drawable.ic_checkbox_unchecked);
                }
                        }

        });

        if( ! isDataLoad) {
            getSubjectContent();
        }
        return root;
    }


    public void getSubjectContent() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The class id and subject id are appended as two path segments in that order.
        String url = "https://api.school-app.example/api/search-self-study/" + mClassId + "/" + mSubjectId;

        JsonObjectRequest jsonObjectRequestGetDataAPI = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed before parsing, so it closes even when parsing throws.
                pDialog.dismiss();
                // Any parsing failure, such as a missing result key, is reported as an unknown
                // error rather than crashing the callback.
                try {
                    onGetDataAPIServerResponse(response);
                }
                catch (Exception ex) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The refresh indicator is stopped only if a layout has been assigned.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                pDialog.dismiss();
                Utils.showUnknownError(getActivity());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every attempt carries the session token in the x-auth-token header.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        int socketTimeout = 60000;//60 seconds
        // Volley allows one retry and grows the timeout by the backoff multiplier: the first
        // attempt waits up to 60000 ms, and the retry up to 60000 + 60000 × 1.0 = 120000 ms.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        jsonObjectRequestGetDataAPI.setRetryPolicy(policy);
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequestGetDataAPI);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // The items arrive as a string holding JSON array text under the result key, not as a
        // nested array; getString throws if the key is absent.
        String result = response.getString("result");
        isDataLoad = true;
        // A TypeToken is needed because List<SelfStudy> loses its element type at runtime, and
        // Gson would otherwise build generic maps instead of SelfStudy objects.
        Type itemsType = new TypeToken<List<SelfStudy>>() {
        }.getType();
        mItems = new Gson().fromJson(result, itemsType);

        // The adapter takes the parsed list and the flag set above blocks a repeat fetch.
        mAdapter.setData(mItems);
        mListView.setEmptyView(mTxtEmpty);
    }


    /**
     * Opens the questions screen for a single tapped item, passing that item's id and an empty
     * string instead of an id list and tab position.
     */
    private AdapterView.OnItemClickListener OnListItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            FragmentTransaction fragmentTransaction= getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, SelfStudyQuestionsFragment.newInstance(mItems.get(position).getId(),""));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        }
    };
}
