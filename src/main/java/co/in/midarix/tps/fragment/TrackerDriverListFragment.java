/*
 * Lists drivers for van tracking and lets the user pick one. The list comes from an authenticated
 * GET and is parsed by Gson into the adapter. A swipe or the refresh menu item reloads it after
 * expiring the cached response. Tapping a driver calls the static selectDriver, which posts the
 * driver's mobile number. On success it either calls the supplied listener or, with no listener,
 * stores the driver and replaces the whole back stack with a TrackerFragment. Being static,
 * selectDriver needs only an activity and can be called without this fragment's state.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.adapter.TrackerDriverListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Driver;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerDriverListFragment extends BaseFragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    /**
     * Created once in onCreate, so it survives view recreation and is reattached to each new
     * ListView.
     */
    private TrackerDriverListAdapter mAdapter;
    private Context mContext;
    private View noDataView;

    public static TrackerDriverListFragment newInstance(String title) {
        TrackerDriverListFragment fragment = new TrackerDriverListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public TrackerDriverListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        mAdapter = new TrackerDriverListAdapter(mContext);
        // Without this call onCreateOptionsMenu would not run, and the refresh item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_tracker_driver_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe passes true, so the cached driver list is expired before the request is
                // sent.
                getDataFromServer(true);
            }
        });

        mListView = (ListView) view.findViewById(R.id.listView);

        mListView.setAdapter(mAdapter);
        // This view becomes the list's empty view only after the first successful response, in
        // onGetAPIServerResponse.
        noDataView = view.findViewById(android.R.id.empty);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Driver driver = (Driver) mAdapter.getItem(position);
                if (driver != null) {
                    // Passing a null listener selects the navigation path: on success the tracker
                    // screen replaces the current screen.
                    selectDriver((BaseActivity) getActivity(), driver, getTitle(), null);
                }
            }
        });

        // The first load passes false, so Volley may answer it from its cache.
        getDataFromServer(false);

        return view;
    }

    /**
     * The blocking dialog is shown on every load, including pull-to-refresh, where the swipe
     * spinner is also running.
     */
    public void getDataFromServer(boolean pullToRefresh) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // Drop the cached list so a refresh reaches the server
        if (pullToRefresh && Utils.isNetworkAvailable(getActivity())) {
            Cache cache = VolleyHelper.getInstance().getRequestQueue().getCache();
            cache.invalidate("https://backend.schoolhub.example/api/v1/track-the-van/drivers", true);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://backend.schoolhub.example/api/v1/track-the-van/drivers", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both listeners stop the swipe spinner and dismiss the dialog, so neither
                        // stays up after any outcome.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();

                        try {
                            // "result" is read as text and handed on for Gson to parse as a driver
                            // list.
                            final String subjects = response.getString("result");

                            onGetAPIServerResponse(subjects);

                        } catch (Exception ex) {
                            // JSON errors and Gson parse failures both land here and show the
                            // generic error, leaving the previous list in place.
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token",
                        PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onGetAPIServerResponse(String data) throws Exception {
        Type type = new TypeToken<List<Driver>>() {
        }.getType();
        List<Driver> driverList = new Gson().fromJson(data, type);
        mAdapter.setItems(driverList);
        // Once the list has been loaded, an empty result shows the no-data view in place of the
        // list.
        mListView.setEmptyView(noDataView);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setToolbarSubTitle(getString(R.string.choose_driver));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tracker_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button behaves like the system back button.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        if (id == R.id.action_refresh) {
            getDataFromServer(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The activity supplies the dialog context and the fragment manager. The listener, when
     * present, replaces navigation with an onStopTracking callback.
     */
    public static void selectDriver(final BaseActivity activity, final Driver driver,
                                    final String title, final OnFragmentInteractionListener mListener) {
        final ProgressDialog pDialog = new ProgressDialog(activity);
        pDialog.setMessage(activity.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            // A null driver sends an empty mobile number instead of failing before the request.
            jsonObject.put("driver_mobile", driver == null ? "" : driver.getMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://backend.schoolhub.example/api/v1/track-the-van/select-driver", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();


                        // The listener path neither stores the driver nor navigates. Only
                        // onStopTracking is called.
                        if (mListener!=null) {
                            mListener.onStopTracking();
                        } else {
                            // The chosen driver is saved in preferences before the screen changes.
                            PreferenceManager.sharedInstance().setTrackerDriver(driver);
                            FragmentManager fragmentManager = activity.getSupportFragmentManager();
                            // Popping with a null name and INCLUSIVE clears every back stack
                            // entry. The tracker then sits alone on the stack, and pressing back
                            // undoes only this replace.
                            fragmentManager.popBackStack(null,
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_container,
                                    TrackerFragment.newInstance(title));
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(activity, error, false, null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                Session session = PreferenceManager.sharedInstance().getSession();
                // Besides the auth token, this request identifies the device by platform and by
                // its Firebase instance token.
                headers.put("device-type", "android");
                headers.put("device-id", FirebaseInstanceId.getInstance().getToken());
                headers.put("x-auth-token", session.getUserToken());
                return headers;
            }
        };

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Implemented by callers that handle a successful selection themselves instead of navigating
     * to the tracker.
     */
    public interface OnFragmentInteractionListener {
        void onStopTracking();
    }
}
