/*
 * Lets a teacher assign a student to a monitor type for the current class, or change the student
 * of an existing monitor. onCreate reads the monitor from the arguments and the class students
 * from preferences. onCreateView then requests the monitor types; their arrival fills the type
 * spinner and then the student spinner, preselecting both in edit mode. Submit checks the spinner
 * selections, then POSTs a new monitor or PUTs the new student to the existing id. On success it
 * raises MonitorListFragment.isAddEdit and goes back, so the list reloads. Spinner positions are
 * used directly as indexes into mListMonitorTypes and mListStudents.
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
import android.widget.Spinner;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Monitor;
import co.in.midarix.tps.model.Student;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorAddEditFragment extends BaseFragment {
    /**
     * Bundle key for the monitor; the title goes under "title" next to it.
     */
    private static final String ARG_MONITOR = "ARG_MONITOR";

    private Spinner mSpinnerMonitorTypes;
    private Spinner mSpinnerStudents;
    private Button mBtnSubmit;

    /**
     * The monitor being edited. Add or edit mode is decided by its id, not only by null, because
     * the list screen passes a fresh new Monitor() when adding.
     */
    private Monitor mMonitor;
    private Context mContext;

    /**
     * Set only when the server answers, so it is null until then. Type spinner position i is
     * element i here.
     */
    private List<Monitor.MonitorType> mListMonitorTypes;
    /**
     * Read once in onCreate. Student spinner position i is element i here, which addMonitorData
     * and updateMonitorData rely on.
     */
    private List<Student> mListStudents;

    /**
     * Stores the title and the monitor in the argument bundle so both are restored with the
     * fragment; the monitor goes in as a Serializable.
     */
    public static MonitorAddEditFragment newInstance(String title, Monitor monitor) {
        MonitorAddEditFragment fragment = new MonitorAddEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putSerializable(ARG_MONITOR, monitor);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mMonitor = (Monitor) getArguments().getSerializable(ARG_MONITOR);
        }

        // Kept for building dialogs and toasts, and for the request callbacks that run later.
        mContext = getActivity();
        mListStudents = PreferenceManager.sharedInstance().getClassStudents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_monitor_add_edit, container, false);

        mSpinnerStudents = (Spinner) view.findViewById(R.id.spinner_student);
        mSpinnerMonitorTypes = (Spinner) view.findViewById(R.id.spinner_type);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEditMonitorData();
            }
        });

        // Runs on every view creation. Until it answers, both spinners have no adapter, so submit
        // is rejected by the position check in addEditMonitorData.
        getMonitorTypes();

        return view;
    }

    /**
     * The first name in the argument, if any, is selected when it matches a listed student. The
     * spinner always lists every class student in mListStudents order, so a spinner position
     * equals a list index.
     */
    private void setValuesInStudentTypeSpinner(List<String> preSelectedStudents) {
        List<String> listStudents = new ArrayList<>();
        for (Student student : mListStudents) {
            listStudents.add(Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName()));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, listStudents);
        mSpinnerStudents.setAdapter(adapter);
        if (!preSelectedStudents.isEmpty()) {
            // Only the first preselected name is used, matched by full-name string. If two
            // students share a full name, indexOf picks the earlier one; with no match the spinner
            // keeps position 0.
            int index = listStudents.indexOf(preSelectedStudents.get(0));
            if (index >= 0) {
                mSpinnerStudents.setSelection(index);
            }
        }
    }

    /**
     * Must set the type adapter before the student setup, because setPreSelectedValuesInSpinner
     * selects a position in this spinner.
     */
    private void setValuesInMonitorTypeSpinner() {
        List<String> monitors = new ArrayList<>();
        for (Monitor.MonitorType monitorType : mListMonitorTypes) {
            monitors.add(monitorType.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, monitors);
        mSpinnerMonitorTypes.setAdapter(adapter);

        if (mMonitor == null || TextUtils.isEmpty(mMonitor.getId())) {
            setValuesInStudentTypeSpinner(new ArrayList<>());
        } else {
            setPreSelectedValuesInSpinner();
        }
    }

    /**
     * Type names are compared case-insensitively. On a match the type spinner is locked, since an
     * update sends only the student. With no match it stays enabled at position 0.
     * getMonitorType() and getStudents() are used without null checks, so an edited monitor must
     * carry both.
     */
    private void setPreSelectedValuesInSpinner() {
        String monitorTypeName = mMonitor.getMonitorType().getName();
        for (int i = 0, size = mListMonitorTypes.size(); i < size; i++) {
            Monitor.MonitorType monitorType = mListMonitorTypes.get(i);
            if (monitorTypeName.equalsIgnoreCase(monitorType.getName())) {
                mSpinnerMonitorTypes.setSelection(i);
                mSpinnerMonitorTypes.setEnabled(false);
                break;
            }
        }

        // These names are gathered so the student spinner starts at the monitor's current student.
        List<String> listStudents = new ArrayList<>();
        List<Student> students = mMonitor.getStudents();
        for (int i = 0, size = students.size(); i < size; i++) {
            Student student = students.get(i);
            listStudents.add(Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName()));
        }

        setValuesInStudentTypeSpinner(listStudents);

        // The button label is the only visible cue that submit will update rather than add.
        mBtnSubmit.setText(mContext.getString(R.string.update));
    }

    /**
     * Shows a non-cancelable dialog while fetching the type list, and closes it in both callbacks.
     * Parse failures, including a missing "result" key, show the unknown-error message.
     */
    private void getMonitorTypes() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-portal.example/api/monitor-types";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // The list arrives inside the "result" field; getString yields its
                            // JSON text, which Gson parses again.
                            String result = response.getString("result");
                            onGetMonitorAPIServerResponse(result);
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

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The 60000 ms timeout and the default retry count apply to this GET.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * The TypeToken keeps the element type so Gson builds MonitorType objects. Exceptions thrown
     * here reach the catch in getMonitorTypes.
     */
    private void onGetMonitorAPIServerResponse(String result) throws Exception {
        Type type = new TypeToken<List<Monitor.MonitorType>>() {
        }.getType();
        Gson gson = new Gson();
        // A "null" result gives a null list, and the loop in setValuesInMonitorTypeSpinner then
        // throws. That exception is caught in getMonitorTypes and shown as an unknown error.
        mListMonitorTypes = gson.fromJson(result, type);

        setValuesInMonitorTypeSpinner();
    }

    /**
     * Runs on the submit button.
     */
    private void addEditMonitorData() {
        Utils.hideKeyboard(mContext);

        // A position below 0 means the spinner has no adapter or no items, for example when the
        // class has no students, or, when adding, there are no monitor types.
        boolean isAdd = mMonitor == null || TextUtils.isEmpty(mMonitor.getId());
        // In edit mode the type spinner is not checked, because updateMonitorData does not send a
        // type.
        if (mSpinnerStudents.getSelectedItemPosition() < 0
                || (isAdd && mSpinnerMonitorTypes.getSelectedItemPosition() < 0)) {
            Toast.makeText(mContext, getString(R.string.error_validation_monitor_required), Toast.LENGTH_LONG).show();
            return;
        }

        // The network check comes before the add or update choice. The choice repeats the same id
        // test as isAdd.
        if (Utils.isNetworkAvailable(getActivity())) {
            if (mMonitor == null || TextUtils.isEmpty(mMonitor.getId())) {
                addMonitorData();
            } else {
                updateMonitorData(mMonitor.getId());
            }
        } else {
            Utils.showAlertDialog(mContext,
                    mContext.getResources().getString(R.string.app_name),
                    mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }
    }

    /**
     * Builds the create body. For example, type position 1 and student position 3 send
     * mListMonitorTypes.get(1).getId() as monitor_type_id. They send
     * mListStudents.get(3).getStudentSessionDetailId() as the only element of
     * student_session_detail_id.
     */
    private void addMonitorData() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-portal.example/api/monitor";

        JSONObject params = new JSONObject();
        try {
            // Nothing is checked for a type here. An empty type list is rejected in
            // addEditMonitorData before this runs.
            params.put("class_id", PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());

            int selectedMonitorType = mSpinnerMonitorTypes.getSelectedItemPosition();
            params.put("monitor_type_id", mListMonitorTypes.get(selectedMonitorType).getId());

            int selectedStudent = mSpinnerStudents.getSelectedItemPosition();

            List<String> students = new ArrayList<>();
            // The server field is an array, but this screen always sends exactly one student.
            students.add(mListStudents.get(selectedStudent).getStudentSessionDetailId());
            params.put("student_session_detail_id", new JSONArray(students));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // The static flag makes MonitorListFragment refetch when its view is
                        // rebuilt after the back navigation below.
                        MonitorListFragment.isAddEdit = true;
                        // getActivity() is null if the fragment is detached before the response
                        // arrives, and the call is then skipped.
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Unlike the GET and the PUT here, this POST has zero retries. A timeout goes straight to
        // the error listener after one attempt.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * Sends only the chosen student's session detail id, as a one-element array, to the monitor's
     * own URL. The monitor type is left unchanged, matching the locked type spinner.
     */
    private void updateMonitorData(String id) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.school-portal.example/api/monitor/" + id;

        JSONObject params = new JSONObject();
        try {
            int selectedStudent = mSpinnerStudents.getSelectedItemPosition();

            List<String> students = new ArrayList<>();
            students.add(mListStudents.get(selectedStudent).getStudentSessionDetailId());
            params.put("student_session_detail_id", new JSONArray(students));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.PUT, url, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // Same refresh signal and back navigation as in addMonitorData.
                        MonitorListFragment.isAddEdit = true;
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };

        // Adding request to request queue
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // This PUT keeps the default retry count, so a timed-out update can be sent again.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     * The subtitle follows the teacher, while the list screen's subtitle follows the user role.
     */
    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnTeacher();
    }
}
