/*
 * Login screen that sets up the toolbar and shows the login fragment in the shared container. The
 * title comes from a string resource.
 */
package co.in.midarix.tps.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.LoginFragment;

public class LoginActivity extends BaseActivity {
    private static final String TAG = "DIGIT";
    private String mMobileNumber;
    private String mVerifyXAuthToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Only on the first creation; after a rotation or restore the fragment manager brings back
        // the existing fragment, and a new replace would reset its state.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment fragment = LoginFragment.newInstance(getString(R.string.login));
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }
}
