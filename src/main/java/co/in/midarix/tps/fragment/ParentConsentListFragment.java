/*
 * Shows a list of parent consents loaded from the server, either the recent or the archived set,
 * and lets teachers open one in detail or add a new one. newInstance stores the title and archived
 * flag as arguments, onCreate reads them with the session user, and onCreateView wires the swipe
 * refresh, item clicks, add button and menu, loading data only when needed. getParentConsentData
 * sends an authenticated GET, and onGetDataAPIServerResponse parses the reply into the adapter.
 * The static isAddEdit flag is shared by every instance: when it is true, the next onCreateView
 * reloads and clears it. Submitting the switch-class dialog reloads the list for the newly chosen
 * class.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.ParentConsentListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ParentConsent;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ParentConsentListFragment extends BaseFragment {
    /**
     * Shared by all instances of this class; a true value set from outside forces one reload the
     * next time a view is created here.
     */
    public static boolean isAddEdit = false;
    /**
     * Chooses the "archive" or "recent" endpoint, hides the add button, and hides the archived
     * menu item.
     */
    public boolean mIsArchived = false;
    private static final String ARG_HISTORY = "ARG_HISTORY";
    private User mCurrentUser;
    private ParentConsentListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;

    public ParentConsentListFragment() {

    }

    /**
     * Arguments are kept by the framework when the fragment is recreated, so the archived flag
     * survives where a plain field would not.
     */
    public static ParentConsentListFragment newInstance(String title, boolean isArchived) {
        ParentConsentListFragment fragment = new ParentConsentListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_HISTORY, isArchived);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built here rather than in onCreateView, so it keeps its items when the
        // view is rebuilt on return from the back stack; that is what lets the isEmpty check skip
        // a reload.
        mAdapter = new ParentConsentListAdapter(getActivity(), this);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        if (getArguments() != null) {
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
        }

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_parent_consent, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getParentConsentData();
            }
        });

        mListView = view.findViewById(R.id.listView);
        mTxtEmpty = view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only teachers open a consent; for any other user a tap does nothing. The list
                // has no header, so position i maps directly to the adapter item.
                if (mCurrentUser instanceof Teacher) {
                    ParentConsent consent = (ParentConsent) mAdapter.getItem(i);
                    FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                    FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                    childFragTrans.replace(R.id.fragment_container, ParentConsentAddEditFragment.newInstance(getString(R.string.parent_consent_detail), consent, true));
                    // Adding to the back stack returns the user to this list on back, with its
                    // adapter items still in place.
                    childFragTrans.addToBackStack(null);
                    childFragTrans.commit();
                }
            }
        });

        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager childFragMan = getActivity().getSupportFragmentManager();
                FragmentTransaction childFragTrans = childFragMan.beginTransaction();
                // Opens the same add/edit screen with a new, empty ParentConsent and the flag
                // false, where the detail path passes the tapped consent and true.
                childFragTrans.replace(R.id.fragment_container, ParentConsentAddEditFragment.newInstance(getString(R.string.add_parent_consent), new ParentConsent(), false));
                childFragTrans.addToBackStack(null);
                childFragTrans.commit();
            }
        });
        // Students and archived lists get no add button; every other case shows it.
        if (mCurrentUser instanceof Student || mIsArchived){
            fab.setVisibility(View.GONE);
        }else {
            fab.setVisibility(View.VISIBLE);
        }

        // Reload when nothing is loaded yet, after an add/edit, or always for school admins
        if (mAdapter.isEmpty() || isAddEdit || (mCurrentUser instanceof Teacher && ((Teacher) mCurrentUser).isSchoolAdmin())) {
            // The flag is cleared before loading, so later returns to this view do not reload
            // again unless it is set once more.
            isAddEdit = false;
            getParentConsentData();
        }
        // The "parent-consent" badge is reset each time the view is created, whether or not data
        // is reloaded.
        resetBadgeCount();
        return view;
    }

    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("parent-consent");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_parent_consent, menu);

        // Hiding this item in the archived list stops an archived list from opening another
        // archived list.
        if (mIsArchived) {
            MenuItem itemClose = menu.findItem(R.id.action_archived);
            itemClose.setVisible(false);
        }

        // Only school-admin teachers can switch class, and that reloads the list through
        // onDialogSubmitClickListener.
        if (mCurrentUser instanceof Teacher && ((Teacher) mCurrentUser).isSchoolAdmin()) {
            menu.findItem(R.id.action_switch_class).setVisible(true);
        } else {
            menu.findItem(R.id.action_switch_class).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager childFragMan = getFragmentManager();
        FragmentTransaction childFragTrans = childFragMan.beginTransaction();

        int id = item.getItemId();

        if (id == R.id.action_archived) {
            // The archived list gets a fixed title and true, so the new instance loads the
            // "archive" endpoint.
            childFragTrans.replace(R.id.fragment_container, ParentConsentListFragment.newInstance("Archived Parent Consent", true));
            childFragTrans.addToBackStack(null);
            childFragTrans.commit();
            return true;
        } else if (id == R.id.action_switch_class) {
            // Submit reloads the data; cancel does nothing, so the current list stays as it is.
            showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
            return true;
        } else if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            getParentConsentData();
        }
    };

    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {

        }
    };

    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener, SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener) {
        SwitchClassDialogFragment cancelClassDialogFragment = SwitchClassDialogFragment.newInstance(true);
        cancelClassDialogFragment.setCallBacks(onDialogSubmitClickListener, onDialogCancelClickListener);
        cancelClassDialogFragment.show(getFragmentManager(), "switchClassDialog");
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then builds the URL. Teachers get the
     * current class id as a path segment, other users get none, and "/archive" or "/recent" is
     * added last; for a teacher with class id 7 on the recent list the path ends
     * "parent-consent/7/recent".
     */
    public void getParentConsentData() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String baseURL;
        // The user and class are read from the session at call time, so a reload after a class
        // switch picks up the new class id.
        if (PreferenceManager.sharedInstance().getSession().getCurrentUser() instanceof Teacher) {
            baseURL = "https://api.schoolhub.example/api/parent-consent/" + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        } else {
            baseURL = "https://api.schoolhub.example/api/parent-consent";
        }
        baseURL += "/" + (mIsArchived ? "archive" : "recent");

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, baseURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner and dialog are stopped before parsing, so even a parse failure
                // leaves the screen idle and shows the unknown-error message instead.
                clearOrUpdateSubTitle();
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
                // The token is read from the session when the request is sent, not when it is
                // built.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Sets a 60 second timeout with Volley's default retry count. With a backoff multiplier of
        // 1, Volley doubles the timeout on each retry, from 60 s to 120 s.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // getString returns the JSON text of the "result" value, which Gson parses as a list of
        // ParentConsent. A missing key throws, and the caller's catch turns that into the
        // unknown-error message.
        String result = response.getString("result");
        Type listType = new TypeToken<List<ParentConsent>>() {}.getType();
        List<ParentConsent> notices = new Gson().fromJson(result, listType);
        mAdapter.setItems(notices);

        // The empty view is attached only after a load, so the empty text is not shown while the
        // first request is still pending.
        mListView.setEmptyView(mTxtEmpty);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }

}
