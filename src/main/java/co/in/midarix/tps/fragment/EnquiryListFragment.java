/*
 * Loads the enquiry list with a GET whose address depends on the signed-in user's role and shows
 * it through EnquiryListAdapter. A parent can ask or edit a question through a dialog that ends in
 * a POST or PUT. Pull to refresh, a saved reply reported through onButtonClick and a successful
 * submit all end in getEnquiryData, which reloads the whole list. getEnquiryUrl and
 * clearOrUpdateSubTitle are the hooks a subclass overrides to change which list is fetched and
 * which subtitle follows each answer. mCurrentUser and the adapter are fixed in onCreate, which
 * runs before onCreateView.
 */
package co.in.midarix.tps.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.EnquiryListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Enquiry;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enquiry list. A parent (Student user) asks a question with the add button and edits or deletes
 * it until it is answered; a teacher sees the enquiries of the current class and replies through
 * EnquiryReplyDialogFragment.
 */
public class EnquiryListFragment extends BaseFragment implements EnquiryListAdapter.ApiInteractionListener,
        EnquiryReplyDialogFragment.OnDialogButtonClickListener {

    /**
     * The activity, captured in onCreate before any request can start; every dialog, toast and
     * error message uses it.
     */
    private Context mContext;
    /**
     * Read once in onCreate; its runtime type, Student or Teacher, decides whether the add button
     * shows and which list address is built.
     */
    private User mCurrentUser;
    /**
     * Created in onCreate with this fragment as its ApiInteractionListener, so row actions come
     * back to this class.
     */
    private EnquiryListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;

    /**
     * Only the title goes into the arguments, because the role and the class come from the
     * session.
     */
    public static EnquiryListFragment newInstance(String title) {
        EnquiryListFragment fragment = new EnquiryListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mAdapter = new EnquiryListAdapter(mContext, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_enquiry_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getEnquiryData();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        // Only parents ask; teachers answer from the rows.
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuestionDialog(null);
            }
        });
        fab.setVisibility(mCurrentUser instanceof Student ? View.VISIBLE : View.GONE);

        // Reloads each time the view is built, including on return from the back stack.
        getEnquiryData();
        // Clears the "enquiry" badge counter as soon as the screen opens, whether or not the load
        // then succeeds.
        PreferenceManager.sharedInstance().resetBadgeCount("enquiry");
        return view;
    }

    /**
     * A parent gets the own child's enquiries (and the class's public answers, as the server
     * decides); a teacher the enquiries of the current class.
     */
    protected String getEnquiryUrl() {
        String url = "https://backend.example/api/enquiry";
        if (mCurrentUser instanceof Teacher) {
            // Example: a teacher whose current class has id 12 gets the query class_id=12
            // appended; a Student, or any other user type, gets the plain address.
            url += "?class_id=" + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        }
        return url;
    }

    public void getEnquiryData() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // getEnquiryUrl is called when the request is built, so an override or a changed session
        // class takes effect on the next load.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, getEnquiryUrl(), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs on each successful answer before parsing, so the subtitle is updated even
                // when the body cannot be parsed.
                clearOrUpdateSubTitle();
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    // "result" holds one object, not an array; Gson maps it to Enquiry, and its
                    // getEnquiry list is what the adapter shows.
                    Enquiry enquiry = new Gson().fromJson(response.getString("result"), Enquiry.class);
                    mAdapter.setItems(enquiry.getEnquiry());
                    // Attached only after the first answer, so "empty" never shows while loading.
                    mListView.setEmptyView(mTxtEmpty);
                } catch (Exception e) {
                    // A missing or malformed "result" ends here; the progress dialog is already
                    // dismissed and the rows shown before stay.
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // 60 s first timeout with Volley's default retry count and multiplier, so a timed-out load
        // is sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Public so a subclass can change which subtitle follows each successful load.
        setSubTitleBasedOnUserRole();
    }

    /**
     * The parent's edit button on an unanswered enquiry.
     */
    @Override
    public void onEdit(Enquiry.EnquiryData enquiry) {
        showQuestionDialog(enquiry);
    }

    /**
     * A reply was saved by EnquiryReplyDialogFragment.
     */
    @Override
    public void onButtonClick() {
        getEnquiryData();
    }

    /**
     * Asks for the question text; a null enquiry asks a new one, otherwise the text is edited.
     */
    private void showQuestionDialog(final Enquiry.EnquiryData enquiry) {
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_enquiry_question, null);
        final EditText etQuestion = (EditText) layout.findViewById(R.id.et_question);
        if (enquiry != null) {
            etQuestion.setText(enquiry.getQuestion());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // A null enquiry selects the ask title and the submit button; any existing enquiry selects
        // the edit title and the update button.
        builder.setTitle(enquiry == null ? R.string.ask_enquiry : R.string.edit_enquiry);
        builder.setView(layout);
        builder.setPositiveButton(enquiry == null ? R.string.submit : R.string.update, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Set after show() so an empty question keeps the dialog open with the error on the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a question of only spaces counts as empty.
                String question = etQuestion.getText().toString().trim();
                if (TextUtils.isEmpty(question)) {
                    etQuestion.setError(getString(R.string.error_validation_field_required));
                    etQuestion.requestFocus();
                    return;
                }
                // The keyboard is hidden before the dialog closes, so it does not stay up over the
                // list.
                Utils.hideKeyboard(mContext);
                dialog.dismiss();
                // The enquiry is passed on as it came: null keeps this a new question, otherwise
                // its id picks the record to update.
                submitQuestion(enquiry, question);
            }
        });
    }

    private void submitQuestion(Enquiry.EnquiryData enquiry, String question) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        final boolean isEdit = enquiry != null;
        // The same null test as in the dialog picks the verb: POST for a new question, PUT for an
        // edit, with the id appended as a path segment, so an id "abc" ends the address in /abc.
        int method = isEdit ? Request.Method.PUT : Request.Method.POST;
        String url = "https://backend.example/api/enquiry";
        if (isEdit) {
            url += "/" + enquiry.getId();
        }

        // The body carries only the question text; for an edit the id travels in the path.
        JSONObject params = new JSONObject();
        try {
            params.put("question", question);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(method, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                Toast.makeText(mContext, getString(isEdit ? R.string.enquiry_updated : R.string.enquiry_submitted), Toast.LENGTH_LONG).show();
                // Reloads the whole list so the new or edited question appears as the server
                // stores it.
                getEnquiryData();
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
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // An edit is retried with Volley's default count and a new question is never retried (0
        // retries): a repeated PUT with the same text changes nothing more, while a repeated POST
        // could create the question twice.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, isEdit ? DefaultRetryPolicy.DEFAULT_MAX_RETRIES : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }
}
