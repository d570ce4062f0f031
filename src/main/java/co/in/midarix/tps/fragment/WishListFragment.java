/*
 * Lists received birthday wishes, fetched with a GET to the same birthday endpoint that the wish
 * dialog posts to. The adapter is created once in onCreate, and onCreateView attaches it, wires
 * pull-to-refresh and starts the first load. Each refresh calls getWishListData again. On success
 * onServerResponse parses the "result" value with Gson into a WishList and hands its messages to
 * the adapter. Both callbacks stop the refresh spinner and close the progress dialog.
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
import co.in.midarix.tps.adapter.WishListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.WishList;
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

public class WishListFragment extends BaseFragment {
    private WishListAdapter mAdapter;
    private ListView mListView;
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;


    public static WishListFragment newInstance(String title) {
        WishListFragment fragment = new WishListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created in onCreate rather than onCreateView, so the same adapter object
        // is reattached when the view is recreated.
        mAdapter = new WishListAdapter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View parent = inflater.inflate(R.layout.layout_wish_list, container, false);
        mSwipeRefreshLayout = parent.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getWishListData();
            }
        });
        mListView = parent.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        // This view is only registered as the list's empty view after a successful load, so it is
        // not shown while the first request is in flight.
        mTxtEmpty = parent.findViewById(android.R.id.empty);
        // Runs on every view creation, so coming back to this fragment reloads the list.
        getWishListData();
        return parent;

    }

    public void getWishListData() {
        // Each call shows its own blocking progress dialog, so a pull-to-refresh shows both the
        // swipe spinner and this dialog.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.tps.example/api/v1/birthday", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is reset in both callbacks so it stops after either a reply or a
                // failure.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    onServerResponse(response);
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), e, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String token = PreferenceManager.sharedInstance().getSession().getUserToken();
                headers.put("x-auth-token", token);
                return headers;
            }
        };
        // One retry is allowed. With a backoff multiplier of 1.0, the first attempt waits 60000 ms
        // and the retry waits 60000 + 60000 × 1.0 = 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onServerResponse(JSONObject response) throws Exception {
        // getString returns the "result" value as text, so Gson parses it a second time into a
        // WishList. A missing key throws a JSONException, which the caller reports as an unknown
        // error.
        String wishList = response.getString("result");
        Type type = new TypeToken<WishList>() {
        }.getType();
        List<WishList.Messages> messages = ((WishList) new Gson().fromJson(wishList, type))
                .getMessages();
        mAdapter.setItems(messages);
        // Set only here, after items arrive, so the empty text appears only when a completed load
        // returned no messages.
        mListView.setEmptyView(mTxtEmpty);
    }
}
