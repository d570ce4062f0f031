/*
 * Shows a paged ListView of events or news, with a spacer row after the last event, and loads more
 * through the listener when the last real row is bound. Each row's layout comes from the type of
 * its first content block, and the row is filled with title, description or thumbnail, and date.
 * The current user's role, together with the fragment's mIsArchived and mEventType, decides which
 * edit, delete and read-by controls show. Delete asks for confirmation, sends an authenticated
 * HTTP DELETE through Volley, and after the success dialog asks the listener to reload from page
 * 1.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.EventDetailEditFragment;
import co.in.midarix.tps.fragment.EventListFragment;
import co.in.midarix.tps.fragment.ReadByListFragment;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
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
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EventListAdapter extends BaseAdapter {

    /**
     * isCalledByAdapter is true for the paging call from getView and false for the reload after a
     * delete.
     */
    public interface AdapterInteractionListener{
        void onGetItemFromApi(int pageCount, boolean isCalledByAdapter);
    }

    /**
     * Read for mIsArchived and mEventType, and for its activity when the editor is opened.
     */
    private EventListFragment mFragment;

    private LayoutInflater mInflater;
    private Context mContext;

    private AdapterInteractionListener mAdapterInteractionListener;
    private List<Event> mItems = new ArrayList<>();
    /**
     * Captured once at construction from the session and used on every bind.
     */
    private User mCurrentUser;
    /**
     * Total count on the server side, compared with mItems.size() to decide whether to page.
     */
    private int mTotalItems;
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_ITEM_TEXT = 1;
    private static final int TYPE_ITEM_IMAGE = 2;

    public EventListAdapter(Context context, EventListFragment fragment,AdapterInteractionListener adapterInteractionListener) {
        mContext = context;
        mFragment=fragment;
        mAdapterInteractionListener = adapterInteractionListener;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends rather than replaces, so a reload needs clearData first; totalItem replaces the
     * stored total.
     */
    public void setItems(List<Event> item, int totalItem) {

        mItems.addAll(item);
        mTotalItems = totalItem;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mItems != null && mItems.size() > 0)
            return mItems.size() + 1;
        return 0;
    }

    /**
     * Does not notify, so the list keeps showing old rows until setItems or another notify runs.
     */
    public void clearData() {
        if (mItems != null) {
            mItems.clear();
        }
    }

    public Object getItem(int position) {
        if (mItems == null || position >= mItems.size())
            return null;

        return mItems.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover all three TYPE_ values so that ListView recycles each layout only into rows
        // of the same type.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first content block decides: Images (any case) gives the image layout, other
        // types or no contents give the text layout, and the row at index mItems.size() is the
        // spacer.
        if (position < mItems.size()) {
            Event item = mItems.get(position);
            List<Event.Content> contentList = item.getContents();
            if (contentList != null && contentList.size() > 0) {
                Event.Content content = contentList.get(0);
                String contentType = content.getType();
                if (contentType.equalsIgnoreCase("Images")) {
                    return TYPE_ITEM_IMAGE;
                } else {
                    return TYPE_ITEM_TEXT;
                }
            } else {
                return TYPE_ITEM_TEXT;
            }
        } else {
            return TYPE_EMPTY;
        }

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int viewType = getItemViewType(position);
        // A new view gets a fresh holder; a reused view has the same type, so its tagged holder
        // matches.
        if (convertView == null) {

            holder = new ViewHolder();
            // Spacer holders keep all fields null, which is why the early return below must come
            // before any use of the holder.
            if (viewType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                // Image rows keep list_item_events; text rows switch to list_item_events_txt.
                int layout = R.layout.list_item_events;
                if (viewType == TYPE_ITEM_TEXT) {
                    layout = R.layout.list_item_events_txt;
                }
                convertView = mInflater.inflate(layout, parent, false);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
                holder.txtDescription = (TextView) convertView.findViewById(R.id.txt_description);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txt_date);
                holder.imgPlaceholder = (ImageView) convertView.findViewById(R.id.img_placeholder);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
                holder.layoutBottom = (LinearLayout) convertView.findViewById(R.id.layoutBottom);
                holder.btnEdit = (View) convertView.findViewById(R.id.btn_edit);
                holder.btnDelete = (View) convertView.findViewById(R.id.btn_delete);
                holder.btnResponse=(View) convertView.findViewById(R.id.img_response);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (viewType == TYPE_EMPTY) {
            return convertView;
        }

        final Event item = mItems.get(position);
        String txtTitle = item.getTitle();
        if (txtTitle == null) {
            txtTitle = "";
        }

        if (mAdapterInteractionListener != null) {
            // Fires while the last real row is bound and more remain on the server, e.g. with 10
            // of 25 loaded, binding row 9 calls onGetItemFromApi(11, true).
            if (position >= mItems.size() - 1 && mItems.size() < mTotalItems) {
                mAdapterInteractionListener.onGetItemFromApi(mItems.size() + 1, true);
            }
        }

        // Set plainly here; the admin branch below may overwrite it with an annotated version.
        holder.txtTitle.setText(txtTitle);

        List<Event.Content> contentList = item.getContents();
        if (contentList != null && contentList.size() > 0) {
            Event.Content content = contentList.get(0);
            String contentType = content.getType();
            if (contentType.equalsIgnoreCase("Text")) {

                // Text rows hide the description view when it is empty, so no blank line shows.
                if (TextUtils.isEmpty(content.getDescription())) {
                    holder.txtDescription.setVisibility(View.GONE);
                } else {
                    holder.txtDescription.setVisibility(View.VISIBLE);
                    holder.txtDescription.setText(content.getDescription());
                }

            } else {
                if (contentType.equalsIgnoreCase("Images")) {
                    // The bar is shown before loading and hidden in both callbacks, so it clears
                    // on success or failure.
                    holder.progressBar.setVisibility(View.VISIBLE);
                    final ViewHolder viewHolder = holder;

                    // Asks for a thumbnail sized to 120dp in pixels; Glide is tied to the
                    // application, so the load does not follow this fragment's lifecycle.
                    String imageUrl = content.getThumbUrl(Utils.dpToPx(120));
                    Glide.with(AppController.sharedInstance()).load(imageUrl).
                            placeholder(R.drawable.img_placeholder).error(R.drawable.img_error).
                            dontAnimate().listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            // Returning false lets Glide go on to show the error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    }).into(holder.imgPlaceholder);

                } else if (contentType.equalsIgnoreCase("Audio")) {

                } else if (contentType.equalsIgnoreCase("Video")) {


                }
            }

        } else {
            holder.txtDescription.setVisibility(View.GONE);
        }


        holder.txtDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(item.getVisibleDate()));

        // Students never see the bottom bar with edit, delete and read-by.
        if (mCurrentUser instanceof Student) {
            holder.layoutBottom.setVisibility(View.GONE);
        } else if (mCurrentUser instanceof Teacher) {
            Teacher teacher = (Teacher) mCurrentUser;
            if (teacher.isSchoolAdmin()) {
                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);

                // The suffix starts right after the plain title, e.g. a 10-character title puts
                // both spans from index 10 to the end.
                int startIndexOfAdditionalInfo = txtTitle.length();
                int studentIdCount = item.getAlertStudentIds().size();
                // With no students chosen, the event targets classes: a match with the teacher's
                // full class count labels it school-wide, otherwise class or classes by count.
                if(studentIdCount == 0) {
                    int classIdCount = item.getClassIds().size();
                    List classList = teacher.getClasses();
                    int allClassCount = classList.size();
                    if(allClassCount == classIdCount) {
                        String additionalInfo = String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg), mContext.getString(R.string.for_school));
                        String title = txtTitle + additionalInfo;
                        SpannableString schoolStr = new SpannableString(title);
                        schoolStr.setSpan(new RelativeSizeSpan(0.7f), startIndexOfAdditionalInfo, title.length(), 0);
                        schoolStr.setSpan(new ForegroundColorSpan(Color.GRAY), startIndexOfAdditionalInfo, title.length(), 0);
                        holder.txtTitle.setText(schoolStr);
                    } else {
                        String additionalInfo = String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg), mContext.getString(classIdCount > 1 ? R.string.for_classes : R.string.for_class));
                        String title = txtTitle + additionalInfo;
                        SpannableString classStr = new SpannableString(title);
                        classStr.setSpan(new RelativeSizeSpan(0.7f), startIndexOfAdditionalInfo, title.length(), 0);
                        classStr.setSpan(new ForegroundColorSpan(Color.GRAY), startIndexOfAdditionalInfo, title.length(), 0);
                        holder.txtTitle.setText(classStr);
                    }
                } else {
                    // Students were chosen, so the label says student or students by count.
                    String additionalInfo = String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg), mContext.getString(studentIdCount > 1 ? R.string.for_students : R.string.for_student));
                    String title = txtTitle + additionalInfo;
                    SpannableString studentStr= new SpannableString(title);
                    studentStr.setSpan(new RelativeSizeSpan(0.7f), startIndexOfAdditionalInfo, title.length(), 0);
                    studentStr.setSpan(new ForegroundColorSpan(Color.GRAY), startIndexOfAdditionalInfo, title.length(), 0);
                    holder.txtTitle.setText(studentStr);
                }


            } else {
                // Non-admin teachers may edit or delete only events whose userId matches their own
                // id, ignoring case.
                if (mCurrentUser.getId().equalsIgnoreCase(item.getUserId())) {
                    holder.btnEdit.setVisibility(View.VISIBLE);
                    holder.btnDelete.setVisibility(View.VISIBLE);
                } else {
                    holder.btnEdit.setVisibility(View.GONE);
                    holder.btnDelete.setVisibility(View.GONE);
                }
            }
            // Archived lists hide edit and delete for every teacher, admin included.
            if(mFragment.mIsArchived){
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            }
            // Only news lists show the read-by button.
            if(mFragment.mEventType.equals("news")){
                holder.btnResponse.setVisibility(View.VISIBLE);
            }
        }

        // Listeners are reattached on every bind so they capture this row's item even when the
        // view is recycled.
        holder.btnResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openReadByFragment(item.getId());

            }
        });
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is Edit plus event or news, depending on the list's type; the editor
                // replaces the container and goes on the back stack so that Back returns here.
                FragmentTransaction ft = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                String title = mContext.getString(R.string.edit);
                if (mFragment.mEventType.equals("event")) {
                    title = title + " " + mContext.getString(R.string.event);
                }
                else title = title + " " + mContext.getString(R.string.news);

                Fragment fragment = EventDetailEditFragment.newInstance(title, item, mFragment.mEventType, true);
                ft.replace(R.id.fragment_container, fragment);
                ft.addToBackStack(null);
                ft.commit();

            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showConfirmDialog(mContext,
                        mContext.getString(R.string.app_name),
                        mContext.getString(R.string.message_confirm_delete),
                        R.string.yes, R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes the row's item, not its position, since the list
                                // may have changed before confirmation.
                                deleteEvent(item);
                            }
                        });

            }
        });

        return convertView;
    }

    /**
     * A non-cancelable progress dialog stays up until the response or the error arrives.
     */
    private void deleteEvent(Event item) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        // The endpoint is picked by list type, and the event id is then appended as a path
        // segment.
        String url = "event".equalsIgnoreCase(mFragment.mEventType) ? "https://api.school-app.example/api/event" : "https://api.school-app.example/api/news";
        url = url + "/" + item.getId();

        JsonObjectRequest jsObjectRequest = new JsonObjectRequest(
                Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // mItems is not changed here; the reload happens from the dialog's OK button.
                    showMessage(mContext, mContext.getString(R.string.app_name), "Successfully Deleted");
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
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every attempt sends the session token in x-auth-token.
                HashMap<String, String> param = new HashMap<String, String>();
                String token = PreferenceManager.sharedInstance().getSession().getUserToken();
                param.put("x-auth-token", token);
                return param;
            }
        };
        // 60-second timeout, one retry, and a backoff multiplier of 1.
        jsObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1));
        VolleyHelper.getInstance().addToRequestQueue(jsObjectRequest);
    }

    /**
     * Non-cancelable, so the user must tap OK, which reloads from page 1 with isCalledByAdapter
     * false.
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

    private void openReadByFragment(String eventId){
        // Requires the adapter's context to be a BaseActivity; the cast throws otherwise.
        FragmentTransaction ft = ((BaseActivity) mContext).getSupportFragmentManager().beginTransaction();
        String title=mContext.getString(R.string.read_by);
        Fragment fragment = ReadByListFragment.newInstance(title, eventId, 2);
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Views are found once per inflated row and reused on recycling; all of them stay null for
     * spacer rows.
     */
    private static class ViewHolder {
        TextView txtTitle;
        TextView txtDescription;
        TextView txtDate;
        ImageView imgPlaceholder;
        ProgressBar progressBar;
        LinearLayout layoutBottom;
        View btnEdit;
        View btnDelete;
        View btnResponse;
    }
}
