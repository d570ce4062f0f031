/*
 * Loads one tab's leave list from the server and shows it through LeaveManagementListAdapter. Each
 * fetch runs when the view is created, on a swipe refresh, or when the adapter asks after a row
 * action; it is a GET, whose "result" field Gson turns into a list of LeaveManagement that
 * replaces the adapter's data. onCreate must run before onCreateView, because it reads the tab
 * from the arguments and builds the adapter that the view then attaches. The tab index decides the
 * empty text and the query string, and the adapter reads it from the public field.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.LeaveManagementListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.LeaveManagement;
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
 * One page of LeaveManagementFragment: tab 0 lists the user's own leaves, any other tab the leaves
 * reported to the user. The adapter reads mTabPosition to choose the row actions and calls
 * getLeaveListData() after a delete or a status change.
 */
public class LeaveManagementListFragment extends Fragment {
    /**
     * Bundle key for the tab index that newInstance stores and onCreate reads back.
     */
    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";

    /**
     * Set once in onCreate and 0 when there are no arguments, since getInt falls back to 0; 0
     * means own leaves, any other value means reported leaves.
     */
    public int mTabPosition;
    private LeaveManagementListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;

    public static LeaveManagementListFragment newInstance(int tabPosition) {
        LeaveManagementListFragment fragment = new LeaveManagementListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POSITION, tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTabPosition = getArguments().getInt(ARG_TAB_POSITION);
        }
        // Built once per fragment instance, not per view, so a rebuilt view reattaches the same
        // adapter and shows the old rows until the new fetch answers.
        mAdapter = new LeaveManagementListAdapter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leave_management_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A swipe runs the same fetch; both listeners stop the spinner, so it never stays on after
        // a success or a failure.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLeaveListData();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        // The same tab test as the URL, so the empty text matches which list was asked for.
        mTxtEmpty.setText(mTabPosition == 0 ? R.string.no_leaves : R.string.no_leave_requests);
        mListView.setAdapter(mAdapter);

        // The view is rebuilt when coming back from the add/edit screen, so the list is always
        // fetched again here and shows the leave just applied or changed.
        getLeaveListData();
        return view;
    }

    /**
     * Every call opens its own non-cancelable dialog, and only the success or error listener
     * closes it, so the screen stays blocked until Volley answers or gives up.
     */
    public void getLeaveListData() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // Own leaves, or with is_reporting the leaves whose reporting person is this user.
        String url = "https://backend.example/api/leave-management";
        // Example: tab 1 requests ".../leave-management?is_reporting=true", while tab 0 requests
        // the bare URL.
        if (mTabPosition != 0) {
            url += "?is_reporting=true";
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    // getString also returns a JSON array as its text, which Gson then parses; a
                    // missing "result" or bad JSON throws, the catch runs, and the adapter keeps
                    // its old rows.
                    String result = response.getString("result");
                    Type listType = new TypeToken<List<LeaveManagement>>() {
                    }.getType();
                    List<LeaveManagement> items = new Gson().fromJson(result, listType);
                    mAdapter.setData(items);
                    // Attached only after the first answer, so "empty" never shows while loading.
                    mListView.setEmptyView(mTxtEmpty);
                } catch (Exception e) {
                    // A parse failure shows only the generic error; the dialog and spinner were
                    // already cleared above.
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
                // The token is read from the session each time the request is sent, not when it is
                // built.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Each attempt waits up to 60 s, with Volley's default number of retries and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }
}
