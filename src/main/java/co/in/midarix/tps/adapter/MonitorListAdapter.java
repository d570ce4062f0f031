/*
 * Shows monitor sections in a list: each row gives the monitor type's name, followed by one
 * inflated sub-row per assigned student with that student's photo and full name. Rows are recycled
 * through a ViewHolder. Edit and delete icons appear only for signed-in users who are not students
 * and whose current class marks them as class teacher. Edit swaps in an add/edit fragment for the
 * chosen monitor. Delete asks for confirmation, sends an authenticated HTTP DELETE through the
 * shared Volley queue, and on success shows a dialog whose OK button makes the owning list
 * fragment reload monitors from the server.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.MonitorAddEditFragment;
import co.in.midarix.tps.fragment.MonitorListFragment;
import co.in.midarix.tps.model.Monitor;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.AppController;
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

public class MonitorListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private List<Monitor> mItems;
    /**
     * Used only after a successful delete, to ask the list fragment to fetch monitors again.
     */
    private MonitorListFragment mFragment;

    /**
     * The list starts empty so getCount works before setItems is called. The context is later cast
     * to FragmentActivity for the edit action, so it must be one.
     */
    public MonitorListAdapter(Context context, MonitorListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mItems = new ArrayList<>();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here and in
     * deleteMonitor's lookups.
     */
    public void setItems(final List<Monitor> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(final int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already holds its ViewHolder in its tag, so findViewById only runs for
        // newly inflated rows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_monitor_section, parent, false);
            holder = new ViewHolder();
            holder.txtTypeName = (TextView) convertView.findViewById(R.id.txtType);
            holder.imgEdit = (ImageView) convertView.findViewById(R.id.img_edit);
            holder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
            holder.layoutStudents = (LinearLayout) convertView.findViewById(R.id.layout_students);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Monitor item = mItems.get(position);
        final Monitor.MonitorType monitorType = item.getMonitorType();
        holder.txtTypeName.setText(monitorType.getName());
        // Student sub-rows are rebuilt on every bind because a recycled row still holds the
        // previous monitor's students.
        addMonitorNamesAndImage(holder.layoutStudents, item.getStudents());

        // Visibility is set in every branch so a recycled row never keeps icons from an earlier
        // bind. Students never get the icons; other users get them only when the session's current
        // class says they are class teacher.
        User currentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (currentUser instanceof Student) {
            holder.imgEdit.setVisibility(View.GONE);
            holder.imgDelete.setVisibility(View.GONE);
        } else {
            if (PreferenceManager.sharedInstance().getSession().getCurrentClass().isClassTeacher()) {
                holder.imgEdit.setVisibility(View.VISIBLE);
                holder.imgDelete.setVisibility(View.VISIBLE);
            } else {
                holder.imgEdit.setVisibility(View.GONE);
                holder.imgDelete.setVisibility(View.GONE);
            }
        }

        // Listeners are replaced on each bind so they capture this row's item and position, not
        // those of an earlier use of the view.
        holder.imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Replacing the shared container and adding to the back stack lets the back button
                // return to this list after editing.
                ft.replace(R.id.fragment_container, MonitorAddEditFragment.newInstance(mContext.getString(R.string.edit_monitor), item));
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name),
                        mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs only when the user picks the positive button, using the
                                // position captured when the row was bound.
                                deleteMonitor(position);
                            }
                        });
            }
        });

        return convertView;
    }

    /**
     * Each student becomes one freshly inflated child of parent. An empty list leaves parent with
     * no children.
     */
    private void addMonitorNamesAndImage(final LinearLayout parent, final List<Student> students) {
        // Clears the children added by an earlier bind of this recycled row; without it the
        // students would pile up.
        parent.removeAllViews();

        int totalCount = students.size();
        for (int i = 0; i < totalCount; i++) {
            final Student student = students.get(i);
            RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.list_item_monitor, parent, false);
            // Child ids are just the loop index, so a monitor with three students gives children
            // ids 0, 1 and 2.
            layout.setId(i);
            CircleImageView imageView = (CircleImageView) layout.findViewById(R.id.img_profile);
            TextView nameView = (TextView) layout.findViewById(R.id.txt_name);
            // Glide is only asked to load when a profile image is set. Otherwise the view keeps
            // whatever image its layout provides.
            if (!TextUtils.isEmpty(student.getProfileImage())) {
                // A 60dp thumbnail is requested, converted to pixels for the device so the server
                // size matches the drawn size.
                int pixel = Utils.dpToPx(60);
                String profileImageURL = student.getProfileThumbUrl(pixel);
                Glide.with(AppController.sharedInstance()).load(profileImageURL).
                        placeholder(R.drawable.ph_profile).error(R.drawable.ph_profile).dontAnimate().into(imageView);
            }

            String fullName = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
            nameView.setText(fullName);

            parent.addView(layout);
        }
    }

    private static class ViewHolder {
        TextView txtTypeName;
        LinearLayout layoutStudents;
        ImageView imgEdit, imgDelete;
    }

    /**
     * Shows a blocking progress dialog, sends the DELETE for the monitor at the given position,
     * then reports success or a network error. Both callbacks dismiss the dialog first.
     */
    private void deleteMonitor(final int position) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        // Not cancelable, so the user cannot act on the list while the request is in flight.
        pDialog.setCancelable(false);
        pDialog.show();

        // The endpoint path ends with the monitor's id, read from the current list at the time of
        // the call.
        String url = "https://api.tps.example/api/monitor/" + mItems.get(position).getId();
        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.DELETE, url,
                null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                pDialog.dismiss();
                try {
                    String message = "Monitors Successfully Deleted";
                    // The success text is fixed and the response body is not read. The catch only
                    // covers a failure while showing the dialog.
                    showMessage(mContext, mContext.getString(R.string.app_name), message);

                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                pDialog.dismiss();
                // Any Volley failure, including timeouts and non-success HTTP statuses, ends here
                // after the dialog is dismissed.
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Every delete carries the session's user token in the x-auth-token header.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Allows 60000 ms per attempt, with Volley's default retry count and backoff multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * A non-cancelable alert, so the reload in the OK handler runs only after the user confirms
     * having seen the message.
     */
    private void showMessage(final Context context, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reloading from the server is how the deleted monitor disappears; this adapter
                // never removes it from its own list.
                mFragment.getMonitorsFromServer();
            }
        });
        builder.show();
    }
}
