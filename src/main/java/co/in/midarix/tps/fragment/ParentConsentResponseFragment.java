/*
 * Shows how parents answered one consent: a header with the consent text, then who accepted each
 * option and who declined. newInstance packs the title, consent id and consent text; onCreate
 * unpacks them with the session user; onCreateView adds the header and loads data when a network
 * is available. getParentConsentResponseData sends an authenticated GET for the consent id.
 * onGetDataAPIServerResponse flattens the nested reply into rows for the adapter, marked 0 for the
 * accept heading, 1 for the decline heading and 2 for a body.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.ParentConsentResponseAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ParentConsentResponse;
import co.in.midarix.tps.model.ParentConsentResponseModel;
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
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ParentConsentResponseFragment extends BaseFragment {

    private static final String ARG_CONSENT_ID = "ARG_CONSENT_ID";
    private static final String ARG_CONSENT = "ARG_CONSENT";
    private ParentConsentResponseAdapter mAdapter;
    private User mCurrentUser;
    /**
     * mConsentId goes into the request path, and mConsent is the text shown in the list header.
     */
    private String mConsentId, mConsent;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public ParentConsentResponseFragment() {
    }

    public static ParentConsentResponseFragment newInstance(String title, String consentId, String consent) {
        ParentConsentResponseFragment fragment = new ParentConsentResponseFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_CONSENT_ID, consentId);
        args.putString(ARG_CONSENT, consent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mConsentId = getArguments().getString(ARG_CONSENT_ID);
            mConsent = getArguments().getString(ARG_CONSENT);
        }
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View v = inflater.inflate(R.layout.fragment_parent_consent_responses, container, false);
        mSwipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getParentConsentResponseData();
            }
        });

        ListView newsListView = v.findViewById(R.id.listView);

        // Inflated with the list as parent but not attached, so it gets the list's layout params.
        // It is added before setAdapter, as older Android versions require.
        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.item_consent_header, newsListView, false);
        TextView textView = headerView.findViewById(R.id.textView);
        textView.setText(mConsent);
        newsListView.addHeaderView(headerView);

        // A new adapter is built with each view, so every view creation starts empty and loads
        // again.
        mAdapter = new ParentConsentResponseAdapter(getActivity());
        newsListView.setAdapter(mAdapter);

        // The first load runs only when a network is available; otherwise an alert is shown and
        // the list stays empty until pulled to refresh.
        if (Utils.isNetworkAvailable(getActivity())){
            getParentConsentResponseData();
        } else {
            Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name),
                    getActivity().getResources().getString(R.string.error_api_no_internet_connection));
        }
        return v;
    }

    public void getParentConsentResponseData() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = null;
        // School admins ask for responses from all classes. Other teachers add the session's
        // current class as a query, so consent "abc" in class "7" ends
        // "parent-consent-response/abc?class_id=7".
        if (mCurrentUser instanceof Teacher) {
            if (((Teacher) mCurrentUser).isSchoolAdmin()) {
                url = "https://api.schoolhub.example/api/v1/parent-consent-response/" + mConsentId;
            } else {
                String classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
                url = "https://api.schoolhub.example/api/v1/parent-consent-response/" + mConsentId + "?class_id=" + classId;
            }
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner and dialog are stopped before parsing, so a parse failure still
                // leaves the screen idle.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    onGetDataAPIServerResponse(response);
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Sets a 60 second timeout with Volley's default retry count; a backoff multiplier of 1
        // doubles the timeout on each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // Cast once here; isSchoolAdmin then decides whether names are grouped under class
        // headings and indented.
        Teacher mCurrentTeacher = ((Teacher) mCurrentUser);
        List<ParentConsentResponseModel> responseModelList = new ArrayList<>();

        String result = response.getString("result");
        Type listType = new TypeToken<List<ParentConsentResponse>>() {
        }.getType();
        List<ParentConsentResponse> responseList = new Gson().fromJson(result, listType);

        // A null or empty result adds no rows, so setItems clears the list.
        if (responseList != null && responseList.size() > 0) {
            for (int i = 0; i < responseList.size(); i++) {
                String responseType = responseList.get(i).getResponseType();

                // "Accept" is matched ignoring case. It adds one heading row, then one body row
                // for each option, titled with the option name and holding the names of the
                // students who chose it.
                if (responseType.equalsIgnoreCase("Accept")) {
                    responseModelList.add(new ParentConsentResponseModel(getString(R.string.accept), null, 0));

                    for (ParentConsentResponse.Response res : responseList.get(i).getResponse()) {
                        String optionName = res.getOptionName();
                        List<ParentConsentResponse.ResponseData> responseData = res.getResponseData();
                        if (responseData != null && responseData.size() != 0) {
                            StringBuilder students = new StringBuilder();
                            for (ParentConsentResponse.ResponseData responseModel : responseData) {
                                if (mCurrentTeacher.isSchoolAdmin()) {
                                    students.append(responseModel.getSchoolClass().getClassNameWithSection());
                                    students.append("\n");
                                }
                                List<Student> studentList = responseModel.getStudents();
                                for (int j = 0; j < studentList.size(); j++) {
                                    // j restarts for each class group, so numbering begins at 1
                                    // under every class. For an admin with one class of two
                                    // students, the text is the class name line, then two
                                    // tab-indented lines numbered 1. and 2.
                                    String studentName = (j+1) + ". " + studentList.get(j).getFullName();
                                    if (mCurrentTeacher.isSchoolAdmin())
                                        studentName = "\t\t" + studentName;
                                    students.append(studentName);
                                    students.append("\n");
                                }
                            }
                            responseModelList.add(new ParentConsentResponseModel(optionName, students.toString(), 2));
                        } else {
                            // An option nobody chose still gets a row, holding the placeholder
                            // text as its body.
                            responseModelList.add(new ParentConsentResponseModel(optionName, getString(R.string.no_one_accepted_option), 2));
                        }
                    }
                } else if (responseType.equalsIgnoreCase("reject")) {
                    responseModelList.add(new ParentConsentResponseModel(getString(R.string.decline), null, 1));

                    // A decline reads only the first Response entry. Its option name is not used,
                    // so the body row has a null title.
                    List<ParentConsentResponse.ResponseData> responseData = responseList.get(i).getResponse().get(0).getResponseData();
                    if (responseData != null && responseData.size() != 0) {
                        StringBuilder students = new StringBuilder();
                        for (ParentConsentResponse.ResponseData responseModel : responseData) {
                            if (mCurrentTeacher.isSchoolAdmin()) {
                                students.append(responseModel.getSchoolClass().getClassNameWithSection());
                                students.append("\n");
                            }
                            List<Student> studentList = responseModel.getStudents();
                            for (int j = 0; j < studentList.size(); j++) {
                                String studentName = (j+1) + ". " + studentList.get(j).getFullName();
                                if (mCurrentTeacher.isSchoolAdmin())
                                    studentName = "\t\t" + studentName;
                                students.append(studentName);
                                students.append("\n");
                            }
                        }
                        responseModelList.add(new ParentConsentResponseModel(null, students.toString(), 2));
                    } else {
                        responseModelList.add(new ParentConsentResponseModel(null, getString(R.string.no_one_declined_consent), 2));
                    }
                }
            }
        }
        // The adapter's items are replaced on every load, including refreshes.
        mAdapter.setItems(responseModelList);
    }
}
