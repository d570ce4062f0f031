/*
 * Shows the answers to one self-study question, one row per answer with its text, author name,
 * author picture and posting date. The owning fragment passes pages of answers to addData, which
 * appends them and records the server total. getView binds each row, and when the last loaded row
 * is drawn while fewer than that total are loaded, it asks the fragment for the next page. Rows
 * written by the signed-in student show edit and delete icons. Edit hands the answer back to the
 * fragment. Delete sends a DELETE request and, on a 200 status, asks the fragment to reload.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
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
import co.in.midarix.tps.fragment.SelfStudyAskQuestionDetailFragment;
import co.in.midarix.tps.model.SelfStudyAskQuestionAnswerList;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelfStudyAskQuestionDetailsAdapter extends BaseAdapter {

	//ViewHolder class
	private static class ViewHolder {

		TextView AnswerText, AskedName, PostDate;
		CircleImageView imgStudentProfile;
		ProgressBar imgProgressbar;
		ImageView ImgEditAnswer, ImgDelAnswer;
	}

	/**
	 * Answers loaded so far, in display order; addData grows it, clearData empties it, and getView
	 * indexes it directly by position.
	 */
	private List<SelfStudyAskQuestionAnswerList.Answers> mItemsList = new ArrayList<>();
	/**
	 * Row types returned by getItemViewType: positions inside the list get TYPE_ITEM and any
	 * position at or past its size gets TYPE_EMPTY, which inflates the empty-space layout.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_EMPTY = 1;

	//api interaction listener
	public interface ApiInteractionListener {
		/**
		 * getView calls this with the loaded count plus one as pageToLoad and autoRefresh set to
		 * true.
		 */
		void onGetItemFromApi(int pageToLoad, boolean autoRefresh);
	}

	private Context mContext;

	//Layout inflater
	private LayoutInflater mInflater;

	//ApiInteractionListener object
	private ApiInteractionListener mListener;

	/**
	 * Re-read from the session on every getView, so the edit and delete icons follow whoever is
	 * signed in when the row is drawn.
	 */
	private User mCurrentUser;

	//Total number of items available on the server
	private int mTotalItems;

	private SelfStudyAskQuestionDetailFragment mSelfStudyAskQuestionDetailFragment;
	private String mQuestionId;

	/**
	 * Appends rather than replaces, so pages add up; TotalItems is what getView compares the list
	 * size against when deciding whether to ask for more.
	 */
	public void addData(List<SelfStudyAskQuestionAnswerList.Answers> list, int page_count, int TotalItems) {
		mItemsList.addAll(list);
		mTotalItems = TotalItems;
		notifyDataSetChanged();
	}


	/**
	 * The fragment is both the target of edit and reload calls and the pagination listener, so its
	 * class must implement ApiInteractionListener; the question id is kept for the delete request.
	 */
	public SelfStudyAskQuestionDetailsAdapter(Context context, SelfStudyAskQuestionDetailFragment selfStudyAskQuestionDetailFragment, String mQuestionId1) {

		mContext = context;
		this.mSelfStudyAskQuestionDetailFragment = selfStudyAskQuestionDetailFragment;
		mListener = selfStudyAskQuestionDetailFragment;
		mQuestionId = mQuestionId1;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	@Override
	public int getCount() {
		// Zero for a null or empty list, otherwise the size, so no extra row is counted.
		return mItemsList != null && mItemsList.size() > 0 ? mItemsList.size() : 0;
	}

	/**
	 * Does not notify the list view, so the screen changes only on the next notifyDataSetChanged,
	 * such as the one in addData.
	 */
	public void clearData() {
		if (mItemsList != null) {
			mItemsList.clear();
		}
	}

	/**
	 * Gets the item.
	 *
	 * @param position the position
	 * @return the item
	 */
	@Override
	public Object getItem(int position) {

		// Returns null for a position past the end instead of throwing.
		return mItemsList != null && position < mItemsList.size() ? mItemsList.get(position) : null;

	}

	/**
	 * Gets the item id.
	 *
	 * @param position the position
	 * @return the item id
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Two types make ListView keep separate recycled views for the answer layout and the
		// empty-space layout, so a recycled view always matches the type of the position.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mItemsList.size() ? TYPE_ITEM : TYPE_EMPTY;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		View rowView;
		final ViewHolder holder;

		int type = getItemViewType(position);
		if (view == null) {
			holder = new ViewHolder();
			if (type == TYPE_EMPTY)
				rowView = mInflater.inflate(R.layout.item_empty_space, viewGroup, false);
			else {
				rowView = mInflater.inflate(R.layout.list_item_self_study_ask_question_details, viewGroup, false);
				holder.AnswerText = (TextView) rowView.findViewById(R.id.text_question);
				holder.AskedName = (TextView) rowView.findViewById(R.id.text_name_asked_by);
				holder.PostDate = (TextView) rowView.findViewById(R.id.text_post_date);
				holder.imgStudentProfile = rowView.findViewById(R.id.img_profile);
				holder.imgProgressbar = rowView.findViewById(R.id.progress_bar);
				holder.ImgEditAnswer = rowView.findViewById(R.id.img_edit_icon);
				holder.ImgDelAnswer = rowView.findViewById(R.id.img_del_icon);
			}
			rowView.setTag(holder);
		} else {
			rowView = view;
			holder = (ViewHolder) rowView.getTag();
		}
		mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

		String currentUserId = "";
		// Only a Student session supplies an id; any other user kind keeps the empty default.
		if (mCurrentUser instanceof Student) {
			Student currentStudent = (Student) mCurrentUser;
			currentUserId = currentStudent.getId();
		}

		//Fetching the value from arrayList
		SelfStudyAskQuestionAnswerList.Answers mItems = mItemsList.get(position);

		//User id from array list
		SelfStudyAskQuestionAnswerList.User_Id mUserId = mItemsList.get(position).getUser_id();

		holder.AnswerText.setText(mItems.getAnswer());

		String fullName = Utils.getFullName(mUserId.getFirst_name(), mUserId.getMiddle_name(), mUserId.getLast_name());
		holder.AskedName.setText(fullName);

		// The icons are set to GONE in the other branch so a recycled row does not keep them from
		// an earlier author's answer.
		if (currentUserId.equals(mItems.getUser_id().get_id())) {
			holder.ImgEditAnswer.setVisibility(View.VISIBLE);
			holder.ImgDelAnswer.setVisibility(View.VISIBLE);
		} else {
			holder.ImgEditAnswer.setVisibility(View.GONE);
			holder.ImgDelAnswer.setVisibility(View.GONE);
		}

		String DD_MMM_YYYY = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mItems.getCreated_at());
		String postDate = "";
		if (!TextUtils.isEmpty(DD_MMM_YYYY)) {
			// The helper's result is split on whitespace: the first two tokens share a line and
			// the third goes below. An empty result leaves postDate blank, which clears a recycled
			// row's old date.
			String[] arrOfStr = DD_MMM_YYYY.split("\\s+");
			postDate = arrOfStr[0] + " " + arrOfStr[1] + "\n" + arrOfStr[2];
		}
		holder.PostDate.setText(postDate);

		// Listeners are replaced on every bind, so the captured position is this row's current
		// one; the item is read from the list at click time.
		holder.ImgDelAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelfStudyAskQuestionAnswerList.Answers answers = mItemsList.get(position);
				deleteQuestion(answers);
			}
		});
		holder.ImgEditAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelfStudyAskQuestionAnswerList.Answers answers = mItemsList.get(position);
				mSelfStudyAskQuestionDetailFragment.updateAnswer(answers.getAnswer(), answers.get_id());

			}
		});
		// With no image URL the row shows the placeholder profile image, so a recycled row does
		// not keep an earlier author's picture.
		String imageUrl = mUserId.getProfile_image();
		// ph_profile shows while loading and if loading fails; the progress bar is hidden in both
		// branches.
		if (!TextUtils.isEmpty(imageUrl)) {
			Glide.with(AppController.sharedInstance())
					.load(imageUrl)
					.placeholder(R.drawable.ph_profile)
					.error(R.drawable.ph_profile).dontAnimate()
					.into(holder.imgStudentProfile);
			holder.imgProgressbar.setVisibility(View.GONE);
		} else {
			Glide.with(AppController.sharedInstance())
					.load(R.drawable.ph_profile)
					.into(holder.imgStudentProfile);
			holder.imgProgressbar.setVisibility(View.GONE);
		}
		// Fires while drawing the last loaded row when the server has more. Example: 20 of 25
		// loaded, so drawing position 19 calls onGetItemFromApi(21, true), and it fires again on
		// each redraw of that row until addData grows the list.
		if (mListener != null && position >= mItemsList.size() - 1 && mItemsList.size() < mTotalItems) {
			mListener.onGetItemFromApi(mItemsList.size() + 1, true); // request next page
		}

		return rowView;
	}

	private void deleteQuestion(SelfStudyAskQuestionAnswerList.Answers answers) {
		// Answer id goes in the path, and the question id in the query.
		String url = "https://api.school-app.example/api/self-study-ask-a-question/answer/" + answers.get_id() + "?question_id=" + mQuestionId;

		int method = Request.Method.DELETE;
		JsonObjectRequest mJsonRequest = new JsonObjectRequest(method, url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// A failure while reading the body, such as getInt on a missing
						// statusCode, shows the unknown-error message instead of escaping the
						// callback.
						try {

							onServerResponse(response);

						} catch (Exception ex) {
							Utils.showUnknownError(mContext);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showUnknownError(mContext);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Volley calls getHeaders when it sends the request, so the token is the one in
				// the session at that moment.
				params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
				return params;
			}
		};
		// Each attempt may take up to 60 seconds, with Volley's default retry count and backoff
		// multiplier.
		mJsonRequest.setRetryPolicy(new DefaultRetryPolicy(
				60 * 1000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
		));
		VolleyHelper.getInstance().addToRequestQueue(mJsonRequest);
	}

	private void onServerResponse(JSONObject response) throws Exception {

		int statusCode = response.getInt("statusCode");

		if (statusCode == 200) {
			// A successful delete reloads the answers through the fragment; the adapter's list
			// itself is not changed here.
			mSelfStudyAskQuestionDetailFragment.callNewData();
		} else {
			Utils.showUnknownError(mContext);
		}
	}
}
