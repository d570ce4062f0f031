/*
 * Shows a list of events or news for the user's class, fetched from the server page by page and
 * shown through EventListAdapter. The arguments pick the type and whether the archive or recent
 * list is shown; onCreate reads them, and onCreateView wires refresh, item clicks and the add
 * button, then decides whether to reload. Every load goes through onGetItemFromApi, which builds
 * the URL from type, archive flag, class and row range, then hands the JSON to
 * onGetDataAPIServerResponse to fill the adapter. Item clicks and the add button both open
 * EventDetailEditFragment on the back stack, while the menu opens the archive list or the class
 * switch dialog.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.EventListAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventListFragment extends BaseFragment implements EventListAdapter.AdapterInteractionListener {

    /**
     * Number of rows asked for in one request; the end row sent to the server is the start row
     * plus this value.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * True when this instance shows the archive; it hides the add button and the archive menu item
     * and puts "archive" instead of "recent" in the URL.
     */
    public boolean mIsArchived = false;
    /**
     * Type string from the arguments; it picks the endpoint, the badge to reset and the title of
     * the add screen.
     */
    public String mEventType = null;
    /**
     * Static, so one flag is shared by every instance in the process; when true, the next
     * onCreateView reloads from row 1 and clears it.
     */
    public static boolean isAddEdit = false;

    private static final String ARG_TYPE = "ARG_TYPE";
    private static final String ARG_HISTORY = "ARG_HISTORY";
    private User mCurrentUser;
    private ListView mListView;
    private EventListAdapter mAdapter;
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static EventListFragment newInstance(String title, String type, boolean isHistory) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_TYPE, type);
        args.putBoolean(ARG_HISTORY, isHistory);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Resets the unread badge count for the current type (event or news).
     */
    private void resetBadgeCount() {
        // Any type other than "event", compared ignoring case, resets the news badge.
        String type = mEventType.equalsIgnoreCase("event") ? "event" : "news";
        PreferenceManager.sharedInstance().resetBadgeCount(type);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter lives as long as the fragment instance, not its view, so rows survive when
        // the view is rebuilt on return from the back stack and onCreateView can skip the reload.
        mAdapter = new EventListAdapter(getActivity(), this, this);
        // The user is read once here; role checks and the URL choice in onGetItemFromApi all use
        // this snapshot.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        if (getArguments() != null) {
            mEventType = getArguments().getString(ARG_TYPE);
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
        }

        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        final View layout = inflater.inflate(R.layout.fragment_event_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh always reloads from row 1, which clears the adapter before the
                // new rows are set.
                onGetItemFromApi(1, false);
            }
        });

        mListView = (ListView) layout.findViewById(R.id.listView);
        mTxtEmpty = (TextView) layout.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FragmentTransaction fts = getActivity().getSupportFragmentManager().beginTransaction();
                final Event event = (Event) mAdapter.getItem(position);
                // Opens the tapped event in the detail screen with false as the last argument;
                // addToBackStack lets Back return to this list.
                fts.replace(R.id.fragment_container, EventDetailEditFragment.newInstance(event.getTitle(), event, mEventType, false));
                fts.addToBackStack(null);
                fts.commit();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) layout.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final FragmentTransaction fts = getActivity().getSupportFragmentManager().beginTransaction();
                final String strAdd = getString(R.string.add);

                // The title is the add label followed by the event label when the type is exactly
                // "event", or by the news label for any other type.
                String title = mEventType.equals("event") ? strAdd + " " + getString(R.string.event) : strAdd + " " + getString(R.string.news);

                // A null event with true as the last argument opens the same detail fragment for
                // creating a new item.
                fts.replace(R.id.fragment_container, EventDetailEditFragment.newInstance(title, null, mEventType, true));
                fts.addToBackStack(null);
                fts.commit();
            }
        });
        // Students and the archive view cannot add items, so the button is hidden for them.
        if ((mCurrentUser instanceof Student) || mIsArchived) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
        // School admins always reload; others only when empty or after an add/edit
        if (mAdapter.isEmpty() || isAddEdit) {
            isAddEdit = false;
            onGetItemFromApi(1, false);
        } else if (mCurrentUser instanceof Teacher && ((Teacher) mCurrentUser).isSchoolAdmin()) {
            isAddEdit = false;
            onGetItemFromApi(1, false);
        }
        // The unread badge for this type goes to zero each time the view is created.
        resetBadgeCount();
        return layout;
    }

    /**
     * Visible action_switch_class for SchoolAdmin
     *
     * @param menu     Menu
     * @param inflater MenuInflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_event_news, menu);
        if (mIsArchived) {
            // Already showing the archive, so the item that opens an archive is hidden.
            menu.findItem(R.id.action_archived).setVisible(false);
        }

        if (mCurrentUser instanceof Teacher && ((Teacher) mCurrentUser).isSchoolAdmin()) {
            // Only a teacher who is a school admin gets the switch class item; for anyone else it
            // stays hidden.
            menu.findItem(R.id.action_switch_class).setVisible(true);
        } else {
            menu.findItem(R.id.action_switch_class).setVisible(false);
        }


        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Respond to a menu item being selected
     * action_archived: Click action_archived menu item and open the archived list
     * action_switch_class: Click action_switch_class menu item and show dialog classes [Only for SchoolAdmin]
     *
     * @param item MenuItem
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_archived:
                // Opens a new instance of this fragment with the same type and isHistory true,
                // titled with "Archived " before the current title.
                ft.replace(R.id.fragment_container, EventListFragment.newInstance("Archived " + getTitle(), mEventType, true));
                ft.addToBackStack(null);
                ft.commit();

                return true;
            case R.id.action_switch_class:
                showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            // After a class is chosen the list reloads from row 1, so it shows the newly selected
            // class.
            onGetItemFromApi(1, false);
        }
    };
    /**
     * Cancel leaves the list as it was.
     */
    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {
        }
    };

    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener
            , SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener) {
        SwitchClassDialogFragment switchClassDlgFrag = SwitchClassDialogFragment.newInstance(true);
        switchClassDlgFrag.setCallBacks(onDialogSubmitClickListener, onDialogCancelClickListener);
        switchClassDlgFrag.show(getFragmentManager(), "switchClassDialog");
    }

    @Override
    public void onGetItemFromApi(final int page, final boolean loadMore) {
        // The dialog cannot be cancelled and is dismissed only in the response or error callback,
        // so it blocks the screen for the whole request.
        final ProgressDialog pDlg = new ProgressDialog(getActivity());
        pDlg.setMessage(getString(R.string.please_wait));
        pDlg.setCancelable(false);
        pDlg.show();


        final String[] url = {null};
        if (mEventType.equalsIgnoreCase("event")) {
            url[0] = "https://api.classboard.example/api/v1/event";
        } else if (mEventType.equalsIgnoreCase("news")) {
            url[0] = "https://api.classboard.example/api/v1/news";

        }
        // Path format: base URL, type, "recent" or "archive", class id, start row, end row.
        url[0] += "/";
        url[0] += mIsArchived ? "archive" : "recent";

        // page is used directly as the start row; e.g. page 1 gives start 1 and end 101, so a
        // first event load asks for .../event/recent/<classId>/1/101.
        final int startRow = page;
        final int endRow = PAGE_SIZE + startRow;

        if (mCurrentUser instanceof Teacher) {
            // Teachers use the class currently chosen in the session, which the switch class
            // dialog can change; any other user is cast to Student and uses their own class id.
            url[0] += "/" + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId() + "/" + startRow + "/" + endRow;
        } else {
            url[0] += "/" + ((Student) mCurrentUser).getClassId() + "/" + startRow + "/" + endRow;
        }

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url[0], null
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDlg.dismiss();
                // The subtitle is refreshed on each successful response, before parsing.
                clearOrUpdateSubTitle();

                try {
                    // Any parse or adapter error lands in the catch and shows a generic error
                    // instead of crashing.
                    onGetDataAPIServerResponse(response, startRow);
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Spinner and dialog are cleared on failure too; the adapter keeps its old rows.
                mSwipeRefreshLayout.setRefreshing(false);
                pDlg.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final HashMap<String, String> headers = new HashMap<String, String>();
                // The token is taken from the session when Volley asks for headers, and sent as
                // x-auth-token.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };


        // 60000 ms timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Processing response Json data
     *
     * @param response  the response of typed json
     * @param startPage start page
     * @throws Exception any exception throw
     */
    private void onGetDataAPIServerResponse(JSONObject response, int startPage) throws Exception {
        // Expects {"result": {"data": ..., "total": n}}; a missing key throws JSONException, which
        // the caller catches.
        JSONObject mJsonResult = response.getJSONObject("result");
        String jsonData = mJsonResult.getString("data");

        Type type = new TypeToken<List<Event>>() {
        }.getType();
        // data is read as text and parsed by Gson into a list of Event through the TypeToken
        // above.
        List<Event> items = new Gson().fromJson(jsonData, type);
        int totalItemsSite = mJsonResult.getInt("total");
        //clear data
        if (startPage <= 1)
            mAdapter.clearData();

        // total is the server's full count and goes to the adapter with the rows; for a start of 1
        // or below the adapter was cleared first, so a reload replaces old rows.
        mAdapter.setItems(items, totalItemsSite);
        // The empty view is attached only after a response arrives, so the empty text does not
        // show while the first load is running.
        mListView.setEmptyView(mTxtEmpty);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Delegates to the base class, which sets the subtitle from the user's role.
        setSubTitleBasedOnUserRole();
    }
}
