/*
 * Shows a full-screen, non-cancelable dialog where the user types a wish for one student and posts
 * it to the birthday endpoint. newInstance packs the student id and an optional fixed message into
 * the fragment arguments, and onCreateDialog reads them back, builds the dialog from its layout
 * and wires the submit and close controls. Submit calls postWishToServer only for non-blank text.
 * That method shows a progress dialog and sends a JSON body with the session token header. On
 * success onServerResponse closes this dialog and shows a toast.
 */
package co.in.midarix.tps.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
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

public class WishDialogFragment extends DialogFragment {
    private ImageView mImgCancel;
    private EditText textWish;
    private Context mContext;
    /**
     * Argument keys shared by newInstance and onCreateDialog; both must use the same key for a
     * value to round-trip through the Bundle.
     */
    private static String STUDENT_ID = "STUDENT_ID";
    private static String DEFAULT_WISH = "DEFAULT_WISH";
    private String mStudentId;
    private String mDefaultMessage;

    public WishDialogFragment() {
    }

    /**
     * Values go into the argument Bundle, so they are restored when the system recreates the
     * fragment. Passing null for defaultWish leaves the text field editable.
     */
    public static WishDialogFragment newInstance(String studentId, String defaultWish) {
        WishDialogFragment fragment = new WishDialogFragment();
        Bundle args = new Bundle();
        args.putString(STUDENT_ID, studentId);
        args.putString(DEFAULT_WISH, defaultWish);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cached so onServerResponse has a context for its toast.
        mContext = getActivity();
        // Without arguments both fields stay null, so the field stays editable and the request
        // carries a null recipient.
        if (getArguments() != null) {
            mStudentId = getArguments().getString(STUDENT_ID);
            mDefaultMessage = getArguments().getString(DEFAULT_WISH);
        }
        final Dialog dialog = new Dialog(getActivity());
        // Cancelability is set on the fragment rather than the Dialog, which blocks back-press and
        // outside-touch dismissal. Only the close icon or a successful post closes it.
        setCancelable(false);
        // requestFeature has to run before setContentView below, or Android throws at runtime.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.layout_wish_dialog);
        mImgCancel = dialog.findViewById(R.id.btn_cancel);
        Button btnSubmit = dialog.findViewById(R.id.btn_wish_submit);
        textWish = dialog.findViewById(R.id.input_text_wish);
        // A supplied default message is shown read-only with its instruction label, so the user
        // can only send it unchanged.
        if (mDefaultMessage != null) {
            dialog.findViewById(R.id.txt_default_message_instruction).setVisibility(View.VISIBLE);
            textWish.setText(mDefaultMessage);
            textWish.setEnabled(false);
        }
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored without feedback. For example, "  " trims to
                // empty and no request is made. The text sent later is the untrimmed original.
                if (!TextUtils.isEmpty(textWish.getText().toString().trim())) {
                    postWishToServer();
                }
            }
        });
        mImgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Sends the typed text as "message" and the student id as "wished_to" in a POST body. The
     * progress dialog is closed in both callbacks, and any exception thrown by onServerResponse is
     * turned into the generic error message.
     */
    public void postWishToServer() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("wished_to", mStudentId);
            jsonObject.put("message", textWish.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.tps.example/api/v1/birthday", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    onServerResponse(response);
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), e, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read from the stored session each time Volley builds the headers,
                // not when the request is created.
                String token = PreferenceManager.sharedInstance().getSession().getUserToken();
                headers.put("x-auth-token", token);
                return headers;
            }
        };
        // 60000 ms timeout and no retry, so a slow reply cannot deliver the wish twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * getDialog() is null once the fragment no longer holds a dialog, so the dismiss is guarded.
     * The toast uses the context cached in onCreateDialog.
     */
    private void onServerResponse(JSONObject response) throws Exception {
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        Toast.makeText(mContext, getString(R.string.wish_success_mesage), Toast.LENGTH_LONG).show();
    }
}
