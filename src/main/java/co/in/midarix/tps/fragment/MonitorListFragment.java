/*
 * Shows the monitors of a class in a pull-to-refresh list, and lets a class teacher open the add
 * screen. The class comes from the session: a teacher's current class, or a student's own class.
 * The "result" array is parsed into Monitor objects for the adapter. onCreateView reloads when the
 * adapter is empty, after an add or edit, or when an earlier load was cancelled. onDestroyView
 * cancels the pending request and closes its dialog.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.MonitorListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Monitor;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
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

public class MonitorListFragment extends BaseFragment {
    /**
     * Static, so it survives this fragment's view being destroyed on the back stack.
     * MonitorAddEditFragment sets it after a save, and onCreateView clears it when it reloads.
     */
    public static boolean isAddEdit = false;

    private ListView mListView;
    private TextView mTxtEmpty;
    private Context mContext;
    private MonitorListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Kept so onDestroyView can dismiss a dialog that is still showing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Non-null from queueing until either callback runs. It also stays non-null after
     * onDestroyView cancels it, which makes the next onCreateView reload.
     */
    private JsonObjectRequest mMonitorsRequest;

    public static MonitorListFragment newInstance(String title) {
        MonitorListFragment fragment = new MonitorListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // Created in onCreate, not onCreateView, so the loaded items survive view recreation while
        // the fragment waits on the back stack.
        mAdapter = new MonitorListAdapter(mContext, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_monitor_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMonitorsFromServer();
            }
        });

        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                String title = mContext.getString(R.string.add_monitor);
                // A new Monitor has no id, so MonitorAddEditFragment opens in add mode.
                Fragment fragment = MonitorAddEditFragment.newInstance(title, new Monitor());
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                // Back returns here, which recreates the view and lets the isAddEdit check trigger
                // a reload.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        // The add button shows only for a non-student who is class teacher of the current class.
        if (PreferenceManager.sharedInstance().getSession().getCurrentUser() instanceof Student) {
            fab.setVisibility(View.GONE);
        } else {
            if (PreferenceManager.sharedInstance().getSession().getCurrentClass().isClassTeacher()) {
                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.GONE);
            }
        }

        // An empty adapter covers the first display, but also a class with no monitors, which is
        // refetched on every view creation.
        if (mAdapter.isEmpty() || isAddEdit || mMonitorsRequest != null) {
            isAddEdit = false;
            getMonitorsFromServer();
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        if (mMonitorsRequest != null) {
            mMonitorsRequest.cancel();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        super.onDestroyView();
    }

    /**
     * Each call shows its own dialog, but only the latest request and dialog are remembered for
     * cancelling. The URL's class id is chosen by role.
     */
    public void getMonitorsFromServer() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait_monitor_loading));
        pDialog.setCancelable(false);
        pDialog.show();
        mProgressDialog = pDialog;
        Session session = PreferenceManager.sharedInstance().getSession();
        String url;
        // Any user who is not a Teacher is cast to Student, so another user type would throw here.
        if(session.getCurrentUser() instanceof Teacher) {
            url = "https://api.school-portal.example/api/monitor/class/" + session.getCurrentClass().getId();
        } else {
            url = "https://api.school-portal.example/api/monitor/class/" + ((Student) session.getCurrentUser()).getClassId();
        }


        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first, so the next onCreateView treats this load as finished.
                        mMonitorsRequest = null;
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            String result = response.getString("result");
                            onGetMonitorAPIServerResponse(result);
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                mMonitorsRequest = null;
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Stored before queueing so onDestroyView can cancel it.
        mMonitorsRequest = jsonObjReq;
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void onGetMonitorAPIServerResponse(String result) throws Exception {
        Type type = new TypeToken<List<Monitor>>() {
        }.getType();
        Gson gson = new Gson();
        List<Monitor> monitors = gson.fromJson(result, type);

        mAdapter.setItems(monitors);
        // The empty view is attached only after a load answers, so the empty text does not show
        // during the first load.
        mListView.setEmptyView(mTxtEmpty);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // The subtitle here follows the user's role.
        setSubTitleBasedOnUserRole();
    }
}
