/*
 * Shows a full-screen, transparent birthday dialog for a push-style map of strings: "user_id"
 * picks a student, teacher or school admin from the session's user role, and "body" is the
 * message. When a user is found, the dialog shows the profile image through Glide, slides the
 * image layout up with a bounce, and keeps six balloons rising in an endless loop. onCreate reads
 * the map, onCreateDialog binds it and starts the animations, and onStart stretches the window and
 * dismisses the dialog when no user was matched.
 */
package co.in.midarix.tps.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BirthdayWishFragment extends DialogFragment {

    private static final String ARG_MAP = "ARG_MAP";
    /**
     * Shared by the balloon colour choice and every balloon's path, duration and drift.
     */
    Random mRandom = new Random();

    private User mUser;

    /**
     * Colours one balloon is drawn from, picked uniformly at random.
     */
    private int[] mBalloon = {R.drawable.blue_ballon, R.drawable.pink_ballon,
            R.drawable.orange_balloon};

    private Map<String, String> map;

    public static BirthdayWishFragment newInstance(HashMap<String, String> data) {
        BirthdayWishFragment fragment = new BirthdayWishFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MAP, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // Any failure while reading the argument leaves map null, which later leads to
                // dismissal in onStart.
                map = (Map<String, String>) getArguments().getSerializable(ARG_MAP);
            } catch (Exception e) {
                map = null;
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = new Dialog(getActivity());
        Window window = dialog.getWindow();

        if (window != null) {
            // The title feature has to be requested before setContentView, which Android rejects
            // afterwards.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.setContentView(R.layout.fragment_birthday_wish);
        // Only the close button, which exists only when a user matched, closes the dialog from
        // within.
        dialog.setCanceledOnTouchOutside(false);

        if (map != null) {

            mUser = getUser(map.get("user_id"));

            if (mUser != null) {

                dialog.findViewById(R.id.btn_close).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialog.dismiss();
                            }
                        });

                ((TextView) dialog.findViewById(R.id.textView)).setText(map.get("body"));

                ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
                Glide.with(AppController.sharedInstance()).load(mUser.getProfileImage())
                        .placeholder(R.drawable.ph_profile).error(R.drawable.ph_profile)
                        .dontAnimate().into(imageView);

                startAnimatingBalloons(dialog);
            }
        }

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            setWindowBackground(getDialog());

            // mUser is still null when the map was missing or no id matched, so the unbound dialog
            // is closed at once.
            if (mUser == null) {
                dialog.dismiss();
            }
        }
    }

    private void setWindowBackground(Dialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
            }
        }
    }


    /**
     * Returns the first case-insensitive id match, searching students, then teachers, then school
     * admins; returns null for an empty id, a missing role or no match.
     */
    private User getUser(String userId) {

        UserRole userRole = PreferenceManager.sharedInstance().getSession().getUserRole();

        if (userRole == null || TextUtils.isEmpty(userId)) {
            return null;
        }

        for (Student student : userRole.getStudents()) {
            if (student.getId().equalsIgnoreCase(userId)) {
                return student;
            }
        }

        for (Teacher teacher: userRole.getTeachers()) {
            if (teacher.getId().equalsIgnoreCase(userId)) {
                return teacher;
            }
        }

        for (Teacher teacher: userRole.getSchoolAdmin()) {
            if (teacher.getId().equalsIgnoreCase(userId)) {
                return teacher;
            }
        }

        return null;
    }


    /**
     * Adds six invisible balloons to the root layout with start delays of 0, 1500, 3000, 4500,
     * 6000 and 7500 ms, so they rise in a staggered stream; the image layout starts its bounce at
     * once.
     */
    private void startAnimatingBalloons(Dialog dialog){

        DisplayMetrics metrics = AppController.sharedInstance().getResources().getDisplayMetrics();
        RelativeLayout relativeLayout = (RelativeLayout) dialog.findViewById(R.id.rootLayout);
        Context context = getContext();

        for (int i = 0; i < 6; i++) {

            ImageView imageView = new ImageView(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(layoutParams);

            imageView.setImageResource(mBalloon[mRandom.nextInt(mBalloon.length)]);
            // Kept hidden until its animator starts, so delayed balloons do not sit at their
            // layout position during the delay.
            imageView.setVisibility(View.INVISIBLE);

            relativeLayout.addView(imageView);


            startAnimation(imageView, metrics, i * 1500);

        }

        animateImageLayout(dialog.findViewById(R.id.layout_image), metrics, 0);

    }



    /**
     * Moves one view from just below the screen to 400 px above its top; each end restarts it on a
     * new random path with no delay, so the loop runs until the fragment loses its activity.
     */
    private void startAnimation(final View view, final DisplayMetrics metrics, int startDelay) {

        if (getActivity() == null) {
            return;
        }

        int imageSize = Utils.dpToPx(40);
        int halfSize = imageSize / 2;

        // Needs a screen wider than one balloon, as nextInt rejects a bound of zero or less. If
        // dpToPx(40) gave 120 on a 1080 px wide screen, startX is 0 to 959 and endX drifts from
        // startX minus 60 to startX plus 59.
        float startX = mRandom.nextInt(metrics.widthPixels - imageSize);
        float endX = startX + (mRandom.nextInt(imageSize) - halfSize);
        float startY = metrics.heightPixels;
        float endY = -400;

        PropertyValuesHolder xProperty = PropertyValuesHolder.ofFloat("x", startX, endX);
        PropertyValuesHolder yProperty = PropertyValuesHolder.ofFloat("y", startY, endY);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(view, xProperty, yProperty);
        // Each pass lasts 10000 to 11999 ms, so balloons drift out of step over time.
        objectAnimator.setDuration(10000 + mRandom.nextInt(2000));
        objectAnimator.setStartDelay(startDelay);

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animator) {

                // Restart the balloon from the bottom once it leaves the screen
                startAnimation(view, metrics, 0);

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });


        objectAnimator.start();
    }

    /**
     * Moves the view from one screen height below its place up to its layout position over 5 s
     * with a bounce at the end.
     */
    private void animateImageLayout(View view, DisplayMetrics metrics, int startDelay) {

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY",
                metrics.heightPixels, 0);
        animator.setInterpolator(
                AnimationUtils.loadInterpolator(getContext(), android.R.anim.bounce_interpolator));
        animator.setDuration(5000);
        animator.setStartDelay(startDelay);

        animator.start();

    }

}
