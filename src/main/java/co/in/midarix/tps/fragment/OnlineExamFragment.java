/*
 * Runs a timed multiple-choice online exam on one screen, backed by an authenticated HTTP API
 * called through Volley. Creating the view loads the exam by id, caches its raw JSON, parses it
 * with Gson, then fetches the remaining time, which starts a countdown. The arrows move a shared
 * index over the question list, and each render redraws the counter, question, options and
 * navigation. Picking an option needs confirmation and is posted to the server; only on success is
 * the answer stored locally and re-cached. Finishing, either by confirmation or by the countdown
 * running out, pops two back stack entries.
 */
package co.in.midarix.tps.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.OnlineExamQuestion;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineExamFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the exam id and onCreate reads it back.
     */
    private static final String ARG_EXAM_ID = "examId";


    private LinearLayout mLayoutTop;
    private TextView mTxtTotalQuestions, mTxtTimeLeft, mTxtQuestion;
    private ImageView mImgLeft, mImgRight;
    private Button mBtnOptionA, mBtnOptionB, mBtnOptionC, mBtnOptionD, mBtnFinish;


    /**
     * Starts empty so the counter code can iterate it before any data arrives; onServerResponse
     * replaces it with the parsed list.
     */
    private List<OnlineExamQuestion> mQuestionList = new ArrayList<>();
    /**
     * Index of the question on screen, shared by navigation, rendering and answer saving;
     * showCurrentQuestion clamps it into range.
     */
    private int mCurrentQuestion = 0;

    private Context mContext;
    private String mExamId;
    /**
     * Stays null until the first exam response is parsed; the rules screen receives whatever value
     * it holds at click time.
     */
    private OnlineExam mOnlineExam;

    /**
     * Kept so a new countdown can cancel the old one and onDestroy can stop it.
     */
    private CountDownTimer mCountDownTimer;


    /**
     * The title goes under the plain "title" key and the exam id under ARG_EXAM_ID, both in the
     * fragment's arguments.
     */
    public static OnlineExamFragment newInstance(String title, String examId) {
        OnlineExamFragment fragment = new OnlineExamFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_EXAM_ID, examId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, mExamId stays null and the request URLs end in "null".
            mExamId = getArguments().getString(ARG_EXAM_ID);
        }
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_online_exam, container, false);
        mLayoutTop = view.findViewById(R.id.layout_top);
        mTxtTotalQuestions = view.findViewById(R.id.txt_total_question);
        mTxtTimeLeft = view.findViewById(R.id.txt_time_left);
        mImgLeft = view.findViewById(R.id.img_left);
        ImageView mImgRules = view.findViewById(R.id.img_rules);
        mImgRight = view.findViewById(R.id.img_right);
        mTxtQuestion = view.findViewById(R.id.txt_question);
        mBtnOptionA = view.findViewById(R.id.option_a);
        mBtnOptionB = view.findViewById(R.id.option_b);
        mBtnOptionC = view.findViewById(R.id.option_c);
        mBtnOptionD = view.findViewById(R.id.option_d);
        mBtnFinish = view.findViewById(R.id.btn_finish);


        // The index may go below zero here; showCurrentQuestion clamps it back to 0.
        mImgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                --mCurrentQuestion;
                showCurrentQuestion();
            }
        });

        mImgRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the shared container with the rules screen and adds it to the back
                // stack, so Back returns to this exam.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, RuleFragment.newInstance(getString(R.string.title_online_exam_rules), getString(R.string.online_exam), null, mOnlineExam, true));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mImgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index may pass the last question; showCurrentQuestion clamps it back to size
                // - 1.
                ++mCurrentQuestion;
                showCurrentQuestion();

            }
        });


        mBtnOptionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The letter is what gets sent to the server; the button text only appears in the
                // confirmation message.
                submitAnswer("a", mBtnOptionA.getText().toString());
            }
        });
        mBtnOptionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("b", mBtnOptionB.getText().toString());
            }
        });
        mBtnOptionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("c", mBtnOptionC.getText().toString());
            }
        });
        mBtnOptionD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("d", mBtnOptionD.getText().toString());
            }
        });

        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The exam ends only if the user accepts; "no" just closes the dialog.
                showConfirmDialog(mContext, getString(R.string.app_name), getString(R.string.message_online_exam_finish), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishOnlineExam();
                    }
                });
            }
        });


        // The fetch runs on every view creation, so a recreated view reloads the exam from the
        // server.
        getQuestionFromAPI();
        return view;
    }

    private void getQuestionFromAPI() {
        // Gets the exam and its questions for mExamId; the JSON payload sits as a string under
        // "result".
        String url = "https://api.exam-service.example/api/online-exam/" + mExamId;
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        // A non-cancelable progress dialog stays up until either listener dismisses it.
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            String result = response.getString("result");
                            // The raw result string is cached under the exam id before parsing, so
                            // it is stored even if parsing then fails.
                            PreferenceManager.sharedInstance().setOnlineExamQuestions(mExamId, result);
                            onServerResponse(result);

                        } catch (Exception e) {
                            // Any exception, from a missing "result" key or from Gson parsing in
                            // onServerResponse, shows the generic error.
                            Utils.showUnknownError(mContext);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // The dialog button leaves the screen through the activity's back
                        // handling, since the exam cannot run without its questions.
                        Utils.showNetworkError(mContext, error, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().onBackPressed();
                            }
                        });
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();

                // Every request sends the session's user token in the x-auth-token header.
                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };

        // Volley's DefaultRetryPolicy: a 60000 ms timeout, one retry, and a backoff multiplier of
        // 1, so the retry waits 60000 + 60000 × 1 = 120000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1, 1));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Any parse exception propagates to the caller's catch block, which shows the generic error.
     */
    private void onServerResponse(String result) throws Exception {
        mOnlineExam = new Gson().fromJson(result, OnlineExam.class);
        mQuestionList = mOnlineExam.getQuestions();
        // With an empty question list, the top layout, timer and question view are left as they
        // are.
        if (mQuestionList.size() > 0) {
            mLayoutTop.setVisibility(View.VISIBLE);
            getRemainingTimeFromAPI();
            updateTotalQuestionView();
            showCurrentQuestion();
        }


    }

    private void getRemainingTimeFromAPI() {
        // Uses the id from the parsed exam rather than the fragment argument.
        String url = "https://api.exam-service.example/api/online-exam/check-exam-time/" + mOnlineExam.getId();
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            String result = response.getString("result");
                            // "result" holds JSON as a string, so it is parsed a second time to
                            // reach "remaining_time".
                            final JSONObject obj = new JSONObject(result);

                            long time = obj.getLong("remaining_time");
                            // The value is used directly as CountDownTimer's duration, so it is
                            // treated as milliseconds left, not as a clock time.
                            startTimer(time);


                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // Unlike the question fetch, a failure here keeps the user on the screen
                        // without a running countdown.
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();

                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1, 1));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * endTime is a duration in milliseconds, counted down in one-second ticks.
     */
    private void startTimer(long endTime) {
        if (null != mCountDownTimer) {
            // Cancels any running countdown so two timers never update the label or both end the
            // exam.
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new CountDownTimer(endTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Minutes are the whole minutes; seconds are the total seconds minus those
                // minutes. For 125000 ms: 2 minutes, 125 − 120 = 5 seconds, shown as "2 : 5"
                // without zero padding.
                String time = String.format(Locale.getDefault(), "%d : %d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );


                mTxtTimeLeft.setText(time);     //set text
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onFinish() {

                mTxtTimeLeft.setText(getString(R.string.time_over));
                // Closes the last confirmation dialog from showConfirmDialog, so a pending answer
                // or finish prompt cannot act after time is up.
                if (null != dialog) {
                    dialog.dismiss();
                }

                // Pops two back stack entries, as a successful finishOnlineExam also does.
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();

            }
        }.start();


    }

    /**
     * A question counts as answered when its stored answer is non-empty; null and "" both count as
     * unanswered.
     */
    private void updateTotalQuestionView() {
        int answeredQuestion = 0;
        for (OnlineExamQuestion i : mQuestionList) {
            String answer = i.getAnswerByUser();
            if (!TextUtils.isEmpty(answer)) {
                ++answeredQuestion;
            }
        }

        String text = mContext.getString(R.string.total_questions) + " " + mQuestionList.size() + "\n" +
                mContext.getString(R.string.answered) + " " + answeredQuestion;
        mTxtTotalQuestions.setText(text);
    }

    /**
     * Central re-render, called after navigation, initial load and each saved answer; it also
     * refreshes the answered counter.
     */
    private void showCurrentQuestion() {

        updateTotalQuestionView();


        int size = mQuestionList.size();
        // Clamps the index to 0..size-1. For 5 questions, index 7 becomes 4 and -1 becomes 0.
        if (mCurrentQuestion < 0) {
            mCurrentQuestion = 0;
        }

        if (mCurrentQuestion >= size) {
            mCurrentQuestion = size - 1;
        }

        if (mCurrentQuestion < size) {
            OnlineExamQuestion question = mQuestionList.get(mCurrentQuestion);
            mTxtQuestion.setText(question.getQuestion());
            mBtnOptionA.setText(question.getOptions().getA());
            mBtnOptionB.setText(question.getOptions().getB());
            mBtnOptionC.setText(question.getOptions().getC());
            mBtnOptionD.setText(question.getOptions().getD());
            // Restores the saved choice, since the four buttons are reused for every question.
            setAnswer(question);
        }


        mImgLeft.setVisibility(mCurrentQuestion <= 0 ? View.INVISIBLE : View.VISIBLE);
        // The pre-decrement turns size into the last index, which the next line also uses. With 5
        // questions at index 4: 4 < 4 is false, so the right arrow hides and Finish shows; at
        // index 2 the arrow shows and Finish is gone.
        mImgRight.setVisibility(mCurrentQuestion < --size ? View.VISIBLE : View.INVISIBLE);
        mBtnFinish.setVisibility(mCurrentQuestion < size ? View.GONE : View.VISIBLE);
    }

    /**
     * Resets all four buttons first, so a choice shown for the previous question does not carry
     * over.
     */
    private void setAnswer(OnlineExamQuestion question) {

        mBtnOptionA.setPressed(false);
        mBtnOptionB.setPressed(false);
        mBtnOptionC.setPressed(false);
        mBtnOptionD.setPressed(false);

        mBtnOptionA.setClickable(true);
        mBtnOptionB.setClickable(true);
        mBtnOptionC.setClickable(true);
        mBtnOptionD.setClickable(true);


        String answer = question.getAnswerByUser();
        // Only "a" to "d" mark a button; any other stored value leaves all four unpressed and
        // clickable.
        if (null != answer && !TextUtils.isEmpty(answer)) {
            switch (answer) {
                case "a":
                    // The chosen option becomes non-clickable so it cannot be resubmitted, while
                    // the other three stay clickable to change the answer.
                    mBtnOptionA.setClickable(false);
                    mBtnOptionA.setPressed(true);
                    break;

                case "b":
                    mBtnOptionB.setClickable(false);
                    mBtnOptionB.setPressed(true);
                    break;

                case "c":
                    mBtnOptionC.setClickable(false);
                    mBtnOptionC.setPressed(true);
                    break;

                case "d":
                    mBtnOptionD.setClickable(false);
                    mBtnOptionD.setPressed(true);
                    break;
            }


        }

    }

    /**
     * Nothing is sent until the user confirms; declining leaves the stored answer unchanged.
     */
    private void submitAnswer(final String option, String answerStr) {
        String message = "Are you sure? '" + answerStr + "' is true answer?";
        showConfirmDialog(mContext, getString(R.string.app_name), message, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveOnlineExamQuestion(option);
            }
        });

    }

    /**
     * Both are kept in fields so the countdown's onFinish can dismiss the most recent dialog.
     */
    private AlertDialog.Builder alertDialog;
    private Dialog dialog;

    /**
     * Builds on the hosting activity; context is only used for the fallback title. The dialog
     * cannot be cancelled with Back, so the user must press a button.
     */
    public void showConfirmDialog(Context context, String title, String message, int positiveButtonText, int negativeButtonText, DialogInterface.OnClickListener onClickListener) {
        alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title != null ? title : context.getString(R.string.app_name));
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(positiveButtonText, onClickListener);
        // A resource id of 0 or less leaves out the negative button; otherwise it just dismisses
        // the dialog.
        if (negativeButtonText > 0) {
            alertDialog.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(@NonNull DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Posts the chosen letter for the current question. The modal progress dialog blocks
     * navigation while the request is pending, so mCurrentQuestion still points at the same
     * question when the response arrives.
     */
    private void saveOnlineExamQuestion(final String answer) {
        String url = "https://api.exam-service.example/api/online-exam-response";
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            // The question id is read at send time from the current index.
            jsonObject.put("question_id", mQuestionList.get(mCurrentQuestion).getId());
            jsonObject.put("answer", answer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();


                        //update current question
                        mQuestionList.get(mCurrentQuestion).setAnswerByUser(answer);
                        showCurrentQuestion();

                        // The whole exam, with its answers, is re-serialised and written over the
                        // cached copy stored at load time.
                        mOnlineExam.setQuestions(mQuestionList);
                        String examJson = new Gson().toJson(mOnlineExam);
                        //save in cache
                        PreferenceManager.sharedInstance().setOnlineExamQuestions(mExamId, examJson);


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
                HashMap<String, String> map = new HashMap<>();

                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1, 1));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    private void finishOnlineExam() {
        // Ends the exam on the server; the request body carries the fragment's exam id argument.
        String url = "https://api.exam-service.example/api/online-exam/end-exam";
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("exam_id", mExamId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();

                        //save in cache
                        PreferenceManager.sharedInstance().setEventFinished(mExamId, true);
                        getFragmentManager().popBackStack();
                        getFragmentManager().popBackStack();

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        // On failure the user stays on the exam and can confirm Finish again.
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();

                map.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return map;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1, 1));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    @Override
    public void onDestroy() {
        // Stops the countdown so onTick and onFinish cannot touch views or the fragment manager
        // after the fragment is destroyed.
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
        }
        super.onDestroy();
    }
}
