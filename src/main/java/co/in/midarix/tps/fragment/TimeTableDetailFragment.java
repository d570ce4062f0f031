/*
 * Shows one day's timetable periods in a list. The factory packs the title, the timetable and the
 * weekly flag into the argument bundle. onCreate reads the timetable and flag back, and
 * onCreateView passes the periods and the flag to the list adapter.
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.TimeTableAdapter;
import co.in.midarix.tps.model.TimeTable;

public class TimeTableDetailFragment extends BaseFragment {


    /**
     * Bundle keys shared by newInstance, which writes the values, and onCreate, which reads them
     * back.
     */
    private static final String ARG_ITEM = "ARG_ITEM";
    private static final String ARG_IS_WEEKLY = "ARG_IS_WEEKLY";
    private TimeTable mTimeTable;
    private boolean mIsWeekly;

    public static TimeTableDetailFragment newInstance(String title, TimeTable item,
                                                      boolean isWeekly) {
        TimeTableDetailFragment fragment = new TimeTableDetailFragment();
        Bundle args = new Bundle();
        // The title goes under the plain "title" key, the same key the other factories in this
        // package use.
        args.putSerializable("title", title);
        args.putSerializable(ARG_ITEM, item);
        args.putBoolean(ARG_IS_WEEKLY, isWeekly);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so all data must
     * travel in the arguments bundle.
     */
    public TimeTableDetailFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments mTimeTable stays null, and onCreateView then leaves the list without
        // an adapter.
        if (getArguments() != null) {
            mTimeTable = (TimeTable) getArguments().getSerializable(ARG_ITEM);
            mIsWeekly = getArguments().getBoolean(ARG_IS_WEEKLY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_time_table_detail, container, false);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // The adapter gets the weekly flag alongside the periods, so one adapter serves both the
        // class timetable and a teacher's weekly schedule.
        if (mTimeTable != null) {
            listView.setAdapter(new TimeTableAdapter(getActivity(),
                    mIsWeekly, mTimeTable.getPeriods()));
        }

        return view;
    }


}
