/*
 * First login step: asks for the mobile number and requests an OTP for it. The server answers
 * with a login token in the x-auth-token response header (and, where it sends one, the OTP itself
 * in result.otp); both travel on to OTPFragment, which verifies the code.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login token crosses from the response parsing to the OTP screen through a field and not a
 * method argument, so parseNetworkResponse must run before showOTPScreen reads it.
 */
public class LoginFragment extends BaseFragment {

    /**
     * Taken in onCreate and used later for the progress dialog, the keyboard and the alerts.
     */
    private Context mContext;
    private EditText mEtMobile;
    /**
     * Written on Volley's network thread in parseNetworkResponse, before the listener runs on the
     * main thread; it is null when the response has no x-auth-token header.
     */
    private String mLoginXAuthToken;

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance(String title) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes the host is an AppCompatActivity; the bar is made visible and its up
        // arrow removed.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        setToolbarTitle(getTitle());

        View viewRoot = inflater.inflate(R.layout.fragment_login, container, false);
        mEtMobile = (EditText) viewRoot.findViewById(R.id.et_mobile);
        Button btnLogin = (Button) viewRoot.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMobile();
            }
        });
        return viewRoot;
    }

    private void submitMobile() {
        // Clears any earlier error first, so a valid retry does not keep the old message.
        mEtMobile.setError(null);
        // Input made only of spaces counts as empty; no length or digit check is done here.
        if (TextUtils.isEmpty(mEtMobile.getText().toString().trim())) {
            mEtMobile.setError(getString(R.string.error_validation_field_required));
            mEtMobile.requestFocus();
            return;
        }
        // The keyboard is hidden before the network check, so it is also gone when the
        // no-connection alert appears.
        Utils.hideKeyboard(mContext);
        if (Utils.isNetworkAvailable(getActivity())) {
            // The trimmed number is sent, and the same value is passed on to the OTP screen.
            callRequestOTPAPI(mEtMobile.getText().toString().trim());
        } else {
            Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                    mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }
    }

    private void callRequestOTPAPI(final String mobile) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject jsonBody = new JSONObject();
        try {
            // If put fails, the trace is printed and the request still goes out with a body that
            // has no mobile.
            jsonBody.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.otpservice.example/api/requestOTP", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // "result" must be a JSON object, or the catch shows the generic
                            // error; "otp" is optional and becomes null when absent.
                            JSONObject resultResponse = response.getJSONObject("result");
                            String otp = resultResponse.has("otp") ? resultResponse.getString("otp") : null;
                            showOTPScreen(otp, mobile);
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
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // The response listener gets only the parsed body, so the header has to be read
                // here, before the parent parses the body.
                mLoginXAuthToken = response.headers.get("x-auth-token");
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Each request sends the device type and the Firebase instance token as device-id
                // along with the JSON content type.
                params.put("Content-Type", "application/json");
                params.put("device-type", "android");
                params.put("device-id", FirebaseInstanceId.getInstance().getToken());
                return params;
            }
        };

        // 60 s per attempt with default retries; a retry sends this POST again.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void showOTPScreen(String otp, String mobile) {
        // Replaces the login screen and adds it to the back stack, so Back from the OTP screen
        // returns here with the number still in the field.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, OTPFragment.newInstance(getString(R.string.login), mLoginXAuthToken, otp, mobile))
                .addToBackStack(null)
                .commit();
    }
}
