/*
 * Shows a form for creating or editing an online exam for the session's current class and sends it
 * to a web API, as a POST to create or a PUT to update. onCreate copies the exam argument into the
 * static mOnlineExam. onCreateView wires a date picker, a 12-hour time picker and a rules button,
 * and lets both the submit button and the keyboard's Done action run addEditExam. addEditExam
 * checks the fields in order and the network, then picks update when mOnlineExam has a non-empty
 * id and create otherwise. Both request builders read the rules list from mOnlineExam, and on
 * success they set OnlineExamListFragment.isAddEdit and go back.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.Rule;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineExamAddEditFragment extends BaseFragment {

    public static final String ARG_ONLINE_EXAM = "onlineExam";
    /**
     * Static, so every instance shares it and other classes can reach it; onCreate overwrites it
     * only when arguments exist. The create request also reads its rules, so an exam object is
     * expected here even for a new exam with no id.
     */
    public static OnlineExam mOnlineExam;
    private Context mContext;
    private EditText mEtExamName, mEtExamDuration, mEtTotalQuestions;
    private TextView mTxtExamStartDate, mTxtExamTime;
    private DatePickerDialog.OnDateSetListener examDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, so March arrives as 2 and becomes 3 here.
            monthOfYear++;
            //Calculate date
            String formattedDate = year + "-" + monthOfYear + "-" + dayOfMonth;
            // The view holds the day-month-year display form, and both request builders convert it
            // back with getYYYYMMDDFromDDMMMYYYY.
            formattedDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(formattedDate);
            mTxtExamStartDate.setText(formattedDate);

        }
    };

    /**
     * A null exam, or one without an id, puts the screen into create mode.
     */
    public static OnlineExamAddEditFragment newInstance(String title, OnlineExam onlineExam) {
        OnlineExamAddEditFragment fragment = new OnlineExamAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_ONLINE_EXAM, onlineExam);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once and reused later for dialogs, toasts, the keyboard helper and the network
        // check.
        mContext = getActivity();
        if (getArguments() != null) {
            // If the bundle lacks this key the field becomes null, which also means create mode.
            mOnlineExam = (OnlineExam) getArguments().getSerializable(ARG_ONLINE_EXAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_exam_add_edit, container, false);
        TextView txtTopMessage = view.findViewById(R.id.txt_top_message);
        mEtExamName = view.findViewById(R.id.et_exam_name);
        mTxtExamStartDate = view.findViewById(R.id.txt_exam_start_date);
        // Only a start date is collected, so the end date row is hidden.
        TextView txtExamEndDate = view.findViewById(R.id.txt_exam_end_date);
        mTxtExamTime = view.findViewById(R.id.txt_exam_time);
        mEtExamDuration = view.findViewById(R.id.et_exam_duration);
        mEtTotalQuestions = view.findViewById(R.id.et_total_questions);
        Button btnRules = view.findViewById(R.id.btn_rules);
        Button btnSubmit = view.findViewById(R.id.btn_submit);

        //Hide the exam end date
        txtExamEndDate.setVisibility(View.GONE);
        //set listener on fields
        mTxtExamStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown date, which may be empty, is handed to the picker fragment as its
                // starting value.
                String oldDate = mTxtExamStartDate.getText().toString().trim();
                showDatePickerDialog(oldDate, examDateSetListener);
            }
        });


        // The time picker opens at the current clock time, even in edit mode where a saved timing
        // is shown.
        Calendar c = Calendar.getInstance();
        int mHour = c.get(Calendar.HOUR_OF_DAY);
        int mMinute = c.get(Calendar.MINUTE);

        // Built once per view creation and reused on each tap; the final false selects 12-hour
        // mode.
        final TimePickerDialog timePickerDialog = new TimePickerDialog(mContext,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        String time = "";
                        // Today's Calendar is used only to derive AM/PM and the 12-hour hour from
                        // the chosen time.
                        Calendar datetime = Calendar.getInstance();
                        datetime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        datetime.set(Calendar.MINUTE, minute);
                        if (datetime.get(Calendar.AM_PM) == Calendar.AM)
                            time = "AM";
                        else if (datetime.get(Calendar.AM_PM) == Calendar.PM)
                            time = "PM";

                        // HOUR reads 0 at both midnight and noon, shown as 12: hourOfDay 0, minute
                        // 5 gives "12:05 AM", and hourOfDay 14, minute 30 gives "2:30 PM".
                        String strHrsToShow = (datetime.get(Calendar.HOUR) == 0) ? "12" : datetime.get(Calendar.HOUR) + "";
                        String mins = datetime.get(Calendar.MINUTE) + "";
                        // Minutes below 10 get a leading zero. The result is sent unchanged as
                        // exam_timing.
                        String mistodeap = strHrsToShow + ":" + (datetime.get(Calendar.MINUTE) < 10 ? "0" + datetime
                                .get(Calendar.MINUTE) : mins)
                                + " " + time;
                        mTxtExamTime.setText(mistodeap);

                    }
                }, mHour, mMinute, false);

        mTxtExamTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePickerDialog.show();
            }
        });

        mEtTotalQuestions.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done on the last field submits just like the button and returns true to consume
                // the action; any other action returns false and is left to default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    addEditExam();
                    return true;
                }
                return false;
            }
        });

        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The rules screen replaces this one in fragment_container and goes on the back
                // stack, so Back returns to this form.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, RulesAddEditFragment.newInstance(getString((R.string.title_online_exam_rules)), getString(R.string.online_exam)));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // The default label is submit; edit mode replaces it with update below.
        btnSubmit.setText(getString(R.string.submit));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEditExam();
            }
        });


        //In case of update
        if (mOnlineExam != null && !TextUtils.isEmpty(mOnlineExam.getId())) {
            // This is the same id test addEditExam uses, so the button label and the request
            // method always agree.
            txtTopMessage.setText(getString(R.string.top_message_update_exam));
            mEtExamName.setText(mOnlineExam.getExamName());
            // The server date is in ISO 8601 and becomes the same display form that the date
            // listener writes.
            mTxtExamStartDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mOnlineExam.getExamDate()));
            mTxtExamTime.setText(mOnlineExam.getExamTiming());
            // Duration and question count are ints, formatted for the default locale.
            mEtExamDuration.setText(String.format(Locale.getDefault(), "%d", mOnlineExam.getTimeDuration()));
            mEtTotalQuestions.setText(String.format(Locale.getDefault(), "%d", mOnlineExam.getNumberOfQuestions()));
            btnSubmit.setText(getString(R.string.update));

        } else {
            txtTopMessage.setText(getString(R.string.top_message_create_exam));
        }

        return view;
    }


    private void showDatePickerDialog(String formattedDate, DatePickerDialog.OnDateSetListener listener) {
        // Hides the keyboard first so it does not cover the dialog.
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance(formattedDate);
        datePickerFragment.setCallBack(listener);
        datePickerFragment.isShowClearButton = false;
        // minDate is now, so days before today cannot be picked; the clear button is turned off.
        datePickerFragment.minDate = System.currentTimeMillis();
        // Shown through the activity's getFragmentManager(), not the support manager used for the
        // rules screen.
        datePickerFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private void addEditExam() {
        Utils.hideKeyboard(mContext);
        // Old errors are cleared so only the current failure is marked.
        mEtExamName.setError(null);
        mEtExamDuration.setError(null);
        mEtTotalQuestions.setError(null);

        //Validations
        if (TextUtils.isEmpty(mEtExamName.getText().toString().trim())) {
            mEtExamName.setError(getString(R.string.error_validation_field_required));
            mEtExamName.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(mTxtExamStartDate.getText().toString().trim())) {
            Toast.makeText(mContext, getString(R.string.error_validation_start_date_required), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(mTxtExamTime.getText().toString().trim())) {
            Toast.makeText(mContext, getString(R.string.error_validation_time_required), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(mEtExamDuration.getText().toString().trim())) {
            mEtExamDuration.setError(getString(R.string.error_validation_field_required));
            mEtExamDuration.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(mEtTotalQuestions.getText().toString().trim())) {
            mEtTotalQuestions.setError(getString(R.string.error_validation_field_required));
            mEtTotalQuestions.requestFocus();
            return;
        }

        //Validations complete

        if (Utils.isNetworkAvailable(getActivity())) {
            if (mOnlineExam != null && !TextUtils.isEmpty(mOnlineExam.getId())) {
                updateExamUsingAPI();
            } else {
                createExamUsingAPI();
            }

        } else {
            Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }


    }

    private void createExamUsingAPI() {
        // Not cancelable, so the form stays blocked until the success or error callback dismisses
        // it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String apiURL = "https://api.school-portal.example/api/online-exam";
        JSONObject jsonObjRequest = new JSONObject();

        try {
            List<String> classIdList = new ArrayList<>();
            // class_id is a one-element JSON array holding the session's current class id.
            classIdList.add(PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());

            jsonObjRequest.put("class_id", new JSONArray(classIdList));
            jsonObjRequest.put("exam_name", mEtExamName.getText().toString().trim());
            // Turns the display date back into year-month-day for the API.
            jsonObjRequest.put("exam_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mTxtExamStartDate.getText().toString().trim()));
            jsonObjRequest.put("exam_timing", mTxtExamTime.getText().toString().trim());
            // Duration and question count go as the raw trimmed strings, not numbers.
            jsonObjRequest.put("time_duration", mEtExamDuration.getText().toString().trim());
            jsonObjRequest.put("number_of_questions", mEtTotalQuestions.getText().toString().trim());
            List<Rule> rules = mOnlineExam.getRules();
            // The TypeToken keeps the generic type so Gson serializes each Rule; the JSON text is
            // then parsed back into a JSONArray. A null list serializes as "null", which JSONArray
            // rejects with a JSONException.
            Type listType = new TypeToken<List<Rule>>() {
            }.getType();
            jsonObjRequest.put("exam_rules", new JSONArray(new Gson().toJson(rules, listType)));


        } catch (JSONException e) {
            // After a JSONException the request is still sent, carrying only the keys put before
            // the failure.
            e.printStackTrace();
        }

        // The response body is ignored; any successful JSON reply counts as created.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, apiURL, jsonObjRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                pDialog.dismiss();
                try {
                    // The flag is set before leaving, and onBackPressed pops back to the screen
                    // below.
                    OnlineExamListFragment.isAddEdit = true;
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                // Dismissing first means the dialog never stays up after a failed request.
                Utils.showNetworkError(mContext, volleyError, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Each request carries the session's user token in the x-auth-token header.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        // The timeout is 60 seconds, with no retry, so a slow reply cannot create the exam twice.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued asynchronously; Volley delivers both callbacks on the main thread.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Same form data as create, but with the exam id instead of class_id, sent as a PUT to the
     * same URL.
     */
    private void updateExamUsingAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String apiURL = "https://api.school-portal.example/api/online-exam";
        JSONObject jsonObjRequest = new JSONObject();

        try {
            jsonObjRequest.put("id", mOnlineExam.getId());
            jsonObjRequest.put("exam_name", mEtExamName.getText().toString().trim());
            jsonObjRequest.put("exam_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mTxtExamStartDate.getText().toString().trim()));
            jsonObjRequest.put("exam_timing", mTxtExamTime.getText().toString().trim());
            jsonObjRequest.put("time_duration", mEtExamDuration.getText().toString().trim());
            jsonObjRequest.put("number_of_questions", mEtTotalQuestions.getText().toString().trim());
            List<Rule> rules = mOnlineExam.getRules();
            Type listType = new TypeToken<List<Rule>>() {
            }.getType();
            jsonObjRequest.put("exam_rules", new JSONArray(new Gson().toJson(rules, listType)));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, apiURL, jsonObjRequest, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                pDialog.dismiss();
                try {
                    OnlineExamListFragment.isAddEdit = true;
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, volleyError, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        // Also a 60-second timeout, but with Volley's default retry count, so a timed-out update
        // can be sent again.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(1000 * 60, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Delegates the subtitle to the base class helper.
        setSubTitleBasedOnTeacher();
    }
}
