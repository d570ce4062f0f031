/*
 * Lists who has read one diary entry, alert or news item, or who answered a challenge, fetched
 * from the server and shown in a list. onCreate reads the item id and type and the session user,
 * and creates the adapter that onCreateView later attaches. getDataFromServer builds a GET URL
 * from the type, the id and the user's role, and sends it through Volley with the session token.
 * The response's "result" array goes to onGetAPIServerResponse, which flattens it into ReadBy
 * rows. classId is shared state: the request sets it and the response handler filters classes by
 * it.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.ReadByListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ReadByResponse;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReadByListFragment extends BaseFragment {

    /**
     * Bundle keys for the id and the type; the title is stored under its own literal key in
     * newInstance.
     */
    private static final String ARG_TYPE = "type";
    private static final String ARG_ID = "id";
    /**
     * These values pick the endpoint in getDataFromServer; any other type makes that method return
     * without sending a request.
     */
    public static final int TYPE_DIARY = 0;
    public static final int TYPE_ALERT = 1;
    public static final int TYPE_NEWS = 2;
    public static final int TYPE_CHALLENGE = 3;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ReadByListAdapter mAdapter;
    private Context mContext;
    /**
     * classId is written only by getDataFromServer, for students and non-admin teachers, and is
     * then compared against each class id in the response; for other users it keeps whatever value
     * it already had, null at first.
     */
    private String mId, classId;
    private int mType;
    private User mCurrentUser;
    private View noDataView;

    public static ReadByListFragment newInstance(String title, String id, int type) {
        ReadByListFragment fragment = new ReadByListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_ID, id);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mId = getArguments().getString(ARG_ID);
            mType = getArguments().getInt(ARG_TYPE);
        }
        mContext = getActivity();
        // The user is read once here, and their role decides both the URL shape and how the
        // response is filtered.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        // The adapter lives on the fragment rather than the view, so onCreateView attaches the
        // same instance each time it runs.
        mAdapter = new ReadByListAdapter(mContext);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_read_by_list, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh repeats the whole request, including a new blocking progress dialog.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
            }
        });
        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        // The empty view is only attached in onGetAPIServerResponse, so "no data" is not shown
        // while the first load is in progress.
        noDataView = view.findViewById(android.R.id.empty);

        // Without a network only an alert is shown; the list stays empty until the user pulls to
        // refresh.
        if (!Utils.isNetworkAvailable(getActivity())) {
            Utils.showAlertDialog(getActivity(),
                    getActivity().getResources().getString(R.string.app_name),
                    getActivity().getResources().getString(R.string.error_api_no_internet_connection));
        } else {
            getDataFromServer();
        }

        return view;
    }

    /**
     * Builds the endpoint URL, sends it asynchronously, and leaves the results to
     * onGetAPIServerResponse or the error listener.
     */
    public void getDataFromServer() {
        // The dialog cannot be cancelled, so the user is blocked until one of the two listeners
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "";
        switch (mType) {
            case TYPE_DIARY:
                url = "https://api.tps.example/api/v1/daily-diary/read-by";
                break;
            case TYPE_ALERT:
                url = "https://api.tps.example/api/v1/alert/read-by";
                break;
            case TYPE_NEWS:
                url = "https://api.tps.example/api/v1/news/read-by";
                break;
            case TYPE_CHALLENGE:
                url = "https://api.tps.example/api/v1/challenge-of-the-day/response";
                break;
            default:
                return;
        }

        // A student with class id 7 reading item 42 gets ".../read-by/42?class_id=7"; a non-admin
        // teacher uses the class currently selected in the session instead.
        if (mCurrentUser instanceof Student) {
            classId = ((Student) mCurrentUser).getClassId();
            url = url + "/" + mId + "?class_id=" + classId;
        } else if (mCurrentUser instanceof Teacher) {
            if (((Teacher) mCurrentUser).isSchoolAdmin()) {
                url = url + "/" + mId;
            } else {
                classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
                url = url + "/" + mId + "?class_id=" + classId;
            }
        } else {
            url = url + "/" + mId;
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The refresh spinner is cleared here too, because the request may have been
                // started by a swipe.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                // A missing "result" key or a Gson parse failure both end up here as a generic
                // error.
                try {
                    String result = response.getString("result");
                    onGetAPIServerResponse(result);
                } catch (Exception e) {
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
                Map<String, String> params = new HashMap<>();
                params.put("x-auth-token", PreferenceManager
                        .sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        // Sets a sixty-second timeout with one retry and a backoff multiplier of 1.0.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 1, 1.0f));

        VolleyHelper.getInstance().addToRequestQueue(objectRequest);
    }

    private void onGetAPIServerResponse(String response) throws Exception {
        Type listType = new TypeToken<List<ReadByResponse>>() {
        }.getType();
        List<ReadByResponse> readByResponseList = new Gson().fromJson(response, listType);
        ArrayList<ReadByResponse.ReadBy> list = new ArrayList<>();
        // Only teachers take this branch; school admins keep every class, while other teachers
        // keep just the class matching classId.
        if (readByResponseList != null && readByResponseList.size() > 0 && mCurrentUser instanceof Teacher) {
            if (((Teacher) mCurrentUser).isSchoolAdmin()) {
                // School admins see every class, each preceded by a section header
                for (ReadByResponse response1 : readByResponseList) {
                    list.add(new ReadByResponse.ReadBy(response1.getSchoolClass().getClassNameWithSection(), 1));
                    list.addAll(response1.getReadByList());
                }
            } else {
                for (ReadByResponse response1 : readByResponseList) {
                    if (response1.getSchoolClass().getId().equals(classId)) {
                        list.addAll(response1.getReadByList());
                    }
                }
            }
        } else {
            // Students and other users keep only the class whose id equals the classId sent in the
            // request.
            for (ReadByResponse response1 : readByResponseList) {
                if (response1.getSchoolClass().getId().equals(classId)) {
                    list.addAll(response1.getReadByList());
                }
            }
        }

        // setItems receives the newly built list, so each refresh replaces what is shown.
        mAdapter.setItems(list);
        mListView.setEmptyView(noDataView);
    }
}
