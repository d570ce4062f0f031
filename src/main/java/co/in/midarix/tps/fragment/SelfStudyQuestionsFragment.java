/*
 * Runs a self-study quiz screen: it fetches questions from the server, shows them one at a time,
 * checks each answer and awards coins. getQuestionsFromServer fills mQuestionsList and calls
 * startExam. startExam binds the question at mCurrentQuestionNumber either to the four option
 * buttons or to a fill-in text field. Option selection is kept in each button's focusable flag,
 * which getUserAnswers reads back as letters for isAnswerCorrect. Next opens a
 * SelfStudyDialogFragment whose button calls onButtonClick. onButtonClick repeats the question,
 * advances to the next one, or on the last question syncs points through submitPoints and leaves
 * the screen.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SelfStudyQuestion;
import co.in.midarix.tps.model.User;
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

/**
 * Acts as the result dialog's callback, so pressing the dialog's button drives the move to the
 * next question.
 */
public class SelfStudyQuestionsFragment extends BaseFragment implements SelfStudyDialogFragment.OnDialogButtonClickListener {

    /**
     * Bundle keys written by the two newInstance variants and read back in onCreate.
     */
    public static final String ARG_SUBJECT_ID = "SUBJECT_ID";
    public static final String ARG_TAB_POSITION = "TAB_POSITION";
    public static final String ARG_SUBJECT_IDS = "SUBJECT_IDS";
    private String mSubjectId;
    private Button mBtnOptionA, mBtnOptionB, mBtnOptionC, mBtnOptionD, mBtnNext;
    private ImageView mImgPrev;
    private EditText mEtType3Answer;
    /**
     * Filled only by a successful fetch; it stays null until the response arrives.
     */
    private List<SelfStudyQuestion.Question> mQuestionsList;
    private User mCurrentUser;
    private SelfStudyDialogFragment dialogFragment;
    private TextView mTxtQuestion, mTxtQuestionRemaining, mTxtTotalPoints, mNoQuestions, mTxtType3Question;
    private RelativeLayout mLayoutQuestionRemaining;
    private LinearLayout mLayoutType3Question, mLayoutQuestionOptions;
    /**
     * mCurrentQuestionNumber is a zero-based index into mQuestionsList; mTotalEarnedPoints holds
     * the coin total last computed here or returned by the server.
     */
    private int mCurrentQuestionNumber, mTotalEarnedPoints;
    /**
     * Highest question index already awarded coins in this session; -1 means none, so answering an
     * earlier question again after going back earns nothing.
     */
    private int mLastAwardedQuestion = -1;
    private SelfStudyQuestion.Question mCurrentQuestion;
    private Context mContext;
    private int mTabPosition;
    private ArrayList<String> mSubjectIdList;

    /**
     * Builds a fragment for one subject; no tab position is stored, so onCreate reads 0 and the
     * per-subject GET path is used.
     */
    public static SelfStudyQuestionsFragment newInstance(String subjectId, String title) {
        SelfStudyQuestionsFragment fragment = new SelfStudyQuestionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SUBJECT_ID, subjectId);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment over several subjects with a fixed title; when tabPosition is 2 the ids
     * are posted to fetch a mixed set of questions.
     */
    public static SelfStudyQuestionsFragment newInstance(ArrayList<String> ids, int tabPosition) {
        SelfStudyQuestionsFragment fragment = new SelfStudyQuestionsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_SUBJECT_IDS, ids);
        args.putInt(ARG_TAB_POSITION, tabPosition);
        args.putString("title", "Practices");
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Either the single id or the id list is null, depending on which factory was used; getInt
        // returns 0 when the tab key is absent.
        mSubjectId = getArguments().getString(ARG_SUBJECT_ID);
        mTitle = getArguments().getString("title");
        mTabPosition = getArguments().getInt(ARG_TAB_POSITION);
        mSubjectIdList = getArguments().getStringArrayList(ARG_SUBJECT_IDS);
        // This user's token is sent as a header on every request.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The coin counter lives in the activity's toolbar rather than in this fragment's layout,
        // so it is looked up there and seeded from the stored coin count.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mTxtTotalPoints = (TextView) toolbar.findViewById(R.id.txt_total_points);
        String coinString = Integer.toString(PreferenceManager.sharedInstance().getEarnedCoins());
        mTxtTotalPoints.setText(coinString);

        View view = inflater.inflate(R.layout.fragment_hello_english_details, container, false);

        mLayoutQuestionOptions = (LinearLayout) view.findViewById(R.id.multipleChoiceQuestion);
        mTxtQuestion = (TextView) view.findViewById(R.id.txt_question);
        mBtnOptionA = (Button) view.findViewById(R.id.option_a);
        mBtnOptionB = (Button) view.findViewById(R.id.option_b);
        mBtnOptionC = (Button) view.findViewById(R.id.option_c);
        mBtnOptionD = (Button) view.findViewById(R.id.option_d);


        mLayoutType3Question = (LinearLayout) view.findViewById(R.id.type3_question_layout);
        mTxtType3Question = (TextView) view.findViewById(R.id.type3_question);
        mEtType3Answer = (EditText) view.findViewById(R.id.type3_answer);

        mLayoutQuestionRemaining = (RelativeLayout) view.findViewById(R.id.question_remaining_layout);
        mTxtQuestionRemaining = (TextView) view.findViewById(R.id.question_remaining);
        mBtnNext = (Button) view.findViewById(R.id.btn_next);
        mImgPrev = (ImageView) view.findViewById(R.id.btn_previous);
        mNoQuestions = (TextView) view.findViewById(R.id.txt_no_ques);

        // listener on buttons
        setListenerOnButtons();


        // For fill-in questions Next is enabled only while the field has text: every edit first
        // disables it, and onTextChanged re-enables it unless the new text is empty.
        mEtType3Answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mBtnNext.setEnabled(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() <= 0) {
                    mBtnNext.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimaryLight));
                } else {
                    mBtnNext.setEnabled(true);
                    mBtnNext.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The fetch starts on every view creation, so recreating the view reloads the questions
        // and restarts at the first one.
        getQuestionsFromServer();

        return view;
    }

    private void setListenerOnButtons() {

        mBtnOptionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For type "1" (single choice) all options are cleared before toggling, so
                // clicking another option moves the selection and clicking the selected one keeps
                // it selected; other types toggle freely, which allows several picks.
                if (mCurrentQuestion.getType().equalsIgnoreCase("1")) {
                    resetOptions();
                    mBtnOptionB.setBackgroundColor(0);
                    mBtnOptionC.setBackgroundColor(0);
                    mBtnOptionD.setBackgroundColor(0);
                }
                toggleOptionButton(mBtnOptionA);
                toggleNextButton();
            }
        });

        mBtnOptionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentQuestion.getType().equalsIgnoreCase("1")) {
                    resetOptions();
                    mBtnOptionA.setBackgroundColor(0);
                    mBtnOptionC.setBackgroundColor(0);
                    mBtnOptionD.setBackgroundColor(0);
                }
                toggleOptionButton(mBtnOptionB);
                toggleNextButton();
            }
        });

        mBtnOptionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentQuestion.getType().equalsIgnoreCase("1")) {
                    resetOptions();
                    mBtnOptionB.setBackgroundColor(0);
                    mBtnOptionA.setBackgroundColor(0);
                    mBtnOptionD.setBackgroundColor(0);
                }
                toggleOptionButton(mBtnOptionC);
                toggleNextButton();
            }
        });

        mBtnOptionD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentQuestion.getType().equalsIgnoreCase("1")) {
                    resetOptions();
                    mBtnOptionB.setBackgroundColor(0);
                    mBtnOptionC.setBackgroundColor(0);
                    mBtnOptionA.setBackgroundColor(0);
                }
                toggleOptionButton(mBtnOptionD);
                toggleNextButton();
            }
        });

        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is told whether the answer is right and whether this is the last
                // index; the coins are awarded later, in onButtonClick.
                showDialog(isAnswerCorrect(), (mCurrentQuestionNumber >= (mQuestionsList.size() - 1)), null);
            }
        });

        mImgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startExam hides the Previous button at index 0, which keeps this decrement from
                // going below zero.
                --mCurrentQuestionNumber;
                startExam(mCurrentQuestionNumber);
            }
        });
    }

    private void toggleOptionButton(Button button) {
        // a selected (focusable) button is cleared, an unselected one is filled with the primary color
        button.setBackgroundColor(button.isFocusable() ? 0 : getResources().getColor(R.color.widgetBGColorPrimary));
        // The focusable flag doubles as the selection state that getUserAnswers and
        // toggleNextButton read.
        button.setFocusable(!button.isFocusable());
    }

    private void getQuestionsFromServer() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url;
        int method;
        JSONObject body = new JSONObject();

        // Tab position 2 posts all subject ids in a "selfStudies" array; any other value requests
        // the questions of mSubjectId with GET.
        if (mTabPosition == 2) {
            url = "https://api.quizserver.example/api/self-study-random-questions";
            method = Request.Method.POST;
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < mSubjectIdList.size(); i++) {
                    jsonArray.put(mSubjectIdList.get(i));
                }
                body.put("selfStudies", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            url = "https://api.quizserver.example/api/self-study/" + mSubjectId + "/question";
            method = Request.Method.GET;
        }

        JsonObjectRequest request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // The "result" value is read as a string and then parsed with Gson: for tab 2
                    // it is a bare question list, otherwise it is an object whose questions are
                    // taken out.
                    String result = response.getString("result");
                    Type typeOfClassesList;

                    if (mTabPosition == 2) {
                        typeOfClassesList = new TypeToken<List<SelfStudyQuestion.Question>>() {
                        }.getType();
                        mQuestionsList = new Gson().fromJson(result, typeOfClassesList);
                    } else {
                        typeOfClassesList = new TypeToken<SelfStudyQuestion>() {
                        }.getType();
                        SelfStudyQuestion selfStudyQuestion = new Gson().fromJson(result, typeOfClassesList);
                        mQuestionsList = selfStudyQuestion.getQuestions();
                    }

                    // With no questions, a message replaces both question layouts and startExam is
                    // not called, so no question is bound.
                    if (mQuestionsList == null || mQuestionsList.isEmpty()) {
                        mNoQuestions.setVisibility(View.VISIBLE);
                        mLayoutQuestionOptions.setVisibility(View.GONE);
                        mLayoutType3Question.setVisibility(View.GONE);
                        return;
                    }
                    // Both counters are reset, so a reload starts at the first question with no
                    // question counted as awarded.
                    mCurrentQuestionNumber = 0;
                    mLastAwardedQuestion = -1;
                    startExam(mCurrentQuestionNumber);
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showUnknownError(getActivity());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", mCurrentUser.getToken());
                return headers;
            }
        };
        // Sets a 60-second timeout, one retry and a backoff multiplier of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Clears the selection: every option loses its fill and its focusable flag, which
     * getUserAnswers treats as unselected.
     */
    private void resetOptions() {
        mBtnOptionA.setBackgroundColor(0);
        mBtnOptionA.setFocusable(false);
        mBtnOptionB.setBackgroundColor(0);
        mBtnOptionB.setFocusable(false);
        mBtnOptionC.setBackgroundColor(0);
        mBtnOptionC.setFocusable(false);
        mBtnOptionD.setBackgroundColor(0);
        mBtnOptionD.setFocusable(false);
    }

    private void showDialog(boolean isCorrectAnswer, boolean isExamCompleted, String title) {
        dialogFragment = SelfStudyDialogFragment.newInstance(isCorrectAnswer, isExamCompleted, title);
        // The dialog reports back through onButtonClick on this fragment.
        dialogFragment.setCallBack(this);
        dialogFragment.show(getFragmentManager(), "dialog");
    }

    private void startExam(int questionNumber) {
        if (questionNumber == 0) {
            mImgPrev.setVisibility(View.INVISIBLE);
        } else {
            mImgPrev.setVisibility(View.VISIBLE);
        }

        // The remaining count includes the current question. For example, with 5 questions it
        // shows 5 at index 0 and 1 at index 4.
        String questionRemaining = Integer.toString(mQuestionsList.size() - mCurrentQuestionNumber);
        mTxtQuestionRemaining.setText(questionRemaining);
        // Next starts disabled on each question and is re-enabled by an option click or by typing.
        mBtnNext.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimaryLight));
        mBtnNext.setEnabled(false);
        mCurrentQuestion = mQuestionsList.get(questionNumber);

        // Types 1 and 2 share the option layout and differ only in click handling and checking;
        // type 3 uses the text field. Any other number changes no layout but still replaces
        // mCurrentQuestion.
        switch (Integer.parseInt(mCurrentQuestion.getType())) {
            case 1:
                resetOptions();
                mLayoutQuestionOptions.setVisibility(View.VISIBLE);
                mLayoutType3Question.setVisibility(View.GONE);
                setQuestionAndOptions();
                break;

            case 2:
                resetOptions();
                mLayoutQuestionOptions.setVisibility(View.VISIBLE);
                mLayoutType3Question.setVisibility(View.GONE);
                setQuestionAndOptions();
                break;

            case 3:
                mLayoutType3Question.setVisibility(View.VISIBLE);
                mLayoutQuestionOptions.setVisibility(View.GONE);
                // Clearing the field fires the text watcher, which keeps Next disabled until new
                // text is typed.
                mEtType3Answer.setText("");
                setFillTextQuestion();
                break;
        }
    }

    private void setQuestionAndOptions() {
        mTxtQuestion.setText(mCurrentQuestion.getQuestion());
        SelfStudyQuestion.Option currentOption = mCurrentQuestion.getOptions();
        mBtnOptionA.setText(currentOption.getA());
        mBtnOptionB.setText(currentOption.getB());
        mBtnOptionC.setText(currentOption.getC());
        mBtnOptionD.setText(currentOption.getD());
    }

    private void setFillTextQuestion() {
        mTxtType3Question.setText(mCurrentQuestion.getQuestion());
    }

    private void toggleNextButton() {
        // Any focusable option counts as a selection, so Next turns on as soon as one is chosen
        // and off again when the last one is toggled off.
        if (mBtnOptionA.isFocusable() || mBtnOptionB.isFocusable() || mBtnOptionC.isFocusable() || mBtnOptionD.isFocusable()) {
            mBtnNext.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
            mBtnNext.setEnabled(true);
        } else {
            mBtnNext.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimaryLight));
            mBtnNext.setEnabled(false);
        }
    }

    @Override
    public void onButtonClick() {
        // isAnswerCorrect is evaluated again here; the selection and text are unchanged since Next
        // was pressed, so it gives the same result the dialog showed.
        dialogFragment.dismiss();
        if (isAnswerCorrect()) {
            // A correct answer earns the question's points, or 1 when those are zero or negative,
            // but only the first time its index passes mLastAwardedQuestion. For example, with
            // mLastAwardedQuestion at 2, a correct answer at index 3 worth 0 points earns 1; going
            // back to index 2 and answering correctly then earns 0.
            int questionPoints = (mCurrentQuestionNumber <= mLastAwardedQuestion) ? 0
                    : ((mCurrentQuestion.getPoints() > 0) ? mCurrentQuestion.getPoints() : 1);
            mLastAwardedQuestion = Math.max(mLastAwardedQuestion, mCurrentQuestionNumber);
            // The new total is the stored coin count plus this award.
            mTotalEarnedPoints = PreferenceManager.sharedInstance().getEarnedCoins() + questionPoints;

            // On the last question the total is posted, the stored next homework id becomes the
            // current one and the activity goes back; otherwise the next question is shown.
            if (mCurrentQuestionNumber >= (mQuestionsList.size() - 1)) {
                submitPoints(mTotalEarnedPoints);
                String homeWorkId = PreferenceManager.sharedInstance().getNextHomeWorkId();
                PreferenceManager.sharedInstance().setCurrentHomeWorkId(homeWorkId);
                getActivity().onBackPressed();
            } else {
                ++mCurrentQuestionNumber;
                startExam(mCurrentQuestionNumber);
            }
            // The toolbar and the stored coins are updated at once; submitPoints may later
            // overwrite both with the server's value.
            String coinString = Integer.toString(mTotalEarnedPoints);
            mTxtTotalPoints.setText(coinString);
            PreferenceManager.sharedInstance().setEarnedCoins(mTotalEarnedPoints);
        } else {
            // A wrong answer shows the same question again, which clears the selection or the
            // typed text.
            startExam(mCurrentQuestionNumber);
        }
    }

    /**
     * Posts the total coin count and, on success, takes the server's "points" value as the new
     * total in memory, in storage and in the toolbar.
     */
    private void submitPoints(int points) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.quizserver.example/api/self-study-sync-points";
        JSONObject body = new JSONObject();
        try {
            body.put("points", points);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    JSONObject result = response.getJSONObject("result");
                    mTotalEarnedPoints = result.getInt("points");
                    PreferenceManager.sharedInstance().setEarnedCoins(mTotalEarnedPoints);
                    mTxtTotalPoints.setText(Integer.toString(mTotalEarnedPoints));
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showUnknownError(getActivity());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", mCurrentUser.getToken());
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private boolean isAnswerCorrect() {
        List<String> answersList = mCurrentQuestion.getAnswers();
        switch (Integer.parseInt(mCurrentQuestion.getType())) {
            // Single choice compares only the first selected letter with each stored answer,
            // ignoring case.
            case 1:
                String option = getUserAnswers().get(0);
                for (String bdAnswer : answersList) {
                    if (option.equalsIgnoreCase(bdAnswer)) {
                        return true;
                    }
                }
                return false;

            case 2:
                List<String> userAnswerList = getUserAnswers();
                int count = 0;
                // For multiple choice the number of picks must equal the number of stored answers.
                if (userAnswerList.size() != answersList.size()) {
                    return false;
                }
                boolean result = false;

                // After the first pick, later picks are checked only while every earlier one
                // matched, so result ends true only when each pick equals some stored answer. For
                // example, answers ["B","d"] with picks ["b","d"] give true, and picks ["b","c"]
                // give false. With no picks and no answers the loop never runs and false is
                // returned.
                for (String user : userAnswerList) {
                    if (count != 0 && !result) {
                        continue;
                    }
                    ++count;
                    for (String bd : answersList) {
                        if (user.equalsIgnoreCase(bd)) {
                            result = true;
                            break;
                        }
                        // This is reset after each stored answer that does not match, so after the
                        // inner loop result tells whether this pick matched.
                        result = false;
                    }
                }
                return result;

            case 3:
                // Fill-in input is trimmed and compared, ignoring case, only with the first stored
                // answer.
                String userInput = mEtType3Answer.getText().toString().trim();
                return userInput.equalsIgnoreCase(answersList.get(0));
            default:
                return false;
        }
    }

    /**
     * Returns lowercase letters for the selected options, always in a, b, c, d order.
     */
    private List<String> getUserAnswers() {
        List<String> userAnswers = new ArrayList<>();
        if (mBtnOptionA.isFocusable()) {
            userAnswers.add("a");
        }
        if (mBtnOptionB.isFocusable()) {
            userAnswers.add("b");
        }
        if (mBtnOptionC.isFocusable()) {
            userAnswers.add("c");
        }
        if (mBtnOptionD.isFocusable()) {
            userAnswers.add("d");
        }
        return userAnswers;
    }
}
