/*
 * Shows the terms-and-conditions text passed to newInstance in a text box. For a session user who
 * is a Student the box is read-only and the submit button is hidden; other users can edit the
 * text. Both the submit button and the toolbar home item close the screen through the activity's
 * back handling.
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;

public class TermConditionFragment extends BaseFragment {

    /**
     * Bundle key for the terms text; the title is stored separately under the literal key title.
     */
    private static final String ARG_TERM_CONDITION = "ARG_TERM_CONDITION";
    private EditText mEtTermCondition;
    private String mTermConditions;

    /**
     * Read once in onCreate; its runtime type decides whether the text can be edited.
     */
    private User mCurrentUser;

    public TermConditionFragment() {

    }

    public static TermConditionFragment newInstance(String title, String termCondition) {
        TermConditionFragment fragment = new TermConditionFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString(ARG_TERM_CONDITION, termCondition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (getArguments() != null) {
            mTermConditions = getArguments().getString(ARG_TERM_CONDITION);
        }
        // Needed so that onOptionsItemSelected receives the toolbar home item.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View mView = inflater.inflate(R.layout.fragment_term_condition, container, false);

        mEtTermCondition = (EditText) mView.findViewById(R.id.et_term_condition);
        Button mBtnSubmit = (Button) mView.findViewById(R.id.btn_submit);

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String termCondition = mEtTermCondition.getText().toString().trim();
                Fragment fragment = getTargetFragment();
                // Leaves the same way as the system Back action, popping this screen.
                getActivity().onBackPressed();
            }
        });

        // Students get the text with focus and clicks turned off and no submit button, so they can
        // only read it. Every other user type gets the same text in an editable box with submit
        // shown.
        if (mCurrentUser instanceof Student) {
            mEtTermCondition.setText(mTermConditions);
            mEtTermCondition.setFocusable(false);
            mEtTermCondition.setClickable(false);
            mBtnSubmit.setVisibility(View.GONE);
        } else {
            mEtTermCondition.setText(mTermConditions);
        }

        return mView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar home arrow behaves like Back.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
