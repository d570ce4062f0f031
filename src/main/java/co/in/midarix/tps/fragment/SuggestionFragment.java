/*
 * Collects a user suggestion as a title, a description and a category, and POSTs it to the
 * app-feedback endpoint. The category spinner is filled from the home menu items kept by
 * PreferenceManager, followed by three fixed entries, with a placeholder at position 0.
 * submitSuggestion checks the fields in a set order and stops at the first problem, and only then,
 * with a network available, calls submitSuggestionOnServer. A successful submit shows a toast and
 * pops back.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionFragment extends BaseFragment {

    private Spinner mSpinnerCategories;
    private EditText mEtTitle, mEtDescription;
    /**
     * Captured in onCreate from the activity and used for the keyboard, the toasts, the dialogs
     * and the error display.
     */
    private Context mContext;

    public SuggestionFragment() {
        // Required empty public constructor
    }

    public static SuggestionFragment newInstance(String title) {
        SuggestionFragment fragment = new SuggestionFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_suggestion, container, false);
        mEtTitle = view.findViewById(R.id.et_title);
        mEtDescription = view.findViewById(R.id.et_description);
        mSpinnerCategories = view.findViewById(R.id.spinner_category);
        Button btnSubmit = view.findViewById(R.id.btn_submit);

        setItemsToSpinner();
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSuggestion();
            }
        });

        return view;
    }

    private void setItemsToSpinner() {
        // The spinner is built in a fixed order: the placeholder, then each menu item's name in
        // stored order, then the three fixed entries. Menus with slugs news and app-feedback give
        // Select, News, app feedback, future suggestion, other.
        List<MenuItem> homeMenuItems = PreferenceManager.sharedInstance().getHomeMenuItems();
        List<String> categories = new ArrayList<>();
        categories.add(getString(R.string.select_category));
        for (MenuItem menuItem : homeMenuItems) {
            // The menu item whose slug is app-feedback is skipped, and a fixed app feedback entry
            // is added after the loop in its place.
            if (!menuItem.getSlug().equalsIgnoreCase("app-feedback")) {
                categories.add(menuItem.getName());
            }
        }
        categories.add(getString(R.string.feedback_for_app));
        categories.add(getString(R.string.future_suggestion));
        categories.add(getString(R.string.other));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, categories);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCategories.setAdapter(dataAdapter);
    }

    private void submitSuggestion() {
        Utils.hideKeyboard(mContext);
        mEtTitle.setError(null);
        mEtDescription.setError(null);
        // Only one error is shown per tap: a blank title is reported before a blank description,
        // and both before a missing category. Text that is only spaces counts as blank.
        if (TextUtils.isEmpty(mEtTitle.getText().toString().trim())) {
            mEtTitle.setError(getString(R.string.error_validation_field_required));
            mEtTitle.requestFocus();
        } else if (TextUtils.isEmpty(mEtDescription.getText().toString().trim())) {
            mEtDescription.setError(getString(R.string.error_validation_field_required));
            mEtDescription.requestFocus();
        } else if (mSpinnerCategories.getSelectedItemPosition() <= 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_category_required), Toast.LENGTH_LONG).show();
        } else {
            if (Utils.isNetworkAvailable(getActivity())) {
                submitSuggestionOnServer();
            } else {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }
    }

    private void submitSuggestionOnServer() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url;
        JSONObject params = new JSONObject();
        try {
            params.put("title", mEtTitle.getText().toString().trim());
            params.put("description", mEtDescription.getText().toString().trim());
            // The category is sent as the chosen display text, not as a slug or id.
            params.put("category", mSpinnerCategories.getSelectedItem());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The endpoint carries is_mobile=true as a query parameter.
        url = "https://api.tps.example/api/app-feedback?is_mobile=true";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();

                        // Success is taken from the HTTP result alone. The response body is not
                        // read.
                        Toast.makeText(mContext, mContext.getString(R.string.suggestion_submit), Toast.LENGTH_LONG).show();

                        if (getActivity() != null) getActivity().onBackPressed();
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
        // Waits 60 s with no retry, so a slow reply cannot post the suggestion twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

}
