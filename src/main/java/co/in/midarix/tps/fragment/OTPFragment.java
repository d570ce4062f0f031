/*
 * Lets a user enter or receive a one-time code, checks it with the server, stores the returned
 * session and opens the next screen. newInstance puts a login token, an optional prefilled code
 * and the mobile number into arguments, and onCreate copies them into fields. The Done key, the
 * submit button or a local broadcast calls submitOTP, which checks for text and network before
 * posting to the verify endpoint. The resend path posts the mobile number, replaces the login
 * token from the response header, and fills the field if the response has a code. Each request
 * reads its response token header in parseNetworkResponse, before its success listener runs.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.activity.SignUpActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.utils.PreferenceManager;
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

public class OTPFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back by onCreate, so both sides must use the
     * same constant.
     */
    private static final String ARG_TOKEN = "loginXAuthToken";
    private static final String ARG_OTP = "otp";
    private static final String ARG_MOBILE = "mobile";

    private Context mContext;
    private EditText mEtOTP;
    /**
     * mLoginXAuthToken is sent with verification and replaced by each resend response, while
     * mVerifyXAuthToken comes from the verify response header and is saved into the session.
     */
    private String mLoginXAuthToken, mOTP, mVerifyXAuthToken, mMobileNumber;
    /**
     * A non-empty "body" extra is written into the field and submitted at once, so the whole body
     * string is sent as the code. The receiver is only registered between onCreateView and
     * onDestroyView.
     */
    private BroadcastReceiver mOtpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("body");
            if (!TextUtils.isEmpty(message)) {
                mEtOTP.setText(message);
                submitOTP();
            }
        }
    };
    /**
     * Connectivity is checked first, so without a network only an alert is shown and no progress
     * dialog appears.
     */
    private View.OnClickListener mResendOTPClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.isNetworkAvailable(getActivity())) {
                callResendOTPAPI();
            } else {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                        mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }
    };

    public OTPFragment() {
        // Required empty public constructor
    }

    /**
     * The title goes under the literal key "title", not one of the constants above.
     */
    public static OTPFragment newInstance(String title, String token, String otp, String mobile) {
        OTPFragment fragment = new OTPFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_TOKEN, token);
        args.putString(ARG_OTP, otp);
        args.putString(ARG_MOBILE, mobile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached for the dialogs and alerts shown later from the request callbacks.
        mContext = getContext();
        // With no arguments all three fields stay null, and onActivityCreated then leaves the
        // field empty.
        if (getArguments() != null) {
            mLoginXAuthToken = getArguments().getString(ARG_TOKEN);
            mOTP = getArguments().getString(ARG_OTP);
            mMobileNumber = getArguments().getString(ARG_MOBILE);
        }
        // Needed for onOptionsItemSelected to receive the Up item enabled in onCreateView.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enabling Up / Back navigation
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The cast assumes the host is an AppCompatActivity; the Up arrow is only set when that
        // host has an action bar.
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getTitle());

        View viewRoot = inflater.inflate(R.layout.fragment_otp, container, false);

        mEtOTP = (EditText) viewRoot.findViewById(R.id.et_otp);
        Button btnSubmit = (Button) viewRoot.findViewById(R.id.btn_verify_otp);
        TextView txtResend = (TextView) viewRoot.findViewById(R.id.txt_resend_otp);

        // Returning true consumes the Done action; other actions return false and keep their
        // default handling.
        mEtOTP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitOTP();
                    return true;
                }
                return false;
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOTP();
            }
        });
        txtResend.setOnClickListener(mResendOTPClickListener);

        // Paired with the unregister in onDestroyView, so each new view registers the receiver
        // once.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOtpReceiver,
                new IntentFilter("OTP_BROADCAST"));

        return viewRoot;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOtpReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, since mEtOTP only exists once the view is inflated.
        if (mOTP != null) {
            mEtOTP.setText(mOTP);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow, which goes back the same way as the back key.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submitOTP(){
        // Clears any earlier error, so a later valid attempt does not keep the old message.
        mEtOTP.setError(null);
        // Only emptiness is checked; any non-empty text, spaces included, is sent as the code.
        if (TextUtils.isEmpty(mEtOTP.getText().toString())) {
            mEtOTP.setError(getString(R.string.error_validation_field_required));
            mEtOTP.requestFocus();
            return;
        }
        if (Utils.isNetworkAvailable(getActivity())) {
            callVerifyOTPAPI();
        } else {
            Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                    mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }
    }

    /**
     * The dialog cannot be cancelled, and both listeners dismiss it, so it closes after a response
     * or a failure.
     */
    private void callVerifyOTPAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject jsonBody = new JSONObject();
        try {
            // If put throws, the trace is printed and the request is still sent without the otp
            // field.
            jsonBody.put("otp", mEtOTP.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                "https://api.otpservice.example/api/verifyOTP", jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // Any exception from reading the response or saving the session shows a
                        // generic error instead of crashing.
                        try {
                            onServerResponse(response);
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
                // Volley parses the response before delivering it, so the token is set before
                // onServerResponse reads it; it is null when the header is absent.
                mVerifyXAuthToken = response.headers.get("x-auth-token");
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Holds the token from the arguments or from the latest resend response.
                params.put("x-auth-token", mLoginXAuthToken);
                params.put("Content-Type", "application/json");
                params.put("device-type", "android");
                // The Firebase instance token, which can be null if it has not been issued yet.
                params.put("device-id", FirebaseInstanceId.getInstance().getToken());
                return params;
            }
        };

        // Allows 60 seconds per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onServerResponse(JSONObject jsonObject) throws Exception{

        // Expects a "result" object with "imgBaseUrl" and "is_exist"; a missing key or wrong type
        // throws and is handled by the caller's catch.
        JSONObject resultResponse = jsonObject.getJSONObject("result");
        String imageUrl = resultResponse.getString("imgBaseUrl");
        boolean isExist = resultResponse.getBoolean("is_exist");

        // Reads the stored session, changes these four values, and saves it back, so other stored
        // values are kept.
        Session session = PreferenceManager.sharedInstance().getSession();
        session.setXAuthToken(mVerifyXAuthToken);
        session.setImageBaseURL(imageUrl);
        session.setIsExist(isExist);
        session.setMobileNumber(mMobileNumber);
        PreferenceManager.sharedInstance().setSession(session);

        // For example, is_exist true opens SessionActivity and false opens SignUpActivity.
        Intent intent = isExist ? new Intent(getActivity(), SessionActivity.class) :
                new Intent(getActivity(), SignUpActivity.class);

        startActivity(intent);
        // Finishing the host removes the code screen, so going back from the next screen does not
        // return here.
        getActivity().finish();
    }

    /**
     * Uses the same blocking dialog and timeout as verification, but its headers carry no
     * x-auth-token.
     */
    private void callResendOTPAPI() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("mobile", mMobileNumber);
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
                            onResendOTPServerResponse(response);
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
                // Replaces the login token, so the next verification sends the token from this
                // response; it becomes null if the header is missing.
                mLoginXAuthToken = response.headers.get("x-auth-token");
                return super.parseNetworkResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("device-type", "android");
                params.put("device-id", FirebaseInstanceId.getInstance().getToken());
                return params;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void onResendOTPServerResponse(JSONObject jsonObject) throws Exception{
        JSONObject resultResponse = jsonObject.getJSONObject("result");
        // The code is optional; when present it fills the field without submitting, unlike the
        // broadcast path, and when absent the field is left as it was.
        if (resultResponse.has("otp")) {
            String otp = resultResponse.getString("otp");
            mEtOTP.setText(otp);
        }
    }
}
