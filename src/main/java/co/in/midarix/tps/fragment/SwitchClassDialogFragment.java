/*
 * Shows a modal dialog in which a teacher picks a class and a section from the classes held on the
 * signed-in teacher, then stores that choice as the session's current class. onCreate reads the
 * session user and its cached class list. onCreateDialog wires up the two spinners and the
 * buttons, fills the class spinner from the cache and also asks the server for a fresh list.
 * Choosing a class rebuilds the section spinner from the entries that have that class name. Submit
 * checks the section, stores the matching SchoolClass, or SchoolClass.adminInstance() for the
 * leading All entry, and then notifies the submit listener. setCallBacks must be called before
 * either button is tapped, because both click handlers call their listener directly.
 */
package co.in.midarix.tps.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.PreferenceManager;

import com.android.volley.AuthFailureError;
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

public class SwitchClassDialogFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the show-all flag for onCreate to read back.
     */
    private static String ARG_SHOW_ALL = "ARG_SHOW_ALL";

    private Spinner mSpinnerClass;
    private Spinner mSpinnerSection;

    /**
     * Distinct class names in the order first seen, with All at index 0 when mShowAll is set;
     * class spinner positions index straight into this list.
     */
    private List<String> mClasses;
    /**
     * Section names for the selected class; index 0 always holds the R.string.section placeholder,
     * so a real section has a position of 1 or more.
     */
    private List<String> mSections;

    private TextView mTxtErrorMessage;

    private Context mContext;

    private Button mBtnSubmit;
    private ImageView mImgCancel;

    private Session mCurrentSession;
    private Teacher mCurrentUser;
    /**
     * When true, position 0 of the class spinner is the All entry, which disables the section
     * spinner and maps to the admin class on submit.
     */
    private boolean mShowAll = false;

    /**
     * One entry per class-and-section pair, so several entries can share a class name; starts as
     * the user's cached list and is replaced by the server list only when it was empty.
     */
    private List<SchoolClass> mListSchoolClasses;

    private OnDialogSubmitClickListener mOnDialogSubmitClickListener;
    private OnDialogCancelClickListener mOnDialogCancelClickListener;

    /**
     * Both listeners are called without a null check, so set them before the dialog can be tapped.
     */
    public void setCallBacks(OnDialogSubmitClickListener onDialogSubmitClickListener, OnDialogCancelClickListener
            onDialogCancelClickListener) {
        mOnDialogSubmitClickListener = onDialogSubmitClickListener;
        mOnDialogCancelClickListener = onDialogCancelClickListener;
    }

    /**
     * The flag travels in the arguments bundle rather than a field, so it is still there when the
     * fragment is recreated.
     */
    public static SwitchClassDialogFragment newInstance(boolean showAll) {
        SwitchClassDialogFragment fragment = new SwitchClassDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_ALL, showAll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShowAll = getArguments().getBoolean(ARG_SHOW_ALL);
        }

        // mContext is the host activity; it is later used to look up strings and to send the local
        // broadcast.
        mContext = getActivity();
        mCurrentSession = PreferenceManager.sharedInstance().getSession();
        mCurrentUser = (Teacher) mCurrentSession.getCurrentUser();
        // This can be empty the first time the dialog opens; the server response fills it in
        // getClassesFromServer.
        mListSchoolClasses = mCurrentUser.getClasses();

        mClasses = new ArrayList<>();
        mSections = new ArrayList<>();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(mContext);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature has to run before setContentView, which is why the window is set up
            // first.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.dialog_switch_class_layout);
        // Touching outside does not close the dialog, so only the cancel image or a valid submit
        // dismisses it.
        dialog.setCanceledOnTouchOutside(false);

        mImgCancel = (ImageView) dialog.findViewById(R.id.btn_cancel);
        mSpinnerClass = (Spinner) dialog.findViewById(R.id.spinner_class);
        mSpinnerSection = (Spinner) dialog.findViewById(R.id.spinner_section);
        mTxtErrorMessage = (TextView) dialog.findViewById(R.id.txt_error_message);
        mBtnSubmit = (Button) dialog.findViewById(R.id.btn_submit);

        mSpinnerClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // if show all then first item i.e. position 0 will be All as class name
                if (mShowAll && position <= 0) {
                    // All carries no class name, so the section spinner is rebuilt with only its
                    // placeholder and disabled; submitUserSelection treats a disabled section
                    // spinner as needing no section.
                    mSpinnerSection.setEnabled(false);
                    initializeSpinnersWithSection(null);
                } else {
                    // Example: entries 5-A and 5-B with class 5 selected give the section list
                    // [Section, A, B].
                    mSpinnerSection.setEnabled(true);
                    mSections.clear();
                    // get class name
                    String selectedClassName = mClasses.get(position);
                    // populate section according to class
                    initializeSpinnersWithSection(selectedClassName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // A disabled section spinner makes submit skip the section check.
                mSpinnerSection.setEnabled(false);
            }
        });

        mSpinnerSection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // do nothing
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSpinnerSection.setEnabled(false);
            }
        });

        mImgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the cancel listener runs, so the listener sees it
                // already closed.
                dialog.dismiss();
                mOnDialogCancelClickListener.onCancelClick();
            }
        });

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUserSelection(dialog);
            }
        });

        // refresh the classes from server
        getClassesFromServer();
        // Cached classes fill the spinner at once; if there are none, it stays empty until the
        // server reply arrives.
        if (mListSchoolClasses.size() > 0) {
            initializeSpinnersWithClass();
        }

        return dialog;
    }

    /**
     * Removes duplicate class names with a case-sensitive contains, so entries 5-A, 5-B and 6-A
     * give [5, 6], or [All, 5, 6] when show-all is set. It then preselects the session's current
     * class by a case-insensitive name match, and the section spinner is filled through the class
     * spinner's selection listener.
     */
    private void initializeSpinnersWithClass() {
        mClasses.clear();
        for (SchoolClass schoolClass : mListSchoolClasses) {
            if (!mClasses.contains(schoolClass.getClassName())) {
                mClasses.add(schoolClass.getClassName());
            }
        }

        // Adds the [All] as the first value
        if (mShowAll) {
            mClasses.add(0, mContext.getString(R.string.all));
        }

        ArrayAdapter<String> classDataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, mClasses);
        mSpinnerClass.setAdapter(classDataAdapter);

        // set current class as default selection
        for (int i = 0; i < mClasses.size(); i++) {
            if (PreferenceManager.sharedInstance().getSession().getCurrentClass().getClassName()
                    .equalsIgnoreCase(mClasses.get(i))) {
                mSpinnerClass.setSelection(i);
                break;
            }
        }
    }

    /**
     * A null or empty name yields only the placeholder. Otherwise it collects the distinct
     * sections of that class and then inserts the placeholder at index 0, which shifts the real
     * sections to positions of 1 or more.
     */
    private void initializeSpinnersWithSection(String selectedClassName) {
        mSections.clear();
        if (!TextUtils.isEmpty(selectedClassName)) {
            for (SchoolClass schoolClass : mListSchoolClasses) {
                if (schoolClass.getClassName().equalsIgnoreCase(selectedClassName) && !mSections.contains(schoolClass.getSectionName())) {
                    mSections.add(schoolClass.getSectionName());
                }
            }
        }
        mSections.add(0, mContext.getString(R.string.section));

        ArrayAdapter<String> sectionDataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item, mSections);
        mSpinnerSection.setAdapter(sectionDataAdapter);

        // show current class section as default selection
        SchoolClass currentSchoolClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
        // equalsIgnoreCase returns false for a null argument, so the All path never preselects a
        // section.
        if (currentSchoolClass.getClassName().equalsIgnoreCase(selectedClassName)) {
            for (int j = 0; j < mSections.size(); j++) {
                if (currentSchoolClass.getSectionName().equalsIgnoreCase(mSections.get(j))) {
                    mSpinnerSection.setSelection(j);
                    break;
                }
            }
        }
    }

    /**
     * The section is required only while the section spinner is enabled. For example, if the
     * spinner is enabled and still on position 0, the placeholder, an error is shown and the
     * dialog stays open.
     */
    private void submitUserSelection(Dialog dialog) {
        // Hides any earlier error first, so a valid resubmit clears it.
        mTxtErrorMessage.setVisibility(View.GONE);
        if (mSpinnerSection.isEnabled() && mSpinnerSection.getSelectedItemPosition() <= 0) { // if disabled; show all has been selected; else validate section
            mTxtErrorMessage.setVisibility(View.VISIBLE);
            mTxtErrorMessage.setText(mContext.getResources().getString(R.string.error_validation_section_required));
        } else {
            // fire listeners
            int pos = mSpinnerClass.getSelectedItemPosition();
            // set dummy session for show all class option and update current class for other items selected
            if (mShowAll && pos <= 0) {
                // The All path stores the admin class and does not send the class-update
                // broadcast; only the submit listener hears about it.
                PreferenceManager.sharedInstance().getSession().setCurrentClass(SchoolClass.adminInstance());
                mOnDialogSubmitClickListener.onSubmitClick();
            } else {
                updateCurrentClass();
                mOnDialogSubmitClickListener.onSubmitClick();
            }
            // The dialog is dismissed only after the listener has run, and never while validation
            // fails.
            dialog.dismiss();
        }
    }

    /**
     * Finds the first cached entry whose class and section both match the spinner texts, ignoring
     * case. If no entry matches, selectedSchoolClass stays null and that null is what gets stored
     * in the session.
     */
    private void updateCurrentClass() {
        String selectedClass = mClasses.get(mSpinnerClass.getSelectedItemPosition());
        String selectedSection = mSections.get(mSpinnerSection.getSelectedItemPosition());
        SchoolClass selectedSchoolClass = null;

        for (SchoolClass schoolClass : mListSchoolClasses) {
            if (schoolClass.getClassName().equalsIgnoreCase(selectedClass) && schoolClass.getSectionName()
                    .equalsIgnoreCase(selectedSection)) {
                selectedSchoolClass = schoolClass;
                break;
            }
        }
        PreferenceManager.sharedInstance().getSession().setCurrentClass(selectedSchoolClass);
        // Broadcasts after storing, so receivers that read the session already see the new class.
        sendClassUpdateBroadcast();
    }

    private void sendClassUpdateBroadcast() {
        // Receivers must register for this exact action string; LocalBroadcastManager delivers it
        // only inside this app's process.
        Intent intent = new Intent("USER_CLASS_UPDATE_NOTIFICATION");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * School admins get the full class list and other teachers get their own list. The dialog is
     * shown before the reply arrives, so the reply is applied to the spinners only when they
     * started out empty.
     */
    private void getClassesFromServer() {
        String apiUrl = mCurrentUser.isSchoolAdmin() ? "https://api.school-portal.example/api/classes"
                : "https://api.school-portal.example/api/classes-list-for-teacher";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, apiUrl, null, new
                Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString also returns a JSON array as its text, which Gson then
                            // parses into SchoolClass objects.
                            final String apiResult = response.getString("result");
                            Type type = new TypeToken<List<SchoolClass>>() {
                            }.getType();
                            List<SchoolClass> schoolClassList = new Gson().fromJson(apiResult, type);
                            // Updates the in-memory teacher first; it is persisted only in the
                            // check that follows.
                            mCurrentUser.setClasses(schoolClassList);

                            // Saves the teacher only if the session user still has the same id, so
                            // a user change while the request was in flight is not overwritten.
                            if (PreferenceManager.sharedInstance().getSession().getCurrentUser().getId().equalsIgnoreCase(mCurrentUser.getId())) {
                                PreferenceManager.sharedInstance().setUser(mCurrentUser);
                            }

                            // in case of first opening; set classes explicitly for the user
                            if (mListSchoolClasses.size() == 0 && getActivity() != null) {
                                // Only when the dialog opened with no cached classes and is still
                                // attached; otherwise the spinners already showing keep the cached
                                // list.
                                mListSchoolClasses = schoolClassList;
                                initializeSpinnersWithClass();
                            }
                        } catch (Exception ex) {
                            // malformed response is ignored
                        }
                    }
                }, new Response.ErrorListener() {
            // On a network failure the dialog simply keeps whatever classes it already has.
            @Override
            public void onErrorResponse(VolleyError error) {
                // errors are ignored
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The token comes from the teacher loaded in onCreate, not from a fresh session
                // read.
                headers.put("x-auth-token", mCurrentUser.getToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Called after the chosen class has been stored in the session.
     */
    public interface OnDialogSubmitClickListener {
        void onSubmitClick();
    }

    /**
     * Called after the cancel image has dismissed the dialog.
     */
    public interface OnDialogCancelClickListener {
        void onCancelClick();
    }
}
