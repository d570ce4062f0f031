/*
 * School calendar screen (menu "calendar"): loads the school's calendar events from the server and
 * lists them in date order, each month under a section header row, with SchoolCalendarListAdapter.
 * Pull to refresh loads them again.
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
import co.in.midarix.tps.adapter.SchoolCalendarListAdapter;
import co.in.midarix.tps.api.APIConstant;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SchoolCalendar;
import co.in.midarix.tps.utils.DateTimeHelper;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SchoolCalendarListFragment extends BaseFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;
    private SchoolCalendarListAdapter mAdapter;

    public static SchoolCalendarListFragment newInstance(String title) {
        SchoolCalendarListFragment fragment = new SchoolCalendarListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SchoolCalendarListAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        // Each new view rebinds the view fields while the adapter stays the same, so request
        // callbacks write to whichever views were built most recently.
        View view = inflater.inflate(R.layout.fragment_school_calendar_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a full reload, which also shows the blocking progress dialog; both
                // callbacks stop the refresh spinner.
                getDataFromServer();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        // The adapter outlives the view, so coming back from the back stack shows the loaded list
        // without another request.
        if (mAdapter.isEmpty()) {
            getDataFromServer();
        } else {
            // The empty text is attached only once rows exist or a response has arrived, so it
            // does not flash while the first load is running.
            mListView.setEmptyView(mTxtEmpty);
        }
        return view;
    }

    private void getDataFromServer() {
        // The dialog cannot be cancelled, so every path dismisses it: onGetDataAPIServerResponse
        // on success, the catch below on a parse failure, and the error listener on a network
        // failure.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                APIConstant.URL_GET_CALENDAR, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is stopped before parsing, so it stops even when parsing throws.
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
                // The token is read from the session when Volley asks for the headers, not when
                // the request is created.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // Timeout is 60000 ms with one retry, and the backoff multiplier is 1.0, so the retry
        // waits 60000 + 60000 × 1.0 = 120000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    private void onGetDataAPIServerResponse(ProgressDialog pDialog, JSONObject response) throws Exception {
        String strResult = response.getString("result");
        // The anonymous TypeToken subclass keeps the generic List<SchoolCalendar> type at runtime,
        // so Gson builds SchoolCalendar items instead of maps.
        Type type = new TypeToken<List<SchoolCalendar>>() {
        }.getType();
        // Gson returns null for a JSON null, and addMonthHeaders turns that into an empty row
        // list.
        List<SchoolCalendar> events = new Gson().fromJson(strResult, type);
        mAdapter.setItems(addMonthHeaders(events));
        mListView.setEmptyView(mTxtEmpty);
        pDialog.dismiss();
    }

    /**
     * Sorts the events by date and puts a header row with the month ("March 2024") before the
     * first event of each month. An event whose date cannot be read goes last, under no header of
     * its own.
     */
    private List<SchoolCalendar> addMonthHeaders(List<SchoolCalendar> events) {
        List<SchoolCalendar> rows = new ArrayList<>();
        if (events == null || events.isEmpty()) {
            return rows;
        }
        // A copy is sorted, so the list that was passed in keeps its order.
        List<SchoolCalendar> sorted = new ArrayList<>(events);
        Collections.sort(sorted, new Comparator<SchoolCalendar>() {
            @Override
            public int compare(SchoolCalendar first, SchoolCalendar second) {
                Date firstDate = DateTimeHelper.getDateInstance(first.getEventDate());
                Date secondDate = DateTimeHelper.getDateInstance(second.getEventDate());
                if (firstDate == null || secondDate == null) {
                    // An unreadable date sorts after any readable one, and two unreadable dates
                    // compare equal. For example, compare(null, d) gives 1 and compare(d, null)
                    // gives -1. Collections.sort is stable, so undated events keep their server
                    // order.
                    return firstDate == null ? (secondDate == null ? 0 : 1) : -1;
                }
                return firstDate.compareTo(secondDate);
            }
        });
        // Locale.ENGLISH keeps the month names in English whatever the device language is.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
        // Starting from null means the first dated event always gets a header.
        String currentMonth = null;
        for (SchoolCalendar event : sorted) {
            Date date = DateTimeHelper.getDateInstance(event.getEventDate());
            if (date != null) {
                String month = monthFormat.format(date);
                // For events dated Mar 3, Mar 20 and Apr 1 of 2024, the rows come out as "March
                // 2024", Mar 3, Mar 20, "April 2024", Apr 1.
                if (!month.equals(currentMonth)) {
                    currentMonth = month;
                    // Header rows are SchoolCalendar objects built from the month text, mixed into
                    // the same list as the events.
                    rows.add(new SchoolCalendar(month));
                }
            }
            // An undated event is added without a header check, so it appears after the rows of
            // the last month.
            rows.add(event);
        }
        return rows;
    }
}
