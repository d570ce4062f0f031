/*
 * Lets a user pick a start and end date and fetch an attendance summary for that range from the
 * server, with one layout for students and another for everyone else. Students get a single
 * percentage line; other users get a list of per-student attendance cards sorted by name. The date
 * fields are filled only through date pickers in yyyy-MM-dd form, and the submit button validates
 * them. A valid range triggers a Volley GET whose JSON response is handed to a handler chosen by
 * user type. The user is read from the session once in onCreate, and that snapshot decides the
 * layout, the request URL and the response handler.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.AttendanceCardListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Attendance;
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

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AttendanceScoreCardFragment extends BaseFragment {

    /**
     * Both are cached in onCreate; mCurrentUser is not refreshed afterwards, so this fragment does
     * not see a later change of user in the session.
     */
    private Context mContext;
    private User mCurrentUser;

    /**
     * Only one group of views is inflated: students get mTvPercentage, other users get mListView,
     * mTxtEmpty and mAdapter, and the fields of the other group stay null.
     */
    private TextView mTxtEmpty, mTvPercentage;
    private ListView mListView;
    private List<Attendance.AttendanceCard> mItems;
    private AttendanceCardListAdapter mAdapter;
    /**
     * Hold yyyy-MM-dd text written by the picker listeners; the same text is read both for
     * validation and to build the request URL.
     */
    private EditText mTxtStartDate, mTxtEndDate;

    /**
     * The title travels in the ARG_TITLE argument, which BaseFragment.onCreate reads into mTitle.
     */
    public static AttendanceScoreCardFragment newInstance(String title) {
        AttendanceScoreCardFragment fragment = new AttendanceScoreCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public AttendanceScoreCardFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setToolbarTitle(getTitle());

        View view;
        // The layout is chosen by the cached user's type, and only the chosen layout's views are
        // looked up.
        if (mCurrentUser instanceof Student) {

            view = inflater.inflate(R.layout.fragment_attendance_score_card, container, false);
            mTvPercentage = view.findViewById(R.id.txt_percentage);

        } else {

            view = inflater.inflate(R.layout.fragment_attendance_score_card_teacher, container, false);
            mListView = view.findViewById(R.id.listView);
            mTxtEmpty = view.findViewById(android.R.id.empty);

            mAdapter = new AttendanceCardListAdapter(mContext, this);
            mListView.setAdapter(mAdapter);
        }

        mTxtStartDate = view.findViewById(R.id.txt_start_date);
        mTxtEndDate = view.findViewById(R.id.txt_end_date);

        Button btnSubmit = view.findViewById(R.id.btn_submit);

        // Tapping a date field opens a picker with the field's current text, and the chosen date
        // comes back through the matching listener.
        mTxtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentDate = mTxtStartDate.getText().toString().trim();
                showDatePickerDialog(currentDate, startDateSetListener);
            }
        });

        mTxtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentDate = mTxtEndDate.getText().toString().trim();
                showDatePickerDialog(currentDate, endDateSetListener);
            }
        });

        // Submit runs validation first; the network call happens only if both dates are present
        // and ordered.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAttendanceScoreCard();
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_attendance, menu);
        // Every item of the shared attendance menu is hidden; only switch class is shown again,
        // and only for teachers who are school admins.
        menu.findItem(R.id.action_choose_date).setVisible(false);
        menu.findItem(R.id.action_attendance_list).setVisible(false);
        menu.findItem(R.id.action_calender_view).setVisible(false);
        menu.findItem(R.id.action_score_card).setVisible(false);
        menu.findItem(R.id.action_switch_class).setVisible(false);

        if (mCurrentUser instanceof Teacher) {
            if (((Teacher) mCurrentUser).isSchoolAdmin()) {
                menu.findItem(R.id.action_switch_class).setVisible(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The transaction is created up front but committed only in the fragment-switching cases;
        // for other items it is simply discarded.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            //action_attendance_list
            case R.id.action_attendance_list:
                transaction.replace(R.id.fragment_container, AttendanceListFragment.newInstance(getString(R.string.attendance)));
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            //action_calender_view
            case R.id.action_calender_view:
                transaction.replace(R.id.fragment_container, AttendanceCalendarFragment.newInstance(getString(R.string.attendance)));
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            //action_score_card
            case R.id.action_score_card:
                transaction.replace(R.id.fragment_container, AttendanceScoreCardFragment.newInstance(getString(R.string.title_attendance_score_card)));
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            //action_switch_class
            case R.id.action_switch_class:
                // After a class switch, the submit callback re-runs the query, which reads the
                // current class from the session again when it builds the URL.
                showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * This runs the full query path, date validation included, using the dates already in the
     * fields.
     */
    private SwitchClassDialogFragment.OnDialogSubmitClickListener onDialogSubmitClickListener =
            new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
                @Override
                public void onSubmitClick() {
                    getAttendanceScoreCard();
                }
            };

    /**
     * Cancel does nothing, so the data on screen stays as it was.
     */
    private SwitchClassDialogFragment.OnDialogCancelClickListener onDialogCancelClickListener =
            new SwitchClassDialogFragment.OnDialogCancelClickListener() {
                @Override
                public void onCancelClick() {
                }
            };

    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener submitListener,
                                       SwitchClassDialogFragment.OnDialogCancelClickListener cancelListener) {

        SwitchClassDialogFragment dialogFragment = SwitchClassDialogFragment.newInstance(false);
        dialogFragment.setCallBacks(submitListener, cancelListener);
        dialogFragment.show(getFragmentManager(), "switchClassDialog");
    }

    /**
     * Builds a zero-padded yyyy-MM-dd string. monthOfYear is zero-based, so month index 2 with day
     * 7 becomes "03" and "07". getAttendanceScoreCard converts this format for comparison, and the
     * same text goes into the URL.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            String month = "" + (monthOfYear + 1);
            month = ((monthOfYear + 1) < 10 ? "0" + month : month);
            String day = dayOfMonth + "";
            day = (dayOfMonth < 10 ? "0" + day : day);
            String dateStr = year + "-" + month + "-" + day;

            mTxtStartDate.setText(dateStr);
        }
    };

    /**
     * Same formatting as startDateSetListener, but the result is written to the end date field.
     */
    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {

            String month = "" + (monthOfYear + 1);
            month = ((monthOfYear + 1) < 10 ? "0" + month : month);
            String day = dayOfMonth + "";
            day = (dayOfMonth < 10 ? "0" + day : day);
            String dateStr = year + "-" + month + "-" + day;

            mTxtEndDate.setText(dateStr);
        }
    };

    private void showDatePickerDialog(String currentDate, DatePickerDialog.OnDateSetListener callBack) {

        // The keyboard is hidden first so it does not cover the picker.
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment fragment = DatePickerDialogFragment.newInstance(currentDate);
        fragment.setCallBack(callBack);
        fragment.isShowClearButton = false;
        fragment.maxDate = -1L;
        // The picker is shown through the activity's framework fragment manager, not this
        // fragment's support manager.
        fragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private void getAttendanceScoreCard() {

        // The subtitle is refreshed to the role-based text before validation, so it updates even
        // when validation fails.
        clearOrUpdateSubTitle();
        Utils.hideKeyboard(mContext);

        String startDate = mTxtStartDate.getText().toString().trim();
        String endDate = mTxtEndDate.getText().toString().trim();

        // The empty checks run before any parsing, so the date conversion never gets a blank
        // string; when both fields are empty, the start date error is shown.
        if (TextUtils.isEmpty(startDate)) {

            Toast.makeText(mContext, getString(R.string.error_validation_start_date_required), Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(endDate)) {
            Toast.makeText(mContext, getString(R.string.error_validation_end_date_required), Toast.LENGTH_LONG).show();
            return;
        }

        // Both dates are converted from yyyy-MM-dd before the end is compared against the start;
        // only a negative result is rejected.
        int compare = DateTimeHelper.compareDate(DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(endDate), DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(startDate));
        if (compare < 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_end_date_should_greater), Toast.LENGTH_LONG).show();
            return;
        }

        getAttendanceScoreCardUsingAPI();
    }

    private void getAttendanceScoreCardUsingAPI() {

        // A non-cancelable progress dialog blocks the screen until one of the two Volley callbacks
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The URL is the base plus attendance/date-range/<studentSessionDetailId>/ for students or
        // attendance/date-range-class/<current class id>/ for others, followed by <start>/<end>.
        String url = "https://api.attendance-app.example/api/";
        if (mCurrentUser instanceof Student) {
            url += "attendance/date-range/" + ((Student) mCurrentUser).getStudentSessionDetailId() + "/";
        } else {
            url += "attendance/date-range-class/" + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId() + "/";
        }

        // The fields are read again here rather than passed from the validated locals, so the
        // request uses the field text at the moment the request is built.
        url += mTxtStartDate.getText().toString().trim() + "/";
        url += mTxtEndDate.getText().toString().trim();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // The subtitle is derived from the session again when the response
                        // arrives.
                        clearOrUpdateSubTitle();
                        pDialog.dismiss();
                        // Handler failures are caught here as a fallback. Both handlers also catch
                        // their own exceptions and show the error there.
                        try {
                            // Routing checks for Teacher: teachers get the card list, and every
                            // other user gets the percentage text.
                            if (mCurrentUser instanceof Teacher) {
                                onAPIServerResponseTeacher(response);
                            } else {
                                onAPIServerResponseStudent(response);
                            }
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // A network failure only dismisses the dialog and reports the error; results
                // already on screen stay.
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries the session's user token in the x-auth-token header.
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // Uses a 60-second timeout with one retry, and Volley's default backoff multiplier sets
        // the retry's timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Expects result.total_working_days and result.present_days; a missing key or a wrong type
     * throws a JSONException, which ends in the unknown-error message.
     */
    private void onAPIServerResponseStudent(JSONObject response) {

        try {
            JSONObject result = response.getJSONObject("result");
            int workingDays = result.getInt("total_working_days");
            int presentDays = result.getInt("present_days");

            mTvPercentage.setVisibility(View.VISIBLE);

            // The check avoids a division by zero; with no working days a fixed 0% text is shown.
            // Example: 45 present of 60 working gives 4500 / 60 = 75.0, shown as Attendance =
            // 75.00% (45/60). The float cast before dividing keeps fractions, so 2 of 3 shows
            // 66.67.
            if (workingDays > 0) {
                float percentage = (float) (presentDays * 100) / workingDays;
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
                String attendanceText = "Attendance = " +
                        String.format(Locale.ENGLISH, "%.2f", percentage) + "% (" + presentDays + "/" + workingDays + ")";
                mTvPercentage.setText(attendanceText);
            } else {
                mTvPercentage.setText("0%\n(0/0)");
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showUnknownError(mContext);
        }
    }

    private void onAPIServerResponseTeacher(JSONObject response) {

        try {

            // Here result is read as the string form of a JSON array and parsed by Gson into
            // AttendanceCard objects. The TypeToken supplies the generic List type, which Gson
            // cannot get from a raw class.
            String jsonText = response.getString("result");
            Gson gson = new Gson();
            Type type = new TypeToken<List<Attendance.AttendanceCard>>() {
            }.getType();
            List<Attendance.AttendanceCard> list = gson.fromJson(jsonText, type);

            // The list is sorted in place by full name, ignoring case, so the order shown does not
            // depend on the server's order.
            Collections.sort(list, new Comparator<Attendance.AttendanceCard>() {
                @Override
                public int compare(Attendance.AttendanceCard o1, Attendance.AttendanceCard o2) {

                    String name1 = Utils.getFullName(o1.getFirstName(), o1.getMiddleName(), o1.getLastName());
                    String name2 = Utils.getFullName(o2.getFirstName(), o2.getMiddleName(), o2.getLastName());

                    return name1.compareToIgnoreCase(name2);
                }
            });

            mAdapter.setData(list);
            // From here on the ListView shows mTxtEmpty in place of the list whenever the adapter
            // has no rows.
            mListView.setEmptyView(mTxtEmpty);

        } catch (Exception e) {
            e.printStackTrace();
            Utils.showUnknownError(mContext);
        }
    }

    /**
     * The base version clears the subtitle; this override sets the role-based subtitle instead.
     */
    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }
}
