package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import co.in.midarix.tps.R;

/**
 * The school admin's enquiry screen: the enquiries of every class of the school, with the
 * teacher's reply actions, until the admin switches to one class (or back to All) from the menu.
 * Only the list it asks for differs from EnquiryListFragment.
 */
public class EnquiryForAdminFragment extends EnquiryListFragment {

    private boolean mIsSwitchClassClicked;

    public static EnquiryForAdminFragment newInstance(String title) {
        EnquiryForAdminFragment fragment = new EnquiryForAdminFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * "all" is the id the app already uses for the every-class entry (SchoolClass.adminInstance);
     * after a switch, the class chosen in the session (which may be that entry).
     */
    @Override
    protected String getEnquiryUrl() {
        if (mIsSwitchClassClicked) {
            return super.getEnquiryUrl();
        }
        return "https://backend.example/api/enquiry?class_id=all";
    }

    /**
     * Before a switch the list is not limited to the session's class, so no class subtitle.
     */
    @Override
    public void clearOrUpdateSubTitle() {
        if (mIsSwitchClassClicked) {
            super.clearOrUpdateSubTitle();
        } else {
            setToolbarSubTitle(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_enquiry, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_switch_class) {
            SwitchClassDialogFragment dialog = SwitchClassDialogFragment.newInstance(true);
            dialog.setCallBacks(new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
                @Override
                public void onSubmitClick() {
                    mIsSwitchClassClicked = true;
                    getEnquiryData();
                }
            }, new SwitchClassDialogFragment.OnDialogCancelClickListener() {
                @Override
                public void onCancelClick() {
                }
            });
            dialog.show(getFragmentManager(), "switchClassDialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
