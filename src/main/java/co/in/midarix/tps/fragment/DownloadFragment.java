/*
 * Admin download report (drawer "Admin download", school admins): lists every class with how many
 * of its students have installed and registered in the app (DownloadListAdapter). Tapping a class
 * pushes the same screen for that class, listing its students with their registration and last
 * login (DownloadDetailsAdapter).
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.DownloadDetailsAdapter;
import co.in.midarix.tps.adapter.DownloadListAdapter;
import co.in.midarix.tps.api.APIConstant;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Downloads;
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
 * One class serves both levels; onCreate decides which once, from the ARG_DOWNLOADS argument, and
 * creates only the matching adapter, so the other adapter field stays null.
 */
public class DownloadFragment extends BaseFragment {

    /**
     * Bundle key for the serialized class row; the public factory stores null under it, which
     * marks the class list.
     */
    private static final String ARG_DOWNLOADS = "ARG_DOWNLOADS";

    /**
     * Set on the pushed per-class screen; null on the class list.
     */
    private Downloads mClassDownloads;
    /**
     * Class-list adapter, filled from the server response; null on a per-class screen.
     */
    private DownloadListAdapter mListAdapter;
    /**
     * Per-class adapter, filled once in onCreate from the row's student data; null on the class
     * list.
     */
    private DownloadDetailsAdapter mDetailsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;

    /**
     * The drawer entry always opens the class list; the per-class variant is reached only through
     * the private factory from a row tap.
     */
    public static DownloadFragment newInstance(String title) {
        return newInstance(title, null);
    }

    /**
     * The class row goes in through putSerializable with its students, so the pushed screen makes
     * no request of its own.
     */
    private static DownloadFragment newInstance(String title, Downloads classDownloads) {
        DownloadFragment fragment = new DownloadFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_DOWNLOADS, classDownloads);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Gets null back when the public factory stored null, which leaves this screen as the
            // class list.
            mClassDownloads = (Downloads) getArguments().getSerializable(ARG_DOWNLOADS);
        }
        if (mClassDownloads == null) {
            mListAdapter = new DownloadListAdapter(getActivity());
        } else {
            mDetailsAdapter = new DownloadDetailsAdapter(getActivity());
            // Items are set before any view exists and never reloaded; onCreateView only attaches
            // the adapter.
            mDetailsAdapter.setItems(mClassDownloads.getStudent_data());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);

        if (mClassDownloads != null) {
            // The students come with the class row, so there is nothing to load or refresh.
            mSwipeRefreshLayout.setEnabled(false);
            mListView.setAdapter(mDetailsAdapter);
            // The empty view is attached at once because the items are already in the adapter, so
            // a class with no students shows the empty text straight away.
            mListView.setEmptyView(mTxtEmpty);
            return view;
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
            }
        });
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is the Downloads object parsed from the server list, students
                // included, and is handed whole to the new screen.
                Downloads item = (Downloads) mListAdapter.getItem(position);
                // Example: class_name "5" and section_name "A" give the class_name string, then "
                // 5 (A)".
                String title = getString(R.string.class_name) + " " + item.getClass_name() + " (" + item.getSection_name() + ")";
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replace plus back stack: Back returns to this class list, whose fragment
                // instance and adapter survive while its view is destroyed and rebuilt.
                transaction.replace(R.id.fragment_container, newInstance(title, item));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // The adapter outlives the view, so coming back from a class shows the loaded list again.
        if (mListAdapter.isEmpty()) {
            // Covers the first visit and any earlier load that produced no rows, so an empty
            // result is fetched again on every return; the empty view stays detached until the
            // response.
            getDataFromServer();
        } else {
            mListView.setEmptyView(mTxtEmpty);
        }
        return view;
    }

    private void getDataFromServer() {
        // The dialog cannot be cancelled and blocks the screen until the response or the error
        // arrives; both paths dismiss it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                APIConstant.DOWNLOADS, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stopped before parsing, so the refresh spinner also ends when parsing fails.
                mSwipeRefreshLayout.setRefreshing(false);
                try {
                    // "result" holds the class list, and getString hands it back as JSON text for
                    // Gson; the TypeToken keeps the List<Downloads> element type, which generic
                    // erasure would otherwise lose.
                    String strResult = response.getString("result");
                    Type type = new TypeToken<List<Downloads>>() {
                    }.getType();
                    List<Downloads> list = new Gson().fromJson(strResult, type);
                    mListAdapter.setItems(list);
                    mListView.setEmptyView(mTxtEmpty);
                    pDialog.dismiss();
                } catch (Exception exception) {
                    // Reached when "result" is missing or does not parse; the adapter keeps the
                    // rows it already had.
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
                // Volley calls this when it sends the request, so the token is read from the
                // session at send time.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60 s first timeout and one retry; Volley adds the timeout multiplied by the backoff
        // factor, so with 1.0 the retry waits 120 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }
}
