/*
 * Shows a form for a daily quiz's name and start and end dates, then creates the quiz with a POST
 * or updates it with a PUT to the same endpoint. onCreate copies the quiz from the arguments into
 * a static field, and onCreateView fills the form from it when that quiz has a non-empty id. The
 * two date text views are the only place the chosen dates live: picker listeners write them in
 * display form, and the API methods convert them back when building the request. The submit
 * listener validates, then picks create or update. Both calls block the UI with a progress dialog,
 * then set the list fragment's flag and go back on success.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuiz;
import co.in.midarix.tps.model.Rule;
import co.in.midarix.tps.model.SchoolClass;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyQuizAddEditFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the quiz and onCreate reads it back, so both must
     * use this same constant.
     */
    public static final String ARG_DAILY_QUIZ = "dailyQuiz";

    private Context mContext;

    /**
     * Static, so every instance of this fragment shares one value; each onCreate with arguments
     * overwrites it.
     */
    public static DailyQuiz mDailyQuiz;

    private EditText mEtExamName;
    private TextView mTxtExamStartDate;
    private TextView mTxtExamEndDate;

    /**
     * Packs the toolbar title under "title" and the quiz as a Serializable; passing a quiz without
     * an id opens the form in create mode.
     */
    public static DailyQuizAddEditFragment newInstance(String title, DailyQuiz dailyQuiz) {
        DailyQuizAddEditFragment fragment = new DailyQuizAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_DAILY_QUIZ, dailyQuiz);
        fragment.setArguments(args);
        return fragment;
    }

    public DailyQuizAddEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Without arguments the static field keeps whatever an earlier instance left in it.
        if (getArguments() != null) {
            mDailyQuiz = (DailyQuiz) getArguments().getSerializable(ARG_DAILY_QUIZ);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setToolbarTitle(getTitle());
        // Reuses the exam form layout; the quiz-only look comes from hiding three fields and
        // swapping hints further down.
        View view = inflater.inflate(R.layout.fragment_exam_add_edit, container, false);

        TextView txtTopMessage = (TextView) view.findViewById(R.id.txt_top_message);
        mEtExamName = (EditText) view.findViewById(R.id.et_exam_name);
        mTxtExamStartDate = (TextView) view.findViewById(R.id.txt_exam_start_date);
        mTxtExamEndDate = (TextView) view.findViewById(R.id.txt_exam_end_date);
        TextView txtExamTime = (TextView) view.findViewById(R.id.txt_exam_time);
        EditText etExamDuration = (EditText) view.findViewById(R.id.et_exam_duration);
        EditText etTotalQuestions = (EditText) view.findViewById(R.id.et_total_questions);
        Button btnRules = (Button) view.findViewById(R.id.btn_rules);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // The Done action closes the keyboard after the name instead of moving focus on, since the
        // remaining inputs are text views opened by tapping.
        mEtExamName.setImeOptions(EditorInfo.IME_ACTION_DONE);

        mTxtExamStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strDate = mTxtExamStartDate.getText().toString().trim();
                // The current text is handed to the picker so it can open on the date already
                // shown, or its default when the text is empty.
                showDatePickerDialog(strDate, examStartDateSetListener);
            }
        });

        mTxtExamEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strDate = mTxtExamEndDate.getText().toString().trim();
                showDatePickerDialog(strDate, examEndDateSetListener);
            }
        });

        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Replaces the whole container with the rules screen, passing the daily quiz label
                // so that screen knows which rules it edits.
                transaction.replace(R.id.fragment_container, RulesAddEditFragment.newInstance(
                        getString(R.string.title_daily_quiz_rules), getString(R.string.daily_quiz)));
                // Putting the transaction on the back stack lets Back return to this form, which
                // rebuilds its view through onCreateView.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        btnSubmit.setText(getString(R.string.submit));
        btnSubmit.setOnClickListener(addEditQuizClickListener);

        // Hide fields for exam time, exam duration and total questions
        txtExamTime.setVisibility(View.GONE);
        // Hidden fields are never read by the submit path, so they add nothing to the request
        // body.
        etExamDuration.setVisibility(View.GONE);
        etTotalQuestions.setVisibility(View.GONE);
        mEtExamName.setHint(R.string.quiz_name);
        mTxtExamStartDate.setHint(R.string.quiz_start_date);
        mTxtExamEndDate.setHint(R.string.quiz_end_date);

        // Edit mode is chosen by a non-empty id, not just a non-null quiz; the stored ISO 8601
        // dates are turned into the display form the pickers and submit code expect.
        if (mDailyQuiz != null && !TextUtils.isEmpty(mDailyQuiz.getId())) {
            txtTopMessage.setText(getString(R.string.top_message_update_quiz));
            mEtExamName.setText(mDailyQuiz.getQuizName());
            mTxtExamStartDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mDailyQuiz.getQuizStartDate()));
            mTxtExamEndDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mDailyQuiz.getQuizEndDate()));
            btnSubmit.setText(getString(R.string.update));
        } else {
            txtTopMessage.setText(getString(R.string.top_message_create_quiz));
        }

        return view;
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Called by the base fragment to refresh the toolbar subtitle; here it always uses the
        // teacher-based subtitle.
        setSubTitleBasedOnTeacher();
    }

    private DatePickerDialog.OnDateSetListener examStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // month is 0 based and date is 1 based
            String strDate = year + "-" + (month + 1) + "-" + day;
            // The string has no zero padding, so picker month index 0 with day 5 gives a "-1-5"
            // ending; the helper must accept single-digit parts.
            String strVisibleFormat = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(strDate);
            mTxtExamStartDate.setText(strVisibleFormat);
        }
    };

    private DatePickerDialog.OnDateSetListener examEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // month is 0 based and date is 1 based
            String strDate = year + "-" + (month + 1) + "-" + day;
            String strVisibleFormat = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(strDate);
            mTxtExamEndDate.setText(strVisibleFormat);
        }
    };

    /**
     * Shared by both date fields; only the listener differs, so the picked date lands in the
     * matching text view.
     */
    private void showDatePickerDialog(String strDate, DatePickerDialog.OnDateSetListener dateSetListener) {
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(strDate);
        datePickerDialogFragment.setCallBack(dateSetListener);
        // Without a clear button a chosen date can only be replaced, not emptied.
        datePickerDialogFragment.isShowClearButton = false;
        // Setting the minimum to the current time in milliseconds stops the picker offering days
        // before today.
        datePickerDialogFragment.minDate = System.currentTimeMillis();
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private View.OnClickListener addEditQuizClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.hideKeyboard(mContext);

            // Clears any earlier error first so a fixed name no longer shows the old message.
            mEtExamName.setError(null);
            if (TextUtils.isEmpty(mEtExamName.getText().toString().trim())) {
                mEtExamName.setError(getString(R.string.error_validation_field_required));
                mEtExamName.requestFocus();
                return;
            }

            String strStartDate = mTxtExamStartDate.getText().toString().trim();
            String strEndDate = mTxtExamEndDate.getText().toString().trim();

            if (TextUtils.isEmpty(strStartDate)) {
                Toast.makeText(mContext, getString(R.string.error_validation_start_date_required), Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(strEndDate)) {
                Toast.makeText(mContext, getString(R.string.error_validation_end_date_required), Toast.LENGTH_LONG).show();
                return;
            }

            // Only a negative comparison blocks submission, so a quiz may start and end on the
            // same day.
            if (DateTimeHelper.compareDate(strEndDate, strStartDate) < 0) {
                Toast.makeText(mContext, getString(R.string.error_validation_end_date_should_greater), Toast.LENGTH_LONG).show();
                return;
            }

            if (Utils.isNetworkAvailable(getActivity())) {
                // Uses the same non-empty id test as onCreateView, so the button label and the
                // chosen request always agree.
                if (mDailyQuiz == null || TextUtils.isEmpty(mDailyQuiz.getId())) {
                    createExamUsingAPI();
                } else {
                    updateExamUsingAPI();
                }
            } else {
                // Offline, nothing is sent and the form keeps its values for another try.
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }
    };

    private void createExamUsingAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject params = new JSONObject();
        try {
            // The quiz is tied to the session's current class; the server takes a list, so that
            // single id is wrapped in a one-element JSON array.
            SchoolClass schoolClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
            List<String> classIdList = new ArrayList<>();
            classIdList.add(schoolClass.getId());
            params.put("class_id", new JSONArray(classIdList));
            params.put("quiz_name", mEtExamName.getText().toString().trim());
            params.put("quiz_start_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mTxtExamStartDate.getText().toString().trim()));
            params.put("quiz_end_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mTxtExamEndDate.getText().toString().trim()));
            // Rules come from the shared static quiz; Gson serializes them with the list type
            // token and the result is parsed into a JSONArray for the body.
            List<Rule> ruleList = mDailyQuiz.getRules();
            Type type = new TypeToken<List<Rule>>(){}.getType();
            params.put("quiz_rules", new JSONArray(new Gson().toJson(ruleList, type)));
        } catch (JSONException e) {
            // A failed put is only logged, and the request below is still sent with whatever
            // fields were added before it.
            e.printStackTrace();
        }

        // The body carries no id; the server is expected to assign one for the new quiz.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.school-portal.example/api/daily-quiz", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // The static flag is set before going back so the list fragment can see on return
                // that a quiz was saved.
                DailyQuizListFragment.isAddEdit = true;
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            // Volley calls this when the request is sent, so the token is read from the session at
            // that moment rather than when the request was built.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        // This gives a 60-second timeout and no retry, so a slow reply cannot create the quiz
        // twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // The shared queue runs the request off the main thread and delivers both listeners back
        // on it.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void updateExamUsingAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject params = new JSONObject();
        try {
            // Unlike create, the body names the quiz by id and sends no class id, so the quiz's
            // class is not changed here.
            params.put("id", mDailyQuiz.getId());
            params.put("quiz_name", mEtExamName.getText().toString().trim());
            params.put("quiz_start_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mTxtExamStartDate.getText().toString().trim()));
            params.put("quiz_end_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mTxtExamEndDate.getText().toString().trim()));
            List<Rule> ruleList = mDailyQuiz.getRules();
            Type type = new TypeToken<List<Rule>>(){}.getType();
            // The same Gson-to-JSONArray conversion as create, so both requests send rules in one
            // shape.
            params.put("quiz_rules", new JSONArray(new Gson().toJson(ruleList, type)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Same URL as create; only the PUT method and the id in the body mark this as an update.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, "https://api.school-portal.example/api/daily-quiz", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // Any exception while going back, such as when the fragment has left its activity,
                // shows a generic error instead of crashing.
                try {
                    DailyQuizListFragment.isAddEdit = true;
                    getActivity().onBackPressed();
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
                Map<String, String> params = new HashMap<String, String>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        // One retry is allowed; with a multiplier of 1.0 Volley grows the timeout by its own
        // length, so the retry waits 60000 + 60000 = 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
