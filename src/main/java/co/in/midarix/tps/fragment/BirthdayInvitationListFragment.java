/*
 * Shows a swipe-to-refresh list of birthday invitations fetched from the server as JSON and handed
 * to the adapter. The boolean argument sets the request's self_list query value, and when true it
 * also shows an add button and makes rows open the invitation editor in the activity's fragment
 * container. Loading is guarded by isDataLoad: views fetch on creation only when nothing has
 * loaded, while onDestroyView and the reload broadcast clear that flag so the next view fetches
 * again. A local reload broadcast refreshes the list at once while the view exists.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.BirthdayInvitationListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.BirthdayInvitationListModel;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BirthdayInvitationListFragment extends BaseFragment implements
        BirthdayInvitationListAdapter.AdapterInteractionListener {

    /**
     * Bundle key for the boolean read in onCreate into mIsInvities.
     */
    private static final String ARG_SHOW_INVITES = "ARG_SHOW_INVITES";

    private ListView mListView;

    private BirthdayInvitationListAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView mTxtEmpty;

    /**
     * Read once from the arguments; it is sent as the self_list query value and, when true,
     * enables the add button and row clicks.
     */
    private boolean mIsInvities;

    /**
     * Becomes true only once a response has been parsed up to the "result" field, and lets a
     * recreated view skip refetching data the adapter already holds.
     */
    private boolean isDataLoad = false;

    /**
     * Latest request sent by getDataFromServer, kept so onDestroyView can cancel it; each new
     * fetch replaces it.
     */
    private JsonObjectRequest mDataRequest;

    /**
     * Dialog of the latest fetch, kept only so onDestroyView can dismiss it; the fetch callbacks
     * dismiss their own dialog.
     */
    private ProgressDialog mProgressDialog;

    public static BirthdayInvitationListFragment newInstance(String title, boolean isInvities) {
        BirthdayInvitationListFragment fragment = new BirthdayInvitationListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_SHOW_INVITES, isInvities);
        fragment.setArguments(args);
        return fragment;
    }

    public BirthdayInvitationListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made here rather than in onCreateView, so its data survives view
        // recreation and a back-stack return can skip the fetch.
        mAdapter = new BirthdayInvitationListAdapter(getActivity(), this);
        if (getArguments() != null) {
            mIsInvities = getArguments().getBoolean(ARG_SHOW_INVITES);
        }


        // Registered for the fragment's whole life, not just while a view exists, so reload
        // requests arriving while the view is gone still clear isDataLoad.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mReloadContentBroadcastReceiver,
                        new IntentFilter("BROADCAST_RELOAD_CONTENT"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mReloadContentBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // If the request was still pending, its result would be lost, so the flag is cleared to
        // make the next onCreateView fetch again.
        if (mDataRequest != null) {
            if (!mDataRequest.hasHadResponseDelivered()) {
                isDataLoad = false;
            }
            mDataRequest.cancel();
            mDataRequest = null;
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_birthday_invitation_list, container, false);

        mSwipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getDataFromServer();
                    }
                }
        );

        mListView = (ListView) view.findViewById(R.id.listView);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        if (mIsInvities) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.fragment_container,
                            BirthdayInvitationFragment
                                    .newInstance(getString(R.string.add_invitation), null, false));
                    ft.addToBackStack(null);
                    ft.commit();

                }
            });
        }

        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        // On a return from the back stack with data already loaded, the adapter keeps its rows and
        // no request is sent.
        if (!isDataLoad) {
            getDataFromServer();
        }

        if (mIsInvities) {
            mListView.setOnItemClickListener(OnListItemClicked);
        }

        return view;
    }

    /**
     * Each call shows a new non-cancelable progress dialog and sends a GET; success parses the
     * body, while failure or a parse exception shows a generic error, and both paths stop the
     * swipe spinner.
     */
    public void getDataFromServer() {

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        mProgressDialog = pDialog;

        String URL = "https://api.school-app.example/api/v1/birthday/invitations";
        // The boolean is appended as text, giving "?self_list=true" or "?self_list=false".
        URL += ("?self_list=" + mIsInvities);

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.GET, URL, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                pDialog.dismiss();
                                try {
                                    onGetDataAPIServerResponse(jsonObject);
                                } catch (Exception e) {
                                    // Catches a missing "result" key or JSON that Gson cannot map
                                    // to the list type.
                                    Utils.showUnknownError(getActivity());
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                pDialog.dismiss();
                                Utils.showUnknownError(getActivity());
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("x-auth-token",
                                PreferenceManager.sharedInstance().getSession().getUserToken());
                        return params;
                    }
                };

        // Socket timeout of 60000 ms, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add the request to the request queue
        mDataRequest = jsonObjectRequest;
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Expects a "result" field holding a JSON array of invitation objects as a string, which Gson
     * turns into the adapter's list; the adapter also gets mIsInvities.
     */
    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {

        String resultString = response.getString("result");

        isDataLoad = true;

        Type listType = new TypeToken<List<BirthdayInvitationListModel>>() {}.getType();
        List<BirthdayInvitationListModel> dataList = new Gson().fromJson(resultString, listType);

        mAdapter.setData(dataList, mIsInvities);
        // The empty view is attached only after the first response, so the list manages the
        // empty-state text from then on.
        mListView.setEmptyView(mTxtEmpty);

    }

    /**
     * Set only when mIsInvities is true; opens the editor with the tapped row's model and true as
     * the third argument, added to the back stack.
     */
    private AdapterView.OnItemClickListener OnListItemClicked =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                    BirthdayInvitationListModel invitationListModel =
                            (BirthdayInvitationListModel) mAdapter.getItem(position);

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.fragment_container, BirthdayInvitationFragment
                            .newInstance(getString(R.string.edit_invitation),
                                    invitationListModel, true));
                    ft.addToBackStack(null);
                    ft.commit();

                }
            };

    /**
     * Fills the google_map_location string resource with the model's latitude and longitude
     * strings and opens the result with ACTION_VIEW; any failure to parse or start an activity is
     * ignored.
     */
    @Override
    public void onLocationClick(BirthdayInvitationListModel model) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.ENGLISH, getString(R.string.google_map_location),
                            model.getLocationLatString(), model.getLocationLongString()))));
        } catch (Exception e) {
        }
    }

    /**
     * With no view, only the flag is cleared so the next onCreateView fetches; with a view, data
     * is fetched at once.
     */
    private BroadcastReceiver mReloadContentBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(getView() == null){
                isDataLoad = false;
            } else {
                getDataFromServer();
            }

        }
    };

}
