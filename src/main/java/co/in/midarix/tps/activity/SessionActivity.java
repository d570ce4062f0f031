/*
 * Session setup screen. It picks the first fragment from the "type" extra, which can be change
 * class, change school or change student, and falls back to the login-role picker otherwise. With
 * ARG_BACK_HOME set, going back from the root fragment opens HomeActivity instead of just closing.
 */
package co.in.midarix.tps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.BaseFragment;
import co.in.midarix.tps.fragment.ChildrenListFragment;
import co.in.midarix.tps.fragment.ClassListFragment;
import co.in.midarix.tps.fragment.SchoolListFragment;
import co.in.midarix.tps.fragment.UserRoleFragment;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;

public class SessionActivity extends BaseActivity {
    public static final String ARG_BACK_HOME = "ARG_BACK_HOME";
    public static final String ARG_EXTRA_TYPE = "type";
    public static final String ARG_IS_FORCED_REFRESHED = "isForcedRefresh";
    private boolean mIsBackHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A restored activity already has its fragment; mIsBackHome is read from the intent
        // either way.
        this.mIsBackHome = getIntent().getBooleanExtra(ARG_BACK_HOME, false);
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            String type = null;
            boolean isForcedLoginRefresh = false;
            if (extras != null) {
                // The literal "type" is the same key as ARG_EXTRA_TYPE.
                type = extras.getString("type");
                isForcedLoginRefresh = extras.getBoolean(ARG_IS_FORCED_REFRESHED);
            }
            BaseFragment fragment = null;
            if (type != null) {
                // Types are compared with the localized string resources, case-insensitively, so
                // callers must pass those same strings.
                if (type.equalsIgnoreCase(getString(R.string.change_class))) {
                    Session session = PreferenceManager.sharedInstance().getSession();
                    User role = session.getCurrentUser();
                    // A non-teacher user leaves fragment null, which leads to the role picker
                    // below.
                    if (role instanceof Teacher) {
                        fragment = ClassListFragment.newInstance(getString(R.string.title_classes), true, (Teacher) session.getCurrentUser());
                    }
                } else if (type.equalsIgnoreCase(getString(R.string.change_school))) {
                    // Assumes the current user is a Teacher; any other user type makes this cast
                    // throw.
                    Teacher teacher = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
                    fragment = SchoolListFragment.newInstance(getString(R.string.title_schools), teacher.isSchoolAdmin());
                } else if (type.equalsIgnoreCase(getString(R.string.change_student))) {
                    fragment = ChildrenListFragment.newInstance(getString(R.string.title_children));
                }
            }
            // Covers no extras, an unknown type and the non-teacher change-class case.
            if (fragment == null) {
                fragment = UserRoleFragment.newInstance(getString(R.string.login_as), isForcedLoginRefresh);
            }
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        // Only at the root fragment. With fragments on the stack, back pops them as usual.
        if (this.mIsBackHome && backStackEntryCount == 0) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes exactly the same path as the back button, including the
        // redirect to home.
        onBackPressed();
        return true;
    }
}
