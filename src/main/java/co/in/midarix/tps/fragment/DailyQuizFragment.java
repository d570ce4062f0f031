/*
 * Runs one daily quiz question on screen: it fetches the question, shows the text and four
 * options, lets the user use a 50-50 or audience-poll lifeline once each, and posts the chosen
 * answer. Every server call follows the same steps: show a blocking progress dialog, send an
 * authenticated Volley request, then on success update mDailyQuizQuestion and the views, or on
 * error show a network error. mDailyQuizQuestion is the shared state that every handler reads, and
 * it outlives the view, so a rebuilt view can be redrawn without a new fetch. The 50-50 result is
 * also stored in PreferenceManager, so the hidden options stay hidden across screens until an
 * answer is saved.
 */
package co.in.midarix.tps.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuizQuestion;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted in the activity's fragment_container, which it replaces to open the rules screen
 * or the archived quiz list.
 */
public class DailyQuizFragment extends BaseFragment {

    /**
     * Set once in onCreate to the hosting activity and used for dialogs, colours and progress
     * spinners in every later callback.
     */
    private Context mContext;
    /**
     * Holds the question and its options, and is hidden when no quiz is available.
     */
    private LinearLayout mLayoutTop;
    /**
     * Left image is the 50-50 lifeline and the right image is the audience-poll lifeline; each is
     * disabled and given its greyed drawable once it is used or the question is answered.
     */
    private ImageView mImgLeft;
    private ImageView mImgRight;
    private TextView mTxtQuestion;
    private Button mBtnOptionA;
    private Button mBtnOptionB;
    private Button mBtnOptionC;
    private Button mBtnOptionD;
    /**
     * Uses the android.R.id.empty view and is shown in place of mLayoutTop when there is no
     * question or it has an empty id.
     */
    private TextView mTxtNoQuiz;

    /**
     * Null until the first fetch succeeds; lifeline and answer handlers change its flags and
     * answer locally, so the screen can be redrawn from it without asking the server again.
     */
    private DailyQuizQuestion mDailyQuizQuestion;

    /**
     * The title travels in the arguments bundle under "title", presumably read back by getTitle()
     * in the base class.
     */
    public static DailyQuizFragment newInstance(String title) {
        DailyQuizFragment fragment = new DailyQuizFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Needed so onCreateOptionsMenu is called and the archive action appears in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View view = layoutInflater.inflate(R.layout.fragment_daily_quiz, container, false);

        mLayoutTop = view.findViewById(R.id.layout_top);
        mImgLeft = view.findViewById(R.id.img_left);
        // Rules button; it is only needed for its click listener, so it stays a local.
        ImageView mImgCenter = view.findViewById(R.id.img_rules);
        mImgRight = view.findViewById(R.id.img_right);
        mTxtQuestion = view.findViewById(R.id.txt_question);
        mBtnOptionA = view.findViewById(R.id.option_a);
        mBtnOptionB = view.findViewById(R.id.option_b);
        mBtnOptionC = view.findViewById(R.id.option_c);
        mBtnOptionD = view.findViewById(R.id.option_d);
        mTxtNoQuiz = view.findViewById(android.R.id.empty);

        // Each lifeline asks for confirmation first, because it can only be used once per
        // question.
        mImgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialog(mContext, getString(R.string.app_name),
                        "Do you want to use 50-50 life line for this question?", R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getFifty50Data();
                            }
                        });
            }
        });

        mImgCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // Passes the current question, which may still be null if the fetch has not
                // finished, to the rules screen; the back stack entry lets Back return here.
                transaction.replace(R.id.fragment_container, RuleFragment.newInstance(getString(R.string.title_daily_quiz_rules),
                        getString(R.string.daily_quiz), mDailyQuizQuestion, null,true));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        mImgRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialog(mContext, getString(R.string.app_name),
                        "Do you want to use audience poll life line for this question?", R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getAudiencePollData();
                            }
                        });
            }
        });

        // Each option button sends its letter, and submitAnswer confirms it before anything is
        // posted.
        mBtnOptionA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("a");
            }
        });

        mBtnOptionB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("b");
            }
        });

        mBtnOptionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("c");
            }
        });

        mBtnOptionD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer("d");
            }
        });

        // The question is fetched only the first time; when this fragment comes back from the back
        // stack its view is rebuilt but the field keeps its value, so the else branch just redraws
        // it.
        if (mDailyQuizQuestion == null) {
            if (Utils.isNetworkAvailable(getActivity())) {
                getQuestionFromAPI();
            } else {
                Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name),
                        getActivity().getResources().getString(R.string.error_api_no_internet_connection));
            }
        } else {
            // Rendering can throw, for example when the options object is missing, and any failure
            // shows a generic error instead of crashing.
            try {
                onGetDailyQuizServerResponse();
            } catch (Exception e) {
                Utils.showUnknownError(mContext);
            }
        }

        // Opening the screen clears the "daily-quiz" badge counter on every view creation, whether
        // or not a question loads.
        resetBadgeCount();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu_online_exam items, among them the archive action handled below.
        inflater.inflate(R.menu.menu_online_exam, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            // Opens the archive list; the second argument true is passed on to
            // DailyQuizListFragment unchanged.
            case R.id.action_archived:
                DailyQuizListFragment fragment = DailyQuizListFragment.newInstance(getString(R.string.archive_quiz_list), true);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches today's question with a GET, parses the "result" string into a DailyQuizQuestion and
     * renders it. The retry policy gives a 60 000 ms first timeout, one retry and a backoff
     * multiplier of 1, so the retry waits 60 000 + 60 000 × 1 = 120 000 ms.
     */
    private void getQuestionFromAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot act on the screen while the request is in flight;
        // both listeners dismiss it.
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.quiz-server.example/api/daily-quiz/question";
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            String result = response.getString("result");
                            // "result" holds the question as a JSON string that Gson parses
                            // separately, not as a nested object.
                            mDailyQuizQuestion = new Gson().fromJson(result, DailyQuizQuestion.class);
                            onGetDailyQuizServerResponse();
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
                Map<String, String> header = new HashMap<>();
                // The session token is read when Volley builds the request, not when this method
                // runs, so a token changed in between is still picked up.
                header.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return header;
            }
        };

        // Set the retry policy for this request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));

        VolleyHelper.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Renders mDailyQuizQuestion into the views. An answered question is shown locked, with its
     * answer highlighted. An unanswered one restores any stored 50-50 choice and sets each
     * lifeline's enabled state and image from the question's used flags.
     */
    private void onGetDailyQuizServerResponse() throws Exception {
        // A null question and one with an empty id are treated the same: the server returned no
        // quiz for today.
        if (mDailyQuizQuestion == null || TextUtils.isEmpty(mDailyQuizQuestion.getId())) {
            mTxtNoQuiz.setVisibility(View.VISIBLE);
            mLayoutTop.setVisibility(View.GONE);
        } else {
            mTxtNoQuiz.setVisibility(View.GONE);
            mLayoutTop.setVisibility(View.VISIBLE);

            mTxtQuestion.setText(mDailyQuizQuestion.getQuestion());
            mBtnOptionA.setText(mDailyQuizQuestion.getOptions().getA());
            mBtnOptionB.setText(mDailyQuizQuestion.getOptions().getB());
            mBtnOptionC.setText(mDailyQuizQuestion.getOptions().getC());
            mBtnOptionD.setText(mDailyQuizQuestion.getOptions().getD());

            String answer = mDailyQuizQuestion.getMyAnswer();
            // A non-empty answer means the question is already done, so setAnswer disables
            // everything and lifeline state is not looked at.
            if (!TextUtils.isEmpty(answer)) {
                setAnswer(answer);
            } else {
                //show 50-50 answers if question is not answered
                String fiftyFiftyAnswer = PreferenceManager.sharedInstance().getDailyQuiz5050Options();
                // Stored as "x,y", for example "b,d", which hides options a and c again after the
                // view is rebuilt; the value is cleared when an answer is saved.
                if (!TextUtils.isEmpty(fiftyFiftyAnswer) && mDailyQuizQuestion.isUsedFifty50()) {
                    String[] array = fiftyFiftyAnswer.split(",");
                    showFiftyFiftyAnswer(array[0], array[1]);
                }

                // These flags come from the server, or are set locally after a lifeline request
                // succeeds, so each lifeline works only once per question.
                if (mDailyQuizQuestion.isUsedFifty50()) {
                    mImgLeft.setEnabled(false);
                    mImgLeft.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_50_50_disabled, null));
                } else {
                    mImgLeft.setEnabled(true);
                    mImgLeft.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_50_50, null));
                }

                if (mDailyQuizQuestion.isUsedAudiencePoll()) {
                    mImgRight.setEnabled(false);
                    mImgRight.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_audience_disabled, null));
                } else {
                    mImgRight.setEnabled(true);
                    mImgRight.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_audience_poll, null));
                }
            }
        }
    }

    /**
     * Locks the question after it is answered: both lifelines and all four options are disabled,
     * then the chosen option is drawn in the primary widget colours.
     */
    private void setAnswer(String strAnswer) {
        mImgLeft.setEnabled(false);
        mImgLeft.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_50_50_disabled, null));
        mImgRight.setEnabled(false);
        mImgRight.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_audience_disabled, null));

        mBtnOptionA.setEnabled(false);
        mBtnOptionB.setEnabled(false);
        mBtnOptionC.setEnabled(false);
        mBtnOptionD.setEnabled(false);

        // The letter is mapped to an index first; a value other than a to d leaves the index at
        // -1, so no button is highlighted but everything stays disabled.
        if (!TextUtils.isEmpty(strAnswer)) {
            int answerIndex = -1;
            switch (strAnswer) {
                case "a":
                    answerIndex = 0;
                    break;
                case "b":
                    answerIndex = 1;
                    break;
                case "c":
                    answerIndex = 2;
                    break;
                case "d":
                    answerIndex = 3;
                    break;
            }

            switch (answerIndex) {
                case 0:
                    mBtnOptionA.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
                    mBtnOptionA.setTextColor(ContextCompat.getColor(mContext, R.color.widgetTextColorPrimary));
                    break;

                case 1:
                    mBtnOptionB.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
                    mBtnOptionB.setTextColor(ContextCompat.getColor(mContext, R.color.widgetTextColorPrimary));
                    break;

                case 2:
                    mBtnOptionC.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
                    mBtnOptionC.setTextColor(ContextCompat.getColor(mContext, R.color.widgetTextColorPrimary));
                    break;

                case 3:
                    mBtnOptionD.setBackgroundColor(ContextCompat.getColor(mContext, R.color.widgetBGColorPrimary));
                    mBtnOptionD.setTextColor(ContextCompat.getColor(mContext, R.color.widgetTextColorPrimary));
                    break;
            }
        }
    }

    /**
     * Asks for confirmation using the raw letter, for example "Are you sure? 'c' is true answer?",
     * and posts it only if the user presses yes.
     */
    private void submitAnswer(final String option) {
        String message = "Are you sure? '" + option + "' is true answer?";

        Utils.showConfirmDialog(mContext, getString(R.string.app_name), message, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveDailyQuizOnServer(option);
            }
        });
    }

    /**
     * Posts the question id and chosen letter. Only after the server accepts it does the screen
     * lock; on error the question stays open and the user can answer again.
     */
    private void saveDailyQuizOnServer(final String option) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.quiz-server.example/api/daily-quiz-response";
        JSONObject jsonObject = new JSONObject();
        try {
            // mDailyQuizQuestion must be non-null here, which holds because the option buttons
            // only show text once a question has loaded.
            jsonObject.put("question_id", mDailyQuizQuestion.getId());
            jsonObject.put("answer", option);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();

                        // The stored 50-50 pair belongs to the question just answered, so it is
                        // cleared to keep it from hiding options of the next question.
                        PreferenceManager.sharedInstance().setDailyQuiz5050Options(null);
                        mDailyQuizQuestion.setMyAnswer(option);
                        setAnswer(option);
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
                Map<String, String> header = new HashMap<>();
                header.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return header;
            }
        };

        // Set the retry policy for this request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0F));

        VolleyHelper.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Asks the server which two options to keep for this question, then hides the other two and
     * disables the 50-50 image.
     */
    private void getFifty50Data() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.quiz-server.example/api/daily-quiz/getfifty-50/" + mDailyQuizQuestion.getId();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The used flag is set as soon as any success response arrives, before
                        // "result" is parsed, so a failed parse still counts the lifeline as spent
                        // for this question's redraws.
                        mDailyQuizQuestion.setUsedFifty50(true);// allow to use 50-50 options only once

                        pDialog.dismiss();
                        try {
                            String result = response.getString("result");
                            onFifty50DataServerResponse(result);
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
                Map<String, String> header = new HashMap<>();
                header.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return header;
            }
        };

        // Set the retry policy for this request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));

        VolleyHelper.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * "result" is a JSON array string whose first two entries are option letters, for example
     * ["a","c"]; only those two buttons keep their text and stay clickable.
     */
    private void onFifty50DataServerResponse(String result) throws Exception {
        JSONArray array = new JSONArray(result);
        // the two options that stay visible
        String option1 = array.getString(0);
        String option2 = array.getString(1);
        // Persisted as comma-joined letters, the form onGetDailyQuizServerResponse splits to
        // restore the hidden options.
        PreferenceManager.sharedInstance().setDailyQuiz5050Options(option1 + "," + option2);

        showFiftyFiftyAnswer(option1, option2);

        mImgLeft.setEnabled(false);
        mImgLeft.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_50_50_disabled, null));
    }

    /**
     * Fetches per-option vote counts for this question and shows them as percentages in a
     * bar-chart dialog.
     */
    private void getAudiencePollData() {
        String url = "https://api.quiz-server.example/api/audience-poll/" + mDailyQuizQuestion.getId();
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // As with 50-50, the lifeline is counted as used once any success response
                        // arrives, even if the payload then fails to parse.
                        mDailyQuizQuestion.setUsedAudiencePoll(true);// allow to use audience poll only once

                        pDialog.dismiss();
                        try {
                            String result = response.getString("result");
                            onAudiencePollServerResponse(result);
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
                Map<String, String> header = new HashMap<>();
                header.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return header;
            }
        };

        // Set the retry policy for this request.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));

        VolleyHelper.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Parses "result" as a list of {_id, total} entries, adds the totals, and turns each of a to d
     * into a whole-number share of that sum.
     */
    private void onAudiencePollServerResponse(String result) throws Exception {
        Type typeOfObjectsList = new TypeToken<List<AudiencePoll>>() {
        }.getType();
        List<AudiencePoll> audiencePollList = new Gson().fromJson(result, typeOfObjectsList);

        int totalSize = 0;
        int viewA = 0;
        int viewB = 0;
        int viewC = 0;
        int viewD = 0;
        // Every entry's total is added to the sum, but only ids a to d, in any letter case, fill a
        // bar, so votes under any other id lower the shown percentages. A repeated id keeps only
        // its last count for the bar while every copy counts in the sum.
        for (int i = 0; i < audiencePollList.size(); i++) {
            AudiencePoll poll = audiencePollList.get(i);
            totalSize += poll.getTotal();

            String id = poll.getId();
            if (id.equalsIgnoreCase("a")) {
                viewA = poll.getTotal();
            } else if (id.equalsIgnoreCase("b")) {
                viewB = poll.getTotal();
            } else if (id.equalsIgnoreCase("c")) {
                viewC = poll.getTotal();
            } else if (id.equalsIgnoreCase("d")) {
                viewD = poll.getTotal();
            }
        }

        // Shares are truncated, so they may add up to less than 100: with votes 1, 1, 1, 0 the
        // total is 3 and each of a, b and c shows 33%.
        int percentA = getPercentage(totalSize, viewA);
        int percentB = getPercentage(totalSize, viewB);
        int percentC = getPercentage(totalSize, viewC);
        int percentD = getPercentage(totalSize, viewD);
        showAudiencePoll(percentA, percentB, percentC, percentD);
    }

    /**
     * Returns view as a whole-number percentage of totalSize, rounded down.
     */
    private int getPercentage(int totalSize, int view) {
        if (view == 0) {
            return 0;
        }
        // Reached only when view is non-zero, and view is one of the counts summed into totalSize,
        // so with non-negative counts totalSize is at least view and not zero. Example: 7 of 20
        // gives 700 / 20 = 35.
        return view * 100 / totalSize;
    }

    /**
     * Fills the four bars of layout_audience_poll_graph, each labelled with its percentage and
     * given a height from Utils.dpToPx of that same value.
     */
    private void showAudiencePoll(int percentA, int percentB, int percentC, int percentD) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Audience Poll");
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_audience_poll_graph, null);
        TextView txtPoll0 = dialogView.findViewById(R.id.txt_view0);
        txtPoll0.setText(String.valueOf(percentA) + "%");
        View view0 = dialogView.findViewById(R.id.view0);
        // Bars are scaled to the percentage itself, so a 100% option gets the tallest bar and 0%
        // collapses to zero height.
        setHeight(view0, Utils.dpToPx(percentA));

        TextView txtPoll1 = dialogView.findViewById(R.id.txt_view1);
        txtPoll1.setText(String.valueOf(percentB) + "%");
        View view1 = dialogView.findViewById(R.id.view1);
        setHeight(view1, Utils.dpToPx(percentB));

        TextView txtPoll2 = dialogView.findViewById(R.id.txt_view2);
        txtPoll2.setText(String.valueOf(percentC) + "%");
        View view2 = dialogView.findViewById(R.id.view2);
        setHeight(view2, Utils.dpToPx(percentC));

        TextView txtPoll3 = dialogView.findViewById(R.id.txt_view3);
        txtPoll3.setText(String.valueOf(percentD) + "%");
        View view3 = dialogView.findViewById(R.id.view3);
        setHeight(view3, Utils.dpToPx(percentD));

        builder.setView(dialogView);
        // The audience-poll image is disabled as soon as the poll is shown, however the dialog
        // is closed; the used flag was already set when the response arrived.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mImgRight.setEnabled(false);
        mImgRight.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.img_audience_disabled, null));
        builder.show();
    }

    /**
     * Clears the stored badge counter for the "daily-quiz" key.
     */
    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("daily-quiz");
    }

    /**
     * Changes only the height and keeps the view's other layout values.
     */
    private void setHeight(View view, int height) {
        // The cast requires the bar views to sit directly inside a LinearLayout in
        // layout_audience_poll_graph; any other parent throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Blanks and unclicks every option that is not one of the two kept letters, compared ignoring
     * case. Buttons are never restored here, so a new question needs a fresh render.
     */
    private void showFiftyFiftyAnswer(String option1, String option2) {
        // An option is kept if either kept letter matches it; for the pair "b","d" the a and c
        // buttons lose their text and stop taking clicks.
        if (!(option1.equalsIgnoreCase("a") || option2.equalsIgnoreCase("a"))) {
            mBtnOptionA.setText(null);
            mBtnOptionA.setClickable(false);
        }

        if (!(option1.equalsIgnoreCase("b") || option2.equalsIgnoreCase("b"))) {
            mBtnOptionB.setText(null);
            mBtnOptionB.setClickable(false);
        }

        if (!(option1.equalsIgnoreCase("c") || option2.equalsIgnoreCase("c"))) {
            mBtnOptionC.setText(null);
            mBtnOptionC.setClickable(false);
        }

        if (!(option1.equalsIgnoreCase("d") || option2.equalsIgnoreCase("d"))) {
            mBtnOptionD.setText(null);
            mBtnOptionD.setClickable(false);
        }
    }

    /**
     * Refreshes the toolbar subtitle from the user role on the base class's request.
     */
    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }

    /**
     * Gson target for one audience-poll entry; fields are filled by reflection from the JSON keys
     * "total" and "_id".
     */
    private class AudiencePoll {

        /**
         * A missing "total" leaves 0, so that option adds nothing to the sum and shows 0%.
         */
        int total;
        String _id;

        public String getId() {
            return _id;
        }

        public int getTotal() {
            return total;
        }
    }
}
