/*
 * Creates or edits one four-option question of a daily quiz. newInstance packs a title, the quiz
 * and a question index into the arguments, and onCreate reads them back. onCreateView builds the
 * form and, when the index is zero or more, fills it from that question in the quiz's list. The
 * question date is chosen through DatePickerDialogFragment, limited to the quiz's start and end
 * dates, and shown in display form. On submit, each field is checked, then a POST for a new
 * question or a PUT to the existing question's id is sent with the session token header, and the
 * screen goes back on success.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuiz;
import co.in.midarix.tps.model.DailyQuizQuestion;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyQuizQuestionAddEditFragment extends BaseFragment {
    public static final String ARG_DAILY_QUIZ = "dailyQuiz";
    public static final String ARG_INDEX = "index";

    private Context mContext;
    private Button mBtnSubmit;
    private EditText mEtQuestion, mEtOptionA, mEtOptionB, mEtOptionC, mEtOptionD;
    private TextView mEtQuestionDate;
    private Spinner mSpinnerAnswer;

    /**
     * Position of the edited question in mDailyQuiz.getQuestions(). The list screen passes -1 for
     * a new question, and any negative value selects create mode both when the form is filled and
     * when it is submitted.
     */
    private int mIndex;
    /**
     * Quiz read from the arguments. It supplies the date limits, the quiz_id sent with every
     * request and, in edit mode, the question used to fill the form.
     */
    private DailyQuiz mDailyQuiz;

    /**
     * The quiz goes into the Bundle as a Serializable, so DailyQuiz must be serializable. Pass
     * index -1 to create a question, or the question's position in the quiz's list to edit it.
     */
    public static DailyQuizQuestionAddEditFragment newInstance(final String title, final DailyQuiz dailyQuiz, int index) {
        DailyQuizQuestionAddEditFragment fragment = new DailyQuizQuestionAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_DAILY_QUIZ, dailyQuiz);
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept for the toasts, dialogs and strings used later in listeners and
        // Volley callbacks.
        mContext = getActivity();
        if (getArguments() != null) {
            mDailyQuiz = (DailyQuiz) getArguments().getSerializable(ARG_DAILY_QUIZ);
            mIndex = getArguments().getInt(ARG_INDEX);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_exam_question_add_edit, container, false);
        mEtQuestion = rootView.findViewById(R.id.et_question);
        mEtOptionA = rootView.findViewById(R.id.et_option_a);
        mEtOptionB = rootView.findViewById(R.id.et_option_b);
        mEtOptionC = rootView.findViewById(R.id.et_option_c);
        mEtOptionD = rootView.findViewById(R.id.et_option_d);
        // The date field reuses the et_sequence view of the exam question layout and is relabelled
        // only through its hint.
        mEtQuestionDate = rootView.findViewById(R.id.et_sequence);
        mSpinnerAnswer = rootView.findViewById(R.id.spinner_answer);
        mBtnSubmit = rootView.findViewById(R.id.btn_submit);
        mEtQuestionDate.setHint(getString(R.string.question_date));
        mEtQuestionDate.setInputType(16);
        // Not focusable, so a tap opens the date picker instead of a keyboard. Its text is set
        // only by the edit-mode fill or by questionDateSetListener.
        mEtQuestionDate.setFocusable(false);
        mEtQuestionDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date already shown. If none is shown yet, it opens on
                // the quiz start date converted to display form.
                String ddmmyyyyAppDefaultDate = mEtQuestionDate.getText().toString().trim();
                if (TextUtils.isEmpty(ddmmyyyyAppDefaultDate)) {
                    ddmmyyyyAppDefaultDate = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mDailyQuiz.getQuizStartDate());
                }
                showDatePickerDialog(ddmmyyyyAppDefaultDate, questionDateSetListener);
            }
        });

        mBtnSubmit.setText(mContext.getString(R.string.submit));
        mBtnSubmit.setOnClickListener(addEditQuestionClickListener);

        // Edit mode: the form is filled from the stored question, and the button is relabelled as
        // update.
        if (mIndex >= 0) {//Set data for edit operation.
            DailyQuizQuestion mDailyQuizQuestion = mDailyQuiz.getQuestions().get(mIndex);
            mEtQuestionDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mDailyQuizQuestion.getQuestionDate()));
            mEtQuestion.setText(mDailyQuizQuestion.getQuestion());

            mEtOptionA.setText(mDailyQuizQuestion.getOptions().getA());
            mEtOptionB.setText(mDailyQuizQuestion.getOptions().getB());
            mEtOptionC.setText(mDailyQuizQuestion.getOptions().getC());
            mEtOptionD.setText(mDailyQuizQuestion.getOptions().getD());
            String answer = mDailyQuizQuestion.getAnswer();
            if (!TextUtils.isEmpty(answer)) {
                // Maps the stored answer letter to 0-3. Any other text leaves -1.
                int mAnswerIndex = -1;
                switch (answer) {
                    case "a":
                        mAnswerIndex = 0;
                        break;
                    case "b":
                        mAnswerIndex = 1;
                        break;
                    case "c":
                        mAnswerIndex = 2;
                        break;
                    case "d":
                        mAnswerIndex = 3;
                        break;
                }
                // Spinner position 0 is the placeholder that submit rejects, so letters a-d land
                // on positions 1-4. For example, answer "c" gives index 2 and selection 3. A
                // non-empty but unknown answer falls to the default and selects position 1. An
                // empty answer leaves the spinner unchanged.
                switch (mAnswerIndex) {
                    case 0:
                        mSpinnerAnswer.setSelection(1);
                        break;
                    case 1:
                        mSpinnerAnswer.setSelection(2);
                        break;
                    case 2:
                        mSpinnerAnswer.setSelection(3);
                        break;
                    case 3:
                        mSpinnerAnswer.setSelection(4);
                        break;
                    default:
                        mSpinnerAnswer.setSelection(1);
                        break;
                }
            }
            mBtnSubmit.setText(mContext.getString(R.string.update));
        }

        return rootView;
    }

    private DatePickerDialog.OnDateSetListener questionDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based, hence the +1. The parts are not zero-padded, so month
            // index 2 and day 5 give "...-3-5" before DateTimeHelper turns it into display form.
            String yyyymmddISO8601DateFormat = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            String ddmmmyyyyAppDefaultDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(yyyymmddISO8601DateFormat);
            mEtQuestionDate.setText(ddmmmyyyyAppDefaultDate);
        }
    };

    /**
     * The lower limit is passed in milliseconds parsed from the quiz start, and the upper limit as
     * the end date in display form. The clear button is hidden, so a chosen date cannot be blanked
     * through the dialog.
     */
    private void showDatePickerDialog(String ddmmyyyy, DatePickerDialog.OnDateSetListener onDateSetListener) {
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(ddmmyyyy);
        datePickerDialogFragment.setCallBack(onDateSetListener);
        datePickerDialogFragment.isShowClearButton = false;
        datePickerDialogFragment.minDate = DateTimeHelper.getTimeInMSFromISODateFormat(mDailyQuiz.getQuizStartDate());
        datePickerDialogFragment.maxDateString = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mDailyQuiz.getQuizEndDate());
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private View.OnClickListener addEditQuestionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // Old error markers are cleared first, so only the field that fails this attempt shows
            // one.
            Utils.hideKeyboard(mContext);
            mEtQuestion.setError(null);
            mEtOptionA.setError(null);
            mEtOptionB.setError(null);
            mEtOptionC.setError(null);
            mEtOptionD.setError(null);

            // Checks run in form order and stop at the first failure, so each tap reports a single
            // problem.
            if (TextUtils.isEmpty(mEtQuestion.getText().toString().trim())) {
                mEtQuestion.setError(getString(R.string.error_validation_field_required));
                mEtQuestion.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(mEtOptionA.getText().toString().trim())) {
                mEtOptionA.setError(getString(R.string.error_validation_field_required));
                mEtOptionA.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(mEtOptionB.getText().toString().trim())) {
                mEtOptionB.setError(getString(R.string.error_validation_field_required));
                mEtOptionB.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(mEtOptionC.getText().toString().trim())) {
                mEtOptionC.setError(getString(R.string.error_validation_field_required));
                mEtOptionC.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(mEtOptionD.getText().toString().trim())) {
                mEtOptionD.setError(getString(R.string.error_validation_field_required));
                mEtOptionD.requestFocus();
                return;
            }

            // The date view gets a toast rather than an inline error.
            if (TextUtils.isEmpty(mEtQuestionDate.getText().toString().trim())) {
                Toast.makeText(mContext, getString(R.string.error_validation_question_date_required), Toast.LENGTH_LONG).show();
                mEtQuestionDate.requestFocus();
                return;
            }

            // Position 0 is the placeholder entry, so a real answer needs position 1 or higher.
            if (mSpinnerAnswer.getSelectedItemPosition() < 1) {
                Toast.makeText(mContext, getString(R.string.error_validation_answer_required), Toast.LENGTH_LONG).show();
                mSpinnerAnswer.requestFocus();
                return;
            }

            if (Utils.isNetworkAvailable(getActivity())) {
                // The same mIndex test as in onCreateView chooses PUT for an existing question or
                // POST for a new one.
                if (mIndex >= 0)
                    updateQuestionUsingAPI();
                else
                    createQuestionUsingAPI();
            } else {
                Utils.showAlertDialog(mContext,
                        mContext.getResources().getString(R.string.app_name),
                        mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }
    };

    private void createQuestionUsingAPI() {
        // The dialog cannot be cancelled, which blocks the form until one of the request listeners
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-portal.example/api/daily-quiz/question";

        // A JSONException is only printed, and the request is still sent with whatever keys were
        // added before it. The date is converted from display form back to year-month-day.
        // "answer" is the selected spinner item itself.
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("quiz_id", mDailyQuiz.getId());
            postParams.put("question_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mEtQuestionDate.getText().toString().trim()));
            postParams.put("question", mEtQuestion.getText().toString().trim());
            JSONObject optionsObject = new JSONObject();
            optionsObject.put("a", mEtOptionA.getText().toString().trim());
            optionsObject.put("b", mEtOptionB.getText().toString().trim());
            optionsObject.put("c", mEtOptionC.getText().toString().trim());
            optionsObject.put("d", mEtOptionD.getText().toString().trim());
            postParams.put("options", optionsObject);
            postParams.put("answer", mSpinnerAnswer.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url,
                postParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // Success leaves this screen. The null check skips this if the fragment is
                        // no longer attached when the response arrives.
                        if (getActivity() != null) getActivity().onBackPressed();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(mContext, error, false, null);

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The token is read from the session each time Volley builds the headers, not when
                // the request is created.
                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy above gives a 60000 ms timeout and zero retries, so Volley does not
        // resend a timed-out create.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void updateQuestionUsingAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The edited question's server id is appended to the path to address the PUT.
        DailyQuizQuestion mDailyQuizQuestion = mDailyQuiz.getQuestions().get(mIndex);

        String url = "https://api.school-portal.example/api/daily-quiz/question";
        url = url + "/" + mDailyQuizQuestion.getId();

        // The body has the same fields as the create request, including quiz_id.
        JSONObject postParams = new JSONObject();
        try {
            postParams.put("question_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mEtQuestionDate.getText().toString().trim()));
            postParams.put("question", mEtQuestion.getText().toString().trim());
            postParams.put("quiz_id", mDailyQuiz.getId());
            JSONObject optionsObject = new JSONObject();
            optionsObject.put("a", mEtOptionA.getText().toString().trim());
            optionsObject.put("b", mEtOptionB.getText().toString().trim());
            optionsObject.put("c", mEtOptionC.getText().toString().trim());
            optionsObject.put("d", mEtOptionD.getText().toString().trim());
            postParams.put("options", optionsObject);
            postParams.put("answer", mSpinnerAnswer.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT,
                url,
                postParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // The catch covers getActivity() returning null once the fragment is
                        // detached, and shows a generic error instead of crashing.
                        try {
                            getActivity().onBackPressed();
                        } catch (Exception ignore) {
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
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Unlike create, this request uses Volley's default retry count, so a timed-out PUT may be
        // sent again.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }
}
