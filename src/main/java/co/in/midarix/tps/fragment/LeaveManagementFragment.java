package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;

/**
 * Leave management: a tab host of LeaveManagementListFragment pages. Tab 0 holds the user's own
 * leaves (apply, edit, delete); teachers also get tab 1, the leaves reported to them (approve,
 * reject). The add button opens LeaveAddEditFragment for a new leave.
 */
public class LeaveManagementFragment extends BaseFragment {
    private static final String ARG_TAB = "ARG_TAB";

    private int mSelectedTab;
    private int mTabCount;
    private FloatingActionButton mFab;

    public static LeaveManagementFragment newInstance(String title, int tab) {
        LeaveManagementFragment fragment = new LeaveManagementFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt(ARG_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSelectedTab = getArguments().getInt(ARG_TAB);
        }
        // Any teacher can be named as someone's reporting person, so every teacher gets the
        // second tab; parents and students only apply for leave.
        User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mTabCount = (user instanceof Teacher) ? 2 : 1;
        if (mSelectedTab < 0 || mSelectedTab >= mTabCount) {
            mSelectedTab = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        // Reached from the class list before a class is chosen, so no class subtitle here.
        setToolbarSubTitle(null);

        View view = inflater.inflate(R.layout.fragment_leave_management, container, false);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        mFab = (FloatingActionButton) view.findViewById(R.id.fab);

        // The child manager keeps the pages; FragmentPagerAdapter finds them again by tag when the
        // view is rebuilt on the way back from the add/edit screen.
        viewPager.setAdapter(new Pager(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(mTabCount > 1 ? View.VISIBLE : View.GONE);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelectedTab = position;
                updateFab();
            }
        });
        viewPager.setCurrentItem(mSelectedTab);

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, LeaveAddEditFragment.newInstance(getString(R.string.apply_leave), null));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        updateFab();

        PreferenceManager.sharedInstance().resetBadgeCount("leave-management");
        return view;
    }

    /**
     * Applying is offered only on the own-leaves tab.
     */
    private void updateFab() {
        mFab.setVisibility(mSelectedTab == 0 ? View.VISIBLE : View.GONE);
    }

    private class Pager extends FragmentPagerAdapter {

        Pager(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return LeaveManagementListFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return mTabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getString(R.string.my_leaves) : getString(R.string.leave_requests);
        }
    }
}
