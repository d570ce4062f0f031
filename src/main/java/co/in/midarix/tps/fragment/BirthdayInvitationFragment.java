/*
 * Form with which a student creates a birthday invitation, or edits one, for chosen classmates.
 * newInstance packs the invitation into the arguments; onCreate reads it back, and onCreateView
 * fills the fields from it, wires the date, time and map pickers, and loads the student's
 * classmates into a multi-select that offers "all students" at position 0. On submit,
 * checkValidation checks the required fields and connectivity, then postDataToServer sends a POST
 * when there is no invitation or a PUT to that invitation's id when there is one. After a
 * successful reply, a reload broadcast is sent and the screen is closed with a back press. The
 * signed-in user must be a Student, because onCreateView casts to it.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.MapsActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.BirthdayInvitationListModel;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;
import co.in.midarix.tps.view.MultiSelectionView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayInvitationFragment extends BaseFragment {

    /**
     * Request code for the map screen, checked in onActivityResult.
     */
    private static final int REQUEST_LOCATION = 0;
    private static final String ARG_VIEW_ONLY = "ARG_VIEW_ONLY";
    private static final String ARG_Invite = "ARG_Invite";

    private EditText mEtTitle;
    private EditText mEtDescription;
    private EditText mEtPartyDate;
    private EditText mEtPartyStartTime;
    private EditText mEtPartyEndTime;
    private EditText mPartyVenue;


    private BirthdayInvitationListModel mInvite;
    private Context mContext;
    private boolean mIsViewOnly = false;
    private MultiSelectionView mSpinnerStudents;
    private boolean mIsSpinnerLoaded;
    private List<Student> mListStudents;

    private Button mLocationBtn;
    private boolean mIsLocationSelected = false;
    private double mLat;
    private double mLong;

    public BirthdayInvitationFragment() {

    }

    /**
     * A null event gives create mode (POST); a non-null one gives edit mode (PUT to its id) and
     * prefills the form.
     */
    public static BirthdayInvitationFragment newInstance(String title, BirthdayInvitationListModel event, boolean isViewOnly) {
        BirthdayInvitationFragment fragment = new BirthdayInvitationFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_VIEW_ONLY, isViewOnly);
        args.putSerializable(ARG_Invite, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mInvite = (BirthdayInvitationListModel) getArguments().getSerializable(ARG_Invite);
            mIsViewOnly = getArguments().getBoolean(ARG_VIEW_ONLY);
        }
        // Kept for the dialogs, toasts and pickers that the listeners open later.
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_birthday_invitation, container, false);

        mEtPartyStartTime = (EditText) view.findViewById(R.id.et_party_start_time);
        mEtPartyEndTime = (EditText) view.findViewById(R.id.et_party_end_time);

        mSpinnerStudents = (MultiSelectionView) view.findViewById(R.id.spinner_student);
        mEtTitle = (EditText) view.findViewById(R.id.et_title);
        mEtDescription = (EditText) view.findViewById(R.id.et_description);
        mEtPartyDate = (EditText) view.findViewById(R.id.et_party_date);
        mPartyVenue = (EditText) view.findViewById(R.id.et_party_venue);
        Button btnInvite = (Button) view.findViewById(R.id.btn_invite);
        mLocationBtn = (Button) view.findViewById(R.id.btn_add_location);
        mSpinnerStudents.setVisibility(View.VISIBLE);

        mEtPartyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The field's current text is passed to the picker as its starting value.
                String dateValueOfEt = mEtPartyDate.getText().toString().trim();
                showDatePickerDialog(dateValueOfEt, eventDateSetListener);
            }
        });
        if (mInvite != null) {
            btnInvite.setText(getString(R.string.update));
            mEtTitle.setText(mInvite.getTitle());
            mEtDescription.setText(mInvite.getDescription());
            // Stored ISO dates and times are converted to display format; on save the date goes
            // back as the API date.
            mEtPartyDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mInvite.getInvitationDate()));
            mEtPartyStartTime.setText(DateTimeHelper.getUITimeFromIOSDate(mInvite.getStartTime()));
            mEtPartyEndTime.setText(DateTimeHelper.getUITimeFromIOSDate(mInvite.getEndTime()));
            mPartyVenue.setText(mInvite.getAddress());

            // The stored coordinates are used only when the invitation's latitude string is
            // non-empty. Otherwise the location stays unselected, and mLat and mLong stay 0 until
            // the map screen returns.
            if (!TextUtils.isEmpty(mInvite.getLocationLatString())) {
                mIsLocationSelected = true;
                mLat = mInvite.getLocationLat();
                mLong = mInvite.getLocationLong();
            }

        }

        mEtPartyStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Get Current Time
                final Calendar c = Calendar.getInstance();
                // The picker starts at the current time, not at the time already in the field. The
                // false argument shows it in 12-hour mode.
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {

                                // The formatted text is what postDataToServer sends as start_time,
                                // unchanged.
                                String time = DateTimeHelper.getDisplayTime(hourOfDay, minute);

                                mEtPartyStartTime.setText(time);

                            }
                        }, mHour, mMinute, false);
                timePickerDialog.show();

            }
        });


        mEtPartyEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Get Current Time
                final Calendar c = Calendar.getInstance();
                int mHour = c.get(Calendar.HOUR_OF_DAY);
                int mMinute = c.get(Calendar.MINUTE);

                // Launch Time Picker Dialog
                TimePickerDialog timePickerDialog = new TimePickerDialog(mContext,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay,
                                                  int minute) {
                                // Sent as end_time exactly as shown. Unlike the start time, it is
                                // not required by checkValidation.
                                String time = DateTimeHelper.getDisplayTime(hourOfDay, minute);
                                mEtPartyEndTime.setText(time);

                            }
                        }, mHour, mMinute, false);
                timePickerDialog.show();


            }
        });


        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkValidation();
            }
        });


        mLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current selection is passed so the map screen can start from it. The result
                // returns under REQUEST_LOCATION.
                Intent intent = new Intent(mContext, MapsActivity.class);
                intent.putExtra("PARAM_LOCATION_SELECTED", mIsLocationSelected);
                intent.putExtra("PARAM_LAT", mLat);
                intent.putExtra("PARAM_LONG", mLong);
                startActivityForResult(intent, REQUEST_LOCATION);
            }
        });


        // In edit mode with a stored location, this relabels the button before the user touches
        // it.
        updateLocationBtn();
        // Throws ClassCastException if the current user is not a Student. The student list comes
        // from this student's class.
        String classId = ((Student) PreferenceManager.sharedInstance().getSession().getCurrentUser()).getClassId();
        getStudentsForClass(classId);

        return view;

    }

    /**
     * With showSelectAll, the "all students" label is at index 0, so every spinner index is one
     * more than the index of the same student in mListStudents. Preselection is matched by full
     * name.
     */
    private void setValuesInStudentTypeSpinner(List<String> selectedValues, boolean showSelectAll) {

        List<String> studentTypes = new ArrayList<>();

        if (showSelectAll)
            studentTypes.add(getString(R.string.all_students));

        for (Student student : mListStudents) {
            studentTypes.add(student.getFullName());
        }

        mSpinnerStudents.clear();
        mSpinnerStudents.setItems(showSelectAll, studentTypes, selectedValues);

    }


    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

            // DatePicker months count from zero, so March arrives as 2 and becomes 3. Nothing is
            // zero-padded, so month 3, day 5 gives a string ending "-3-5".
            int month = monthOfYear + 1;
            String dateVlaueToSend = year + "-" + month + "-" + dayOfMonth;

            String valueToShowInEt = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(dateVlaueToSend);
            mEtPartyDate.setText(valueToShowInEt);
        }
    };


    /**
     * Student selection is checked first, with a toast. After that, only the first empty field
     * among title, date, start time and venue gets an error and the focus. Description and end
     * time may be empty.
     */
    private void checkValidation() {

        Utils.hideKeyboard(mContext);

        if (TextUtils.isEmpty(mSpinnerStudents.getText())) {
            Toast.makeText(mContext, getString(R.string.error_validation_student_required_multiple), Toast.LENGTH_LONG).show();
            return;
        }

        // Errors from an earlier attempt are cleared, so only the field that fails now shows one.
        mEtTitle.setError(null);
        mEtPartyDate.setError(null);
        mEtPartyStartTime.setError(null);
        mPartyVenue.setError(null);

        if (TextUtils.isEmpty(mEtTitle.getText().toString())) {
            mEtTitle.setError(getString(R.string.error_validation_field_required));
            mEtTitle.requestFocus();
        } else if (TextUtils.isEmpty(mEtPartyDate.getText().toString())) {
            mEtPartyDate.setError(getString(R.string.error_validation_field_required));
            mEtPartyDate.requestFocus();
        } else if (TextUtils.isEmpty(mEtPartyStartTime.getText().toString())) {
            mEtPartyStartTime.setError(getString(R.string.error_validation_field_required));
            mEtPartyStartTime.requestFocus();
        } else if (TextUtils.isEmpty(mPartyVenue.getText().toString())) {
            mPartyVenue.setError(getString(R.string.error_validation_field_required));
            mPartyVenue.requestFocus();
        } else {
            // When offline, an alert is shown and nothing is sent.
            if (Utils.isNetworkAvailable(getActivity())) {

                postDataToServer();

            } else {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));

            }

        }


    }


    private void showDatePickerDialog(String dateValue, DatePickerDialog.OnDateSetListener onDateSetListener) {
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(dateValue);
        datePickerDialogFragment.setCallBack(onDateSetListener);
        // No clear button, and the earliest date offered is set from the current time.
        datePickerDialogFragment.isShowClearButton = false;
        datePickerDialogFragment.minDate = System.currentTimeMillis();
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private void getStudentsForClass(String classID) {

        // Not cancelable, so the user waits until the response or error listener dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://backend.campus-portal.example/api/student-for-class/" + classID;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {

                            String result = response.getString("result");

                            // Stored in preferences, then read back, so mListStudents is the
                            // parsed list from that store.
                            PreferenceManager.sharedInstance().setClassStudents(result);
                            mListStudents = PreferenceManager.sharedInstance().getClassStudents();

                            User currentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
                            // Removes the current student so they cannot invite themselves. The
                            // break right after remove stops the for-each before its iterator sees
                            // the change.
                            if (currentUser instanceof Student)
                                for (Student student : mListStudents) {
                                    if (student.getId().equalsIgnoreCase(currentUser.getId())) {
                                        mListStudents.remove(student);
                                        break;
                                    }
                                }

                            List<String> selectedNames = new ArrayList<>();
                            // In edit mode, stored ids become names in the order of the
                            // invitation's ids. An id no longer in the class list is skipped.
                            if (mInvite != null)
                            for (String studentId : mInvite.getStudentIds()) {
                                for (Student student : mListStudents) {
                                    if (student.getId().equalsIgnoreCase(studentId)) {
                                        selectedNames.add(student.getFullName());
                                        break;
                                    }
                                }

                            }

                            // "All students" is always offered, which is what lets
                            // postDataToServer read index 0 as everyone.
                            setValuesInStudentTypeSpinner(selectedNames, true);

                        } catch (Exception e) {

                            // Any failure while parsing or building the list shows a generic error
                            // and leaves the spinner unfilled.
                            Utils.showUnknownError(mContext);

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);

    }

    private void postDataToServer() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The invitation's id in the path makes this an update of that record. The request method
        // below is chosen by the same test.
        String url = "";
        if (mInvite != null) {
            url = "https://backend.campus-portal.example/api/v1/birthday/invitations/" + mInvite.getId();
        } else {
            url = "https://backend.campus-portal.example/api/v1/birthday/invitations";
        }

        JSONObject object = new JSONObject();
        try {
            // Field values go as entered text, the times as displayed; the date as the API date.
            object.put("title", mEtTitle.getText().toString());
            object.put("description", mEtDescription.getText().toString());
            // The date field shows the display format, so it is converted back to the server's
            // format here.
            object.put("invitation_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mEtPartyDate.getText().toString().trim()));
            object.put("start_time", mEtPartyStartTime.getText().toString());
            object.put("end_time", mEtPartyEndTime.getText().toString());
            object.put("address", mPartyVenue.getText().toString());

            // With no location chosen, lat and long are sent as empty strings rather than left
            // out.
            if (mIsLocationSelected) {
                object.put("lat", String.valueOf(mLat));
                object.put("long", String.valueOf(mLong));
            } else {
                object.put("lat", "");
                object.put("long", "");
            }


            // Indices refer to the spinner's items, which include the "all students" entry.
            List<Integer> selectedStudentIds = mSpinnerStudents.getSelectedIndices();
            // With no selection the student_id key is left out entirely, though validation
            // normally stops that case earlier.
            if (selectedStudentIds != null && selectedStudentIds.size() > 0) {
                List<String> studentIds = new ArrayList<>();

                // index 0 is the "all students" entry
                if (selectedStudentIds.contains(0)) {
                    for (Student student : mListStudents) {
                        studentIds.add(student.getId());
                    }
                } else {
                    for (Integer index : selectedStudentIds) {
                        // Offset by one for the "all students" entry: spinner index 2 maps to
                        // mListStudents index 1, the second student.
                        studentIds.add(mListStudents.get(index - 1).getId());
                    }
                }


                JSONArray array = new JSONArray(studentIds);
                object.put("student_id", array);

            }

        } catch (JSONException e) {
            // A JSON failure is only logged, and the request still goes out with whatever fields
            // were put before it.
            e.printStackTrace();
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                mInvite == null ? Request.Method.POST : Request.Method.PUT,
                url,
                object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The broadcast is sent before leaving. The null check covers a reply
                            // that arrives after the fragment has detached.
                            sendReloadContentBroadcast();
                            if (getActivity() != null)
                                getActivity().onBackPressed();
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        // Volley's default timeout; only an edit is retried, so a slow reply cannot send a new
        // invitation twice.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, mInvite == null ? 0 : DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so cancelling the map keeps the previous location.
        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LOCATION:
                    // Missing extras fall back to not selected and 0, 0.
                    mIsLocationSelected = data.getBooleanExtra("PARAM_LOCATION_SELECTED", false);
                    mLat = data.getDoubleExtra("PARAM_LAT", 0);
                    mLong = data.getDoubleExtra("PARAM_LONG", 0);
                    updateLocationBtn();
                    break;
            }
        }

    }

    /**
     * Only switches the label to "edit" once a location is chosen. Nothing here switches it back.
     */
    private void updateLocationBtn() {
        if (mIsLocationSelected) {
            mLocationBtn.setText(getString(R.string.edit_programme_location));
        }
    }


    /**
     * Sent through the application-wide context, so it does not depend on the fragment's activity.
     * The "status" extra tells receivers which content changed.
     */
    private void sendReloadContentBroadcast() {
        Intent intent = new Intent("BROADCAST_RELOAD_CONTENT");
        intent.putExtra("status", "birthday_invite");
        LocalBroadcastManager.getInstance(AppController.sharedInstance()).sendBroadcast(intent);
    }

}
