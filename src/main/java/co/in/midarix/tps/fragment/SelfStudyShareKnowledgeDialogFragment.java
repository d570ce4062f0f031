/*
 * Builds a full-screen dialog that takes a title and description and sends them to the server, as
 * a new question (POST) or as an update to an existing one (PUT). newInstance packs every value
 * into the argument Bundle. onCreateDialog reads those values into fields, fills in the inputs in
 * edit mode and wires the button. The button calls PostQuestionToServer, which reads those same
 * fields, so it depends on onCreateDialog having run first. A reply whose statusCode is 200
 * notifies the listener passed to setCallBack, and any other reply or failure shows a generic
 * error.
 */
package co.in.midarix.tps.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for adding or editing a self-study question.
 *
 */
public class SelfStudyShareKnowledgeDialogFragment extends DialogFragment {
    private EditText mEnteredDescription, mEnteredTitle;
    public static String SUBJECT_ID = "SubjectId";
    public static String CLASS_ID = "ClassId";
    public static String QUESTION_ID = "QuestionId";
    public static String TITLE = "Title";
    public static String DESCRIPTION = "Description";
    public static String TAB_COUNT = "TabCount";
    public static String IS_EDIT = "is_edit";
    private OnDialogButtonClickListener onDialogButtonClickListener;
    private FragmentActivity mHostActivity;
    private String mSubjectId;
    /**
     * This field is static, so every instance shares it, and the most recently created dialog
     * decides which class id PostQuestionToServer sends.
     */
    private static String mClassId;
    private String mQuestionId;
     /**
      * Set from the arguments in onCreateDialog. It picks the button label, whether the inputs are
      * filled in, the HTTP method and the URL, and also the retry count.
      */
     boolean isQuestionEdit;

    /**
     * The title and description are shown only when isEdit is true. tabCount only picks the hint
     * texts, and QuestionId is used only to build the PUT URL.
     */
    public static SelfStudyShareKnowledgeDialogFragment newInstance(boolean isEdit, String SubjectsId, String classId, int tabCount, String Title, String mDescription, String QuestionId) {

        SelfStudyShareKnowledgeDialogFragment classesListFragment = new SelfStudyShareKnowledgeDialogFragment();
        Bundle args = new Bundle();
        args.putString(SUBJECT_ID, SubjectsId);
        args.putString(QUESTION_ID, QuestionId);
        args.putString(TITLE, Title);
        args.putString(DESCRIPTION, mDescription);
        args.putString(CLASS_ID, classId);
        args.putBoolean(IS_EDIT, isEdit);
        args.putInt(TAB_COUNT, tabCount);
        classesListFragment.setArguments(args);
        return classesListFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must have been set through newInstance, because getArguments() is
        // dereferenced directly here.
        mSubjectId = getArguments().getString(SUBJECT_ID);
        mClassId = getArguments().getString(CLASS_ID);

        String mTitle = getArguments().getString(TITLE);
        mQuestionId = getArguments().getString(QUESTION_ID);
        String mDescription = getArguments().getString(DESCRIPTION);
        int tabCount = getArguments().getInt(TAB_COUNT);
        isQuestionEdit =getArguments().getBoolean(IS_EDIT);

        final Dialog dialog = new Dialog(getActivity());

        // Back presses and outside touches cannot close the dialog, so the button is the only way
        // out, and it closes the dialog only when both inputs are filled.
        dialog.setCancelable(false);
        // The window feature has to be requested before setContentView, which Android requires
        // before any content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_self_study_add_knowledge);
        // The transparent window background lets the layout's own background and shape show
        // through.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Button btnDialog = (Button) dialog.findViewById(R.id.btn_dialog);

        mEnteredTitle = (EditText) dialog.findViewById(R.id.input_text_title);
        mEnteredDescription = (EditText) dialog.findViewById(R.id.input_text_description);
        RecyclerView imgRecyclerView = (RecyclerView) dialog.findViewById(R.id.imgRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imgRecyclerView.setLayoutManager(layoutManager);
        int numberOfColumns = getResources().getInteger(R.integer.no_of_columns);
        int width = Utils.getWindowWidth() / numberOfColumns;
        // In edit mode the button reads "Update" and the inputs start with the current title and
        // description.
        if (isQuestionEdit) {
            btnDialog.setText("Update");
            mEnteredTitle.setText(mTitle);
            mEnteredDescription.setText(mDescription);
        }

        // On tab 0 only the title hint changes, so the description keeps the hint from the layout.
        // Any other tab value, for example 2, sets both hints.
        if (tabCount == 0) {
            mEnteredTitle.setHint(getString(R.string.add_knowledge));
        } else {
            mEnteredTitle.setHint(getString(R.string.add_title));
            mEnteredDescription.setHint(getString(R.string.add_Description));
        }
        btnDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only exactly empty text blocks the send, so a title made of one space counts as
                // filled. The dialog closes right after the request is queued, and the progress
                // dialog covers the wait.
                if (!mEnteredTitle.getText().toString().equals("") && !mEnteredDescription.getText().toString().equals("")) {
                    PostQuestionToServer();
                    dialog.dismiss();
                }
            }
        });

        dialog.show();

        return dialog;

    }

    public void PostQuestionToServer() {
        // The host activity is saved here so the response callbacks still have a context after
        // this dialog has been dismissed.
        mHostActivity = getActivity();
        final ProgressDialog pDialog = new ProgressDialog(mHostActivity);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url;
        JSONObject jsonObject = new JSONObject();
        int method;
        // An edit sends a PUT to the question's own path, built from mQuestionId. A new question
        // is sent as a POST to the create path.
        if (isQuestionEdit) {
            method = Request.Method.PUT;
            url = "https://api.study-portal.example/api/self-study-ask-a-question/" + mQuestionId;
        } else {
            method = Request.Method.POST;
            url = "https://api.study-portal.example/api/self-study-ask-a-question/question";
        }
        // The class and subject ids are each sent as a one-element JSON array rather than as plain
        // strings.
        final JSONArray classID = new JSONArray();
        classID.put(mClassId);
        final JSONArray subjectID = new JSONArray();
        subjectID.put(mSubjectId);

        try {
            jsonObject.put("question_title", mEnteredTitle.getText().toString());
            jsonObject.put("question_desc", mEnteredDescription.getText().toString());
            jsonObject.put("class_id", classID);
            jsonObject.put("subject_id", subjectID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(method, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The progress dialog is closed before parsing, so it goes away even if the reply
                // turns out to be malformed.
                pDialog.dismiss();

                try {
                    // Any exception from parsing or from the listener, including a missing
                    // listener, ends up as the generic error.
                    onServerResponse(response);
                } catch (Exception e) {
                    Utils.showUnknownError(mHostActivity);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showUnknownError(mHostActivity);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The auth token is read from the session when Volley builds the headers, not when
                // the request is created.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // 60 s timeout; only the PUT gets one retry, so a slow POST reaches the server once.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, isQuestionEdit ? 1 : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onServerResponse(JSONObject response) throws Exception {

        // Success is judged by the statusCode field in the body, not by the HTTP status. A body
        // without that field throws, and the caller reports it as an unknown error.
        int code = response.getInt("statusCode");
        if (code == 200) {
            onDialogButtonClickListener.onButtonClick();

        } else {

            Utils.showUnknownError(mHostActivity);
        }

    }

    /**
     * Stores the fragment that is notified after a successful save. It must be set before a 200
     * reply arrives.
     */
    public void setCallBack(SelfStudyAskQuestionFragment onDialogButtonClickListener) {
        this.onDialogButtonClickListener = onDialogButtonClickListener;
    }

    public interface OnDialogButtonClickListener {
        void onButtonClick();
    }
}
