/*
 * Lets the user view and submit notification preferences. When the view is created and the network
 * is up, the settings are fetched. The response drops the item with slug "alerts" and puts a local
 * "All" item first, checked only if every remaining item is checked, then installs a new adapter.
 * The submit button posts the ids of the checked items, skipping the local "All" entry, and does
 * nothing until a load has created mAdapter. Both requests send the session token in the
 * x-auth-token header.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.NotificationSettingAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.NotificationSettingItem;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingFragment extends BaseFragment {
    private ListView mListView;
    /**
     * Null until the first successful load; the submit listener checks it.
     */
    private NotificationSettingAdapter mAdapter;
    /**
     * The activity, captured in onCreate and used later by callbacks for dialogs, strings and the
     * adapter.
     */
    private Context mContext;

    public static NotificationSettingFragment newInstance(String title) {
        NotificationSettingFragment fragment = new NotificationSettingFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        view.findViewById(R.id.btn_submit).setOnClickListener(submitConsentClickListener);

        // Without a network the fetch is skipped and mAdapter stays null, so submit does nothing
        // until the view is created again with a connection.
        if (Utils.isNetworkAvailable(getActivity())) {
            getDataFromServer();
        } else {
            Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name),
                    getActivity().getResources().getString(R.string.error_api_no_internet_connection));
        }
        return view;
    }

    private void getDataFromServer() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);  //Show Progress Loader
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.classroom.example/api/notification-settings", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loader is closed before parsing, so a parse failure still clears it.
                pDialog.dismiss();
                try {
                    String strResult = response.getString("result");
                    Type type = new TypeToken<List<NotificationSettingItem>>() {
                    }.getType();
                    List<NotificationSettingItem> list = new Gson().fromJson(strResult, type);
                    // Removes only the first item whose slug equals "alerts", ignoring case. The
                    // break is required: continuing a for-each after removing from the list would
                    // throw ConcurrentModificationException. An item with a null slug throws here
                    // and ends in the catch.
                    for (NotificationSettingItem item : list) {
                        if (item.getSlug().equalsIgnoreCase("alerts")) {
                            list.remove(item);
                            break;
                        }
                    }
                    // Computed after the removal, so the alerts item never affects it. Example:
                    // remaining items checked, checked, unchecked gives an unchecked All; an empty
                    // list gives a checked All.
                    list.add(0, new NotificationSettingItem(getString(R.string.all), isAllSettingSelected(list)));
                    // A new adapter is made on each load, and this also makes mAdapter non-null
                    // for submit.
                    mAdapter = new NotificationSettingAdapter(mContext, list);
                    mListView.setAdapter(mAdapter);
                } catch (Exception exception) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Returns false at the first unchecked item, so only a list with no unchecked items, including
     * an empty one, counts as all selected.
     */
    private boolean isAllSettingSelected(List<NotificationSettingItem> list) {
        for (NotificationSettingItem item : list) {
            if (!item.isChecked()) {
                return false;
            }
        }
        return true;
    }

    private View.OnClickListener submitConsentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Until the settings have loaded there is nothing to submit.
            if (mAdapter == null) {
                return;
            }
            Utils.hideKeyboard(mContext);
            if (Utils.isNetworkAvailable(getActivity())) {
                postDataOnServer();
            } else {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                        mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }

    };

    private void postDataOnServer() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);  //Show Progress Loader
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        // The body takes the form {"notification_setting": [ids]}.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            List<NotificationSettingItem> list = mAdapter.getItems();
            // index 0 is the "all" entry added locally, so it is skipped
            for (int index = 1, count = list.size(); index < count; index++) {
                NotificationSettingItem item = list.get(index);
                // Example: All, id 3 checked, id 5 unchecked, id 8 checked sends [3, 8]; if
                // nothing is checked an empty array is sent.
                if (item.isChecked()) {
                    jsonArray.put(item.getId());
                }
            }
            jsonObject.put("notification_setting", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.classroom.example/api/notification-settings", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // Success only shows a confirmation; nothing is reloaded, as the local list
                // already matches what was sent.
                pDialog.dismiss();
                Utils.showAlertDialog(getActivity(), mContext.getString(R.string.app_name),
                        mContext.getString(R.string.notification_setting_submitted));
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Same policy as the load: 60 s timeout and one retry.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }
}
