/*
 * Shows one student's attendance for a month on a calendar, colouring each day by the status the
 * server reports for it. A Student sees their own record; any other user first loads the current
 * class's students into a spinner, and each spinner selection fetches that student's record.
 * Moving to another month updates the shared mCalendar and fetches again. The parsed records are
 * kept in mItems, and DaysDecorator reads them when the calendar view is redrawn. Opening the view
 * also resets the attendance badge count.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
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
import com.imanoweb.calendarview.CalendarListener;
import com.imanoweb.calendarview.CustomCalendarView;
import com.imanoweb.calendarview.DayDecorator;
import com.imanoweb.calendarview.DayView;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AttendanceCalendarFragment extends BaseFragment {

    /**
     * Taken from getActivity() in onCreate; used for colours and error dialogs after the network
     * responses arrive.
     */
    private Context mContext;
    private User mCurrentUser;
    /**
     * The month being shown; it builds the request path and is passed to every refreshCalendar
     * call, so a redraw stays on the month the user moved to.
     */
    private Calendar mCalendar;
    /**
     * Records for the month last fetched; filled by Gson in onGetDataAPIServerResponse and read by
     * DaysDecorator on each redraw. It starts empty, so a Student's first view triggers a fetch.
     */
    private List<AttendanceRecord> mItems;
    private CustomCalendarView mCalenderView;
    private Spinner mSpinnerStudents;
    /**
     * Null until the first class-student response arrives. Its order must match the spinner's name
     * list, because the selected position is used as an index into it.
     */
    private List<Student> mListStudents;

    public static AttendanceCalendarFragment newInstance(String title) {
        AttendanceCalendarFragment fragment = new AttendanceCalendarFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The session user decides the whole flow: Student reads its own record, Teacher picks
        // from the spinner.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mCalendar = Calendar.getInstance();
        mItems = new ArrayList<>();

        setHasOptionsMenu(true);
    }

    /**
     * Reset the attendance badge count
     */
    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("attendance");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attendace_calendar, container, false);

        mSpinnerStudents = (Spinner) rootView.findViewById(R.id.spinner_student);
        // A Student needs no picker. Other users get it, and the class-student request runs; once
        // it fills the spinner, the selection listener loads attendance.
        if (mCurrentUser instanceof Student) {
            mSpinnerStudents.setVisibility(View.GONE);
        } else {
            mSpinnerStudents.setVisibility(View.VISIBLE);
            getStudentsForClass(PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
        }
        mSpinnerStudents.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Every selection, including the first one after the adapter is set, requests the
                // selected student's month.
                getStudentAttendanceRecordForMonth();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mCalenderView = (CustomCalendarView) rootView.findViewById(R.id.calendar_view);

        // For days with no specific background color, set it to transparent
        for (int i = 0; i < mCalenderView.getChildCount(); i++) {
            View childView = mCalenderView.getChildAt(i);
            childView.setBackgroundColor(ContextCompat
                    .getColor(mContext, android.R.color.transparent));
        }
        mCalenderView.setFirstDayOfWeek(Calendar.MONDAY);
        mCalenderView.setShowOverflowDate(true);
        // Draws the current month at once. Colours appear only after the records load and
        // decorateCalendar redraws.
        mCalenderView.refreshCalendar(mCalendar);

        mCalenderView.setCalendarListener(new CalendarListener() {
            @Override
            public void onMonthChanged(Date date) {
                // Keeps mCalendar on the month now on screen, so the request and the later redraw
                // both use it.
                mCalendar.setTime(date);
                getStudentAttendanceRecordForMonth();
            }

            @Override
            public void onDateSelected(Date date) {

            }
        });

        // When the view is rebuilt while mItems already holds records, for example on returning
        // from the back stack, they are redrawn without a new request.
        if (mCurrentUser instanceof Student) {
            if (mItems.isEmpty())
                getStudentAttendanceRecordForMonth();
            else
                decorateCalendar();
        }

        resetBadgeCount();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_attendance, menu);
        // All four navigation items start hidden; only the role checks below show any again.
        menu.findItem(R.id.action_choose_date).setVisible(false);
        menu.findItem(R.id.action_attendance_list).setVisible(false);
        menu.findItem(R.id.action_calender_view).setVisible(false);
        menu.findItem(R.id.action_score_card).setVisible(false);

        // Teachers see switch-class only when isSchoolAdmin() is true. Other users never see it,
        // but they do get the score card.
        if (mCurrentUser instanceof Teacher) {
            menu.findItem(R.id.action_switch_class).setVisible(false);
            Teacher teacher = (Teacher) mCurrentUser;
            if (teacher.isSchoolAdmin()) {
                menu.findItem(R.id.action_switch_class).setVisible(true);
            }
        } else {
            menu.findItem(R.id.action_score_card).setVisible(true);
            menu.findItem(R.id.action_switch_class).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * After a class switch, the student list is reloaded for the session's new current class.
     * Rebuilding the spinner then drives a new attendance request through its selection listener.
     */
    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            getStudentsForClass(PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
        }
    };
    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {
            //Do nothing, dismiss the dialog
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_switch_class:
                showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                return true;
            case R.id.action_calender_view:
                transaction.replace(R.id.fragment_container, newInstance(getString(R.string.attendance)));
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.action_score_card:
                transaction.replace(R.id.fragment_container, AttendanceScoreCardFragment
                        .newInstance(getString(R.string.title_attendance_score_card)));
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.action_attendance_list:
                transaction.replace(R.id.fragment_container, AttendanceListFragment.newInstance(getString(R.string.attendance)));
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog is created with false and gets both callbacks before it is shown, so submit and
     * cancel come back to this fragment.
     */
    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener, SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener) {
        SwitchClassDialogFragment newFragment = SwitchClassDialogFragment.newInstance(false);
        newFragment.setCallBacks(onDialogSubmitClickListener, onDialogCancelClickListener);
        newFragment.show(getFragmentManager(), "switchClassDialog");
    }

    /**
     * Reads back the list that getStudentsForClass just stored in PreferenceManager, so it must
     * run after setClassStudents. The names are added in list order, so spinner position i is
     * mListStudents.get(i).
     */
    private void initStudentSpinner() {
        mListStudents = PreferenceManager.sharedInstance().getClassStudents();

        List<String> studentNames = new ArrayList<>();
        for (Student child : mListStudents) {
            studentNames.add(Utils.getFullName(child.getFirstName(), child.getMiddleName(), child.getLastName()));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, studentNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerStudents.setAdapter(adapter);
    }

    /**
     * Fetches the class's students and stores the raw "result" string in preferences before
     * rebuilding the spinner. A missing "result" key, or a failure while rebuilding, shows the
     * unknown-error dialog. A network failure shows the network-error dialog instead.
     */
    private void getStudentsForClass(String classId) {
        String url = "https://service.example/api/student-for-class/" + classId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String result = response.getString("result");
                            PreferenceManager.sharedInstance().setClassStudents(result);
                            initStudentSpinner();
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // This request sends the token held on the User object. The attendance request
                // reads its token from the session instead.
                headers.put("x-auth-token", mCurrentUser.getToken());

                return headers;
            }
        };

        // Waits up to 60000 ms per attempt, with Volley's default retry count and backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows a non-cancellable progress dialog, works out whose record to fetch, and requests that
     * month. A Teacher's student comes from the spinner position, so this relies on
     * initStudentSpinner having run. Any user who is not a Teacher is cast to Student.
     */
    public void getStudentAttendanceRecordForMonth() {
        // Until the class students arrive there is no selection; the spinner fetches once filled.
        if (mCurrentUser instanceof Teacher && mListStudents == null)
            return;
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String childSessionID = "";
        if (mCurrentUser instanceof Teacher)
            childSessionID = mListStudents.get(mSpinnerStudents.getSelectedItemPosition()).getStudentSessionDetailId();
        else
            childSessionID = ((Student) mCurrentUser).getStudentSessionDetailId();

        // Calendar.MONTH counts from zero, hence the + 1. For example, March 2024 gives MONTH 2,
        // so the path ends in /<id>/3/2024.
        String url = "https://service.example/api/attendance/" + childSessionID
                + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/" + mCalendar.get(Calendar.YEAR);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The subtitle is updated and the dialog dismissed before parsing, so the
                        // dialog closes even when parsing throws and the unknown-error dialog is
                        // shown.
                        clearOrUpdateSubTitle();
                        pDialog.dismiss();
                        try {
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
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
                Map<String, String> headers = new HashMap<>();
                {
                    headers.put("x-auth-token", PreferenceManager.sharedInstance()
                            .getSession().getUserToken());

                    return headers;
                }
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Replaces mItems with the parsed list, then redraws. Gson fills AttendanceRecord's fields by
     * name, so the JSON objects in "result" need "date" and "status" keys.
     */
    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        String result = response.getString("result");

        Type type = new TypeToken<List<AttendanceRecord>>() {
        }.getType();
        mItems = new Gson().fromJson(result, type);

        decorateCalendar();
    }

    /**
     * Installs a single fresh DaysDecorator in place of any earlier ones, then redraws mCalendar's
     * month so every DayView is decorated again from the current mItems.
     */
    private void decorateCalendar() {
        List<DayDecorator> decorators = new ArrayList<>();
        decorators.add(new DaysDecorator());
        mCalenderView.setDecorators(decorators);
        mCalenderView.refreshCalendar(mCalendar);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }

    /**
     * Runs for each DayView on every redraw. It scans all of mItems for a record on that day and
     * sets its background from the record's status.
     */
    private class DaysDecorator implements DayDecorator {

        @Override
        public void decorate(DayView dayView) {
            Date date = dayView.getDate();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Sundays and days after today keep their default look, even if a record exists for
            // them.
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                    || isUpComingDay(date))
                return;

            for (int i = 0; i < mItems.size(); i++) {
                AttendanceRecord record = mItems.get(i);
                Date dbDate = DateTimeHelper.getDateInstance(record.getDate());

                // Each record's date string is parsed and compared with the cell's date. If
                // several records match, the last one in the list decides the colour.
                if (DateTimeHelper.areEqualDates(dbDate, date)) {
                    // Statuses 0 to 4 map to green, red, blue, yellow and orange. Any other value
                    // leaves the background unchanged.
                    switch (record.getStatus()) {

                        case 0:
                            dayView.setBackgroundColor(ContextCompat
                                    .getColor(mContext, R.color.green));
                            break;
                        case 1:
                            dayView.setBackgroundColor(ContextCompat
                                    .getColor(mContext, R.color.red));
                            break;
                        case 2:
                            dayView.setBackgroundColor(ContextCompat
                                    .getColor(mContext, R.color.blue));
                            break;
                        case 3:
                            dayView.setBackgroundColor(ContextCompat
                                    .getColor(mContext, R.color.yellow));
                            break;
                        case 4:
                            dayView.setBackgroundColor(ContextCompat
                                    .getColor(mContext, R.color.orange));
                            break;
                    }
                }
            }
        }

        /**
         * Returns true only for instants strictly after the start of tomorrow. For example, if
         * today is 10 June, the boundary is 11 June 00:00:00.000, and a cell dated 12 June counts
         * as upcoming.
         */
        private boolean isUpComingDay(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, 1);

            return date.after(calendar.getTime());
        }
    }

    /**
     * The shape Gson fills from each element of the "result" array. The date stays a string until
     * DateTimeHelper parses it in the decorator.
     */
    private class AttendanceRecord implements Serializable {
        private String date;
        private int status;

        public String getDate() {
            return date;
        }

        public int getStatus() {
            return status;
        }
    }
}
