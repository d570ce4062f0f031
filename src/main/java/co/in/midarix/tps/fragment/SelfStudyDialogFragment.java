package co.in.midarix.tps.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;

/**
 * Result of one self-study practice answer: tells the student the answer was right or wrong, or,
 * for a right answer to the last question, that the set is complete. Its one button calls the
 * host back (the host dismisses the dialog and moves on or repeats the question). A null or empty
 * title falls back to "Correct answer!" / "Wrong answer".
 */
public class SelfStudyDialogFragment extends DialogFragment {

    private static final String ARG_IS_CORRECT_ANSWER = "ARG_IS_CORRECT_ANSWER";
    private static final String ARG_IS_EXAM_COMPLETED = "ARG_IS_EXAM_COMPLETED";
    private static final String ARG_TITLE = "ARG_TITLE";

    private boolean mIsCorrectAnswer;
    private boolean mIsExamCompleted;
    private String mTitle;
    private OnDialogButtonClickListener mListener;

    public interface OnDialogButtonClickListener {
        void onButtonClick();
    }

    public SelfStudyDialogFragment() {
    }

    public static SelfStudyDialogFragment newInstance(boolean isCorrectAnswer, boolean isExamCompleted, String title) {
        SelfStudyDialogFragment fragment = new SelfStudyDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_CORRECT_ANSWER, isCorrectAnswer);
        args.putBoolean(ARG_IS_EXAM_COMPLETED, isExamCompleted);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallBack(OnDialogButtonClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (getArguments() != null) {
            mIsCorrectAnswer = getArguments().getBoolean(ARG_IS_CORRECT_ANSWER);
            mIsExamCompleted = getArguments().getBoolean(ARG_IS_EXAM_COMPLETED);
            mTitle = getArguments().getString(ARG_TITLE);
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_self_study_result);
        // Only the button leaves the dialog, so the host always hears the result.
        setCancelable(false);

        ImageView imgResult = dialog.findViewById(R.id.img_result);
        TextView txtTitle = dialog.findViewById(R.id.txt_result_title);
        TextView txtMessage = dialog.findViewById(R.id.txt_result_message);
        Button btnResult = dialog.findViewById(R.id.btn_result);

        String title = mTitle;
        if (mIsCorrectAnswer) {
            imgResult.setImageResource(R.drawable.ic_approve);
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.self_study_correct_answer);
            }
            // A wrong answer to the last question is retried, so only a right one completes the set.
            if (mIsExamCompleted) {
                txtMessage.setText(R.string.self_study_message_completed);
                btnResult.setText(R.string.self_study_done);
            } else {
                txtMessage.setText(R.string.self_study_message_correct);
                btnResult.setText(R.string.self_study_next_question);
            }
        } else {
            imgResult.setImageResource(R.drawable.ic_reject);
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.self_study_wrong_answer);
            }
            txtMessage.setText(R.string.self_study_message_wrong);
            btnResult.setText(R.string.self_study_try_again);
        }
        txtTitle.setText(title);

        btnResult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onButtonClick();
                } else {
                    dismiss();
                }
            }
        });
        return dialog;
    }
}
