/*
 * Loads the notification list from the server into a swipe-to-refresh list. getDataFromServer
 * shows a loader the user cannot cancel and sends an authenticated GET. On success,
 * onGetDataAPIServerResponse parses the "result" field into Notification objects, passes them to
 * the adapter and closes the loader. The list is fetched every time the view is created and again
 * on each pull to refresh.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.NotificationListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Notification;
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

public class NotificationListFragment extends BaseFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private NotificationListAdapter mAdapter;
    private TextView mTxtEmpty;

    public static NotificationListFragment newInstance(String title) {
        NotificationListFragment fragment = new NotificationListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once per fragment instance and kept when the view is rebuilt; setItems replaces its
        // contents on each load.
        mAdapter = new NotificationListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        // Sent each time the view is built, including after returning through Back, whatever the
        // adapter already holds.
        getDataFromServer();
        return view;
    }

    public void getDataFromServer() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());  //Show Progress Loader
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.classroom.example/api/teacher-notification-list", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The loader is not closed here. The parse method closes it at its end, and the
                // catch closes it if parsing throws, so either path dismisses it.
                mSwipeRefreshLayout.setRefreshing(false);
                try {
                    onGetDataAPIServerResponse(pDialog, response);
                } catch (Exception exception) {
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60 s timeout and one retry; with multiplier 1 Volley gives the retry 120 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    private void onGetDataAPIServerResponse(ProgressDialog pDialog, JSONObject response) throws Exception {
        // A missing "result", or JSON that does not fit List<Notification>, throws and reaches the
        // caller's catch.
        String strResult = response.getString("result");
        Type type = new TypeToken<List<Notification>>() {
        }.getType();
        List<Notification> list = new Gson().fromJson(strResult, type);
        mAdapter.setItems(list);
        // The empty view is attached only once data has been applied.
        mListView.setEmptyView(mTxtEmpty);
        // Closed last, after the rows have been handed to the adapter.
        pDialog.dismiss();
    }
}
