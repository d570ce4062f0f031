/*
 * Builds the leave form from two lists fetched side by side: leave types, which are cached in
 * PreferenceManager and shown from the cache first, and reporting persons. It then checks the
 * chosen picker positions, the dates and the reason before sending them as JSON. The dates live
 * only as display text in the two date fields: the pickers write it, the end-date click and the
 * start-date callback compare it, and submitLeave converts it to year-month-day form. Picker
 * position 0 is the prompt, so position p maps to element p - 1 of mLeaveTypes or
 * mReportingPersons, and each list is rebuilt together with its adapter to keep that mapping.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.LeaveManagement;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form to apply for a leave or edit a pending one: leave type, reporting person, from and to
 * dates and the reason. Sends a POST (new) or a PUT (edit) and goes back to the leave list, which
 * reloads, when the server accepts it.
 */
public class LeaveAddEditFragment extends BaseFragment {
    /**
     * Bundle key for the leave being edited; a null value means a new leave.
     */
    private static final String ARG_LEAVE = "ARG_LEAVE";

    /**
     * The activity, captured in onCreate; dialogs, toasts and the keyboard helper all use it.
     */
    private Context mContext;
    /**
     * Read once from the arguments. When it is set, it fills in the fields and selects its type,
     * and when it also has a non-empty id the submit becomes a PUT.
     */
    private LeaveManagement mLeave;
    private Spinner mSpinnerLeaveType, mSpinnerReportingTo;
    /**
     * The chosen dates are kept only as this display text, so validation and the request both read
     * the text itself.
     */
    private TextView mTxtStartDate, mTxtEndDate;
    private EditText mEtReason;
    /**
     * Active leave types and reporting persons in spinner order, after the prompt at position 0.
     */
    private List<LeaveManagement.LeaveType> mLeaveTypes = new ArrayList<>();
    /**
     * Starts empty and is replaced by the list itself, not added to, each time the server's
     * persons arrive.
     */
    private List<LeaveManagement.ReportingTo> mReportingPersons = new ArrayList<>();

    /**
     * A null item opens an empty form for a new leave.
     */
    public static LeaveAddEditFragment newInstance(String title, LeaveManagement item) {
        LeaveAddEditFragment fragment = new LeaveAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_LEAVE, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            // Stays null when there are no arguments or when a null item was given.
            mLeave = (LeaveManagement) getArguments().getSerializable(ARG_LEAVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        // A form has no class subtitle, so null clears whatever subtitle was shown.
        setToolbarSubTitle(null);

        View view = inflater.inflate(R.layout.fragment_leave_add_edit, container, false);
        mSpinnerLeaveType = (Spinner) view.findViewById(R.id.spinner_leave_type);
        mSpinnerReportingTo = (Spinner) view.findViewById(R.id.spinner_reporting_to);
        mTxtStartDate = (TextView) view.findViewById(R.id.txt_start_date);
        mTxtEndDate = (TextView) view.findViewById(R.id.txt_end_date);
        mEtReason = (EditText) view.findViewById(R.id.et_reason);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);

        mTxtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A leave is applied for today or later.
                showDatePickerDialog(mTxtStartDate.getText().toString().trim(), DateTimeHelper.startOfToday(), startDateSetListener);
            }
        });
        mTxtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The leave cannot end before it starts.
                long minDate = DateTimeHelper.startOfToday();
                // The start text is parsed with getDateInstance; if that gives null, the minimum
                // stays today.
                Date startDate = DateTimeHelper.getDateInstance(mTxtStartDate.getText().toString().trim());
                // Only a start later than today raises the minimum. A start 10 days ahead makes
                // that day the earliest end, while a past start, possible when editing an old
                // leave, leaves today as the minimum.
                if (startDate != null && startDate.getTime() > minDate) {
                    minDate = startDate.getTime();
                }
                showDatePickerDialog(mTxtEndDate.getText().toString().trim(), minDate, endDateSetListener);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLeave();
            }
        });

        if (mLeave != null) {
            // Server dates are turned into the same display text the pickers write, so the compare
            // and convert helpers work on edited and new values alike.
            mTxtStartDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mLeave.getStartDate()));
            mTxtEndDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mLeave.getEndDateString()));
            mEtReason.setText(mLeave.getReason());
            btnSubmit.setText(getString(R.string.update));
        } else {
            btnSubmit.setText(getString(R.string.submit));
        }

        // The cached leave types fill the picker at once; the server's list replaces them.
        setLeaveTypes(PreferenceManager.sharedInstance().getLeaveTypes());
        // Reporting persons have no cache, so this picker holds only the prompt until its request
        // answers.
        setReportingPersons(null);
        // Both requests start at once, each with its own blocking dialog; their answers may arrive
        // in either order, since each fills only its own picker.
        getLeaveTypesFromApi();
        getReportingPersonsFromApi();
        return view;
    }

    /**
     * A field initializer, so the listener exists before any date field can be clicked.
     */
    private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // month is 0 based and day is 1 based
            String strDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(year + "-" + (month + 1) + "-" + day);
            mTxtStartDate.setText(strDate);
            mTxtStartDate.setError(null);
            // An end date before the new start is no longer valid.
            String endDate = mTxtEndDate.getText().toString().trim();
            // compareDate below 0 means the end is earlier; an equal end is kept, so a one-day
            // leave survives a new start.
            if (!TextUtils.isEmpty(endDate) && DateTimeHelper.compareDate(endDate, strDate) < 0) {
                mTxtEndDate.setText(null);
            }
        }
    };

    private DatePickerDialog.OnDateSetListener endDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // No check against the start here, because the minimum date set on the click already
            // keeps the end on or after the start.
            String strDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(year + "-" + (month + 1) + "-" + day);
            mTxtEndDate.setText(strDate);
            mTxtEndDate.setError(null);
        }
    };

    private void showDatePickerDialog(String strDate, long minDate, DatePickerDialog.OnDateSetListener dateSetListener) {
        // Hides any keyboard the reason field opened before the picker covers the screen.
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(strDate);
        datePickerDialogFragment.setCallBack(dateSetListener);
        datePickerDialogFragment.minDate = minDate;
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Fills the leave type picker with the active types, selecting the edited leave's type.
     */
    private void setLeaveTypes(List<LeaveManagement.LeaveType> leaveTypes) {
        // A fresh list on each call, so its indexes always match the adapter built below.
        mLeaveTypes = new ArrayList<>();
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.select_leave_type));
        // Stays 0, the prompt, when not editing or when the leave's type is missing or not active.
        int selection = 0;
        if (leaveTypes != null) {
            for (LeaveManagement.LeaveType leaveType : leaveTypes) {
                // Inactive types are left out of both lists, so a leave whose type is no longer
                // active opens with the prompt selected.
                if (!leaveType.isActive()) {
                    continue;
                }
                mLeaveTypes.add(leaveType);
                names.add(leaveType.getName());
                if (mLeave != null && mLeave.getLeaveType() != null
                        && leaveType.getId() != null && leaveType.getId().equals(mLeave.getLeaveType().getId())) {
                    // size() after the add is the picker position counted past the prompt: the
                    // third active type gives 3, which is index 2 plus the prompt.
                    selection = mLeaveTypes.size();
                }
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_spinner, names);
        mSpinnerLeaveType.setAdapter(adapter);
        mSpinnerLeaveType.setSelection(selection);
    }

    private void setReportingPersons(List<LeaveManagement.ReportingTo> persons) {
        // A null list becomes empty, so the loop here and the lookup in submitLeave both work
        // before the answer arrives.
        mReportingPersons = persons == null ? new ArrayList<LeaveManagement.ReportingTo>() : persons;
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.select_reporting_to));
        for (LeaveManagement.ReportingTo person : mReportingPersons) {
            names.add(Utils.getFullName(person.getFirstName(), person.getMiddleName(), person.getLastName()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_spinner, names);
        mSpinnerReportingTo.setAdapter(adapter);
    }

    private void getLeaveTypesFromApi() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://backend.example/api/leave-type?leave_type=true", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The raw "result" JSON is stored first and read back through
                            // getLeaveTypes, so the picker shows the same list that the next
                            // opening will take from the cache.
                            PreferenceManager.sharedInstance().setLeaveTypes(response.getString("result"));
                            setLeaveTypes(PreferenceManager.sharedInstance().getLeaveTypes());
                        } catch (Exception e) {
                            // Reached when "result" is missing or does not parse; the types shown
                            // from the cache stay in the picker.
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void getReportingPersonsFromApi() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://backend.example/api/leave-management/reportto", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The TypeToken keeps the element type of the list, which Gson needs
                            // to build ReportingTo objects.
                            Type listType = new TypeToken<List<LeaveManagement.ReportingTo>>() {
                            }.getType();
                            List<LeaveManagement.ReportingTo> persons = new Gson().fromJson(response.getString("result"), listType);
                            setReportingPersons(persons);
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void submitLeave() {
        Utils.hideKeyboard(mContext);

        // Earlier error marks are cleared first, so only the current failure is flagged.
        mTxtStartDate.setError(null);
        mTxtEndDate.setError(null);
        mEtReason.setError(null);

        // Position 0 is the prompt and -1 means nothing is selected; the checks below reject both
        // with "<= 0".
        int typePosition = mSpinnerLeaveType.getSelectedItemPosition();
        int personPosition = mSpinnerReportingTo.getSelectedItemPosition();
        String startDate = mTxtStartDate.getText().toString().trim();
        String endDate = mTxtEndDate.getText().toString().trim();
        String reason = mEtReason.getText().toString().trim();

        // Checks run in form order and stop at the first failure, each showing one message.
        if (typePosition <= 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_leave_type_required), Toast.LENGTH_LONG).show();
            return;
        }
        if (personPosition <= 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_reporting_to_required), Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(startDate)) {
            Toast.makeText(mContext, getString(R.string.error_validation_start_date_required), Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(endDate)) {
            Toast.makeText(mContext, getString(R.string.error_validation_end_date_required), Toast.LENGTH_LONG).show();
            return;
        }
        // Equal dates pass, so a leave may start and end on the same day.
        if (DateTimeHelper.compareDate(endDate, startDate) < 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_end_date_should_greater), Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(reason)) {
            // The reason is the only field marked inline; the other failures are shown as toasts.
            mEtReason.setError(getString(R.string.error_validation_field_required));
            mEtReason.requestFocus();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // Position p maps to index p - 1 past the prompt, so choosing position 2 sends the id
            // of mLeaveTypes.get(1).
            params.put("leave_type", mLeaveTypes.get(typePosition - 1).getId());
            params.put("reporting_to", mReportingPersons.get(personPosition - 1).getId());
            // Display text is converted back to year-month-day form for the server.
            params.put("start_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(startDate));
            params.put("end_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(endDate));
            params.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        submitLeaveOnServer(params);
    }

    private void submitLeaveOnServer(JSONObject params) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // A leave without an id is sent as a new one, even though it filled in the form.
        final boolean isEdit = mLeave != null && !TextUtils.isEmpty(mLeave.getId());
        int method = isEdit ? Request.Method.PUT : Request.Method.POST;
        String url = "https://backend.example/api/leave-management";
        if (isEdit) {
            // The id is appended as a path segment, so an id "7" ends the address in /7.
            url += "/" + mLeave.getId();
        }

        JsonObjectRequest request = new JsonObjectRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                Toast.makeText(mContext, mContext.getString(isEdit ? R.string.leave_updated : R.string.leave_applied), Toast.LENGTH_LONG).show();
                // The leave list rebuilds its view on the way back and fetches the list again.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // An edit is retried with Volley's default count and a new leave is never retried (0
        // retries): a repeated PUT changes nothing more, while a repeated POST could apply for the
        // same leave twice.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, isEdit ? DefaultRetryPolicy.DEFAULT_MAX_RETRIES : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }
}
