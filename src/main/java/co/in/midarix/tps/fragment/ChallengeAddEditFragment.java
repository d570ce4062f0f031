/*
 * Lets a teacher create a new challenge of the day or edit an existing one, then sends it to the
 * server and closes the screen on success. The challenge passed in the arguments decides the mode.
 * When it is null the form starts empty and submitting POSTs; otherwise the question and date are
 * prefilled, the date is locked, and submitting PUTs to that challenge's id. School admins also
 * get a multi-select of classes built from the class list kept in preferences, while other
 * teachers always send their session's current class. Submit runs validation, then a network
 * check, then the request.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ChallengeList;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;
import co.in.midarix.tps.view.MultiSelectionView;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeAddEditFragment extends BaseFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; both must use the same constant or the
     * arguments are not found.
     */
    private static String ChallengeItems = "CHALLENGE_ITEMS";
    private static String ARG_VIEW_ONLY = "ARG_VIEW_ONLY";
    private EditText mAddQuestion;
    private EditText mChallengeDate;
    private List<SchoolClass> mAllClasses;
    MultiSelectionView mSpinnerClass;
    /**
     * Challenge being edited; null means create mode, which sets the button text, the request URL
     * and the HTTP method.
     */
    private ChallengeList.Challenges mChallengeListItems;
    private boolean mIsViewOnly;
    private Context mContext;
    private Session session;
    private Teacher mTeacher;

    /**
     * Passing null as item opens the form in create mode; the item travels in the argument Bundle
     * as a Serializable.
     */
    public static ChallengeAddEditFragment newInstance(String screenTitle, ChallengeList.Challenges item, boolean isViewOnly) {
        ChallengeAddEditFragment fragment = new ChallengeAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", screenTitle);
        args.putSerializable(ChallengeItems, item);
        args.putBoolean(ARG_VIEW_ONLY, isViewOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        if (getArguments() != null) {
            mChallengeListItems = (ChallengeList.Challenges) getArguments().getSerializable(ChallengeItems);
            mIsViewOnly = getArguments().getBoolean(ARG_VIEW_ONLY);
        }
        // Session and class list are read once here; the cast expects the signed-in user to be a
        // Teacher and throws a ClassCastException otherwise.
        session = PreferenceManager.sharedInstance().getSession();
        mTeacher = (Teacher) session.getCurrentUser();
        mAllClasses = PreferenceManager.sharedInstance().getItemsToClass();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setToolbarTitle(getTitle());

        View rootView = inflater.inflate(R.layout.fragment_challenge_add_edit, container, false);
        mSpinnerClass = rootView.findViewById(R.id.spinner_class);
        mAddQuestion =  rootView.findViewById(R.id.txt_add_question);
        mChallengeDate = rootView.findViewById(R.id.challenge_date);
        TextView topMessage = rootView.findViewById(R.id.txt_top_message);
        Button submitBtn = rootView.findViewById(R.id.btn_submit);


        // The field's current text, possibly empty, is handed to the picker; the chosen date comes
        // back through eventDateSetListener.
        mChallengeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentExamDate = mChallengeDate.getText().toString().trim();
                showDatePickerDialog(currentExamDate, eventDateSetListener);
            }
        });

        // Only school admins see and fill the class selector; postDataToServer checks the same
        // flag to decide where class ids come from.
        if (mTeacher.isSchoolAdmin()) {
            mSpinnerClass.setVisibility(View.VISIBLE);
            populateClassSpinner();
        }

        // Edit mode: the stored ISO 8601 date is converted to the day-month-year form that the
        // field shows and that submit converts back.
        if (mChallengeListItems != null) {
            submitBtn.setText("Update");
            topMessage.setText(getString(R.string.edit_challenge));
            mAddQuestion.setText(mChallengeListItems.getQuestion());
            mChallengeDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mChallengeListItems.getVisibleDate()));
            // A disabled view gets no clicks, so the date picker cannot open and the visible date
            // of an existing challenge stays fixed.
            mChallengeDate.setEnabled(false);
        }

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkValidation();
            }
        });

        return  rootView;
    }

    /**
     * Checks the fields in order and stops at the first empty one, marking it with an error and
     * focusing it; the request is sent only when both are filled and the network is reachable.
     */
    private void checkValidation() {
        Utils.hideKeyboard(mContext);

        // Reset errors.
        mAddQuestion.setError(null);
        mChallengeDate.setError(null);

        if (TextUtils.isEmpty(mAddQuestion.getText().toString())) {
            mAddQuestion.setError(getString(R.string.error_validation_field_required));
            mAddQuestion.requestFocus();
            return;
        }
        else if (TextUtils.isEmpty(mChallengeDate.getText().toString())) {
            mChallengeDate.setError(getString(R.string.error_validation_field_required));
            mChallengeDate.requestFocus();
            return;
        }
        else {
            // Without a connection nothing is sent and the form keeps its contents, so the user
            // can submit again.
            if (Utils.isNetworkAvailable(getActivity())) {
                postDataToServer();
            }else {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                        mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }
    }

    /**
     * Hides the keyboard, then shows the picker with no clear button and with the current time as
     * the earliest selectable moment, so past dates cannot be picked.
     */
    private void showDatePickerDialog(String currentDate, DatePickerDialog.OnDateSetListener dateSetListener) {
        Utils.hideKeyboard(mContext);
        final DatePickerDialogFragment dialogFragment = DatePickerDialogFragment.newInstance(currentDate);
        dialogFragment.setCallBack(dateSetListener);
        dialogFragment.isShowClearButton = false;
        dialogFragment.minDate = System.currentTimeMillis();
        dialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }


    /**
     * Builds the selector labels from the stored classes and, in edit mode, preselects the labels
     * of the challenge's classes; with no stored class list it returns at once and the selector
     * stays empty.
     */
    private void populateClassSpinner() {
        if (mAllClasses == null) {
            return;
        }

        List<String> items = new ArrayList<>();
        // "All" sits at index 0, so the class at list position i appears at selector index i + 1.
        items.add("All");

        for (SchoolClass schoolClass : mAllClasses) {
            items.add(schoolClass.getClassName() + schoolClass.getSectionName());
        }

        mSpinnerClass.clear();

        List<String> initialItems = new ArrayList<>();
        // Each stored class id is matched case-insensitively against the class list; the first
        // match supplies its label, and ids with no match are skipped.
        if (mChallengeListItems != null) {
            List<String> classIds = mChallengeListItems.getClassIds();
            if (classIds != null) {
                for (String classId : classIds) {
                    int size = mAllClasses.size();
                    for (int i = 0; i < size; i++) {
                        SchoolClass schoolClass = mAllClasses.get(i);
                        if (schoolClass.getId().equalsIgnoreCase(classId)) {
                            initialItems.add(schoolClass.getClassName() + schoolClass.getSectionName());
                            break;
                        }
                    }
                }
            }
        }

        mSpinnerClass.setItems(true, items, initialItems);
    }

    private void postDataToServer() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        // Edit mode targets the challenge's own id with PUT; create mode POSTs to the collection.
        String url = mChallengeListItems != null
                ? "https://api.schoolportal.example/api/v1/challenge-of-the-day/" + mChallengeListItems.getChallengeId()
                : "https://api.schoolportal.example/api/v1/challenge-of-the-day";

        int requestMode = mChallengeListItems == null ? Request.Method.POST : Request.Method.PUT;

        JSONObject jsonObject = new JSONObject();
        try {
            List<String> classIds = new ArrayList<>();
            jsonObject.put("question", mAddQuestion.getText().toString().trim());
            // The field holds the display form, which is converted back to year-month-day for the
            // server.
            jsonObject.put("visible_date", DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mChallengeDate.getText().toString().trim()));
            if (mTeacher.isSchoolAdmin()){
                // For example, with selected indices 0 and 2, index 0 is skipped and index 2 sends
                // the id of mAllClasses.get(1).
                List<Integer> selectedIndices = mSpinnerClass.getSelectedIndices();
                // Index 0 of the spinner is the "All" entry, so class indices are shifted by one
                for (int index : selectedIndices) {
                    if (index > 0) {
                        classIds.add(mAllClasses.get(index - 1).getId());
                    }
                }
            } else {
                // Non-admins never see the selector, so the challenge goes only to the session's
                // current class.
                classIds.add(session.getCurrentClass().getId());
            }
            // class_id is always sent as an array, even with a single id or none.
            jsonObject.put("class_id", new JSONArray(classIds));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestMode, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // The fragment may have been detached while the request ran; going back closes
                    // the form after a successful save.
                    if(getActivity() != null) {
                        getActivity().onBackPressed();
                    }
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
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The token is read from the session each time Volley asks for headers, not when
                // the request object is built.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // Volley's default timeout; only a PUT is retried, so a slow reply cannot create the
        // challenge twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, requestMode == Request.Method.POST ? 0 : DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Takes the picker's choice and writes it into the date field in the same display form used in
     * edit mode.
     */
    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, hence the + 1: month index 0 with day 5 gives
            // "year-1-5", and the parts are not zero-padded before conversion.
            String strDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            strDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(strDate);
            mChallengeDate.setText(strDate);
        }
    };
}
