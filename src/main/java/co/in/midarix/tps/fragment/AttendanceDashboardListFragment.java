/*
 * Shows the school-wide attendance summary as a list sorted by class and section name, and reloads
 * it on pull-to-refresh. The menu leads to the calendar, score card or attendance list screens.
 * When the session's current class reports isClassAdmin, the switch-class dialog appears first.
 * The chosen destination is held in mRedirectId, and submitting the dialog runs redirectUser again
 * with it.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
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
import co.in.midarix.tps.adapter.AttendanceDashboardListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.AttendanceDashboard;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AttendanceDashboardListFragment extends BaseFragment {

    private AttendanceDashboardListAdapter mAdapter;
    private User mCurrentUser;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;
    /**
     * The menu item id waiting for the switch-class dialog to finish. Cancel sets it to -1, which
     * matches no destination.
     */
    private int mRedirectId;

    public static AttendanceDashboardListFragment newInstance(String title) {
        AttendanceDashboardListFragment fragment = new AttendanceDashboardListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so a rebuilt view reattaches the same adapter and
        // its items.
        mAdapter = new AttendanceDashboardListAdapter(getActivity(), this);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View rootView = inflater.inflate(R.layout.fragment_attendance_admin_dashboard, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh runs the same request as the first load, so the progress dialog
                // also appears while refreshing.
                getAttendanceDashboard();
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mTxtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        getAttendanceDashboard();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_attendance, menu);
        menu.findItem(R.id.action_choose_date).setVisible(false);
        // Date choice and class switching are not offered from this menu; class switching happens
        // only inside redirectUser.
        menu.findItem(R.id.action_switch_class).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_calender_view:
                redirectUser(item.getItemId());
                return true;
            case R.id.action_score_card:
                redirectUser(item.getItemId());
                return true;
            case R.id.action_attendance_list:
                redirectUser(item.getItemId());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void redirectUser(int redirectId) {
        // With an admin class, navigation is deferred until the dialog is submitted. Submitting
        // calls this method again, so the screen opens only if the current class then reports
        // isClassAdmin false; otherwise the dialog is shown again.
        if (PreferenceManager.sharedInstance().getSession().getCurrentClass().isClassAdmin()) {
            mRedirectId = redirectId;
            showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
        } else {
            // Each destination replaces the shared container and goes onto the back stack, so Back
            // returns to this list.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            switch (redirectId) {
                case R.id.action_calender_view:
                    transaction.replace(R.id.fragment_container, AttendanceCalendarFragment.newInstance(getString(R.string.attendance)));
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case R.id.action_score_card:
                    transaction.replace(R.id.fragment_container, AttendanceScoreCardFragment
                            .newInstance(getString(R.string.title_attendance_score_card)));
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case R.id.action_attendance_list:
                    transaction.replace(R.id.fragment_container, AttendanceListFragment.newInstance(getString(R.string.attendance)));
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
            }
        }
    }

    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            redirectUser(mRedirectId);
        }
    };
    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {
            mRedirectId = -1;
        }
    };

    /**
     * Requests the dashboard with the session token and a 60000 ms timeout. Success and failure
     * both stop the swipe indicator. On success the dialog is dismissed at the end of parsing; on
     * a parse exception, the catch here dismisses it instead.
     */
    public void getAttendanceDashboard() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://service.example/api/attendance/school";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            onGetDataAPIServerResponse(pDialog, response);
                        } catch (Exception e) {
                            pDialog.dismiss();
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
                headers.put("x-auth-token", PreferenceManager.sharedInstance()
                        .getSession().getUserToken());

                return headers;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(ProgressDialog pDialog, JSONObject response) throws Exception {
        String list = response.getString("result");

        Type type = new TypeToken<List<AttendanceDashboard>>() {
        }.getType();

        List<AttendanceDashboard> newList = new Gson().fromJson(list, type);

        // Sorts by class name followed by section name, ignoring case. The comparison is by
        // characters, not numbers: class "10" section "A" gives "10A", class "9" section "B" gives
        // "9B", and since '1' comes before '9', "10A" sorts first.
        Collections.sort(newList, new Comparator<AttendanceDashboard>() {
            @Override
            public int compare(AttendanceDashboard d1, AttendanceDashboard d2) {
                return ((d1.getClassName() + d1.getSectionName()).compareToIgnoreCase((d2.getClassName() + d2.getSectionName())));
            }
        });

        mAdapter.setItems(newList);
        // The empty view is attached only after a successful load, so the empty text cannot show
        // while the first request is still running.
        mListView.setEmptyView(mTxtEmpty);
        pDialog.dismiss();
    }

    /**
     * Same dialog setup as the calendar screen: created with false, given both callbacks, shown
     * under one tag.
     */
    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener, SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener) {
        SwitchClassDialogFragment newFragment = SwitchClassDialogFragment.newInstance(false);
        newFragment.setCallBacks(onDialogSubmitClickListener, onDialogCancelClickListener);
        newFragment.show(getFragmentManager(), "switchClassDialog");
    }
}
