/*
 * Shows a form for one exam question: the question text, four options, a sequence number and an
 * answer choice, prefilled when an existing question is passed in. newInstance packs the exam id,
 * the question count and the question into the arguments. onCreate copies them into fields, and
 * onCreateView binds the views and fills them. The submit listener checks the fields in order and
 * stops at the first one that fails. It then calls createQuestionUsingAPI or
 * updateQuestionUsingAPI depending on whether the question has a non-empty id. Both send a JSON
 * body with the session token and go back to the previous screen on success.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.OnlineExamQuestion;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineExamQuestionAddEditFragment extends BaseFragment {

    /**
     * Form inputs read by the submit listener and copied into the request bodies; they stay null
     * until onCreateView has run, so the listener and both request methods depend on the view
     * existing.
     */
    private EditText mEtQuestion, mEtOptionA, mEtOptionB, mEtOptionC, mEtOptionD, mEtSequence;
    private Spinner mSpinnerAnswer;
    /**
     * Question being edited; when it is non-null with a non-empty id the form works in edit mode,
     * otherwise submitting creates a new question.
     */
    private OnlineExamQuestion mOnlineExamQuestion;

    private Context mContext;
    private String mExamId;
    /**
     * Number of questions the exam holds; it is the upper bound for the sequence check and sets
     * the length of the order list built in onCreateView.
     */
    private int mTotalQuestion;
    public static final String ARG_EXAM_ID = "examId";
    public static final String ARG_TOTAL_QUESTION = "totalQuestions";
    public static final String ARG_ONLINE_EXAM_QUESTION = "onlineExamQuestion";

    public OnlineExamQuestionAddEditFragment() { /* Required empty public constructor */ }

    /**
     * Keeps every input in the argument bundle so onCreate can read them back, including after the
     * fragment is recreated; question goes in through putSerializable, so OnlineExamQuestion must
     * be Serializable.
     */
    public static OnlineExamQuestionAddEditFragment newInstance(String title, String examId, int totalQuestion, OnlineExamQuestion question) {
        OnlineExamQuestionAddEditFragment fragment = new OnlineExamQuestionAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_EXAM_ID, examId);
        args.putInt(ARG_TOTAL_QUESTION, totalQuestion);
        args.putSerializable(ARG_ONLINE_EXAM_QUESTION, question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached activity used later for the adapter, dialogs, toasts and the keyboard helper.
        mContext = getActivity();
        if (getArguments() != null) {
            mOnlineExamQuestion = (OnlineExamQuestion) getArguments().getSerializable(ARG_ONLINE_EXAM_QUESTION);
            mExamId = getArguments().getString(ARG_EXAM_ID);
            // getInt gives 0 when the key is absent, which leaves the order list with only its
            // prompt and rejects every sequence above 0.
            mTotalQuestion = getArguments().getInt(ARG_TOTAL_QUESTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View rootView = inflater.inflate(R.layout.fragment_exam_question_add_edit, container, false);

        mEtQuestion = (EditText) rootView.findViewById(R.id.et_question);
        mEtOptionA = (EditText) rootView.findViewById(R.id.et_option_a);
        mEtOptionB = (EditText) rootView.findViewById(R.id.et_option_b);
        mEtOptionC = (EditText) rootView.findViewById(R.id.et_option_c);
        mEtOptionD = (EditText) rootView.findViewById(R.id.et_option_d);
        TextView mTxtSequence = (TextView) rootView.findViewById(R.id.txt_date);
        mTxtSequence.setText(getString(R.string.sequence_number));
        mEtSequence = (EditText) rootView.findViewById(R.id.et_sequence);
        mSpinnerAnswer = (Spinner) rootView.findViewById(R.id.spinner_answer);
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);

        // The prompt comes first, then one entry per question; with mTotalQuestion 3 the list is
        // "Select Order", "1", "2", "3".
        List<String> list = new ArrayList<>();
        list.add("Select Order");
        for (int i = 0; i < mTotalQuestion; i++) {
            list.add(String.valueOf(i + 1));
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_spinner, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        btnSubmit.setOnClickListener(addEditQuestionClickListener);

        // Edit mode is chosen by the same test the submit listener uses, so prefilling here and
        // sending a PUT there always go together; in create mode the form stays empty and the
        // button keeps its layout text.
        if (mOnlineExamQuestion != null && !TextUtils.isEmpty(mOnlineExamQuestion.getId())) {
            mEtQuestion.setText(mOnlineExamQuestion.getQuestion());
            // An existing question must carry a non-null options object, because each option
            // getter is called on getOptions() without a check.
            mEtOptionA.setText(mOnlineExamQuestion.getOptions().getA());
            mEtOptionB.setText(mOnlineExamQuestion.getOptions().getB());
            mEtOptionC.setText(mOnlineExamQuestion.getOptions().getC());
            mEtOptionD.setText(mOnlineExamQuestion.getOptions().getD());
            int sequence = mOnlineExamQuestion.getSequence();
            // The int sequence is written back as text so the submit check can parse it again,
            // e.g. 4 becomes "4".
            mEtSequence.setText(String.format(Locale.getDefault(), "%d", sequence));
            String answer = mOnlineExamQuestion.getAnswer();
            if (!TextUtils.isEmpty(answer)) {
                // Position 0 of the answer spinner is the prompt entry
                switch (answer) {
                    case "a":
                        mSpinnerAnswer.setSelection(1);
                        break;
                    case "b":
                        mSpinnerAnswer.setSelection(2);
                        break;
                    case "c":
                        mSpinnerAnswer.setSelection(3);
                        break;
                    case "d":
                        mSpinnerAnswer.setSelection(4);
                        break;
                    // Any stored answer other than a to d selects position 1, the same as "a".
                    default:
                        mSpinnerAnswer.setSelection(1);
                        break;
                }
            }
            btnSubmit.setText(getString(R.string.update));
        }

        return rootView;
    }

    private View.OnClickListener addEditQuestionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Old errors are cleared first so that only the field failing on this attempt carries
            // a message.
            Utils.hideKeyboard(mContext);
            mEtQuestion.setError(null);
            mEtOptionA.setError(null);
            mEtOptionB.setError(null);
            mEtOptionC.setError(null);
            mEtOptionD.setError(null);
            mEtSequence.setError(null);
            // Checks run top to bottom and only the first failing field gets an error and focus;
            // with an empty question and an empty option B, only the question is flagged on this
            // click.
            if (TextUtils.isEmpty(mEtQuestion.getText().toString().trim())) {
                mEtQuestion.setError(getString(R.string.error_validation_field_required));
                mEtQuestion.requestFocus();
            } else if (TextUtils.isEmpty(mEtOptionA.getText().toString().trim())) {
                mEtOptionA.setError(getString(R.string.error_validation_field_required));
                mEtOptionA.requestFocus();

            } else if (TextUtils.isEmpty(mEtOptionB.getText().toString().trim())) {
                mEtOptionB.setError(getString(R.string.error_validation_field_required));
                mEtOptionB.requestFocus();

            } else if (TextUtils.isEmpty(mEtOptionC.getText().toString().trim())) {
                mEtOptionC.setError(getString(R.string.error_validation_field_required));
                mEtOptionC.requestFocus();

            } else if (TextUtils.isEmpty(mEtOptionD.getText().toString().trim())) {
                mEtOptionD.setError(getString(R.string.error_validation_field_required));
                mEtOptionD.requestFocus();

            } else if (TextUtils.isEmpty(mEtSequence.getText().toString().trim())) {
                mEtSequence.setError(getString(R.string.error_validation_field_required));
                mEtSequence.requestFocus();

            } else if (Utils.parseInt(mEtSequence.getText().toString().trim(), 0) < 1 || Utils.parseInt(mEtSequence.getText().toString().trim(), 0) > mTotalQuestion) {
                mEtSequence.setError(String.format(Locale.ENGLISH, getString(R.string.error_validation_sequence_number_required), mTotalQuestion));
                mEtSequence.requestFocus();
            } else if (mSpinnerAnswer.getSelectedItemPosition() < 1) {
                Toast.makeText(mContext, getString(R.string.error_validation_answer_required), Toast.LENGTH_LONG).show();
                mSpinnerAnswer.requestFocus();
            } else {
                // The request is sent only after the network check; otherwise an alert is shown
                // and the typed values stay in the form for another try.
                if (Utils.isNetworkAvailable(getActivity())) {
                    if (mOnlineExamQuestion != null && !TextUtils.isEmpty(mOnlineExamQuestion.getId())) {
                        updateQuestionUsingAPI();
                    } else {
                        createQuestionUsingAPI();
                    }
                } else {
                    Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));
                }
            }
        }
    };

    /**
     * POSTs a new question for mExamId. The progress dialog cannot be cancelled, so the screen
     * stays blocked until one of the two callbacks dismisses it.
     */
    private void createQuestionUsingAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.exams.example/api/online-exam/question";

        JSONObject params = new JSONObject();
        try {
            // exam_id ties the new question to its exam; the update body leaves it out because the
            // question is identified by its id in the URL.
            params.put("exam_id", mExamId);
            params.put("question", mEtQuestion.getText().toString().trim());
            JSONObject options = new JSONObject();
            options.put("a", mEtOptionA.getText().toString().trim());
            options.put("b", mEtOptionB.getText().toString().trim());
            options.put("c", mEtOptionC.getText().toString().trim());
            options.put("d", mEtOptionD.getText().toString().trim());
            params.put("options", options);
            // sequence goes out as the field text and answer as the spinner's selected item
            // object, unlike the trimmed text fields above.
            params.put("sequence", mEtSequence.getText().toString());
            params.put("answer", mSpinnerAnswer.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // On success going back pops this form off the back stack; if the
                            // fragment is already detached and getActivity() returns null, the
                            // exception is caught and a generic error is shown instead.
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // Failures also dismiss the dialog and hand the VolleyError to
                // Utils.showNetworkError; the form stays open with its input.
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

        // 60000 ms initial timeout, with no retry and Volley's default backoff multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Sends the edited fields with PUT to a URL ending in the question's id; it needs
     * mOnlineExamQuestion to be non-null, which the click listener guarantees before calling it.
     */
    private void updateQuestionUsingAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.exams.example/api/online-exam/question/" + mOnlineExamQuestion.getId();

        JSONObject params = new JSONObject();
        try {
            params.put("question", mEtQuestion.getText().toString().trim());
            JSONObject options = new JSONObject();
            options.put("a", mEtOptionA.getText().toString().trim());
            options.put("b", mEtOptionB.getText().toString().trim());
            options.put("c", mEtOptionC.getText().toString().trim());
            options.put("d", mEtOptionD.getText().toString().trim());
            params.put("options", options);
            params.put("sequence", mEtSequence.getText().toString());
            params.put("answer", mSpinnerAnswer.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // Same success handling as creation: go back to the list, or show a
                            // generic error if the activity is gone.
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
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // Same timeout and retry settings as the create request.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }
}
