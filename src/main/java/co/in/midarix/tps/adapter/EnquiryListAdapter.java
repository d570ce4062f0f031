/*
 * Backs a ListView of enquiries and their replies, and runs the per-row actions. Each enquiry gets
 * a full row, and a trailing spacer row is added whenever the list is non-empty. Button visibility
 * depends on whether the user read at construction is a Student: students may edit or delete an
 * enquiry only until it has a reply, while other users get a reply icon until one exists and an
 * edit icon after. Edits go to the owning fragment as listener, replies open
 * EnquiryReplyDialogFragment with the fragment as callback, and a confirmed delete sends a DELETE
 * request and then asks the fragment to reload.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.EnquiryListFragment;
import co.in.midarix.tps.fragment.EnquiryReplyDialogFragment;
import co.in.midarix.tps.model.Enquiry;
import co.in.midarix.tps.model.Student;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A {@link BaseAdapter} which show users enquiry with reply.
 */
public class EnquiryListAdapter extends BaseAdapter {
    /**
     * Row types: a real enquiry, or the spacer after the last one.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;

    private List<Enquiry.EnquiryData> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private ApiInteractionListener mListener;
    /**
     * The same fragment serves as listener, reply-dialog callback, fragment-manager source and
     * reload target.
     */
    private EnquiryListFragment mFragment;
    /**
     * Read once from the session when the adapter is built, so a later change of user is not seen
     * by an existing adapter.
     */
    private User mCurrentUser;


    /**
     * Implemented by the fragment passed to the constructor; students' edit taps are forwarded
     * here.
     */
    public interface ApiInteractionListener {
        void onEdit(Enquiry.EnquiryData enquiry);
    }

    public EnquiryListAdapter(Context context, EnquiryListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mListener = fragment;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItems(List<Enquiry.EnquiryData> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Non-empty lists get one extra position for the spacer, e.g. 4 enquiries make 5 rows; an
        // empty or null list shows nothing, so the spacer never appears alone.
        if (mItems != null && mItems.size() > 0) {
            return mItems.size() + 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        // The spacer position and anything beyond the list map to null.
        if (mItems != null && i < mItems.size()) {
            return mItems.get(i);
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Only reached when getCount is positive, so mItems is non-null here; the index equal to
        // the size is the spacer.
        if (position < mItems.size()) {
            return TYPE_ITEM;
        }
        return TYPE_EMPTY;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make the ListView recycle spacer and enquiry rows separately, so a convertView
        // always matches the type being bound.
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        int type = getItemViewType(i);
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_enquiry, viewGroup, false);
            holder = new ViewHolder();
            // A spacer row keeps an empty holder as its tag; its fields stay null, which is why
            // binding returns before touching them.
            if (type == TYPE_EMPTY) {
                view = mInflater.inflate(R.layout.item_empty_space, viewGroup, false);
            } else {
                holder.txtEnquiry = (TextView) view.findViewById(R.id.txt_enquiry);
                holder.txtEnquiredBy = (TextView) view.findViewById(R.id.txt_enquired_by);
                holder.txtEnquiredDate = (TextView) view.findViewById(R.id.txt_enquired_date);
                holder.txtReply = (TextView) view.findViewById(R.id.txt_reply);
                holder.txtRepliedBy = (TextView) view.findViewById(R.id.txt_replied_by);
                holder.txtRepliedDate = (TextView) view.findViewById(R.id.txt_replied_date);
                holder.btnEdit = (ImageView) view.findViewById(R.id.btn_edit);
                holder.btnDelete = (ImageView) view.findViewById(R.id.btn_delete);
                holder.imgReply = (ImageView) view.findViewById(R.id.img_reply);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (type == TYPE_EMPTY) {
            return view;
        }

        final Enquiry.EnquiryData item = mItems.get(i);
        holder.txtEnquiry.setText(item.getQuestion());
        User enquiredBy = item.getParentId();
        String enquiredByName = Utils.getFullName(enquiredBy.getFirstName(), enquiredBy.getMiddleName(), enquiredBy.getLastName());
        holder.txtEnquiredBy.setText(enquiredByName);
        String enquiredDate = "Enquired on: " + DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getCreatedAt());
        holder.txtEnquiredDate.setText(enquiredDate);
        // A non-null replier marks the enquiry as answered; the reply text, replier name and reply
        // date are then shown, otherwise hidden.
        if (item.getRepliedBy() != null) {
            holder.txtReply.setVisibility(View.VISIBLE);
            holder.txtRepliedBy.setVisibility(View.VISIBLE);
            holder.txtRepliedDate.setVisibility(View.VISIBLE);
            holder.txtReply.setText(item.getReply());
            User repliedBy = item.getTeacherId();
            String repliedByName = Utils.getFullName(repliedBy.getFirstName(), repliedBy.getMiddleName(), repliedBy.getLastName());
            holder.txtRepliedBy.setText(repliedByName);
            String repliedDate = "Replied on: " + DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getAnswerUpdatedAt());
            holder.txtRepliedDate.setText(repliedDate);
        } else {
            holder.txtReply.setVisibility(View.GONE);
            holder.txtRepliedBy.setVisibility(View.GONE);
            holder.txtRepliedDate.setVisibility(View.GONE);
        }
        // Students control their own unanswered enquiries; once a reply exists both edit and
        // delete are hidden.
        if (mCurrentUser instanceof Student) {
            holder.btnEdit.setVisibility(View.VISIBLE);
            holder.imgReply.setVisibility(View.GONE);
            if (item.getRepliedBy() != null) {
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            } else {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);
            }
        } else {
            holder.btnEdit.setVisibility(View.GONE);
            holder.btnDelete.setVisibility(View.GONE);
            holder.imgReply.setVisibility(View.VISIBLE);
            // For non-students an answered enquiry swaps the reply icon for the edit icon, which
            // also opens the reply dialog.
            if (item.getRepliedBy() != null) {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.imgReply.setVisibility(View.GONE);
            }
        }
        // Listeners are reattached on each bind so a recycled row acts on the enquiry it now
        // displays, captured as the final item.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentUser instanceof Student) {
                    if (mListener != null) {
                        mListener.onEdit(item);
                    }
                } else {
                    EnquiryReplyDialogFragment dialogFragment = EnquiryReplyDialogFragment.newInstance(item);
                    dialogFragment.setCallBack(mFragment);
                    dialogFragment.show(mFragment.getFragmentManager(), "dialog");
                }
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = mContext.getString(R.string.app_name);
                String message = mContext.getString(R.string.message_confirm_delete);
                // Deletion starts only after the user confirms with the positive button.
                Utils.showConfirmDialog(mContext, title, message, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        deleteEnquiry(item);
                    }
                });
            }
        });

        holder.imgReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EnquiryReplyDialogFragment dialogFragment = EnquiryReplyDialogFragment.newInstance(item);
                dialogFragment.setCallBack(mFragment);
                dialogFragment.show(mFragment.getFragmentManager(), "dialog");
            }
        });

        return view;
    }

    private void deleteEnquiry(Enquiry.EnquiryData enquiryData) {
        // The non-cancelable progress dialog blocks the screen until the request succeeds or
        // fails; both callbacks dismiss it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String apiUrl = "https://api.tps.example/api/enquiry/" + enquiryData.getId();
        JsonObjectRequest jsObjectRequest = new JsonObjectRequest
                (Request.Method.DELETE, apiUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // Success only shows a message; the list is refreshed when that
                            // message's OK is pressed.
                            showMessage(mContext, mContext.getString(R.string.app_name), "Enquiry Successfully Deleted");
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(mContext, error,false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                PreferenceManager prefManager = PreferenceManager.sharedInstance();
                String authToken = prefManager.getSession().getUserToken();
                headers.put("x-auth-token", authToken);
                return headers;
            }
        };
        // Allows 60 seconds per attempt, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 60000;//60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjectRequest.setRetryPolicy(policy);
        // add it to the RequestQueue
        VolleyHelper.getInstance().addToRequestQueue(jsObjectRequest);
    }

    /**
     * Non-cancelable alert whose OK button dismisses it and then asks the fragment to fetch
     * enquiries again, which is how a deleted enquiry leaves the list.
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
                mFragment.getEnquiryData();
            }
        });
        builder.show();

    }

    /**
     * Holds the enquiry row's views; spacer rows keep an instance with every field null.
     */
    private static class ViewHolder {
        TextView txtEnquiry;
        TextView txtEnquiredBy;
        TextView txtEnquiredDate;
        TextView txtReply;
        TextView txtRepliedDate;
        TextView txtRepliedBy;
        ImageView btnEdit;
        ImageView btnDelete;
        ImageView imgReply;
    }
}
