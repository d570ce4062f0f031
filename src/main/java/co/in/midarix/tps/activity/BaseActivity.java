/*
 * Base activity whose fragments draw their toolbar title and subtitle. It listens to its own back
 * stack and, whenever that stack changes or the activity resumes, lets the fragment in the
 * container refresh the toolbar. Subclasses hook the arrow state in through
 * syncActionBarArrowState.
 */
package co.in.midarix.tps.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.BaseFragment;
import co.in.midarix.tps.utils.Utils;

public class BaseActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here makes every push or pop of a fragment call onBackStackChanged, so the
        // toolbar follows the visible fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onBackStackChanged() {
        syncActionBarArrowState();
        // This can be null before any fragment is committed, for example on first launch before
        // the transaction runs.
        BaseFragment f = getLastFragment();
        if (f != null) {
            f.setToolbarTitle(f.getTitle());
            f.clearOrUpdateSubTitle();
        }
    }

    @Nullable
    public BaseFragment getLastFragment() {
        // The cast assumes every fragment placed in the container extends BaseFragment; any other
        // type would throw here.
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    protected void syncActionBarArrowState() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the title when the user returns, because no back stack change fires on resume.
        onBackStackChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.hideKeyboard(this);
    }
}
