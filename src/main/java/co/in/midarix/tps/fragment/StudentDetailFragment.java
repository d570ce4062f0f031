/*
 * Shows one student's profile, fetched from the server, as a header row with name, gender and
 * photo above a list of attributes, and lets a class teacher approve or reject a student who is
 * not yet approved. The student id is read from the arguments in onCreate, before onCreateView
 * starts the GET request. The response is parsed into a StudentProfile and bound by
 * setDataOnFields, which also decides whether the approve and reject bar is shown. Approve and
 * reject each send a PUT carrying a boolean status and leave the screen when it succeeds. Both
 * requests send the session's user token in the x-auth-token header.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.StudentAttributeAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.StudentProfile;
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
 * Each instance is tied to the student id passed to newInstance, and every request it makes uses
 * that id.
 */
public class StudentDetailFragment extends BaseFragment {

    private static final String ARG_STUDENT_ID = "ARG_STUDENT_ID";
    private ListView mListView;
    private StudentAttributeAdapter mAdapter;
    /**
     * Holds the id read from ARG_STUDENT_ID. It forms the last path segment of both the profile
     * URL and the verify URL, and when it is null the profile request goes to the bare endpoint.
     */
    private String mStudentSessionDetailId;
    /**
     * Holds the approve and reject buttons. It is made visible only in setDataOnFields and is
     * never hidden from this class.
     */
    private LinearLayout mLayoutBottom;

    public StudentDetailFragment() {
        // Required empty public constructor
    }

    /**
     * The title is stored under the key title next to the student id, so both come back with the
     * arguments if the fragment is recreated.
     */
    public static StudentDetailFragment newInstance(String title, String studentId) {
        StudentDetailFragment fragment = new StudentDetailFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_STUDENT_ID, studentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStudentSessionDetailId = getArguments().getString(ARG_STUDENT_ID);
        }
        // The adapter lives as long as the fragment, not just its view, and gets its rows only
        // when the profile response arrives.
        mAdapter = new StudentAttributeAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_student_detail, container, false);
        mLayoutBottom = view.findViewById(R.id.layout_bottom);

        Button buttonAccept = view.findViewById(R.id.btn_approve);
        Button buttonReject = view.findViewById(R.id.btn_reject);

        buttonAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyStudentOnServer(true);
            }
        });

        buttonReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VerifyStudentOnServer(false);
            }
        });
        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);

        // The profile is fetched only when a network is available. Otherwise an alert is shown and
        // the list stays empty.
        if (Utils.isNetworkAvailable(getActivity())) {
            getStudentDetail();
        } else {
            Utils.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), getActivity().getResources().getString(R.string.error_api_no_internet_connection));
        }

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts exactly like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void getStudentDetail() {

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be cancelled, so the user is blocked until one of the two listeners
        // dismisses it.
        pDialog.setCancelable(false);
        pDialog.show();

        String url;
        if (mStudentSessionDetailId != null) {
            url = "https://api.tps.example/api/v1/user/student-profile" + "/" + mStudentSessionDetailId;
        } else {
            url = "https://api.tps.example/api/v1/user/student-profile";
        }

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET,
				url,
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is dismissed before parsing, so an exception thrown while
						// binding the data cannot leave it on screen.
						pDialog.dismiss();
						try {
							onAPIServerResponse(response);
						} catch (Exception ex) {
							// Any failure while parsing or binding, such as a missing result field
							// or a Gson error, ends in the generic error message.
							Utils.showUnknownError(getActivity());
						}
					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					pDialog.dismiss();
					Utils.showNetworkError(getActivity(), error, false, null);
				}
			}

        ) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				// The token is read from the session each time the request is sent, not when the
				// request is built.
				headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
				return headers;
			}
		};
		// The request waits 60 s and is retried once. With the default multiplier of 1, the
		// retry's timeout becomes 60000 + 60000 × 1 = 120000 ms.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
				60000,
				1,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
	}

    /**
     * The profile sits under result. getString turns a nested object into its JSON text, which
     * Gson then maps onto StudentProfile.
     */
    private void onAPIServerResponse(JSONObject response) throws Exception {
		String result = response.getString("result");
		Gson gson = new Gson();
		StudentProfile studentProfile = gson.fromJson(result, StudentProfile.class);
		setDataOnFields(studentProfile);
	}

    private void setDataOnFields(StudentProfile studentProfile) {
        Session session = PreferenceManager.sharedInstance().getSession();
        User currentUser = session.getCurrentUser();
        SchoolClass currentClass = session.getCurrentClass();
        Student student = studentProfile.getStudent();

        // The bar appears only when all of these hold: the logged-in user is a Teacher, that
        // teacher is class teacher of the session's current class, and the profile carries a
        // student who is not yet approved.
        if (currentUser instanceof Teacher && currentClass.isClassTeacher()
                && student != null && !student.isApproved()) {
            mLayoutBottom.setVisibility(View.VISIBLE);
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.list_item_profile_user, mListView, false);

        // The header is added as not selectable, so tapping it does not count as an item click.
        mListView.addHeaderView(vg, null, false);

        TextView txtStudentName = vg.findViewById(R.id.txt_title);
        TextView txtGender = vg.findViewById(R.id.txt_gender);
        ImageView ivStudent = vg.findViewById(R.id.imageView);
        ProgressBar progressBar = vg.findViewById(R.id.progress_bar_student);
        if (student != null) {
            txtStudentName.setText(student.getFullName());
            if (!TextUtils.isEmpty(student.getGender())) {
                String gender = student.getGender();
                // Only the first letter is upper-cased, so "male" becomes "Male" and "m" becomes
                // "M". The empty check above keeps substring(0, 1) from failing.
                gender = gender.substring(0, 1).toUpperCase() + gender.substring(1);
                txtGender.setText(getString(R.string.gender) + " " + gender);
            } else {
                txtGender.setVisibility(View.GONE);
            }
            // The thumbnail is requested at 60 dp converted to pixels for the current screen
            // density.
            String photoUrl = student.getProfileThumbUrl(Utils.dpToPx(60));
            Utils.loadImage(ivStudent, progressBar, null, photoUrl, null);
        }

        // The attribute rows are bound even when the profile has no student, in which case the
        // header stays blank.
        mAdapter.setItems(studentProfile.getAttributes());
    }

    /**
     * true approves and false rejects. The flag is sent as the status field of a PUT to the
     * temp-user endpoint for this student.
     */
    private void VerifyStudentOnServer(boolean status) {

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.tps.example/api/temp-user" + "/" + mStudentSessionDetailId;

        JSONObject params = new JSONObject();
        try {
            params.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (Request.Method.PUT, url, params, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();

                        // Once the server accepts the decision, the screen pops back instead of
                        // refreshing.
                        if (getActivity() != null) getActivity().onBackPressed();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }


}
