/*
 * Shows alerts fetched page by page from the server and reports which visible unread alerts the
 * user has seen. The fragment arguments choose archive or recent mode and an optional
 * teachers'-alert menu type. Together with the current user's role (teacher, school admin or
 * student), they decide the endpoint path, the toolbar actions, the add button and whether tapping
 * a row opens an alert. onGetItemFromApi shows a blocking progress dialog and sends an
 * authenticated GET. The response handler parses "result.data" into Event objects, fills the
 * adapter and, 300 ms later, runs the read sync. That sync sends the ids of unread visible alerts
 * that are not already pending in mReadBySyncKeys. A successful reply marks them read, and either
 * outcome releases them. Students also trigger the sync each time scrolling stops.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.AlertListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Event;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertListFragment extends BaseFragment implements AbsListView.OnScrollListener, AlertListAdapter.AdapterInteractionListener {
    /**
     * Menu-type value that puts the fragment into teachers'-alert mode. The teacher-alert action
     * passes it, and the menu and URL logic compare against it.
     */
    private static final String ARG_MY_TEACHERS_ALERTS = "ARG_MY_TEACHERS_ALERTS";
    private static final String ARG_HISTORY = "ARG_HISTORY";
    private static final String ARG_MENU_TYPE = "ARG_MENU_TYPE";

    /**
     * Each request asks for the range from start to start + PAGE_SIZE; for example, start 1 gives
     * "/1/101".
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Static, so it is shared by every instance and outlives a recreated fragment. When true, the
     * next onCreateView reloads page 1 even if the adapter already holds rows, and clears the
     * flag.
     */
    public static boolean isAddEdit = false;
    private String mMenuType = null;
    private boolean mIsMyAlert;
    private boolean mIsPrincipalAlert;
    private boolean mIsAllAlert;
    public boolean mIsArchived = false;
    private ListView mListView;
    private TextView mTxtEmpty;
    private AlertListAdapter mAdapter;
    /**
     * Ids of alerts whose read status is in an outstanding request. Only the presence of a key is
     * checked, never its value.
     */
    private HashMap<String, Boolean> mReadBySyncKeys = new HashMap<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private User mCurrentUser;

    /**
     * isHistory selects the archive endpoint and hides the archived action. type is
     * ARG_MY_TEACHERS_ALERTS for teachers'-alert mode and otherwise ignored.
     */
    public static AlertListFragment newInstance(String title, boolean isHistory, String type) {
        AlertListFragment fragment = new AlertListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_HISTORY, isHistory);
        args.putString(ARG_MENU_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("alerts");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getTitle());
        mAdapter = new AlertListAdapter(getActivity(), this, this);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
            mMenuType = getArguments().getString(ARG_MENU_TYPE);
            // Any type other than ARG_MY_TEACHERS_ALERTS leaves mIsMyAlert false. A null type is
            // replaced by a placeholder so that the later equals calls on mMenuType have a value.
            if (mMenuType != null) {
                switch (mMenuType) {
                    case ARG_MY_TEACHERS_ALERTS:
                        mIsMyAlert = true;
                        break;
                }
            } else {
                mMenuType = "MENU_TYPE";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_alert_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1, and a first-page load clears the adapter before
                // new rows are added.
                onGetItemFromApi(1, false);
            }
        });
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mTxtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        // Only teachers can tap a row. The tapped alert opens in the add/edit fragment with true
        // as the third argument, while the add button passes false and a blank Event.
        if (mCurrentUser instanceof Teacher) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Event item = (Event) mAdapter.getItem(position);
                    if (item != null) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, AlertAddEditFragment.newInstance(getString(R.string.alert_detail), item, true));
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });
        }
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, AlertAddEditFragment.newInstance(getString(R.string.add_alert), new Event(null, null), false));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // The add button is hidden for students and in archive or teachers'-alert mode. Only a
        // student's list gets this fragment as scroll listener, so only students sync read status
        // when scrolling stops.
        if (mCurrentUser instanceof Student || mIsArchived || mIsMyAlert || mIsPrincipalAlert) {
            if (mCurrentUser instanceof Student) {
                mListView.setOnScrollListener(this);
            }
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        // If the adapter already has rows and no add/edit reload is pending, only a school admin
        // refetches. An empty adapter or a set flag always reloads page 1.
        if (!mAdapter.isEmpty() && !isAddEdit) {
            if (mCurrentUser instanceof Teacher) {
                if (((Teacher) mCurrentUser).isSchoolAdmin()) {
                    isAddEdit = false;
                    onGetItemFromApi(1, false);
                }
            }
        } else {
            isAddEdit = false;
            onGetItemFromApi(1, false);
        }
        resetBadgeCount();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_alert, menu);
        if (mIsArchived) {
            menu.findItem(R.id.action_archived).setVisible(false);
        }
        // A school admin outside teachers'-alert mode sees both class switching and teachers'
        // alerts. Other teachers there see only teachers' alerts, and everyone else sees neither.
        if (mCurrentUser instanceof Teacher && ((Teacher) mCurrentUser).isSchoolAdmin() && !mMenuType.equals(ARG_MY_TEACHERS_ALERTS)) {
            menu.findItem(R.id.action_switch_class).setVisible(true);
            menu.findItem(R.id.action_teacher_alert).setVisible(true);
        } else if (mCurrentUser instanceof Teacher && !mMenuType.equals(ARG_MY_TEACHERS_ALERTS)) {
            menu.findItem(R.id.action_switch_class).setVisible(false);
            menu.findItem(R.id.action_teacher_alert).setVisible(true);
        } else {
            menu.findItem(R.id.action_switch_class).setVisible(false);
            menu.findItem(R.id.action_teacher_alert).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (itemId == R.id.action_archived) {
            // Opens this list again in history mode with the same menu type. The title uses the
            // teacher-alert title in teachers'-alert mode, the student-alert title for other
            // teachers, and the current title for anyone else.
            transaction.replace(R.id.fragment_container, mCurrentUser instanceof Teacher ? mMenuType.equals(ARG_MY_TEACHERS_ALERTS) ? newInstance("Archived " + getString(R.string.alert_title_teacher), true, mMenuType) : newInstance("Archived " + getString(R.string.alert_title_student), true, mMenuType) : newInstance("Archived " + getTitle(), true, mMenuType));
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        } else if (itemId == R.id.action_switch_class) {
            showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
            return true;
        } else if (itemId == R.id.action_teacher_alert) {
            transaction.replace(R.id.fragment_container, newInstance(getString(R.string.alert_title_teacher), false, ARG_MY_TEACHERS_ALERTS));
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener, SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener) {
        SwitchClassDialogFragment dialog = SwitchClassDialogFragment.newInstance(true);
        dialog.setCallBacks(onDialogSubmitClickListener, onDialogCancelClickListener);
        dialog.show(getFragmentManager(), "switchClassDialog");
    }

    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            // Reloads page 1 after a class is chosen. Outside teachers'-alert mode a teacher's URL
            // includes the current class id, so the list follows the new class.
            onGetItemFromApi(1, false);
        }
    };
    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {

        }
    };

    @Override
    public void onGetItemFromApi(final int start, boolean restAPI) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be cancelled, so it stays up until the success or error listener
        // dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();

        String urlString = "https://api.app-server.example/api/v1/alert/";

        // The URL is the alert base plus "archive" or "recent". Teachers then add
        // "/start/end?is_teacher_alert=true" in teachers'-alert mode, or "/classId/start/end"
        // otherwise. For example, a recent load for class 12 from start 1 ends
        // ".../recent/12/1/101". Non-teachers get no range or class.
        urlString += mIsArchived ? "archive" : "recent";

        int num = start + PAGE_SIZE;

        if (mCurrentUser instanceof Teacher) {
            if (mIsPrincipalAlert || mIsMyAlert) {
                urlString += "/" + start + "/" + num + "?is_teacher_alert=true";
            } else {
                urlString += "/" + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId() + "/" + start + "/" + num;
            }
        }

        final int finalPageNum = start;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlString,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both listeners stop the pull-to-refresh spinner so that it never stays
                        // spinning after a reply.
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            onGetDataAPIServerResponse(pDialog, response, finalPageNum);
                        } catch (Exception e) {
                            pDialog.dismiss();
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        Utils.showNetworkError(getActivity(), error, false, null);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Each request carries the session token in the x-auth-token header.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Timeout of 60 s with one retry and a backoff multiplier of 1.0, so the retry also gets
        // 60 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onGetDataAPIServerResponse(ProgressDialog pDialog, JSONObject response, int
            finalPageNum) throws Exception {
        // Expects {"result":{"data":[...],"total":n}}. The data array is read as a JSON string and
        // handed to Gson to build the Event list.
        JSONObject result = response.getJSONObject("result");
        String data = result.getString("data");

        Type type = new TypeToken<List<Event>>() {
        }.getType();

        List<Event> items = new Gson().fromJson(data, type);
        int total = result.getInt("total");
        // Only a load from start 1 or lower clears the existing rows before setItems receives the
        // new page and the server total.
        if (finalPageNum <= 1) {
            mAdapter.clearData();
        }
        mAdapter.setItems(items, total);
        mListView.setEmptyView(mTxtEmpty);
        pDialog.dismiss();
        // The sync reads the list's visible positions, so it runs 300 ms later, after the list has
        // had a chance to lay out the new rows.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncReadByItemsToServer();
            }
        }, 300);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Syncing only when the list settles sends one request per scroll gesture instead of one
        // per scroll event.
        if (scrollState == SCROLL_STATE_IDLE) {
            syncReadByItemsToServer();
        }
    }

    // Marks the unread alerts currently visible in the list as read on the server
    private void syncReadByItemsToServer() {
        JSONObject jsonObject = new JSONObject();
        final List<Event> readyByItems = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray();
            int first = mListView.getFirstVisiblePosition();
            int last = mListView.getLastVisiblePosition();
            // The visible range is inclusive; for example, positions 2 to 5 check four rows. The
            // null and Event checks skip any position that does not hold an alert.
            for (int i = first; i <= last; i++) {
                Object obj = mAdapter.getItem(i);
                if (obj != null && obj instanceof Event) {
                    Event item = (Event) obj;
                    String idValue = item.getId();
                    // mReadBySyncKeys holds the ids already in flight, so they are not sent again.
                    if (!item.isRead() && mReadBySyncKeys.get(idValue) == null) {
                        ids.put(idValue);
                        readyByItems.add(item);
                        mReadBySyncKeys.put(idValue, true);
                    }
                }
            }
            // When nothing new is unread and unsent, no request is made at all.
            if (ids.length() == 0) {
                return;
            }
            // The request body has the form {"data":["id1","id2",...]}.
            jsonObject.put("data", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.PUT,
                "https://api.app-server.example/api/alert/read-by",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // On success the local Event objects are marked read so they are not
                        // collected again. In both listeners their keys are released, so after an
                        // error the same ids are sent again on the next sync.
                        for (Event item : readyByItems) {
                            item.setRead(true);
                            mReadBySyncKeys.remove(item.getId());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        for (Event item : readyByItems) {
                            mReadBySyncKeys.remove(item.getId());
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
