/*
 * Lets the user send feedback made of a title, a description and an anonymous flag. The submit
 * button runs submitFeedback, which checks that both fields have text and that a network is
 * available, then submitFeedbackOnServer posts a JSON body with the session token. On success a
 * toast is shown and the screen closes through back navigation; on error a network error is shown
 * and the form stays filled in.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class FeedbackFragment extends BaseFragment {

    private EditText mEtTitle, mEtDescription;
    private CheckBox mCBAnonymous;
    /**
     * Activity captured in onCreate; used for the keyboard, dialogs and toasts, including inside
     * the request callbacks.
     */
    private Context mContext;

    public static FeedbackFragment newInstance(String title) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View layout = inflater.inflate(R.layout.fragment_feedback, container, false);
        mEtTitle = (EditText) layout.findViewById(R.id.et_title);
        mEtDescription = (EditText) layout.findViewById(R.id.et_description);
        mCBAnonymous = (CheckBox) layout.findViewById(R.id.cb_anonymous);
        Button btnSubmitFeedback = (Button) layout.findViewById(R.id.btn_submit);
        btnSubmitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
        return layout;
    }

    private void submitFeedback() {
        Utils.hideKeyboard(mContext);

        View focusView = null;
        boolean valid = true;

        // Reset errors.
        mEtTitle.setError(null);
        mEtDescription.setError(null);
        // Title is checked before description, so when both are empty only the title gets an error
        // and the focus. Text made only of spaces passes this check.
        if (TextUtils.isEmpty(mEtTitle.getText().toString())) {
            valid = false;
            mEtTitle.setError(getString(R.string.error_validation_field_required));
            focusView = mEtTitle;
        } else if (TextUtils.isEmpty(mEtDescription.getText().toString())) {
            valid = false;
            mEtDescription.setError(getString(R.string.error_validation_field_required));
            focusView = mEtDescription;
        }
        if (!valid) {
            if (focusView != null) {
                // Focus moves to the flagged field so its error is shown to the user.
                focusView.requestFocus();
            }
            return;
        } else {/*valid*/
            // Without a network no request is made; an alert is shown and the form stays as typed.
            if (Utils.isNetworkAvailable(getActivity()))
                submitFeedbackOnServer();
            else
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                        mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }//end valid
    }

    private void submitFeedbackOnServer() {
        // The dialog cannot be cancelled, so no second submit can start until this request ends.
        final ProgressDialog pDlg = new ProgressDialog(mContext);
        pDlg.setMessage(getString(R.string.please_wait));
        pDlg.setCancelable(false);
        pDlg.show();


        final JSONObject inputObject = new JSONObject();
        try {
            // Body fields: title and description trimmed, and is_anonymous as a boolean taken from
            // the checkbox.
            inputObject.put("title", mEtTitle.getText().toString().trim());
            inputObject.put("description", mEtDescription.getText().toString().trim());
            inputObject.put("is_anonymous", mCBAnonymous.isChecked());
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://api.classboard.example/api/feedback?is_mobile=true", inputObject
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDlg.dismiss();
                Toast.makeText(mContext, mContext.getString(R.string.feedback_submit), Toast.LENGTH_LONG).show();
                // getActivity is null once the fragment is detached, so back navigation only runs
                // while it is still attached.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDlg.dismiss();
                // The form is left untouched, so the user can submit again.
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final HashMap<String, String> headers = new HashMap<String, String>();
                // The session token is sent in the x-auth-token header, as the event list request
                // does.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60000 ms timeout and zero retries, so Volley never resends a slow POST and retries
        // cannot create duplicate feedback.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }
}
