/*
 * Shows a form for adding a child to a school, filled in from a school code and a JSON result
 * string passed as arguments, and posts the entry to the server. onCreate parses the school name
 * and the class list from that JSON. onCreateView fills the header, the parent mobile from the
 * session, and a class spinner whose first entry is a prompt. Submitting runs addChildData, which
 * validates the form and checks the network, and then addChildDataOnServer, which builds the JSON
 * body and sends a Volley POST. On success the session is marked as existing and saved, and
 * SessionActivity is restarted with a forced refresh while this activity finishes.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChildAddFragment extends BaseFragment {

    /**
     * Bundle key for the raw JSON that onCreate parses.
     */
    private static final String ARG_CODE_RESULT = "ARG_CODE_RESULT";
    /**
     * Bundle key for the school code, which is shown in the header and sent with the request.
     */
    private static final String ARG_CODE = "ARG_CODE";

    private Context mContext;
    private EditText mEtChildFirstName, mEtChildMiddleName, mEtChildLastName, mEtFatherName, mEtMotherName, mEtParentMobile;
    private TextView mTvSchoolName, mTvSchoolCode;
    private RadioButton mRBMale, mRBFemale;
    private Spinner mSpinnerClass;
    private String mSchoolName, mCodeResult;
    /**
     * Classes parsed from the "classes" field; spinner entries follow this order shifted by one
     * because of the prompt at index 0.
     */
    private List<SchoolClass> mListClass;
    private String mSchoolCode;

    /**
     * jsonResult must hold "school_name" and "classes" for onCreate to fill the form's data.
     */
    public static ChildAddFragment newInstance(String title, String schoolCode, String jsonResult) {
        ChildAddFragment fragment = new ChildAddFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_CODE, schoolCode);
        args.putString(ARG_CODE_RESULT, jsonResult);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCodeResult = getArguments().getString(ARG_CODE_RESULT);
            mSchoolCode = getArguments().getString(ARG_CODE);
        }
        mContext = getActivity();

        // Parsing runs once; on failure the exception is only printed, and any field not yet
        // reached keeps its null value, except the class list, which falls back to empty.
        try {
            JSONObject jsonObjectGuest = new JSONObject(mCodeResult);
            mSchoolName = jsonObjectGuest.getString("school_name");
            String jsonClass = jsonObjectGuest.getString("classes");
            Type classType = new TypeToken<List<SchoolClass>>() {
            }.getType();
            mListClass = new Gson().fromJson(jsonClass,
                    classType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListClass == null) {
            mListClass = new ArrayList<SchoolClass>();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host is cast to AppCompatActivity to show the action bar with an up arrow, which
        // onOptionsItemSelected maps to a back press.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setToolbarTitle(getTitle());

        View v = inflater.inflate(R.layout.fragment_child_add, container, false);

        mTvSchoolName = (TextView) v.findViewById(R.id.tv_school_name);
        mTvSchoolCode = (TextView) v.findViewById(R.id.tv_school_code);
        mEtChildFirstName = (EditText) v.findViewById(R.id.et_child_first_name);
        mEtChildMiddleName = (EditText) v.findViewById(R.id.et_child_middle_name);
        mEtChildLastName = (EditText) v.findViewById(R.id.et_child_last_name);
        mRBMale = (RadioButton) v.findViewById(R.id.rb_male);
        mRBFemale = (RadioButton) v.findViewById(R.id.rb_female);
        mSpinnerClass = (Spinner) v.findViewById(R.id.spinner_class);
        mEtFatherName = (EditText) v.findViewById(R.id.et_father_name);
        mEtMotherName = (EditText) v.findViewById(R.id.et_mother_name);
        mEtParentMobile = (EditText) v.findViewById(R.id.et_parent_mobile);
        Button btnSubmit = (Button) v.findViewById(R.id.btn_submit);

        mTvSchoolName.setText(mSchoolName);
        mTvSchoolCode.setText("Code: " + mSchoolCode);
        Session session = PreferenceManager.sharedInstance().getSession();
        // The parent mobile is prefilled from the session's stored number and remains editable.
        mEtParentMobile.setText(session.getMobileNumber());

        List<String> classDetailList = new ArrayList<String>();
        // Index 0 is a prompt rather than a class, so every spinner position is one ahead of its
        // mListClass index.
        classDetailList.add(getResources().getString(R.string.select_child_class));
        for (SchoolClass schoolClass : mListClass) {
            // Class and section names are joined with no separator; for example "5" and "A" show
            // as "5A".
            classDetailList.add(schoolClass.getClassName()+schoolClass.getSectionName());
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, classDetailList);
        mSpinnerClass.setAdapter(dataAdapter);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addChildData();
            }
        });

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void addChildData() {
        Utils.hideKeyboard(mContext);
        // Errors from an earlier attempt are cleared first, so only the current failure is marked.
        mEtChildFirstName.setError(null);
        mEtFatherName.setError(null);
        mEtMotherName.setError(null);

        // Checks run in the order first name, class, father's name, mother's name and stop at the
        // first failure; middle and last name are optional.
        if (TextUtils.isEmpty(mEtChildFirstName.getText().toString().trim())) {
            mEtChildFirstName.setError(getString(R.string.error_validation_field_required));
            mEtChildFirstName.requestFocus();
            return;
        } else if (mSpinnerClass.getSelectedItemPosition() <= 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_section_required), Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(mEtFatherName.getText().toString().trim())) {
            mEtFatherName.setError(getString(R.string.error_validation_field_required));
            mEtFatherName.requestFocus();
            return;
        } else if (TextUtils.isEmpty(mEtMotherName.getText().toString().trim())) {
            mEtMotherName.setError(getString(R.string.error_validation_field_required));
            mEtMotherName.requestFocus();
            return;
        }

        // The network is checked before any request; without it an alert is shown and nothing is
        // sent.
        if (Utils.isNetworkAvailable(getActivity())) {
            addChildDataOnServer();
        } else {
            Utils.showAlertDialog(mContext,
                    mContext.getResources().getString(R.string.app_name),
                    mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }
    }

    private void addChildDataOnServer() {
        final String url = "https://api.school-app.example/api/temp-user";
        // Non-cancelable dialog that the success listener dismisses and the error listener hides.
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);

        progressDialog.show();

        JSONObject postParam = new JSONObject();
        try {
            postParam.put("first_name", mEtChildFirstName.getText().toString().trim());
            String middle_name = mEtChildMiddleName.getText().toString().trim();
            // Optional names are put only when non-empty after trimming, so a blank middle or last
            // name is left out of the body rather than sent as an empty string.
            if (!TextUtils.isEmpty(middle_name)) {
                postParam.put("middle_name", middle_name);
            }
            String last_name = mEtChildLastName.getText().toString().trim();
            if (!TextUtils.isEmpty(last_name)) {
                postParam.put("last_name", last_name);
            }
            // Male is sent only when the male button is checked; any other state sends the female
            // string.
            postParam.put("gender", (mRBMale.isChecked() ? getResources().getString(R.string.male) : getResources().getString(R.string.female)));
            // One is subtracted to skip the prompt: spinner position 3 picks mListClass index 2.
            // Validation has already ensured the position is at least 1.
            postParam.put("class_id", mListClass.get(mSpinnerClass.getSelectedItemPosition() - 1).getId());

            String father_name = mEtFatherName.getText().toString().trim();
            if (!TextUtils.isEmpty(father_name)) {
                postParam.put("father_name", father_name);
            }

            String mother_name = mEtMotherName.getText().toString().trim();
            if (!TextUtils.isEmpty(mother_name)) {
                postParam.put("mother_name", mother_name);
            }

            postParam.put("school_code", mSchoolCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request a JSON response from the provided URL.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postParam,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Session session = PreferenceManager.sharedInstance().getSession();
                        // The flag is written back through setSession before leaving, so the
                        // restarted SessionActivity reads the updated session.
                        session.setIsExist(true);
                        PreferenceManager.sharedInstance().setSession(session);
                        if (getActivity() == null) {
                            return;
                        }
                        progressDialog.dismiss();

                        Intent intent = new Intent(getActivity(), SessionActivity.class);
                        intent.putExtra("isForcedRefresh", true);
                        // CLEAR_TOP removes activities above an existing SessionActivity in the
                        // task, and isForcedRefresh is passed as true; this activity then
                        // finishes.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        getActivity().finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.hide();
                        // The VolleyError is passed to Utils.showNetworkError with false and null
                        // as given.
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Headers carry the device type, the Firebase instance token as device id and the
                // session's XAuthToken, all read when Volley asks for headers.
                headers.put("device-type", "android");
                headers.put("device-id", FirebaseInstanceId.getInstance().getToken());
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getXAuthToken());
                return headers;
            }
        };

        int socketTimeout = 60000; // 60 seconds
        // 60-second timeout with no retry, so a slow reply cannot add the child twice.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
