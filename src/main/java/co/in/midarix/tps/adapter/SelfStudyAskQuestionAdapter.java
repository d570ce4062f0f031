/*
 * Pages ask-a-question entries into a ListView. Each row shows the question, the asker's name and
 * picture, the posted date, and the like, dislike and answer counts. addData appends each page,
 * and binding the last loaded row asks the listener for more while fewer than the server total are
 * loaded. Rows posted by the current user show edit and delete icons. Edit opens
 * SelfStudyShareKnowledgeDialogFragment filled with the question, with the owning fragment as its
 * callback. Delete sends an authenticated Volley DELETE, and a statusCode of 200 makes the
 * fragment reload through callNewData. The context must be a FragmentActivity for the dialog to
 * open.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.SelfStudyAskQuestionFragment;
import co.in.midarix.tps.fragment.SelfStudyShareKnowledgeDialogFragment;
import co.in.midarix.tps.model.SelfStudyAskQuestionList;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelfStudyAskQuestionAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Starts empty and only grows through addData until clearData empties it.
     */
    private List<SelfStudyAskQuestionList.Question> mItemsList = new ArrayList<>();
    /**
     * The same fragment object passed to the constructor serves as the paging listener and as the
     * target of dialog and delete results.
     */
    private SelfStudyAskQuestionFragment mSelfStudyAskQuestionFragment;
    private ApiInteractionListener mListener;
    private String mUserId;
    private String mSubjectId;
    private String mClassId;
    private int mTabPosition;
    /**
     * Total number of questions as given by the latest addData; paging stops once the list holds
     * this many.
     */
    private int mTotalItems;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;

    public SelfStudyAskQuestionAdapter(Context context, String userId,String classId, String subId, SelfStudyAskQuestionFragment fragment) {
        this.mContext = context;
        this.mUserId = userId;
        this.mClassId = classId;
        this.mSubjectId = subId;
        this.mListener = fragment;
        this.mSelfStudyAskQuestionFragment= fragment;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Appends the page rather than replacing the list; total and tab index are overwritten by each
     * call.
     */
    public void addData(List<SelfStudyAskQuestionList.Question> list, int position, int total) {
        this.mTotalItems = total;
        mItemsList.addAll(list);
        this.mTabPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(mItemsList != null && mItemsList.size() > 0){
            return mItemsList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {

        if(mItemsList != null && i < mItemsList.size()){
            return mItemsList.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < mItemsList.size()) {
            return TYPE_ITEM;
        } else {
            return TYPE_EMPTY;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        int viewType = getItemViewType(position);

        if (convertView == null) {
            viewHolder = new ViewHolder();

            if (viewType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.self_study_question_list_item, parent, false);
                viewHolder.txtQuestion = (TextView) convertView.findViewById(R.id.text_question);
                viewHolder.txtAskedName = (TextView) convertView.findViewById(R.id.txt_ques_owner);
                viewHolder.ImgEditQuestion = (ImageView) convertView.findViewById(R.id.img_edit_icon);
                viewHolder.ImgStudent = (ImageView) convertView.findViewById(R.id.img_profile);
                viewHolder.ImgDelQuestion = (ImageView) convertView.findViewById(R.id.img_del_icon);
                viewHolder.ImgDislike = (ImageView) convertView.findViewById(R.id.dislike_icon);
                viewHolder.imgProgressbar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                viewHolder.ImgLike = (ImageView) convertView.findViewById(R.id.like_icon);
                viewHolder.txtAnswerCount = (TextView) convertView.findViewById(R.id.txt_answer_count);
                viewHolder.txtDislikeCount = (TextView) convertView.findViewById(R.id.txt_dislike_count);
                viewHolder.txtLikesCount = (TextView) convertView.findViewById(R.id.txt_like_count);
                viewHolder.txtPostedAt = (TextView) convertView.findViewById(R.id.txt_asked_date);



            }
            convertView.setTag(viewHolder);
            }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final SelfStudyAskQuestionList.Question questionsList = mItemsList.get(position);

        // The profile image is read from the nested user object of the question.
        String studentImage = mItemsList.get(position).getUser_id().getProfile_image();
        viewHolder.txtQuestion.setText(questionsList.getQuestion_title());
        viewHolder.txtDislikeCount.setText(Integer.toString(questionsList.getDislikes().getCount()));
        viewHolder.txtAnswerCount.setText(Integer.toString(questionsList.getAnswer_count())+" "+mContext.getString(R.string.answer_count));
        viewHolder.txtLikesCount.setText(Integer.toString(questionsList.getLikes().getCount()));
        viewHolder.txtAskedName.setText(questionsList.getUser_id().getFirst_name());
        // The formatted date must split into at least three whitespace-separated parts: "A B C" is
        // shown as "A B", then a line break, then "C".
        String createdAt = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(questionsList.getCreated_at());
        if(!TextUtils.isEmpty(createdAt)){
            String[] temp = createdAt.split("\\s+");
            createdAt = temp[0] + " " + temp[1] +"\n"+temp[2];
        }else{
            // A null or empty date leaves only the label text.
            createdAt="";
        }
        viewHolder.txtPostedAt.setText(mContext.getString(R.string.post_date)+" "+createdAt);
        //Img
        if(!TextUtils.isEmpty(studentImage)) {
            Glide.with(AppController.sharedInstance())
                    .load(studentImage)
                    .placeholder(R.drawable.ph_profile)
                    .error(R.drawable.ph_profile)
                    .dontAnimate()
                    .into(viewHolder.ImgStudent);
            viewHolder.imgProgressbar.setVisibility(View.GONE);
        } else {
            // Loading the placeholder through Glide, rather than setting it directly, replaces any
            // load still pending on a recycled row.
            Glide.with(AppController.sharedInstance())
                    .load(R.drawable.ph_profile)
                    .dontAnimate()
                    .into(viewHolder.ImgStudent);
            viewHolder.imgProgressbar.setVisibility(View.GONE);
        }

        // mUserId must not be null. Only the question's author sees the edit and delete icons, and
        // both branches set visibility because rows are recycled.
        if(mUserId.equals(questionsList.getUser_id().get_id())){
            viewHolder.ImgEditQuestion.setVisibility(View.VISIBLE);
            viewHolder.ImgDelQuestion.setVisibility(View.VISIBLE);
        }else{
            viewHolder.ImgEditQuestion.setVisibility(View.GONE);
            viewHolder.ImgDelQuestion.setVisibility(View.GONE);
        }

        // The listeners are replaced on every bind and capture the current position, so a recycled
        // row acts on the question it now shows.
        viewHolder.ImgEditQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelfStudyAskQuestionList.Question getData = mItemsList.get(position);
                showDialog(getData);
            }
        });

        viewHolder.ImgDelQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelfStudyAskQuestionList.Question getData = mItemsList.get(position);
                deleteQuestion(getData);
            }
        });

        // The icon shows whether the current user has liked the question; the dislike icon below
        // follows the same rule.
        if(questionsList.getLikes().isMy_likes()){
            viewHolder.ImgLike.setImageResource(R.drawable.like_active);
        } else{
            viewHolder.ImgLike.setImageResource(R.drawable.like2);
        }
        if(questionsList.getDislikes().isMy_dislikes()){
            viewHolder.ImgDislike.setImageResource(R.drawable.dislike_active);
        }else{
            viewHolder.ImgDislike.setImageResource(R.drawable.dislike2);
        }

        if (mListener != null) {

            // This triggers when the last loaded row is bound and more remain. For example, with
            // 20 of 45 loaded, binding position 19 calls onGetItemFromApi(21, true), which is the
            // list size plus one.
            if (position >= mItemsList.size() -1 && mItemsList.size() < mTotalItems) {
                mListener.onGetItemFromApi(mItemsList.size() + 1 , true);
            }
        }

        return convertView;
    }

    /**
     * Does not notify, so the next addData call's refresh is what updates the list.
     */
    public void clearData() {
        if (mItemsList != null) {
            mItemsList.clear();
        }
    }

    private void showDialog( SelfStudyAskQuestionList.Question data){
        SelfStudyShareKnowledgeDialogFragment selfStudyShareKnowledgeDialogFragment = SelfStudyShareKnowledgeDialogFragment.
                newInstance(true,mSubjectId, mClassId, mTabPosition, data.getQuestion_title(),data.getQuestion_desc() ,data.get_id());
        // This cast throws unless the adapter was built with a FragmentActivity context.
        FragmentManager fragmentManager = ((FragmentActivity)mContext).getSupportFragmentManager();
        // The callback is the owning fragment, so it hears the result of the edit.
        selfStudyShareKnowledgeDialogFragment.setCallBack(mSelfStudyAskQuestionFragment);
        selfStudyShareKnowledgeDialogFragment.show(fragmentManager, "dialog");
    }

    private void deleteQuestion(SelfStudyAskQuestionList.Question data){

        // The question's id is appended to the delete endpoint path.
        final String url = "https://api.tps.example/api/self-study-ask-a-question/question/" + data.get_id();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any exception here, such as a response without statusCode, shows the generic
                    // error.
                    onServerResponse(response);
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showUnknownError(mContext);
            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                // The session token is read when the request is sent and goes in the x-auth-token
                // header.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60-second timeout with the default retry count; a backoff multiplier of 1 keeps each
        // retry's timeout at 60 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onServerResponse(JSONObject response) throws Exception {

        // getInt throws if statusCode is missing or not a number, and onResponse catches that.
        final int statusCode = response.getInt("statusCode");

        if (statusCode == 200) {
            // The row is not removed locally; the fragment reloads the data instead.
            mSelfStudyAskQuestionFragment.callNewData();

        } else {
            Utils.showUnknownError(mContext);
        }
    }

    private static class ViewHolder {

        TextView txtQuestion;
        TextView txtAnswerCount;
        TextView txtAskedName;
        TextView txtDislikeCount;
        TextView txtLikesCount;
        TextView txtPostedAt;
        ImageView ImgStudent;
        ImageView ImgDislike;
        ImageView ImgLike;
        ImageView ImgDelQuestion;
        ImageView ImgEditQuestion;
        ProgressBar imgProgressbar;

    }

    /**
     * Implemented by the owning fragment to fetch the next page; the value passed is the loaded
     * count plus one.
     */
    public interface ApiInteractionListener {
        void onGetItemFromApi(int page, boolean ShowProgress);
    }
}
