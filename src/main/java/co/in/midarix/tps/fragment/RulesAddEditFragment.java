/*
 * Lets the user build an editable list of rule texts for the daily quiz or online exam being
 * edited, then writes them back into that shared model. The model comes from a static field of the
 * matching add/edit fragment. Its existing rules are loaded as rows, and when its rules are null
 * the school's default list for that type is fetched and loaded instead. Each rule becomes an
 * inflated row with a text field and a remove icon inside a vertical container, and the add button
 * appends an empty row. Submit walks the rows in order, keeps the non-blank texts with sequence
 * numbers, stores the list on the shared model and goes back.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuiz;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.Rule;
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

/**
 * This fragment is used for adding and editing rules for Daily Quiz/Online Exam
 */

public class RulesAddEditFragment extends BaseFragment {
    private static final String ARG_TYPE = "ARG_TYPE";
    private String mType;
    private LinearLayout mLayoutRules;
    private Context mContext;
    /**
     * Counter used as the view id of each new rule's text field; it only grows, so removed rows
     * leave gaps and ids stay distinct within this fragment instance.
     */
    private int ruleId = 0;

    public static RulesAddEditFragment newInstance(String title, String type) {
        RulesAddEditFragment fragment = new RulesAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            mType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_rules_add_edit, container, false);
        Button btnAddMoreRules = (Button) rootView.findViewById(R.id.btn_add_more_rules);
        Button btnSubmit = (Button)rootView.findViewById(R.id.btn_submit);
        mLayoutRules = (LinearLayout) rootView.findViewById(R.id.layout_rules);
        btnAddMoreRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewRuleLayout("");
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rules are copied into the shared model before navigating back, so the model
                // already holds them when this screen is popped.
                saveDataLocally();
                getActivity().onBackPressed();
            }
        });
        if (mType.equalsIgnoreCase(mContext.getString(R.string.daily_quiz))) {
            // Reads the quiz held by the daily quiz add/edit fragment. Null rules mean none have
            // been set yet, which triggers the default fetch; an empty list from an earlier submit
            // is not null, so it shows no rows and fetches nothing.
            DailyQuiz dailyQuiz = DailyQuizAddEditFragment.mDailyQuiz;
            if (dailyQuiz.getRules() == null) {
                String url = "https://api.quizserver.example/api/school/rules/quiz";
                getGlobalRules(url);
            } else {
                addNewRuleLayout(dailyQuiz.getRules());
            }
        } else if (mType.equalsIgnoreCase(mContext.getString(R.string.online_exam))) {
            // Same rule as the quiz branch, using the exam held by the online exam add/edit
            // fragment and the exam defaults endpoint.
            OnlineExam onlineExam = OnlineExamAddEditFragment.mOnlineExam;
            if (onlineExam.getRules() == null) {
                String url = "https://api.quizserver.example/api/school/rules/exam";
                getGlobalRules(url);
            } else {
                addNewRuleLayout(onlineExam.getRules());
            }
        }
        return rootView;
    }

    /**
     * Adds one row per rule name in list order, and a null or empty list adds nothing. The list's
     * own sequence numbers are dropped because saving renumbers rows by position.
     */
    private void addNewRuleLayout(List<Rule> ruleList) {
        if (ruleList != null) {
            int size = ruleList.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    Rule rule = ruleList.get(i);
                    addNewRuleLayout(rule.getName());
                }
            }
        }
    }

    private void addNewRuleLayout(String ruleName) {
        // Inflated against the container for its layout params but not attached, since addView
        // below attaches it.
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.layout_rules, mLayoutRules, false);
        EditText editText = (EditText) frameLayout.findViewById(R.id.et_add_rule);
        ImageView imageView = (ImageView) frameLayout.findViewById(R.id.img_cross);
        // Each row's text field gets the current counter value as its id, so the third row added
        // gets id 2.
        editText.setId(ruleId);
        editText.setText(ruleName);
        // The listener closes over this row's frame, so each cross removes only its own row.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutRules.removeView(frameLayout);
            }
        });
        mLayoutRules.addView(frameLayout);
        ruleId++;
    }

    private void saveDataLocally() {
        List<Rule> ruleList = new ArrayList<>();
        // Rows are read in their current order on screen, after any removals.
        int count = mLayoutRules.getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Reaches the text field through frame, scroll view and relative layout, matching
                // the row layout's nesting; changing that nesting breaks these casts.
                FrameLayout frameLayout = (FrameLayout) mLayoutRules.getChildAt(i);
                ScrollView scrollView = (ScrollView) frameLayout.getChildAt(0);
                RelativeLayout relativeLayout = (RelativeLayout) scrollView.getChildAt(0);
                EditText editText = (EditText) relativeLayout.getChildAt(0);
                String rule = editText.getText().toString().trim();
                // Blank rows are skipped but still use up a position, so rows "A", "" and "B" are
                // saved with sequences 1 and 3.
                if (!TextUtils.isEmpty(rule)) {
                    Rule rule1 = new Rule();
                    rule1.setSequence(i + 1);
                    rule1.setName(rule);
                    ruleList.add(rule1);
                }
            }
        }
        // The built list replaces the shared model's rules even when it is empty, and a non-null
        // list stops the defaults from being fetched on the next visit.
        if (mType.equalsIgnoreCase(mContext.getString(R.string.daily_quiz))) {
            DailyQuizAddEditFragment.mDailyQuiz.setRules(ruleList);
        } else if (mType.equalsIgnoreCase(mContext.getString(R.string.online_exam))) {
            OnlineExamAddEditFragment.mOnlineExam.setRules(ruleList);
        }
    }

    public void getGlobalRules(String url) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        try {
                            // A parse failure shows a generic error, and any rows already on
                            // screen stay as they are.
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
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
                HashMap<String, String> params = new HashMap<>();
                String userToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                params.put("x-auth-token", userToken);
                return params;
            }
        };
        // 60 second first timeout and one retry, which runs with a 120 second timeout because the
        // multiplier is 1.0.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjReq);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // The "result" value is read as JSON text and parsed by Gson into a list of Rule; the new
        // rows are appended after any rows already present.
        String resultArray = response.getString("result");
        Type type = new TypeToken<List<Rule>>() {}.getType();
        List<Rule> list = new Gson().fromJson(resultArray, type);
        addNewRuleLayout(list);
    }
}
