/*
 * Lets a teacher create a parent consent, or view or edit an existing one, and send it to the
 * server. onCreate reads the consent and a show-only flag from the arguments and loads the class
 * list. onCreateView builds the form and wires its listeners; when the consent has an id, the form
 * is prefilled and partly locked. Option rows added by addOption are read back by position in
 * postConsentDataOnServer, which builds a JSON body and sends it through Volley as a POST for a
 * new consent or a PUT for an existing one. On success it sets a static flag on
 * ParentConsentListFragment and navigates back.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ParentConsent;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;
import co.in.midarix.tps.view.MultiSelectionView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add or edit mode depends only on whether the argument consent has a non-empty id; show-only mode
 * additionally disables every input of an existing consent.
 */
public class ParentConsentAddEditFragment extends BaseFragment {
    /**
     * Bundle key for the consent passed to newInstance; a consent with a non-empty id switches the
     * form to edit mode.
     */
    public static final String ARG_ITEM = "ARG_ITEM";
    /**
     * Bundle key for the show-only flag, stored with putBoolean in newInstance and read back in
     * onCreate.
     */
    public static final String ARG_SHOW_ONLY = "ARG_SHOW_ONLY";
    private Context mContext;
    private EditText mETTitle, mEtDescription, mEtValidDate, mETTermCondition, mEtLimit;
    private ParentConsent mParentConsent;
    private Teacher mTeacher;
    private LinearLayout mLayoutOptions;
    private CheckBox mCbLimit;
    private RadioGroup mRgChoice, mLevelRadioGroup;
    private RadioButton mRbSingleChoice, mRbMultipleChoice;
    /**
     * True when an existing consent is shown read-only; addOption also checks it so that prefilled
     * option rows are locked.
     */
    private boolean mIsShowOnly;
    private MultiSelectionView mSpinnerClass;
    /**
     * Loaded in onCreate. Its order matters because spinner indices chosen in
     * postConsentDataOnServer are mapped back into this list by position.
     */
    private List<SchoolClass> mAllClasses;

    public ParentConsentAddEditFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the title, the consent (null for a new one) and the show-only flag into the arguments.
     * The consent goes in through putSerializable, so its class must be Serializable.
     */
    public static ParentConsentAddEditFragment newInstance(String title, ParentConsent item, boolean isShowOnly) {
        ParentConsentAddEditFragment fragment = new ParentConsentAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_ITEM, item);
        args.putBoolean(ARG_SHOW_ONLY, isShowOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mParentConsent stays null and mIsShowOnly stays false, which means
        // add mode.
        if (getArguments() != null) {
            mParentConsent = (ParentConsent) getArguments()
                    .getSerializable(ARG_ITEM);
            // Reads the value stored by putBoolean through getSerializable and unboxes the Boolean
            // into the field.
            mIsShowOnly = (Boolean) getArguments().getSerializable(ARG_SHOW_ONLY);
        }
        mContext = getActivity();

        // Read once per creation and shared by the spinner, the edit-mode level check and the
        // submit request.
        mAllClasses = PreferenceManager.sharedInstance().getItemsToClass();


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_parent_consent_add_edit, container, false);
        mETTitle = (EditText) rootView.findViewById(R.id.et_title);
        mEtDescription = (EditText) rootView.findViewById(R.id.et_description);
        mEtValidDate = (EditText) rootView.findViewById(R.id.et_valid_date);
        mETTermCondition = (EditText) rootView.findViewById(R.id.et_term_condition);
        mCbLimit = (CheckBox) rootView.findViewById(R.id.cb_limit);
        mEtLimit = (EditText) rootView.findViewById(R.id.et_limit);
        mRgChoice = (RadioGroup) rootView.findViewById(R.id.rg_choice);
        mRbSingleChoice = (RadioButton) rootView.findViewById(R.id.rb_single_choice);
        mRbMultipleChoice = (RadioButton) rootView.findViewById(R.id.rb_multi_choice);
        Button btnAddOption = (Button) rootView.findViewById(R.id.btn_add_option);
        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        mLayoutOptions = (LinearLayout) rootView.findViewById(R.id.layout_consent_options);

        TextView txtTopMessage = (TextView) rootView.findViewById(R.id.txt_top_message);

        // Tapping the date field opens a picker, seeded with the field's current text, instead of
        // relying on typed input.
        mEtValidDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String date = mEtValidDate.getText().toString().trim();
                showDatePickerDialog(date, eventDateSetListener);
            }
        });


        // The limit box is visible only while the checkbox is checked; its text is validated and
        // sent only in that state.
        mCbLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    mEtLimit.setVisibility(View.VISIBLE);
                } else {
                    mEtLimit.setVisibility(View.GONE);
                }
            }
        });

        btnAddOption.setOnClickListener(addOptionClickListener);
        btnSubmit.setOnClickListener(submitConsentClickListener);
        mSpinnerClass = (MultiSelectionView) rootView.findViewById(R.id.spinner_class);
        mLevelRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_select_level);
        RadioButton radioButtonClass = (RadioButton) rootView.findViewById(R.id.radio_class);
        // The session user is cast to Teacher; isSchoolAdmin decides whether the school or class
        // level choice is offered and how class ids are sent.
        mTeacher = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();

        // Edit or view mode. The class selection cannot be changed here, and the submit button
        // reads update.
        if (mParentConsent != null && !TextUtils.isEmpty(mParentConsent.getId())) {
            mSpinnerClass.setEnabled(false);
            mSpinnerClass.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
            btnSubmit.setText(getString(R.string.update));

            // For admins, the level buttons are shown but both are disabled, so the level is only
            // displayed.
            if (mTeacher.isSchoolAdmin()) {
                mLevelRadioGroup.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.radio_school).setEnabled(false);
                radioButtonClass.setEnabled(false);
                // The consent counts as class-level when its class id count differs from the
                // number of classes. For example, 3 ids out of 12 classes checks the class button
                // and shows the spinner, while 12 out of 12 leaves both unchanged.
                if (mAllClasses.size() != mParentConsent.getClassIds().size()) {
                    radioButtonClass.setChecked(true);
                    mSpinnerClass.setVisibility(View.VISIBLE);
                }

                // Fills the spinner with the consent's classes preselected, even when it stays
                // hidden.
                populateClassSpinner(mAllClasses);
            }


            mETTitle.setText(mParentConsent.getTitle());
            String description = mParentConsent.getDescription();
            mEtDescription.setText(description);
            // The stored ISO 8601 date is shown in the DD MMM YYYY form, the same form the picker
            // writes and the submit path converts back.
            mEtValidDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mParentConsent.getVisibleDate()));
            String termAndConditions = mParentConsent.getTermsAndConditions();
            mETTermCondition.setText(termAndConditions);

            if (mParentConsent.isLimitSet()) {
                mCbLimit.setChecked(true);
                mEtLimit.setText(String.valueOf(mParentConsent.getLimit()));
                mEtLimit.setVisibility(View.VISIBLE);
            }

            List<String> optionList = mParentConsent.getOptions();

            // The single or multiple choice button is set only when options exist. Each option
            // becomes a row through addOption, which also reveals the choice group and the options
            // layout.
            if (optionList != null && optionList.size() > 0) {
                RadioButton radioButton = (RadioButton) rootView.findViewById(
                        mParentConsent.isSingleChoice() ? R.id.rb_single_choice : R.id.rb_multi_choice);
                radioButton.setChecked(true);
                for (String name : optionList) {
                    addOption(name);
                }
            }

            // Read-only view: action buttons and the top message are hidden, and fields are
            // disabled and greyed. An empty description or terms field is hidden, and the limit
            // checkbox is hidden when no limit is set.
            if (mIsShowOnly) {
                btnSubmit.setVisibility(View.GONE);
                btnAddOption.setVisibility(View.GONE);
                txtTopMessage.setVisibility(View.GONE);

                mETTitle.setEnabled(false);
                mETTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));

                mEtDescription.setEnabled(false);
                mEtDescription.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                if (TextUtils.isEmpty(description))
                    mEtDescription.setVisibility(View.GONE);

                mEtValidDate.setEnabled(false);
                mEtValidDate.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));

                mETTermCondition.setEnabled(false);
                mETTermCondition.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                if (TextUtils.isEmpty(termAndConditions))
                    mETTermCondition.setVisibility(View.GONE);


                if (!mParentConsent.isLimitSet())
                    mCbLimit.setVisibility(View.GONE);

                mCbLimit.setEnabled(false);

                mEtLimit.setEnabled(false);
                mEtLimit.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));


                // Disabling a RadioGroup does not disable its child buttons, so each button is
                // disabled separately.
                mRgChoice.setEnabled(false);
                mRbSingleChoice.setEnabled(false);
                mRbMultipleChoice.setEnabled(false);
            }
        } else { // add
            // In add mode, only admins get the level choice; switching between class and school
            // shows or hides the class spinner.
            if (mTeacher.isSchoolAdmin()) {
                mLevelRadioGroup.setVisibility(View.VISIBLE);
                mLevelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.radio_class) {
                            mSpinnerClass.setVisibility(View.VISIBLE);
                        } else {
                            mSpinnerClass.setVisibility(View.GONE);
                        }
                    }
                });

                populateClassSpinner(mAllClasses);
            }

        }


        return rootView;
    }

    /**
     * Builds display names in list order, so spinner index i stands for classes.get(i). For an
     * existing consent, it preselects the classes whose id matches a consent class id, ignoring
     * case; ids with no match are skipped. A null list leaves the spinner untouched, and clearing
     * first keeps repeated calls from stacking items.
     */
    private void populateClassSpinner(List<SchoolClass> classes) {
        if (classes == null)
            return;

        List<String> items = new ArrayList<>();
        for (SchoolClass schoolClass : classes) {
            items.add(schoolClass.getClassNameWithSection());
        }
        mSpinnerClass.clear();

        List<String> selectedItems = new ArrayList<>();
        if (mParentConsent != null && !TextUtils.isEmpty(mParentConsent.getId())) {
            List<String> classesIdList = mParentConsent.getClassIds();
            if (classesIdList != null) {
                for (String classId : classesIdList) {
                    for (SchoolClass schoolClass : classes) {
                        if (schoolClass.getId().equalsIgnoreCase(classId)) {
                            selectedItems.add(schoolClass.getClassNameWithSection());
                            break;
                        }
                    }
                }
            }
        }
        mSpinnerClass.setItems(false, items, selectedItems);
    }

    private void showDatePickerDialog(String date, DatePickerDialog.OnDateSetListener dateSetListener) {

        // Hides the keyboard before the dialog opens. Setting minDate to the current time blocks
        // choosing past dates, and the clear button is turned off.
        Utils.hideKeyboard(mContext);

        DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment
                .newInstance(date);
        datePickerFragment.setCallBack(dateSetListener);
        datePickerFragment.isShowClearButton = false;
        datePickerFragment.minDate = System.currentTimeMillis();
        datePickerFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // The picker month is zero-based, hence the plus one. The text is built without zero
            // padding, so month index 6 and day 5 give a string ending in "-7-5" before
            // DateTimeHelper converts it.
            String dateToStore = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD((year + "-" + (monthOfYear + 1) + "-" + dayOfMonth));
            mEtValidDate.setText(dateToStore);
        }
    };

    private View.OnClickListener addOptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A manually added option starts with empty text and only a hint.
            addOption(null);
        }
    };

    /**
     * The first call reveals the choice group and the options container. The row is inflated
     * without being attached and then appended, so rows keep their insertion order, which the
     * submit code relies on. The cross icon removes only its own row.
     */
    private void addOption(String name) {
        if (mRgChoice.getVisibility() == View.GONE)
            mRgChoice.setVisibility(View.VISIBLE);

        if (mLayoutOptions.getVisibility() == View.GONE)
            mLayoutOptions.setVisibility(View.VISIBLE);

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FrameLayout relativeLayoutOption = (FrameLayout) layoutInflater.inflate(R.layout.layout_parent_consent_option, mLayoutOptions, false);
        final EditText editText = (EditText) relativeLayoutOption.findViewById(R.id.et_option);
        ImageView imgCross = (ImageView) relativeLayoutOption.findViewById(R.id.img_cross);
        // Each option EditText gets a distinct id from the counter. Ids of removed rows are not
        // reused because optionId only increases.
        editText.setId(optionId);
        editText.setHint(mContext.getString(R.string.option_here));
        editText.setText(name);

        // Rows created while showing read-only are disabled, and their cross is hidden so options
        // cannot be removed.
        if (mIsShowOnly) {
            editText.setEnabled(false);
            editText.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));

            imgCross.setVisibility(View.GONE);
        }

        imgCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutOptions.removeView(relativeLayoutOption);
            }
        });

        mLayoutOptions.addView(relativeLayoutOption);
        optionId++;
    }

    /**
     * Starts at zero for each fragment instance and increases once per added option row.
     */
    private int optionId = 0;

    /**
     * Checks run in this order: the admin class selection, the title, the limit if checked, then
     * the network. Each failure returns before anything is sent.
     */
    private View.OnClickListener submitConsentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(mContext);

            if (mTeacher.isSchoolAdmin()){
                if(mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_class){
                    // At class level an admin must pick at least one class; an empty spinner text
                    // means none is selected.
                    if(TextUtils.isEmpty(mSpinnerClass.getText())){
                        Toast.makeText(mContext,getString(R.string.error_validation_class_required_multiple), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // Clears errors left from an earlier attempt before the fields are checked again.
            mEtDescription.setError(null);
            mETTitle.setError(null);

            String title = mETTitle.getText().toString().trim();

            if (TextUtils.isEmpty(title)) {
                mETTitle.setError(getString(R.string.error_validation_field_required));
                mETTitle.requestFocus();
                return;
            }

            if (mCbLimit.isChecked()) {
                String limit = mEtLimit.getText().toString().trim();

                // An empty or non-positive limit is rejected, e.g. "0" or "-3"; text that is not a
                // whole number within int range is rejected too.
                if (TextUtils.isEmpty(limit) || Utils.parseInt(limit, 0) <=0 ) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.error_validation_limit_required),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The network check comes after form validation, so field errors show even when
            // offline.
            if (!Utils.isNetworkAvailable(getActivity())) {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name),
                        mContext.getResources().getString(R.string.error_api_no_internet_connection));

                return;
            }

            postConsentDataOnServer();

        }
    };

    /**
     * Builds the request body from the form and sends it. The progress dialog cannot be cancelled
     * and is dismissed in both the success and the error listener.
     */
    private void postConsentDataOnServer() {

        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        int method = Request.Method.POST;
        JSONObject jsonParams = new JSONObject();
        String url = "https://api.consent-portal.example/api/parent-consent";
        try {

            // Editing sends a PUT to the consent's own path with the id in the body as well. Class
            // ids and the notification label are not sent, since the class selection is locked in
            // this mode.
            if (mParentConsent != null && !TextUtils.isEmpty(mParentConsent.getId())) {
                method = Request.Method.PUT;
                jsonParams.put("id", mParentConsent.getId());
                url = "https://api.consent-portal.example/api/parent-consent/" + mParentConsent.getId();

            } else {
                List<String> classIds = new ArrayList<>();
                if(mTeacher.isSchoolAdmin()){
                    List<SchoolClass> schoolClasses = mAllClasses;
                    // At class level, each selected spinner index picks the class at the same
                    // position in mAllClasses, and indices at or past the list size are skipped.
                    // For example, selections 0 and 2 among 5 classes send the ids of those two
                    // classes.
                    if(mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_class){
                        List<Integer> selectedIndices = mSpinnerClass.getSelectedIndices();
                        jsonParams.put("notification_label", "class");
                        int index = 0;
                        int arraySize = schoolClasses.size();
                        for (Integer integer:selectedIndices) {
                            index = integer;
                            if(index < arraySize){
                                classIds.add(schoolClasses.get(index).getId());
                            }
                        }
                    }else{
                        // At school level, every known class id is sent.
                        jsonParams.put("notification_label", "school");
                        for (SchoolClass schoolClass:schoolClasses) {
                            classIds.add(schoolClass.getId());
                        }
                    }
                }else{
                    // A non-admin can only target the class of the current session.
                    jsonParams.put("notification_label", "class");
                    classIds.add(PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
                }
                jsonParams.put("class_id",new JSONArray(classIds));
                url = "https://api.consent-portal.example/api/parent-consent";
            }

            jsonParams.put("title", mETTitle.getText().toString().trim());
            jsonParams.put("description", mEtDescription.getText().toString().trim());

            String visibleDate = mEtValidDate.getText().toString().trim();
            // An empty date falls back to today's date; otherwise the displayed DD MMM YYYY text
            // is converted to YYYY-MM-DD.
            jsonParams.put("visible_date", !TextUtils.isEmpty(visibleDate) ?
                    DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(visibleDate) :
                    DateTimeHelper.getTodayDateInYYYYMMDD());

            boolean wantsToSetLimit = false;
            int wantsNumberOfResponse = 0;
            if (mCbLimit.isChecked()) {
                wantsToSetLimit = true;
                // Reached only after the submit listener has checked that the limit text is
                // positive. With the box unchecked, the body carries false and 0.
                wantsNumberOfResponse = Integer.parseInt(mEtLimit.getText().toString().trim());

            }
            jsonParams.put("wants_to_set_limit",wantsToSetLimit);
            jsonParams.put("wants_number_of_response",wantsNumberOfResponse);

            // False whenever the single choice button is not checked, including when no option was
            // ever added.
            boolean singleChoice = false;
            if (mRbSingleChoice.isChecked())
                singleChoice = true;

            jsonParams.put("is_single_choice",singleChoice);

            List<String> options = new ArrayList<>();
            // Options are collected only once addOption has shown the choice group. Each row is
            // walked by position and assumed to be a FrameLayout whose first child is a
            // RelativeLayout whose first child is the option EditText. Changing
            // layout_parent_consent_option breaks this cast chain.
            if (mRgChoice.getVisibility() == View.VISIBLE) {
                int childCount = mLayoutOptions.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    FrameLayout frameLayout = (FrameLayout) mLayoutOptions.getChildAt(i);
                    RelativeLayout relativeLayout = (RelativeLayout) frameLayout.getChildAt(0);
                    EditText et = (EditText) relativeLayout.getChildAt(0);

                    String option = et.getText().toString().trim();
                    // Blank options are skipped, so the array can be empty even when rows exist.
                    if (TextUtils.isEmpty(option))
                        continue;
                    else
                        options.add(option);
                }

            }

            jsonParams.put("options", new JSONArray(options));

            String termsAndCondition = mETTermCondition.getText().toString().trim();

            // When the terms text is empty, the terms key is left out of the body entirely.
            if (!TextUtils.isEmpty(termsAndCondition)) {
                jsonParams.put("terms_and_conditions", termsAndCondition);
            }
        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever fields were
            // put before it.
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method, url, jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        pDialog.dismiss();
                        try {

                            // Sets a static flag on the list fragment before going back; an
                            // exception in this block shows a generic error instead.
                            ParentConsentListFragment.isAddEdit = true;
                            getActivity().onBackPressed();

                        } catch (Exception ex) {
                            Utils.showUnknownError(mContext);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog closes, and Utils.showNetworkError reports the Volley
                // error.
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false,null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };

        // A 60000 ms timeout, i.e. 60 seconds, with Volley's default backoff; a POST is never
        // retried, while a PUT uses the default retry count.
        int socketTimeout = 60000;// 60 seconds
        int maxRetries = method == Request.Method.POST ? 0 : DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, maxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);

        // Queued on the shared Volley queue; Volley delivers both listener callbacks on the main
        // thread, where the views and dialog are touched.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnTeacher();
    }
}
