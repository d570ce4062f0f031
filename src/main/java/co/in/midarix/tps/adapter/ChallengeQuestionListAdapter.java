/*
 * Lists challenge questions page by page and lets permitted teachers edit or delete them. setData
 * appends each page to the held list and records the total count. When the last loaded row is
 * drawn and fewer than the total are held, getView asks the listener for more. Deleting asks for
 * confirmation, then sends an authenticated DELETE through the shared Volley queue behind a
 * blocking progress dialog. On success, the OK button asks the listener to load again from the
 * first item. Per-row icon visibility depends on archive state, role, whether the question becomes
 * visible today, and the item's teacher id.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ChallengeList;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChallengeQuestionListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private static final int TYPE_EMPTY = 1;
    private Context mContext;

    private AdapterInteractionListener mAdapterInteractionListener;

    public interface AdapterInteractionListener {
        void onGetItemFromApi(int pos, boolean isUpdateRequired);

        void OnEditSelected(ChallengeList.Challenges item);

        void onResponseSelected(ChallengeList.Challenges item);
    }

    private static class ViewHolder {
        TextView challengeTitle, challengeDate;
        ImageView challengeDeleteIcon, challengeEditIcon, challengeResponseIcon;
    }

    /**
     * Starts empty and grows only through setData, which appends. clearData must empty it before a
     * fresh load; without that call, reloaded items are added after the old ones.
     */
    private List<ChallengeList.Challenges> mItemsList = new ArrayList<>();
    private boolean mIsArchived, mIsClassTeacher;
    /**
     * The total reported by the caller; it is compared with the held size to decide whether
     * another page is requested.
     */
    private int mTotalItems;
    private User mCurrentUser;
    private boolean mIsAdmin;
    private Session session;

    /**
     * Reads the session once, so the role flags and current user reflect the session at
     * construction. The current user must be a Teacher, or the cast throws ClassCastException. The
     * session's current class must also be non-null, because isClassTeacher is called on it
     * directly.
     */
    public ChallengeQuestionListAdapter(Context context, AdapterInteractionListener interactionListener) {
        this.mContext = context;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        this.mAdapterInteractionListener = interactionListener;
        mIsClassTeacher = PreferenceManager.sharedInstance().getSession().getCurrentClass().isClassTeacher();
        session = PreferenceManager.sharedInstance().getSession();
        mIsAdmin = ((Teacher) session.getCurrentUser()).isSchoolAdmin();
        mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends rather than replaces, so repeated calls build up pages. isArchived and totalItems
     * overwrite their earlier values on every call.
     */
    public void setData(List<ChallengeList.Challenges> items, boolean isArchived, int totalItems) {
        this.mItemsList.addAll(items);
        this.mIsArchived = isArchived;
        this.mTotalItems = totalItems;
        this.notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the list redraws only when setData or another
     * notification follows.
     */
    public void clearData() {
        if (this.mItemsList != null) {
            this.mItemsList.clear();
        }
    }

    @Override
    public int getCount() {

        if (mItemsList != null && mItemsList.size() > 0) {
            return mItemsList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        if (mItemsList != null && pos < mItemsList.size()) {

            return mItemsList.get(pos);
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(pos);

        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_challenge, parent, false);
            holder = new ViewHolder();
            if (type == TYPE_EMPTY) {
                view = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                holder.challengeTitle = (TextView) view.findViewById(R.id.txt_challenge_title);
                holder.challengeDate = (TextView) view.findViewById(R.id.txt_challenge_date);
                holder.challengeDeleteIcon = (ImageView) view.findViewById(R.id.btn_delete);
                holder.challengeResponseIcon = (ImageView) view.findViewById(R.id.img_response);
                holder.challengeEditIcon = (ImageView) view.findViewById(R.id.btn_edit);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ChallengeList.Challenges item = mItemsList.get(pos);

        holder.challengeTitle.setText(item.getQuestion());

        holder.challengeDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getVisibleDate()));

        // The listener is reattached on every bind so a recycled row deletes its current item.
        // deleteQUestion runs from the positive-button callback passed to Utils.showConfirmDialog.
        holder.challengeDeleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirmation_delete_challange),
                        R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteQUestion(item.getChallengeId());
                            }
                        });
            }
        });

        // Request the next page once the last loaded row is shown
        if (mAdapterInteractionListener != null &&
                pos >= (mItemsList.size() - 1) && mItemsList.size() < mTotalItems) {
            // Example: with 10 items held out of 25 in total, drawing position 9 meets both checks
            // and requests position 11 with isUpdateRequired true. Once all 25 are held, no
            // further request is made.
            mAdapterInteractionListener.onGetItemFromApi(mItemsList.size() + 1, true);
        }

        // The first matching case wins. Archived hides both icons, and so does a user who is
        // neither class teacher nor admin. On the day the challenge becomes visible, the author or
        // an admin may edit but nobody may delete. On any other day, the author or an admin sees
        // both icons. The author is the user whose id equals the item's teacher id, ignoring case.
        if (mIsArchived) {
            holder.challengeDeleteIcon.setVisibility(View.GONE);
            holder.challengeEditIcon.setVisibility(View.GONE);
        } else if (!mIsClassTeacher && !mIsAdmin) {
            holder.challengeEditIcon.setVisibility(View.GONE);
            holder.challengeDeleteIcon.setVisibility(View.GONE);
        } else if (DateUtils.isToday(DateTimeHelper.getDateFromString(item.getVisibleDate()).getTime())) {
            if (mCurrentUser.getId().equalsIgnoreCase(item.getTeacherId()) || mIsAdmin) {
                holder.challengeEditIcon.setVisibility(View.VISIBLE);
            } else {
                holder.challengeEditIcon.setVisibility(View.GONE);
            }
            holder.challengeDeleteIcon.setVisibility(View.GONE);
        } else {
            if (mCurrentUser.getId().equalsIgnoreCase(item.getTeacherId()) || mIsAdmin) {
                holder.challengeEditIcon.setVisibility(View.VISIBLE);
                holder.challengeDeleteIcon.setVisibility(View.VISIBLE);
            } else {
                holder.challengeEditIcon.setVisibility(View.GONE);
                holder.challengeDeleteIcon.setVisibility(View.GONE);
            }
        }

        // The edit and response listeners are reattached per bind like delete, so each click
        // reports this row's item. A null listener ignores the tap.
        holder.challengeEditIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapterInteractionListener != null) {
                    mAdapterInteractionListener.OnEditSelected(item);
                }
            }
        });

        holder.challengeResponseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapterInteractionListener != null) {
                    mAdapterInteractionListener.onResponseSelected(item);
                }
            }
        });

        return view;
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then queues a DELETE for the challenge id
     * appended to the challenge endpoint path. Both the success and error paths dismiss the dialog
     * before reporting.
     */
    public void deleteQUestion(String challengeId) {
        final ProgressDialog pDialog = new ProgressDialog(this.mContext);
        pDialog.setMessage(this.mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-app.example/api/v1/challenge-of-the-day/" + challengeId;
        JsonObjectRequest jsonStringRequest = new JsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        try {
                            // The held list is not changed here; the reload is requested from
                            // showMessage's OK button. If showing the message throws, the generic
                            // unknown-error dialog is shown instead.
                            showMessage(mContext, mContext.getString(R.string.app_name), "Challenge Successfully Deleted");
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

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", session.getUserToken());
                return headers;
            }

        };
        // A one-minute timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 60000;//1 min
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonStringRequest.setRetryPolicy(policy);
        VolleyHelper.getInstance().addToRequestQueue(jsonStringRequest);

    }

    /**
     * The dialog cannot be cancelled, so the user must press OK. OK dismisses it and asks the
     * listener for position 1 with isUpdateRequired false, to load again from the first item after
     * a delete.
     */
    private void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (mAdapterInteractionListener != null) {
                    mAdapterInteractionListener.onGetItemFromApi(1, false);
                }
            }
        });
        builder.show();
    }

}
