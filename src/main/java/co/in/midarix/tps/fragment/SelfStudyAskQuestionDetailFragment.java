/*
 * Shows one self-study question with its answers, and lets the user post or edit an answer and
 * like or dislike the question. The question's details sit in a non-selectable list header, and
 * the answers fill the adapter below it. callNewData resets both range bounds to 1, clears the
 * adapter and requests the question; each response adds its answers to the adapter and refills the
 * header through setAllDetails. The adapter asks for further ranges through onGetItemFromApi. A
 * successful like, dislike or answer post calls callNewData, so counts, icons and answers are all
 * reloaded together.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SelfStudyAskQuestionDetailsAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SelfStudyAskQuestionAnswerList;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing the adapter's listener lets the adapter request another range of answers through
 * onGetItemFromApi.
 */
public class SelfStudyAskQuestionDetailFragment extends BaseFragment implements SelfStudyAskQuestionDetailsAdapter.ApiInteractionListener {

    //views

    private ListView mListView;
    private TextView mTxtEmpty;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SelfStudyAskQuestionDetailsAdapter mAdapter;
    private EditText EditAnswer;
    private ImageView SendButton;
    /**
     * Holds the new-answer listener so that edit mode can put it back on the send button after one
     * edit is sent.
     */
    private View.OnClickListener mNewAnswerListener;
    private ImageView mImgPostedUser;
    private TextView mTxtPostedBy;
    private TextView mTxtQuestionTitle;
    private TextView mTxtQuestionDescription;
    private TextView mTxtLikesCount;
    private TextView mTxtPostedDate;
    private ImageView mImgLIke;
    private ImageView mImgDislike;
    private ProgressBar mImgProgressbar;
    private TextView mTxtDisLikeCounts;


    //variables

    private static final String ARG_TAB_POSITION = "ARG_TAB_POSITION";
    public static final String QUESTION_ID = "QUESTION_ID";
    /**
     * Read from the ARG_TAB_POSITION argument and passed to the adapter with each page of answers.
     */
    private int mItemPosition;
    /**
     * The most recently parsed response; setAllDetails reads all the header fields from it.
     */
    private SelfStudyAskQuestionAnswerList mItems;
    private User mCurrentUser;
    private String mQuestionId;
    private Context mContext;
    /**
     * Static, so this value is shared by every instance of this fragment. It is set from the
     * server's like and dislike flags in setAllDetails, and it is false when neither flag is
     * set.
     */
    public static boolean mIsLiked;

    /**
     * Width of one requested range: onGetItemFromApi asks for listPosition through listPosition +
     * 100.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * mStart and mEnd become the last two URL segments of getAnswerList; callNewData sets both
     * back to 1.
     */
    private int mStart = 1;
    private int mEnd = 1;
    public SelfStudyAskQuestionDetailFragment() {
        // Required empty public constructor
    }


    public static SelfStudyAskQuestionDetailFragment newInstance(int position, String questionId) {
        SelfStudyAskQuestionDetailFragment fragment = new SelfStudyAskQuestionDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_POSITION, position);
        args.putString(QUESTION_ID, questionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the keyboard show and hide helpers used by the send button and by updateAnswer.
        mContext = getContext();
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        if (getArguments() != null) {
            mItemPosition = getArguments().getInt(ARG_TAB_POSITION);
            mQuestionId = getArguments().getString(QUESTION_ID);
        }

        // The adapter is created after the arguments are read, so it receives the real question id
        // along with this fragment as its listener.
        mAdapter = new SelfStudyAskQuestionDetailsAdapter(getActivity(),this,mQuestionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_ask_question, container, false);
        setTitle("Question");


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        callNewData();
                    }

                }
        );
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        EditAnswer=(EditText)view.findViewById(R.id.messageEditText);
        SendButton=(ImageView)view.findViewById(R.id.sendMessageButton);


        mListView.setAdapter(mAdapter);

        //adding header view
        ViewGroup headerView = (ViewGroup)inflater.inflate(R.layout.view_self_study_ask_question_details_header,mListView,false);
        // These views are looked up in the header rather than the fragment layout; setAllDetails
        // writes into them on every response.
        mImgLIke=(ImageView) headerView.findViewById(R.id.like_icon);
        mImgDislike=(ImageView) headerView.findViewById(R.id.dislike_icon);
        mImgProgressbar=(ProgressBar) headerView.findViewById(R.id.progress_bar);
        mTxtLikesCount=(TextView) headerView.findViewById(R.id.like_count);
        mTxtDisLikeCounts=(TextView) headerView.findViewById(R.id.dislike_count);

        mImgPostedUser=(ImageView) headerView.findViewById(R.id.img_profile);
        mTxtPostedBy=(TextView) headerView.findViewById(R.id.txt_posted_by);
        mTxtQuestionTitle=(TextView) headerView.findViewById(R.id.main_title);
        mTxtQuestionDescription=(TextView) headerView.findViewById(R.id.sub_title);
        mTxtPostedDate=(TextView) headerView.findViewById(R.id.txt_posted_at);

        //adding headerView to mListView
        mListView.addHeaderView(headerView,null,false);

        // The header is attached before the first request, so setAllDetails always has its views.
        // The load runs on every view creation.
        callNewData();
        SendButton.setOnClickListener(mNewAnswerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty input is ignored; whitespace-only text is still sent.
                if(!EditAnswer.getText().toString().equals(""))
                {
                    Utils.hideKeyboard(mContext);
                    // A null answer id makes SubmitAnswerToServer leave out answer_id, so this
                    // posts a new answer.
                    SubmitAnswerToServer(null);
                }
            }
        });

        // Dislike acts only while mIsLiked is true. For example, after a response with the like
        // flag set, a dislike tap is sent; after a dislike, or with neither flag set, it does
        // nothing.
        mImgDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIsLiked)
                {
                    // The icon stays disabled until setlike's request returns, which blocks
                    // repeated taps.
                    mImgDislike.setEnabled(false);
                    setlike(mQuestionId, "dislike");
                }
            }
        });

        // Like acts only while mIsLiked is false, which covers both no vote and a current dislike.
        mImgLIke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!mIsLiked)
                {
                    mImgLIke.setEnabled(false);
                    setlike(mQuestionId, "like");
                }
            }
        });
        return view;
    }

    /**
     * Posts the question id and a vote type. On any reply, including a non-200 status and an
     * error, the icon that was tapped is enabled again; only statusCode 200 reloads the screen,
     * which refreshes the counts, icons and mIsLiked.
     */
    private void setlike(String question_id,String type) {
        JSONObject data = new JSONObject();
        try {
            data.put("question_id", question_id);
            data.put("type",type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.school-app.example/api/self-study-ask-a-question/question-like-dislike";
        // Any type other than "like" maps to the dislike icon; this chooses which icon the
        // callbacks enable again.
        final ImageView likeIcon = "like".equals(type) ? mImgLIke : mImgDislike;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                JsonObjectRequest.Method.POST,
                url,
                data,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        likeIcon.setEnabled(true);
                        try {
                            if (response.getInt("statusCode") == 200) {
                                callNewData();
                            }
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        likeIcon.setEnabled(true);
                        Utils.showUnknownError(getActivity());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /*
    reset and get all answers data again
     */
    public void callNewData() {
        mStart = 1;
        mEnd = 1;
        // Clearing before the fetch keeps the reloaded first page from being added after the old
        // answers.
        mAdapter.clearData(); // removing all item of previous list
        getAnswerList();
    }

    /**
     * Uses the current mStart and mEnd. The progress dialog cannot be cancelled and blocks the
     * screen until one of the callbacks dismisses it.
     */
    public void getAnswerList() {


        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        //get the question and its answers from server
        String url = "https://api.school-app.example/api/self-study-ask-a-question/question/" + mQuestionId + "/" + mStart + "/" + mEnd;

        // The URL is the question id, then start, then end; for example, after
        // onGetItemFromApi(101, …) it ends in 101/201.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                JsonObjectRequest.Method.GET,
                url,
                null,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Refreshing stops and the dialog closes in both paths, so neither stays
                        // up after a reply.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        Utils.showUnknownError(getActivity());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().

            addToRequestQueue(jsonObjectRequest);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {

        // Unlike the lesson list, "result" here holds a single object that contains the question,
        // its answers and a total.
        String result = response.getString("result");


         Type listType = new TypeToken<SelfStudyAskQuestionAnswerList>() {
        }.getType();

        mItems = new Gson().fromJson(result, listType);

        // The server's total goes to the adapter together with this range's answers.
        int totalItem = mItems.getTotal();

        List<SelfStudyAskQuestionAnswerList.Answers> mList = mItems.getQuestions().getAnswers();
        // After callNewData has cleared the adapter, this range is the first content it holds.
        mAdapter.addData(mList, mItemPosition,totalItem);
        mListView.setEmptyView(mTxtEmpty);
        // The header is refilled on every response, including range loads requested by the
        // adapter.
        setAllDetails();
    }

    private void setAllDetails() {

        mTxtQuestionTitle.setText(mItems.getQuestions().getQuestion_title());
        mTxtQuestionDescription.setText(mItems.getQuestions().getQuestion_desc());

        String likes = Integer.toString(mItems.getQuestions().getLikes().getCount());
        mTxtLikesCount.setText(likes);

        String dislike = Integer.toString(mItems.getQuestions().getDislikes().getCount());
        mTxtDisLikeCounts.setText(dislike);

        // The name parts are joined with single spaces, and a missing middle name is left out.
        String mUSerName = "By: " + Utils.getFullName(mItems.getQuestions().getUser_id().getFirst_name(), mItems.getQuestions().getUser_id().getMiddle_name(), mItems.getQuestions().getUser_id().getLast_name());

        mTxtPostedBy.setText(mUSerName);

        String mDateString = "";

        // The helper turns the ISO 8601 timestamp into the display form split below; when it
        // returns empty, the date text is left empty.
        mDateString = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mItems.getQuestions().getCreated_at());

        // Requires at least three whitespace-separated parts: the first two stay on one line and
        // the third moves to a new line, so parts "A B C" show as "A B" then "C".
        if(!TextUtils.isEmpty(mDateString)) {
            String dt[] = mDateString.split("\\s+");
             mDateString = dt[0] + " " + dt[1] + "\n" + dt[2];
        }

        mTxtPostedDate.setText(mDateString);

        String mUserImage = mItems.getQuestions().getUser_id().getProfile_image();

        // A load starts only for a non-empty URL, with the profile placeholder shown while loading
        // and on failure; otherwise no load is started.
        if (mUserImage != null && !TextUtils.isEmpty(mUserImage)) {
            Glide.with(AppController.sharedInstance())
                    .load(mUserImage)
                    .placeholder(R.drawable.ph_profile)
                    .error(R.drawable.ph_profile)
                    .dontAnimate()
                    .into(mImgPostedUser);

        }

        // The progress bar is hidden whether or not there is an image URL to load.
        mImgProgressbar.setVisibility(View.GONE);

        // The session user is read again on each refresh, not taken from onCreate.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        String loginUserId;

        if (mCurrentUser instanceof Student) {
            loginUserId = ((Student) mCurrentUser).getId();
        }else{
            loginUserId = "";
        }

        // Students cannot rate their own question, so both icons are disabled; the blocks below
        // leave the enabled state as set here.
        if(loginUserId.equals(mItems.getQuestions().getUser_id().get_id()))
        {
            mImgDislike.setEnabled(false);
            mImgLIke.setEnabled(false);

        }else {
            mImgDislike.setEnabled(true);
            mImgLIke.setEnabled(true);

        }

        //set like unlike them
        if(mItems.getQuestions().getLikes().isMy_likes()){
            mImgLIke.setImageResource(R.drawable.like_active);
            mIsLiked = true;
        }else {
            mImgLIke.setImageResource(R.drawable.like2);
            mIsLiked = false;
        }

        // Because this check comes second, a set dislike flag forces mIsLiked to false even if the
        // like flag is also set; an unset dislike flag leaves mIsLiked as the like check set it.
        if(mItems.getQuestions().getDislikes().isMy_dislikes()){
            mImgDislike.setImageResource(R.drawable.dislike_active);
            mIsLiked = false;
        }else {
            mImgDislike.setImageResource(R.drawable.dislike2);
        }

    }

    /**
     * Replaces the send button's listener. The next send carries this answer id, as an edit;
     * after it, the send button posts new answers again.
     */
    public void updateAnswer(String answertext,final String answer_id)
    {
        // Prefills the input with the existing text and opens the keyboard on it so the user can
        // edit it.
        EditAnswer.setText(answertext);
        EditAnswer.requestFocus();
        Utils.showKeyboard(mContext, EditAnswer);
        SendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EditAnswer.getText().toString().equals(""))
                {
                    Utils.hideKeyboard(mContext);
                    String answerId = answer_id;
                    SubmitAnswerToServer(answerId);
                    // The new-answer listener is restored once the edit is queued, whether or not
                    // the server accepts it; an empty input leaves edit mode in place.
                    SendButton.setOnClickListener(mNewAnswerListener);
                }
            }
        });

    }

    /**
     * Sends the question id and the input text. answer_id is added only when it is non-empty;
     * TextUtils.isEmpty treats null as empty, so null or "" posts a new answer.
     */
    public void SubmitAnswerToServer(String answer_id) {

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject data = new JSONObject();
        try {
            data.put("ques_id", mQuestionId);
            data.put("answer", EditAnswer.getText().toString());
            if(!TextUtils.isEmpty(answer_id))
            {
                data.put("answer_id",answer_id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "https://api.school-app.example/api/self-study-ask-a-question/answer";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                JsonObjectRequest.Method.POST,
                url,
                data,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            onGetDataAPIServerResponseForAnswer(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();

                        Utils.showUnknownError(getActivity());
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        // Zero retries means Volley does not resend this post on a timeout, so one send cannot
        // create the answer twice through a retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    private void onGetDataAPIServerResponseForAnswer(JSONObject response) throws Exception {
        // A missing statusCode throws, and the caller shows the generic error; any value other
        // than 200 leaves the input text and the list unchanged without a message.
        int statusCode = response.getInt("statusCode");
        if(statusCode == 200)
        {
            // The input is cleared to an empty string.
            EditAnswer.setText("");
            callNewData();
        }
    }

    @Override
    public void onGetItemFromApi(int listPosition, boolean isUpperAllowed) {
        // Replaces the current range rather than widening it. For example, listPosition 1 gives
        // mStart 1 and mEnd 101. The next callNewData resets both to 1.
        mStart = listPosition;
        mEnd = listPosition +PAGE_SIZE;
        getAnswerList();
    }

}
