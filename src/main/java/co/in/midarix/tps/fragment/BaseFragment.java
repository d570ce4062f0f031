/*
 * Base fragment that reads an optional title from its arguments and logs an analytics event with
 * user details each time its view is created. It also offers toolbar title and subtitle helpers
 * that work through the hosting BaseActivity. Subclasses call setToolbarTitle and override
 * clearOrUpdateSubTitle, choosing between clearing the subtitle and one of the role-based helpers
 * here.
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;

import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class BaseFragment extends Fragment {

    public static final String ARG_TITLE = "title";
    /**
     * Stays true until the first onViewCreated; it tells a recreated view, such as one restored
     * from the back stack, apart from the first one.
     */
    protected boolean mIsViewCreatedFirstTime = true;
    @Nullable
    protected String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // For a recreated view the options menu is rebuilt, so the subclass's onCreateOptionsMenu
        // runs again.
        if (!mIsViewCreatedFirstTime) {
            getActivity().invalidateOptionsMenu();
        }
        mIsViewCreatedFirstTime = false;

        String title = getTitle();
        // Only fragments with a non-empty title log an event, and the title becomes the logged
        // item id.
        if (!TextUtils.isEmpty(title)) {

            Bundle bundle = new Bundle();

            User user = PreferenceManager.sharedInstance().getUser();
            // Without a stored user the event is still logged, just without user fields; UserType
            // is added only for a Student or a Teacher.
            if (user != null) {
                String fullName = Utils.getFullName(user.getFirstName(), user.getMiddleName(), user.getLastName());
                bundle.putString("UserName", fullName);
                bundle.putString("School", user.getSchoolName());

                if (user instanceof Student) {
                    bundle.putString("UserType", Student.class.getName());
                } else if (user instanceof Teacher) {
                    bundle.putString("UserType", Teacher.class.getName());
                }
            }

            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, title);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Screens");

            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    public void setToolbarTitle(String title) {

        // The host activity must be a BaseActivity or the cast throws; when the fragment is
        // detached and the activity is null, nothing happens.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setToolbarSubTitle(String subTitle) {

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setSubtitle(subTitle);
            }
        }
    }

    /**
     * By default the subtitle is cleared; subclasses override this to show role-based text.
     */
    public void clearOrUpdateSubTitle() {
        setToolbarSubTitle(null);
    }

    /**
     * Only non-admin teachers see their class name; admins, students and a missing user get no
     * subtitle.
     */
    protected void setSubTitleBasedOnTeacher(){

        Session session = PreferenceManager.sharedInstance().getSession();
        User user = session.getCurrentUser();
        if(user != null && user instanceof Teacher && !((Teacher) user).isSchoolAdmin()) {

            String classTitle = session.getCurrentClass().getClassNameWithSection();
            setToolbarSubTitle(classTitle);
        } else {
            setToolbarSubTitle(null);
        }
    }

    /**
     * Teachers, admins included, always get the current class name. A student gets their own full
     * name only when the role lists more than one student; for example, a role listing two
     * students shows the current user's full name. Every other case clears the subtitle.
     */
    protected void setSubTitleBasedOnUserRole() {
        Session session = PreferenceManager.sharedInstance().getSession();
        User user = session.getCurrentUser();
        if(user != null) {

            if(user instanceof Teacher) {

                // Assumes the session holds a current class for every teacher.
                String classTitle = session.getCurrentClass().getClassNameWithSection();
                setToolbarSubTitle(classTitle);
                return;

            } else if(user instanceof Student) {

                UserRole userRole = session.getUserRole();
                if(userRole != null) {
                    List<Student> list = userRole.getStudents();
                    if(list != null && list.size() > 1) {
                        setToolbarSubTitle(user.getFullName());
                        return;
                    }
                }
            }
        }

        setToolbarSubTitle(null);
    }
}
