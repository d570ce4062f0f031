/*
 * Sign-up screen for a new user or a new child. It asks for the school code, looks the school up
 * on the server (its name and classes) and then shows ChildAddFragment with that result, which
 * sends the child to the school for approval.
 */
package co.in.midarix.tps.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.ChildAddFragment;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {
    /**
     * Holds the code the user types; submitSchoolCode reads it, trims it and validates it.
     */
    private EditText mEtSchoolCode;
    /**
     * Holds the code field and its button. It is hidden once the school is found, so only the
     * child form stays on screen.
     */
    private View mSchoolCodeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.add_new_child);
        mSchoolCodeLayout = findViewById(R.id.layout_school_code);
        mEtSchoolCode = (EditText) findViewById(R.id.et_school_code);
        Button btnSubmit = (Button) findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSchoolCode();
            }
        });
    }

    private void submitSchoolCode() {
        // Clears an error left by an earlier empty submit before the code is checked again.
        mEtSchoolCode.setError(null);
        // The code is trimmed, so a code made only of spaces counts as empty and is refused.
        String schoolCode = mEtSchoolCode.getText().toString().trim();
        if (TextUtils.isEmpty(schoolCode)) {
            mEtSchoolCode.setError(getString(R.string.error_validation_field_required));
            mEtSchoolCode.requestFocus();
            return;
        }
        // The keyboard is hidden before the network check, so it is gone whether the request
        // starts or the no-connection alert shows.
        Utils.hideKeyboard(this);
        if (Utils.isNetworkAvailable(this)) {
            getClassesFromSchoolCode(schoolCode);
        } else {
            Utils.showAlertDialog(this, getString(R.string.app_name), getString(R.string.error_api_no_internet_connection));
        }
    }

    private void getClassesFromSchoolCode(final String schoolCode) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.please_wait));
        // The dialog can't be cancelled. The user waits until the success listener or the error
        // listener dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();

        // Uri.encode escapes the code for the query string, so spaces or '&' in it can't break the
        // parameter.
        String url = "https://backend.example/api/school/class-from-school-code?school_code=" + Uri.encode(schoolCode);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The "result" value is passed on as raw JSON text for
                            // ChildAddFragment to read. A response without "result" throws, and
                            // the generic error shows instead of the form.
                            showChildForm(schoolCode, response.getString("result"));
                        } catch (Exception e) {
                            Utils.showUnknownError(SignUpActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(SignUpActivity.this, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The headers are built each time Volley sends the request, so the token and
                // session are read at send time.
                Map<String, String> headers = new HashMap<>();
                headers.put("device-type", "android");
                headers.put("device-id", FirebaseInstanceId.getInstance().getToken());
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getXAuthToken());
                return headers;
            }
        };
        // Timeout is 60 s with one retry. With the default backoff multiplier of 1, the retry's
        // timeout grows to 60 + 60 × 1 = 120 s.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void showChildForm(String schoolCode, String result) {
        mSchoolCodeLayout.setVisibility(View.GONE);
        // The school code and the server's raw result go to the form as arguments, and the form
        // replaces whatever the container held.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, ChildAddFragment.newInstance(getString(R.string.add_new_child), schoolCode, result))
                .commit();
    }
}
