/*
 * Shows an editable reply to one enquiry, with a checkbox for whether the reply is visible to
 * everyone, and sends both to the server when the user submits. newInstance stores the enquiry in
 * the fragment arguments, onCreate reads it back along with the user session, and onCreateDialog
 * builds the dialog and fills it from the enquiry. Submitting validates the text, sends an
 * authenticated PUT, and closes the dialog without waiting for the reply. A response whose
 * statusCode is 200 calls the listener set through setCallBack, so setCallBack must be called
 * before a successful response arrives.
 */
package co.in.midarix.tps.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Enquiry;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EnquiryReplyDialogFragment extends DialogFragment {

    /**
     * Key under which newInstance stores the enquiry and onCreate reads it back.
     */
    private static final String ARG_ENQUIRY = "ARG_ENQUIRY";
    private EditText mDialogMessage;
    private CheckBox mDialogCheckbox;
    private Button mDialogButton;
    private Enquiry.EnquiryData mEnquiry;
    private OnDialogButtonClickListener onDialogButtonClickListener;
    private Context mContext;
    private Session session;

    /**
     * The enquiry travels as a Serializable argument rather than through a constructor, so
     * onCreate can read it from the arguments Bundle.
     */
    public static EnquiryReplyDialogFragment newInstance(Enquiry.EnquiryData enquiryData) {
        EnquiryReplyDialogFragment fragment = new EnquiryReplyDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENQUIRY, enquiryData);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Because the parameter is an EnquiryListFragment, that class must implement
     * OnDialogButtonClickListener for this assignment to compile.
     */
    public void setCallBack(EnquiryListFragment onDialogButtonClickListener) {
        this.onDialogButtonClickListener = onDialogButtonClickListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEnquiry = (Enquiry.EnquiryData) getArguments().getSerializable(ARG_ENQUIRY);
        }
        // Kept for the progress dialog and the error helpers, which run after the dialog itself
        // may be gone.
        mContext = getActivity();
        session = PreferenceManager.sharedInstance().getSession();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();

        if (window != null) {
            // Android requires requestFeature before setContentView, so this block has to stay
            // ahead of it.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.view_enquiry_reply_dialog);
        // Tapping outside closes the dialog without sending anything.
        dialog.setCanceledOnTouchOutside(true);
        mDialogMessage = (EditText) dialog.findViewById(R.id.et_enquiry_reply);
        mDialogCheckbox = (CheckBox) dialog.findViewById(R.id.cb_public_enquiry);
        mDialogButton = (Button) dialog.findViewById(R.id.btn_dialog_submit);

        mDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUserSelection(dialog);
            }
        });

        // Starts the fields from the stored reply and visibility, so an existing reply can be
        // edited rather than retyped.
        if (mEnquiry != null) {
            mDialogMessage.setText(mEnquiry.getReply());
            mDialogCheckbox.setChecked(mEnquiry.isVisibleToAll());
        }
        return dialog;
    }

    private void postReplyData() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        // The progress dialog cannot be cancelled, so both Volley listeners below dismiss it
        // before doing anything else.
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.sample-service.example/api/enquiry/" + mEnquiry.getId() + "/reply";

        boolean isPublic = mDialogCheckbox.isChecked();
        JSONObject params = new JSONObject();

        try {
            params.put("reply", mDialogMessage.getText().toString().trim());
            // A JSONException here is only logged, and the request still goes out with whatever
            // fields were added.
            params.put("is_visible_to_all", isPublic);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url,
                params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    onServerResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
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
                Map<String, String> params = new HashMap<>();
                // Sends the session token in the x-auth-token header on each request.
                params.put("x-auth-token", session.getUserToken());
                return params;
            }
        };
        // Sets each attempt's timeout to 60 * 1000 = 60000 ms and keeps Volley's default retry
        // count and backoff.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        60 * 1000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        );
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onServerResponse(JSONObject response) throws Exception {
        // Success is decided by the statusCode field in the JSON body, not by the HTTP status
        // alone.
        int statusCode = response.getInt("statusCode");

        if (statusCode == 200) {
            // submitUserSelection has usually dismissed the dialog by now, and this check handles
            // getDialog returning null.
            if (getDialog() != null) {
                getDialog().dismiss();
            }
            onDialogButtonClickListener.onButtonClick();
        } else {
            Utils.showUnknownError(mContext);
        }
    }

    private void submitUserSelection(Dialog dialog) {
        // Trimming before the check rejects whitespace-only input such as "   ", matching the
        // trimmed text sent in postReplyData.
        if (TextUtils.isEmpty(mDialogMessage.getText().toString().trim())) {
            mDialogMessage.setError(getString(R.string.error_validation_field_required));
            mDialogMessage.requestFocus();
        } else {
            postReplyData();
            // Closes the dialog right after queueing the request. The result is then reported only
            // through the progress dialog, the error helpers or the listener.
            dialog.dismiss();
        }
    }

    /**
     * Lets the hosting list learn that a reply was saved successfully.
     */
    public interface OnDialogButtonClickListener {
        void onButtonClick();
    }
}
