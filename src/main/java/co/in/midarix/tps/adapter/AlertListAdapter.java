/*
 * Feeds a list view with alert events, appending pages as the user scrolls and adding one blank
 * footer row after the last event. Each event row shows the created and visible dates, the title,
 * the first content description and an attachment link. Edit, delete and read-by controls are
 * shown or hidden based on the session user's role, the owning fragment's archived flag and the
 * event's class and student targets. Drawing the last loaded row asks the listener for the next
 * page. A confirmed delete sends an authenticated DELETE request, and acknowledging its success
 * message asks the listener to load again from offset 1.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.AlertAddEditFragment;
import co.in.midarix.tps.fragment.AlertListFragment;
import co.in.midarix.tps.fragment.DocumentListFragment;
import co.in.midarix.tps.fragment.ReadByListFragment;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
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

import org.json.JSONObject;

public class AlertListAdapter extends BaseAdapter {

    /**
     * Row view types: every loaded event uses TYPE_ITEM and the single trailing footer row uses
     * TYPE_EMPTY. getViewTypeCount returns 2 so the list recycles the two layouts separately.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;
    /**
     * Loaded events in display order. setItems appends to it and clearData empties it, so
     * positions 0 to size-1 map straight to events.
     */
    private List<Event> mItems = new ArrayList<>();
    private Context mContext;
    private AlertListFragment mFragment;
    private LayoutInflater mInflater;
    private AdapterInteractionListener mAdapterInteractionListener;
    /**
     * Session user captured once at construction. The role checks in getView use this snapshot, so
     * an existing adapter does not see a later session change.
     */
    private User mCurrentUser;
    /**
     * Event total as last passed to setItems. getView compares it with the loaded count to decide
     * whether another page should be requested.
     */
    private int mTotalItems;
    private String mAttachmentText;

    public AlertListAdapter(Context context, AlertListFragment fragment, AdapterInteractionListener listener) {
        mContext = context;
        mFragment = fragment;
        mAdapterInteractionListener = listener;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends a page rather than replacing the list, and overwrites the total with the latest
     * value. For example, 20 loaded events plus a page of 20 with total 45 gives 40 event rows,
     * one footer, and a total of 45.
     */
    public void setItems(List<Event> items, int total) {
        mItems.addAll(items);
        mTotalItems = total;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty list yields no rows at all, not even the footer. Otherwise one extra row is
        // counted for the footer, so 40 events give 41 rows.
        if (mItems != null && mItems.size() > 0) {
            return mItems.size() + 1;
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // The footer position equals the list size, so it returns null here.
        if (mItems != null && position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Empties the loaded events but does not call notifyDataSetChanged, so the list keeps its old
     * row count until setItems or another notify runs.
     */
    public void clearData() {
        if (mItems != null) {
            mItems.clear();
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last event is the footer type; given getCount, that can only be
        // the footer row.
        if (position < mItems.size()) {
            return TYPE_ITEM;
        }
        return TYPE_EMPTY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        int viewType = getItemViewType(position);
        // A new row's holder is stored in its view's tag. Because view types are recycled
        // separately, a recycled convertView carries a holder from a row of the same type. The
        // footer's holder keeps null fields, but footer rows return before any holder field is
        // read.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_alert, parent, false);
            viewHolder = new ViewHolder();
            if (viewType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                viewHolder.txtCreatedDate = (TextView) convertView.findViewById(R.id.txt_created_date);
                viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
                viewHolder.txtDescription = (TextView) convertView.findViewById(R.id.txt_description);
                viewHolder.txtVisibleDate = (TextView) convertView.findViewById(R.id.txt_visible_date);
                viewHolder.btnEdit = (ImageView) convertView.findViewById(R.id.btn_edit);
                viewHolder.btnDelete = (ImageView) convertView.findViewById(R.id.btn_delete);
                viewHolder.imgResponse = (ImageView) convertView.findViewById(R.id.img_response);
                viewHolder.attachmentTextView = (TextView) convertView.findViewById(R.id.text_attachments);
                viewHolder.ShowAttachmentLayout = (LinearLayout) convertView.findViewById(R.id.show_attachment_layout);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();

        }
        // Footer rows carry no data and are returned blank.
        if (viewType == TYPE_EMPTY) {
            return convertView;
        }
        final Event item = mItems.get(position);

        // The attachment link appears only when the event has attachments. Its label fills the
        // no_attachments format with the count and a singular or plural word: 3 attachments take
        // the attachments word, and 1 takes attachment.
        final List attachments = item.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            viewHolder.ShowAttachmentLayout.setVisibility(View.VISIBLE);
            final String attachmentText = String.format(Locale.ENGLISH,
                    mContext.getString(R.string.no_attachments), attachments.size(),
                    (attachments.size() > 1) ? mContext.getString(R.string.attachments) :
                            mContext.getString(R.string.attachment));
            viewHolder.attachmentTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            viewHolder.attachmentTextView.setText(attachmentText);
            viewHolder.ShowAttachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The document list is added on top and this list fragment is hidden rather
                    // than replaced. Going back pops the transaction and shows the same list
                    // fragment instance again.
                    FragmentTransaction fragmentTransaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container,
                            DocumentListFragment.newInstance(attachments, attachmentText));
                    fragmentTransaction.hide(mFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        } else {
            viewHolder.ShowAttachmentLayout.setVisibility(View.GONE);
        }

        // The formatted created date is split on whitespace and rearranged onto two lines: the
        // first two tokens, a newline, then the third. A day, month and year string becomes day
        // and month on top with the year underneath. This needs at least three tokens; an empty
        // result leaves the field blank.
        String dateText = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getCreatedAt());
        if (!TextUtils.isEmpty(dateText)) {
            String[] parts = dateText.split("\\s+");
            dateText = parts[0] + " " + parts[1] + "\n" + parts[2];
        } else {
            dateText = "";
        }
        viewHolder.txtCreatedDate.setText(dateText);

        // Pagination trigger: when the last loaded event is drawn and fewer events are loaded than
        // the total, the listener is asked for the page starting at size + 1. With 20 of 45
        // loaded, drawing position 19 requests offset 21 with clearList true.
        if (mAdapterInteractionListener != null && position >= (mItems.size() - 1) && mItems.size() < mTotalItems) {
            mAdapterInteractionListener.onGetItemFromApi(mItems.size() + 1, true);
        }

        String title = item.getTitle();
        if (title == null) {
            title = "";
        }
        viewHolder.txtTitle.setText(title);

        // Only the first content entry's description is shown. The view is hidden when that
        // description is null or empty.
        String description = item.getContents().get(0).getDescription();
        if (!TextUtils.isEmpty(description)) {
            viewHolder.txtDescription.setText(description);
            viewHolder.txtDescription.setVisibility(View.VISIBLE);
        } else {
            viewHolder.txtDescription.setVisibility(View.GONE);
        }

        dateText = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getVisibleDate());
        // The visible-date label is the visible_upto string, a colon, a space and the formatted
        // visible date.
        final String visibleDateText = mContext.getString(R.string.visible_upto) + ": " + dateText;
        viewHolder.txtVisibleDate.setText(visibleDateText);

        // Students and archived lists never get edit or delete buttons. The response icon is set
        // here from whether the event targets any classes or students, but the Teacher block below
        // sets it again for teachers and hides it for everyone else.
        if ((mCurrentUser instanceof Student) || mFragment.mIsArchived) {
            viewHolder.btnEdit.setVisibility(View.GONE);
            viewHolder.btnDelete.setVisibility(View.GONE);
            if (item.getClassIds().size() == 0 && item.getAlertStudentIds().size() == 0) {
                viewHolder.imgResponse.setVisibility(View.GONE);
            } else {
                viewHolder.imgResponse.setVisibility(View.VISIBLE);
            }

        } else if (mCurrentUser instanceof Teacher) {
            Teacher teacher = (Teacher) mCurrentUser;
            // School admins get edit and delete on every event, and the title gains a smaller gray
            // suffix naming the audience. index is the plain title's length, so both spans start
            // right after the original title and run to the end of the suffix.
            if (teacher.isSchoolAdmin()) {
                viewHolder.btnEdit.setVisibility(View.VISIBLE);
                viewHolder.btnDelete.setVisibility(View.VISIBLE);
                int index = title.length();
                int studentCount = item.getAlertStudentIds().size();
                // With no student targets, the audience comes from class targets. A class count
                // equal to the admin's own class count reads as the school, zero reads as teacher,
                // and any other count reads as class or classes. The school test runs first, so an
                // admin with no classes viewing an event with no classes gets the school suffix.
                if (studentCount == 0) {
                    int classCount = item.getClassIds().size();
                    if (teacher.getClasses().size() == classCount) {
                        title += String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg), mContext.getString(R.string.for_school));
                        Spannable spannable = new SpannableString(title);
                        spannable.setSpan(new RelativeSizeSpan(0.7f), index, title.length(), 0);
                        spannable.setSpan(new ForegroundColorSpan(Color.GRAY), index, title.length(), 0);
                        viewHolder.txtTitle.setText(spannable);
                        viewHolder.imgResponse.setVisibility(View.VISIBLE);
                    }
                    else if (classCount ==0){
                        title += String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg), mContext.getString(R.string.for_teacher));
                        Spannable spannable = new SpannableString(title);
                        spannable.setSpan(new RelativeSizeSpan(0.7f), index, title.length(), 0);
                        spannable.setSpan(new ForegroundColorSpan(Color.GRAY), index, title.length(), 0);
                        viewHolder.txtTitle.setText(spannable);
                        viewHolder.imgResponse.setVisibility(View.GONE);
                    }
                    else {
                        title += String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg),
                                mContext.getString(classCount <= 1 ? R.string.for_class : R.string.for_classes));
                        Spannable spannable = new SpannableString(title);
                        spannable.setSpan(new RelativeSizeSpan(0.7f), index, title.length(), 0);
                        spannable.setSpan(new ForegroundColorSpan(Color.GRAY), index, title.length(), 0);
                        viewHolder.txtTitle.setText(spannable);
                        viewHolder.imgResponse.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Student targets take precedence over class targets: 1 student gives the
                    // for_student word, and 2 or more give for_students.
                    title += String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg),
                            mContext.getString(studentCount <= 1 ? R.string.for_student : R.string.for_students));
                    Spannable spannable = new SpannableString(title);
                    spannable.setSpan(new RelativeSizeSpan(0.7f), index, title.length(), 0);
                    spannable.setSpan(new ForegroundColorSpan(Color.GRAY), index, title.length(), 0);
                    viewHolder.txtTitle.setText(spannable);
                }
            } else {
                // Other teachers get edit and delete only on events whose user id matches their
                // own, compared without regard to case.
                if (mCurrentUser.getId().equalsIgnoreCase(item.getUserId())) {
                    viewHolder.btnEdit.setVisibility(View.VISIBLE);
                    viewHolder.btnDelete.setVisibility(View.VISIBLE);
                    viewHolder.imgResponse.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.btnEdit.setVisibility(View.GONE);
                    viewHolder.btnDelete.setVisibility(View.GONE);
                    viewHolder.imgResponse.setVisibility(View.VISIBLE);
                }
            }
        }

        // This block has the final say on the response icon and overrides the visibility set in
        // the role branches above. For teachers it shows only when the event targets at least one
        // class or student, and a tap opens the read-by list for the event. For any other user it
        // is hidden.
        if (mCurrentUser instanceof Teacher) {
            if (item.getAlertStudentIds().size() == 0 && item.getClassIds().size() == 0) {
                viewHolder.imgResponse.setVisibility(View.GONE);
            } else {
                viewHolder.imgResponse.setVisibility(View.VISIBLE);
            }
            viewHolder.imgResponse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openReadByFragment(item.getId());
                }
            });
        } else {
            viewHolder.imgResponse.setVisibility(View.GONE);
        }

        // Unlike the attachment link, edit replaces the list fragment in the container with the
        // add/edit form. It passes the edit_alert title, the event at this row's position and
        // false.
        viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container,
                        AlertAddEditFragment.newInstance(
                                mFragment.getString(R.string.edit_alert),
                                mItems.get(position), false));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Delete runs only after the user confirms in a yes/no dialog.
        viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name),
                        mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deleteAlert(position);
                            }
                        });
            }
        });

        return convertView;
    }

    /**
     * Deletes the event at position on the server. A non-cancelable progress dialog stays up until
     * either callback dismisses it. The request sends the session token in the x-auth-token
     * header, read when Volley asks for headers. It allows 60 seconds per attempt with Volley's
     * default retry count and backoff multiplier.
     */
    private void deleteAlert(final int position) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://api.tps.example/api/alert/" + mItems.get(position).getId();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // A failure while showing the success dialog falls back to the generic
                // unknown-error message.
                try {
                    showMessage(mContext, mContext.getString(R.string.app_name), "Alert Successfully Deleted");
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, volleyError, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                String userToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                Map<String, String> params = new HashMap<>();
                params.put("x-auth-token", userToken);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows a non-cancelable message that only its OK button closes. That press asks the listener
     * to load from offset 1 with clearList false, so a successful delete is followed by a fresh
     * request from the first item.
     */
    private void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mAdapterInteractionListener != null) {
                    mAdapterInteractionListener.onGetItemFromApi(1, false);
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the read-by list for one alert, passing the read_by title, the alert id and 1.
     * mContext must be a BaseActivity for the cast to succeed; the other navigation code here goes
     * through mFragment's activity instead.
     */
    private void openReadByFragment(String alertId) {
        FragmentTransaction fragmentTransaction = ((BaseActivity) mContext).getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container,
                ReadByListFragment.newInstance(mContext.getString(R.string.read_by), alertId, 1));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Cached child views of an event row, kept in the row's tag so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        TextView txtCreatedDate, txtTitle, txtDescription, txtVisibleDate, attachmentTextView;
        ImageView btnEdit, btnDelete, imgResponse;
        LinearLayout ShowAttachmentLayout;
    }

    /**
     * Callback the host implements to fetch events. The adapter passes an offset of loaded count +
     * 1 with clearList true when paging, and an offset of 1 with clearList false after a delete.
     */
    public interface AdapterInteractionListener {
        void onGetItemFromApi(int offset, boolean clearList);
    }
}
