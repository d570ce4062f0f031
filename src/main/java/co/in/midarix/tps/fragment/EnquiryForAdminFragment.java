package co.in.midarix.tps.fragment;

import android.os.Bundle;

/**
 * The school admin's enquiry screen: the enquiry list of every class of the school, with the
 * teacher's reply actions. Only the list it asks for differs from EnquiryListFragment.
 */
public class EnquiryForAdminFragment extends EnquiryListFragment {

    public static EnquiryForAdminFragment newInstance(String title) {
        EnquiryForAdminFragment fragment = new EnquiryForAdminFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * "all" is the id the app already uses for the every-class entry (SchoolClass.adminInstance).
     */
    @Override
    protected String getEnquiryUrl() {
        return "https://backend.example/api/enquiry?class_id=all";
    }

    /**
     * The list is not limited to the session's class, so no class subtitle.
     */
    @Override
    public void clearOrUpdateSubTitle() {
        setToolbarSubTitle(null);
    }
}
