/*
 * Loads a timetable from the backend and pages it, one tab per day. Teachers also get a two-tab
 * switch: the first tab loads their current class's timetable and the second loads their own
 * weekly schedule. Students only get the class view. getDataFromApi builds the URL from the
 * session user and sends an authenticated GET. The response is parsed into mItems, and a fresh
 * Pager is set on the ViewPager with the day tabs linked to it. mIsWeekly is shared between tab
 * selection and the Pager, which passes it to every detail page it creates.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.TimeTable;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.WeekTimeTable;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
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

public class TimeTableFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {
    private Context mContext;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Replaced as a whole on each successful response, before a new Pager is set. The Pager reads
     * it on every call, so it must be filled before the adapter is attached.
     */
    private List<TimeTable> mItems;
    /**
     * Changed only by tab selection. The Pager reads this field when it creates a page, not the
     * value that was used for the request.
     */
    private boolean mIsWeekly = false;
    /**
     * Holds the last parsed weekly response. It is only read right after parsing, to split the
     * response into days.
     */
    private WeekTimeTable mWeekTimeTable;

    public static TimeTableFragment newInstance(String title) {
        TimeTableFragment fragment = new TimeTableFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    public TimeTableFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_time_table, container, false);

        Session session = PreferenceManager.sharedInstance().getSession();
        // Only teachers get the switch tabs. For every other user the switch is neither filled nor
        // made visible, and only the class view loads.
        if (session.getCurrentUser() instanceof Teacher) {
            TabLayout switchLayout = (TabLayout) view.findViewById(R.id.switchLayout);
            switchLayout.setVisibility(View.VISIBLE);
            // A teacher session must have a current class here, because its class and section
            // names form the first tab's label.
            SchoolClass schoolClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
            addTab(switchLayout, "Class " + schoolClass.getClassName()+schoolClass.getSectionName());
            addTab(switchLayout, "My Schedule");
            // Set after the tabs: adding the first tab selects it, which would load the class
            // view a second time, and that late answer would be paged with the weekly flag.
            switchLayout.setOnTabSelectedListener(this);
        }

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        // The first load is always the class view, matching the first switch tab and the default
        // mIsWeekly of false.
        getDataFromApi(false);
        return view;
    }

    private void addTab(TabLayout switchLayout, String title) {
        switchLayout.addTab(switchLayout.newTab().setText(title));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab order follows the addTab calls: position 0 is the class tab and position 1 is "My
        // Schedule". The flag is set before the request so pages built from the answer get the
        // matching mode.
        mIsWeekly = (tab.getPosition() == 1);
        getDataFromApi(mIsWeekly);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Each call shows its own non-cancelable dialog. Both the success and error listeners dismiss
     * it.
     */
    private void getDataFromApi(final boolean isWeekly) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        Session session = PreferenceManager.sharedInstance().getSession();
        User user = session.getCurrentUser();

        String uRL = "";
        // The weekly schedule is keyed by user id. The class view appends a class id, taken from
        // the teacher's current class or from the student's own class. For any other user type the
        // URL ends at "detail/" with no id.
        if (isWeekly) {
            uRL = "https://backend.schoolhub.example/api/timetable/my-time-table" + "?user_id=" + user.getId();
        } else {
            uRL = "https://backend.schoolhub.example/api/timetable/detail/";
            if (user instanceof Teacher) {
                SchoolClass currentClass = session.getCurrentClass();
                uRL += currentClass.getId();
            } else if (user instanceof Student) {
                uRL += ((Student) user).getClassId();
            }
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                uRL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();

                        try {
                            // This branches on the captured isWeekly parameter, not the field, so
                            // the parsing always matches the URL that was requested.
                            if (isWeekly) {
                                // "result" is read as text and parsed by Gson into per-day period
                                // lists.
                                mWeekTimeTable = new Gson().fromJson(
                                        response.getString("result"), WeekTimeTable.class);
                                // Days run Monday to Sunday, and addItems skips days without
                                // periods. For example, periods only on Monday and Wednesday give
                                // two tabs, labelled with the localized Monday and Wednesday
                                // strings.
                                mItems = new ArrayList<>();
                                addItems(getString(R.string.monday), mWeekTimeTable.getMonday());
                                addItems(getString(R.string.tuesday), mWeekTimeTable.getTuesday());
                                addItems(getString(R.string.wednesday), mWeekTimeTable.getWednesday());
                                addItems(getString(R.string.thursday), mWeekTimeTable.getThursday());
                                addItems(getString(R.string.friday), mWeekTimeTable.getFriday());
                                addItems(getString(R.string.saturday), mWeekTimeTable.getSaturday());
                                addItems(getString(R.string.sunday), mWeekTimeTable.getSunday());

                                // A new Pager each time makes the ViewPager rebuild its pages from
                                // the new mItems. setupWithViewPager then recreates the day tabs
                                // from getPageTitle.
                                mViewPager.setAdapter(new Pager(
                                        getChildFragmentManager()));

                                mTabLayout.setupWithViewPager(mViewPager);

                            } else {
                                // The class view nests the list under result.timeTable as an array
                                // of TimeTable objects.
                                String timeTable = response.getJSONObject("result")
                                        .getString("timeTable");
                                Type listType = new TypeToken<ArrayList<TimeTable>>() {
                                }.getType();
                                mItems = new Gson().fromJson(timeTable, listType);
                                mViewPager.setAdapter(new Pager(
                                        getChildFragmentManager()));

                                mTabLayout.setupWithViewPager(mViewPager);
                            }
                        } catch (Exception ex) {
                            Utils.showUnknownError(getActivity());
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
                // The token is read from the session when the request is sent, not when it is
                // built.
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token",
                        PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Converts one day's weekly periods into TimeTable periods, keeping the period number, classes
     * and subjects. A null or empty list adds no tab. mItems must already be a fresh list.
     */
    private void addItems(String name, ArrayList<WeekTimeTable.Period> timeTable) {
        if (timeTable != null && timeTable.size() > 0) {
            ArrayList<TimeTable.Period> periods = new ArrayList<>();
            for (WeekTimeTable.Period period : timeTable) {
                periods.add(new TimeTable.Period(period.getPeriod_number(),
                        period.getClasses(),
                        period.getSubjects()));
            }

            mItems.add(new TimeTable(name, periods));
        }
    }

    /**
     * An inner, non-static class, so it reads the fragment's current mItems and mIsWeekly
     * directly.
     */
    public class Pager extends FragmentStatePagerAdapter {

        public Pager(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            // Every page gets the screen title, its day's timetable and the current mode flag.
            return TimeTableDetailFragment.newInstance(getTitle(),
                    mItems.get(position), mIsWeekly);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels come from each timetable's day name. For the weekly view these are the
            // localized strings passed to addItems.
            return mItems.get(position).getDayName();
        }
    }
}
