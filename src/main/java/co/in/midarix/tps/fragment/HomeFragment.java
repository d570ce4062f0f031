/*
 * Home screen that shows the menu as a grid, a birthday banner and an app-update prompt. onCreate
 * reads the current user from the stored session and starts a version check against the server.
 * The server reply is compared with the installed version code and may open an update dialog.
 * onCreateView wires grid clicks to the menu listener and the banner click to a wish dialog, then
 * shows or hides the banner. A local broadcast receiver stays registered from onCreateView to
 * onDestroyView and re-checks the banner when a birthday broadcast arrives. The wish is stored
 * under a key built from the user's id.
 */
package co.in.midarix.tps.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.HomeScreenGridAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MenuItem;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeFragment extends BaseMenuFragment {

    private GridView mGridView;
    private HomeScreenGridAdapter mAdapter;
    private User mCurrentUser;

    public HomeFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The user is read once per fragment creation, and both the banner logic and its click
        // handler depend on it.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        getAppVersionCodeFromServer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.txt_total_points).setVisibility(View.GONE);
        toolbar.findViewById(R.id.img_points).setVisibility(View.GONE);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        mGridView = (GridView) view.findViewById(R.id.gridView);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are dropped when no menu listener is attached. Otherwise the grid
                // position maps straight to an item in the adapter.
                if (mListener != null) {
                    MenuItem item = (MenuItem) mAdapter.getItem(position);
                    mListener.onMenuClick(item);
                }
            }
        });
        view.findViewById(R.id.layout_birthday).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key must match the one built in showBirthdayView. The stored map is copied
                // into a HashMap before it is passed to the dialog.
                String key = mCurrentUser.getId() + "birthday_wish";
                Map<String, String> map = PreferenceManager.sharedInstance().getBirthdayWishByAdmin(key);
                BirthdayWishFragment frag = BirthdayWishFragment.newInstance(new HashMap<>(map));
                frag.show(getFragmentManager(), "BirthdayWishFragment");
            }
        });
        showBirthdayView(view);
        // Registered here and unregistered in onDestroyView, so each view lifetime holds exactly
        // one registration.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBirthdayBroadcastReceiver, new IntentFilter("BROADCAST_BIRTHDAY"));
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBirthdayBroadcastReceiver);
        super.onDestroyView();
    }

    /**
     * getView() can be null after the view is destroyed. showBirthdayView returns early in that
     * case.
     */
    private BroadcastReceiver mBirthdayBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showBirthdayView(getView());
        }
    };

    @Override
    protected AbsListView getListView() {
        return mGridView;
    }

    @Override
    protected BaseAdapter getAdapter(List<MenuItem> items) {
        // The same adapter is reused across calls, and later calls only swap its items, so the
        // grid keeps a single adapter instance.
        if(mAdapter == null) {
            mAdapter = new HomeScreenGridAdapter(getActivity(), items);
        } else {
            mAdapter.setItems(items);
        }
        return mAdapter;
    }

    @Override
    protected void refreshAdapter() {
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public String getTitle() {
        return getString(R.string.home);
    }

    /**
     * Fire-and-forget version request authenticated with the session token in the x-auth-token
     * header. Any failure, whether a network error, a missing "result" field or a parsing error in
     * onAppVersionServerResponse, is swallowed, so the screen continues silently.
     */
    private void getAppVersionCodeFromServer() {
        String url = "https://api.appserver.example/api/get-app-version/android";
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String json = response.getString("result");
                            onAppVersionServerResponse(json);
                        } catch (Exception e) {
                            //Do nothing
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //do nothing
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String userToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                params.put("x-auth-token", userToken);
                return params;
            }
        };

        // Each attempt waits up to 60000 ms, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonRequest.setRetryPolicy(policy);
        VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * The "result" field holds JSON text, parsed again here. "version" is required, and a missing
     * "min_required_version" counts as 0, so the update is never mandatory. Example: installed 10,
     * server 12, minimum 11 gives a mandatory popup with no close button, shown every time. With
     * installed 11 the popup has a close button and is shown only while version 12 is not yet
     * marked as shown.
     */
    private void onAppVersionServerResponse(String result) throws Exception {
        JSONObject json = new JSONObject(result);
        int serverVersion = json.getInt("version");
        int minRequiredVersion = 0;
        if (json.has("min_required_version")) {
            minRequiredVersion = json.getInt("min_required_version");
        }

        int myVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
        if (myVersion < serverVersion) {
            boolean messageShown = PreferenceManager.sharedInstance().isUpdateMessageShown(serverVersion);
            if (!messageShown || myVersion < minRequiredVersion) {
                String message = getActivity().getString(R.string.message_newer_version_available);
                boolean isMandatory = myVersion < minRequiredVersion;
                displayPopup(message, serverVersion, !isMandatory);
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap, so without a close button the
     * Update button is the only way out. Only Close marks this version as shown. Choosing Update
     * does not, so the prompt can appear again.
     */
    public void displayPopup(String message, final int versionCode, boolean closeButton) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.update), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Uri contentUri = Uri.parse("https://play.google.com/store/apps/details?id=co.in.midarix.tps&hl=en");
                    Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Utils.showAlertDialog(getActivity(), getResources().getString(R.string.app_name),
                            getActivity().getString(R.string.error_api_market_url_not_found));
                }
            }
        });

        if (closeButton) {
            alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.sharedInstance().setUpdateMessageShown(versionCode, true);
                }
            });
        }
        alertDialogBuilder.show();
    }

    /**
     * The banner is visible only while a stored wish exists and its timestamp lies in the future.
     * A missing or unparsable timestamp is treated as 0, which is always in the past. An expired
     * wish is hidden and also deleted from preferences, so later checks find no map and hide the
     * banner at once.
     */
    private void showBirthdayView(View view) {
        if(view == null) {
            return;
        }
        View layoutBirthday = view.findViewById(R.id.layout_birthday);

        String key = mCurrentUser.getId() + "birthday_wish";
        Map<String, String> map = PreferenceManager.sharedInstance().getBirthdayWishByAdmin(key);
        if (map == null) {
            layoutBirthday.setVisibility(View.GONE);
        } else {
            long timestamp = Utils.parseLong(map.get("timestamp"), 0L);
            long now = System.currentTimeMillis();
            if (timestamp > now) {
                layoutBirthday.setVisibility(View.VISIBLE);
            } else {
                layoutBirthday.setVisibility(View.GONE);
                PreferenceManager.sharedInstance().removeBirthdayWishByAdmin(key);
            }
        }
    }
}
