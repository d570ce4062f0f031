/*
 * Shows a pull-to-refresh list of recent or archived challenges, loaded from a paged JSON endpoint
 * and handed to ChallengeQuestionListAdapter. onCreate captures the archived flag, the current
 * user and the current class ID. onCreateView builds the views and requests the first page.
 * onGetItemFromApi sends a Volley GET, and onGetDataAPIServerResponse parses the reply into the
 * adapter. The adapter calls back here to load pages, view responses or edit an item; each of
 * these replaces this fragment in the shared container and pushes it onto the back stack, and
 * school admins can switch class to change which class the next request targets.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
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
import co.in.midarix.tps.adapter.ChallengeQuestionListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ChallengeList;
import co.in.midarix.tps.model.Teacher;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChallengeQuestionListFragment extends BaseFragment
        implements ChallengeQuestionListAdapter.AdapterInteractionListener {

    /**
     * Bundle key under which newInstance stores the archived flag that onCreate reads back.
     */
    private static final String ARG_ARCHIVED = "ARG_ARCHIVED";
    /**
     * Added to start to form the end of the requested range, so a request at start 1 asks for 1 to
     * 101.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Set once an admin submits the switch-class dialog and never reset in this instance; from
     * then on admin requests use the session's current class instead of all classes.
     */
    private boolean mIsSwitchClassClicked = false;
    /**
     * When true, the archived menu entry and the add button are hidden and the archived list
     * variant is requested.
     */
    public boolean mIsArchived = false;

    private ChallengeQuestionListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private Context mContext;
    private TextView mTxtEmpty;
    /**
     * Read from the session once in onCreate and used only for teachers who are not school admins,
     * so a later change of class in the session does not reach them in this instance.
     */
    private String mClassID;
    private User mCurrentUser;

    /**
     * The title and the archived flag travel in the arguments bundle, so they are still there when
     * the framework recreates the fragment.
     */
    public static ChallengeQuestionListFragment newInstance(String title, boolean isArchived) {
        ChallengeQuestionListFragment fragment = new ChallengeQuestionListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_ARCHIVED, isArchived);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsArchived = getArguments().getBoolean(ARG_ARCHIVED);
        }
        mContext = getActivity();
        mAdapter = new ChallengeQuestionListAdapter(getActivity(), this);
        // Session values are read once, before any view exists, so menu visibility and non-admin
        // requests reflect the user and class at creation time.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mClassID = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_challenge, menu);
        // The archived screen hides the entry that would stack another archived screen on top of
        // itself.
        if (mIsArchived) {
            menu.findItem(R.id.action_archived).setVisible(false);
        }

        // Switch class stays visible only for teachers flagged as school admin; every other user,
        // teacher or not, has it hidden.
        if (mCurrentUser instanceof Teacher) {
            menu.findItem(R.id.action_switch_class).setVisible(false);
            if (((Teacher) mCurrentUser).isSchoolAdmin()) {
                menu.findItem(R.id.action_switch_class).setVisible(true);
            }
        } else {
            menu.findItem(R.id.action_switch_class).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        switch (item.getItemId()) {

            case R.id.action_switch_class:
                showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                return true;

            case R.id.action_archived:
                // Opens a new archived instance of this same fragment with the title prefixed,
                // keeping this one on the back stack so back returns to the recent list.
                ft.replace(R.id.fragment_container, newInstance("Archived " + getTitle(), true));
                ft.addToBackStack(null);
                ft.commit();
                return true;

            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always reloads from start 1, which makes the response handler
                // clear the adapter before setting new items.
                onGetItemFromApi(1, false);
            }
        });
        mTxtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter is created in onCreate, so it and its data outlive view recreation; only the
        // list view is rebound here.
        mListView.setAdapter(mAdapter);

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Opens the add/edit screen with a null challenge; OnEditSelected opens the same
                // screen with an existing item instead.
                ft.replace(R.id.fragment_container, ChallengeAddEditFragment.newInstance(getString(R.string.top_message_add_challenge), null, false));
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        if (mIsArchived) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        PreferenceManager.sharedInstance().getSession().getCurrentClass().isClassTeacher();

        // The first page is requested every time the view is built, including on return from the
        // back stack.
        onGetItemFromApi(1, false);

        return rootView;
    }

    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener, SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener) {
        // Create an instance of the dialog fragment and show it
        SwitchClassDialogFragment dialog = SwitchClassDialogFragment.newInstance(true);
        // Callbacks are set before show so the dialog can report submit or cancel back to this
        // fragment.
        dialog.setCallBacks(onDialogSubmitClickListener, onDialogCancelClickListener);
        dialog.show(getFragmentManager(), "switchClassDialog");
    }

    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            // The flag is set before the reload so this request and every later one use the newly
            // chosen class rather than all.
            mIsSwitchClassClicked = true;
            onGetItemFromApi(1, false);
        }
    };

    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {
            // Do nothing
        }
    };

    @Override
    public void onGetItemFromApi(final int start, boolean isRefreshForced) {
        // Non-cancelable dialog; both the success and the error listener dismiss it, so every
        // finished request closes it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);

        pDialog.show();
        // The current user is cast to Teacher, so this method expects a teacher session.
        Teacher teacher = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        String isArchived = mIsArchived ? "archive" : "recent";

        // Worked choice: an admin who has not switched gets "all", an admin who has switched gets
        // the session's current class as read now, and any other teacher gets mClassID.
        String classID = teacher.isSchoolAdmin() ? (mIsSwitchClassClicked ? PreferenceManager.sharedInstance().getSession().getCurrentClass().getId() : "all") : mClassID;

        // The path carries class, list variant and range; for example class "all", recent and
        // start 1 gives segments all, recent, 1 and 101.
        String GET_CHALLENGE_LIST_URL = "https://api.school-app.example/api/v1/challenge-of-the-day/list/" + classID + "/" + isArchived + "/" + start + "/" + (start + PAGE_SIZE);

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, GET_CHALLENGE_LIST_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Indicators are cleared before parsing, so a parse failure still leaves
                        // the screen unblocked.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            // Any exception from parsing or from the adapter becomes the same
                            // generic error message.
                            onGetDataAPIServerResponse(response, start);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        // Every network or HTTP failure shows the same generic error; nothing from
                        // the VolleyError is displayed.
                        Utils.showUnknownError(getActivity());
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The token is read from the session when Volley asks for headers, not when the
                // request object is built.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        int socketTimeout = 60000; // 60 seconds
        // 60-second timeout with one retry and Volley's default backoff multiplier, so a slow
        // server can keep the dialog up across two attempts.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onGetDataAPIServerResponse(JSONObject response, int start) throws Exception {
        // "result" holds JSON as a string, which Gson then parses into a ChallengeList with its
        // challenges and total count.
        String result = response.getString("result");
        Type classType = new TypeToken<ChallengeList>() {
        }.getType();
        ChallengeList challengeList = new Gson().fromJson(result,
                classType);
        List<ChallengeList.Challenges> challengeListItems = challengeList.getChallenges();
        int total = challengeList.getTotal();
        // A load at start 1 or less empties the adapter first, so a refresh replaces the list;
        // other starts keep existing data and pass the new items to setData with the total.
        if (start <= 1) {
            mAdapter.clearData();
        }

        mAdapter.setData(challengeListItems, mIsArchived, total);
        // The empty view is attached only after a response has been parsed, so the empty text is
        // not tied to the list while the first request is pending.
        mListView.setEmptyView(mTxtEmpty);
    }

    @Override
    public void onResponseSelected(ChallengeList.Challenges challengeListItem) {
        // Null selections are ignored.
        if (challengeListItem != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Opens the response list for this challenge by its ID; the 3 is passed through
            // unchanged.
            ft.replace(R.id.fragment_container, ReadByListFragment.newInstance(mContext.getString(R.string.challenge_response), challengeListItem.getChallengeId(), 3));
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    @Override
    public void OnEditSelected(ChallengeList.Challenges challengeListItem) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Back from the edit screen rebuilds this view, which reloads the first page and shows any
        // change.
        ft.replace(R.id.fragment_container, ChallengeAddEditFragment.newInstance(getString(R.string.edit_challenge), challengeListItem, false));
        ft.addToBackStack(null);
        ft.commit();
    }
}
