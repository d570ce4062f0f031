/*
 * Shows per-student attendance for the session's current class on one day, lets a school admin or
 * class teacher mark it when the day is today, and posts it back. onCreate sets the day to today,
 * and onCreateView wires the list, the select-all icon and the submit button before calling
 * getStudentAttendances. That GET feeds onGetDataAPIServerResponse, which sorts the records, fills
 * the adapter and decides whether the edit controls show. Picking a date or switching class reruns
 * the same fetch. After a submit of records without ids, the fragment is detached and reattached
 * so the fetch runs again and picks up ids from the server.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.AttendanceListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Attendance;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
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

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceListFragment extends BaseFragment {

    /**
     * Select-all icon, swapped between checked and unchecked drawables to mirror the adapter; its
     * visibility also gates whether row taps toggle anything.
     */
    public ImageView mCBSelection;
    private AttendanceListAdapter mAdapter;
    private TextView mTxtDate;
    private Button mBtnSubmit;
    /**
     * Day being shown and queried, kept in the form produced by getDDMMMYYYYFromYYYYMMDD and
     * converted back with getYYYYMMDDFromDDMMMYYYY or getAPIDateTime whenever a request or
     * comparison needs it.
     */
    private String mSelectedDate;
    private User mCurrentUser;

    /**
     * The title goes into the arguments under "title", presumably read back by getTitle for the
     * toolbar.
     */
    public static AttendanceListFragment newInstance(String title) {
        AttendanceListFragment fragment = new AttendanceListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; onCreateOptionsMenu uses this cached user, while the response
        // handler reads the session again.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mAdapter = new AttendanceListAdapter(getActivity(), this);
        Calendar c = Calendar.getInstance();
        // The string is built without zero padding, so a Calendar.MONTH of 2 and a DATE of 5 give
        // year-3-5 before conversion.
        mSelectedDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(new StringBuilder()
                // Month is 0 based, just add 1
                .append(c.get(Calendar.YEAR)).append("-")
                .append((c.get(Calendar.MONTH) + 1)).append("-")
                .append(c.get(Calendar.DATE)).toString());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_attendance_list, container, false);
        mTxtDate = (TextView) view.findViewById(R.id.txt_date);
        mCBSelection = (ImageView) view.findViewById(R.id.cb_selection);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);
        // Tapping the icon flips the whole list: all present becomes all absent, and any mix or
        // all-absent list becomes all present.
        mCBSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if all items are present
                if (mAdapter.areAllPresent()) {
                    // if all are present, make all absent
                    mAdapter.markCheckedAll(false);
                    mCBSelection.setImageResource(R.drawable.ic_checkbox_unchecked);
                } else {
                    // if all are NOT present, make all present
                    mAdapter.markCheckedAll(true);
                    mCBSelection.setImageResource(R.drawable.ic_checkbox_checked);
                }
            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // is select all with checkbox visible
                if (mCBSelection.getVisibility() == View.VISIBLE) {
                    mAdapter.toggleChecked(position);
                    // Re-syncs the icon after each toggle so it reads checked exactly when every
                    // row is present.
                    if (mAdapter.areAllPresent()) {
                        mAdapter.markCheckedAll(true);
                        mCBSelection.setImageResource(R.drawable.ic_checkbox_checked);
                    } else {
                        mCBSelection.setImageResource(R.drawable.ic_checkbox_unchecked);
                    }
                }
            }
        });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postAttendanceOnServer();
            }
        });
        // Runs on every view creation, including the detach and attach done after a first submit,
        // so the list reloads each time.
        getStudentAttendances();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_attendance, menu);
        // Teachers lose the navigation to this list and the class switch; school admins also lose
        // the calendar and score card but get the class switch back. Users who are not teachers
        // keep every item from the menu resource.
        if (mCurrentUser instanceof Teacher) {
            menu.findItem(R.id.action_attendance_list).setVisible(false);
            menu.findItem(R.id.action_switch_class).setVisible(false);
            Teacher teacher = (Teacher) mCurrentUser;
            if (teacher.isSchoolAdmin()) {
                menu.findItem(R.id.action_calender_view).setVisible(false);
                menu.findItem(R.id.action_score_card).setVisible(false);
                menu.findItem(R.id.action_switch_class).setVisible(true);
            }
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // The transaction is started for every item but committed only in the three navigation
        // branches; the others leave it unused.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_attendance_list:
                // Each navigation replaces the shared container and is put on the back stack, so
                // Back returns to this screen.
                fragmentTransaction.replace(R.id.fragment_container,
                        AttendanceListFragment.newInstance(getString(R.string.attendance)));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return true;
            case R.id.action_calender_view:
                fragmentTransaction.replace(R.id.fragment_container,
                        AttendanceCalendarFragment.newInstance(getString(R.string.attendance)));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return true;
            case R.id.action_choose_date:
                // The picker opens on the current selection, and eventDateSetListener reloads the
                // list once a date is chosen.
                showDatePickerDialog(mSelectedDate, eventDateSetListener);
                return true;
            case R.id.action_score_card:
                fragmentTransaction.replace(R.id.fragment_container,
                        AttendanceScoreCardFragment
                                .newInstance(getString(R.string.title_attendance_score_card)));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return true;
            case R.id.action_switch_class:
                showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void getStudentAttendances() {
        // Not cancelable, so the user cannot act on the screen until one of the two listeners
        // below dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The class id is read from the session on every call, so after a class switch the same
        // method fetches the new class.
        String url = "https://api.school.example/api/attendance/" +
                PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        if (mSelectedDate != null) {
            url += "?date=" + DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mSelectedDate);
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // The subtitle is refreshed before parsing, so it updates even if parsing
                        // then fails.
                        clearOrUpdateSubTitle();
                        pDialog.dismiss();
                        try {
                            onGetDataAPIServerResponse(jsonObject);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), volleyError, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The token is read when the request is built for sending, not cached in the
                // fragment.
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token",
                        PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // 60000 ms socket timeout with Volley's default retry count and backoff multiplier;
        // postAttendanceOnServer uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(JSONObject jsonObject) throws Exception {
        // getString also returns a JSON array as its text form, which Gson then parses into
        // Attendance objects.
        String result = jsonObject.getString("result");
        Type listType = new TypeToken<List<Attendance>>() {
        }.getType();
        List<Attendance> list = new Gson().fromJson(result, listType);
        if (list != null && list.size() > 0) {
            // The first record's flag stands for the whole day. When the day is not taken, the
            // label says Sunday if it falls on one and not taken otherwise.
            if (list.get(0).isAttendanceTaken()) {
                mTxtDate.setText(mSelectedDate);
            } else {
                String title;
                if (isSelectedDaySunday()) {
                    title = getString(R.string.sunday);
                } else {
                    title = getString(R.string.attendance_not_taken);
                }
                mTxtDate.setText(mSelectedDate + ": " + title);
            }

            // sort alphabetically
            Collections.sort(list, new Comparator<Attendance>() {
                @Override
                public int compare(Attendance lhs, Attendance rhs) {
                    return Utils.getFullName(lhs.getStudent().getFirstName(),
                            lhs.getStudent().getMiddleName(), lhs.getStudent().getLastName())
                            .compareToIgnoreCase(Utils.getFullName(rhs
                                    .getStudent().getFirstName(), rhs
                                    .getStudent().getMiddleName(), rhs
                                    .getStudent().getLastName()));
                }
            });
        } else {
            // An empty or null result becomes an empty list, so the adapter and the size checks
            // below always get a list.
            list = new ArrayList<>();
            String title = mSelectedDate + ": " + getString(R.string.no_student_for_selected_date);
            mTxtDate.setText(title);
        }
        Session session = PreferenceManager.sharedInstance().getSession();
        // The session user is cast to Teacher here without the instanceof check used for the menu.
        Teacher teacher = (Teacher) session.getCurrentUser();
        SchoolClass schoolClass = session.getCurrentClass();
        // Edit controls need all three conditions: admin or class teacher, at least one record,
        // and the selected day equal to today. Past days stay read-only.
        if ((teacher.isSchoolAdmin() || schoolClass.isClassTeacher())
                && list.size() > 0 && isSelectedDayToday()) {
            mCBSelection.setVisibility(View.VISIBLE);
            mBtnSubmit.setVisibility(View.VISIBLE);
        } else {
            mCBSelection.setVisibility(View.GONE);
            mBtnSubmit.setVisibility(View.GONE);
        }
        mAdapter.setData(list);
        // Same sync as after a row tap: the icon shows checked only when every loaded record is
        // present.
        if (mAdapter.areAllPresent()) {
            mAdapter.markCheckedAll(true);
            mCBSelection.setImageResource(R.drawable.ic_checkbox_checked);
        } else {
            mCBSelection.setImageResource(R.drawable.ic_checkbox_unchecked);
        }
    }

    private boolean isSelectedDaySunday() {
        Calendar c = Calendar.getInstance();
        // Converts the stored day to a Date and asks Calendar for its weekday.
        c.setTime(DateTimeHelper.getDateInstance(DateTimeHelper.getAPIDateTime(mSelectedDate)));
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    private boolean isSelectedDayToday() {
        boolean isDayToday = false;
        try {
            // Both sides are parsed with the same day-only pattern, so times of day cannot make
            // equal days differ.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date today = dateFormat.parse(DateTimeHelper.getTodayDateInYYYYMMDD());
            Date selectedDate = dateFormat.parse(DateTimeHelper.getAPIDateTime(mSelectedDate));
            isDayToday = today.compareTo(selectedDate) == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDayToday;
    }

    private void showDatePickerDialog(String date, DatePickerDialog.OnDateSetListener listener) {
        DatePickerDialogFragment datePickerDialogFragment =
                DatePickerDialogFragment.newInstance(date);
        datePickerDialogFragment.setCallBack(listener);
        // The clear button is hidden and maxDate is set to -1 before showing, on the activity's
        // framework fragment manager.
        datePickerDialogFragment.isShowClearButton = false;
        datePickerDialogFragment.maxDate = -1;
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private void showSwitchClassDialog(SwitchClassDialogFragment
                                               .OnDialogSubmitClickListener listener,
                                       SwitchClassDialogFragment
                                               .OnDialogCancelClickListener dialogCancelClickListener) {
        // Shown on this fragment's manager. A submit reruns the fetch through
        // onDialogSubmitClickListener, and cancel does nothing.
        SwitchClassDialogFragment fragment = SwitchClassDialogFragment.newInstance(false);
        fragment.setCallBacks(listener, dialogCancelClickListener);
        fragment.show(getFragmentManager(), "switchClassDialog");
    }

    private void postAttendanceOnServer() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The body holds class_id, date (the selected day, or today when none is set) and one
        // attendance_data entry per adapter item.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("class_id", PreferenceManager.sharedInstance()
                    .getSession().getCurrentClass().getId());
            String todayDate = DateTimeHelper.getTodayDateInYYYYMMDD();
            String date = mSelectedDate != null ? DateTimeHelper
                    .getYYYYMMDDFromDDMMMYYYY(mSelectedDate) : todayDate;
            jsonObject.put("date", date);
            JSONArray jsonArray = new JSONArray();
            List<Attendance> attendances = mAdapter.mItems;
            for (Attendance attendance : attendances) {
                JSONObject object = new JSONObject();
                // A null or empty id is sent as an empty string.
                object.put("_id", TextUtils.isEmpty(attendance.getId()) ? "" :
                        attendance.getId());
                object.put("student_session_detail_id",
                        attendance.getStudentSessionDetailId());
                object.put("is_present", attendance.isPresent());
                jsonArray.put(object);
            }
            jsonObject.put("attendance_data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://api.school.example/api/attendance",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        pDialog.dismiss();
                        // Only the first item's id is checked. A non-null id means existing
                        // records were updated and a confirmation is shown; otherwise the view is
                        // recreated so onCreateView fetches again and loads the ids the server
                        // assigned.
                        if (mAdapter.mItems.get(0).getId() != null) {
                            Utils.showAlertDialog(getActivity(), getString(R.string.app_name),
                                    getString(R.string.message_attendance_submitted));
                        } else {
                            //Refresh because we want to get new IDs sent from server
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .detach(AttendanceListFragment.this)
                                    .attach(AttendanceListFragment.this).commit();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), volleyError, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token",
                        PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Delegates to the base class's role-dependent subtitle, called each time attendance data
        // arrives.
        setSubTitleBasedOnUserRole();
    }

    private DatePickerDialog.OnDateSetListener eventDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Acts only while the picker view is on screen, so callbacks that arrive when
                    // it is not showing are ignored.
                    if (datePicker.isShown()) {

                        // Construct the date String
                        String dateString = new StringBuilder()
                                // Month is 0 based, just add 1
                                .append(year).append("-")
                                .append((month + 1)).append("-")
                                .append(day).toString();

                        // The month is shifted the same way as in onCreate: month 0 with day 9
                        // becomes year-1-9 before conversion.
                        mSelectedDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(dateString);
                        getStudentAttendances();
                    }
                }
            };

    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener =
            new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
                @Override
                public void onSubmitClick() {
                    // Refetches for whatever class the switch dialog left as current in the
                    // session.
                    getStudentAttendances();
                }
            };
    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener =
            new SwitchClassDialogFragment.OnDialogCancelClickListener() {
                @Override
                public void onCancelClick() {

                }
            };

}
