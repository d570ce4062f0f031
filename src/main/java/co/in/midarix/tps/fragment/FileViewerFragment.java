/*
 * Shows a list of file items as swipeable pages, one child fragment per item, and keeps the
 * toolbar title in step with the visible page. The factory packs the list, the start index and a
 * tag flag into the arguments, and onCreate reads them back. onCreateView builds the pager and its
 * adapter, and a page-change listener routes every selection through pageSelected to update the
 * title. The item list is shared by the adapter, the title lookups and the page callback, so it
 * must be set before the view is created.
 */
package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FileViewerFragment extends BaseFragment {

    private static final String ARG_ITEMS = "ARG_ITEMS";
    private static final String ARG_SELECTED_INDEX = "ARG_SELECTED_INDEX";
    private static final String ARG_TAG = "ARG_TAG";

    private ViewPager mViewPager;
    private List<FileItem> mItems;
    int mSelectedIndex = 0;
    private boolean mShowTag = false;

    /**
     * The list is cast to ArrayList so it can be stored as Serializable, so callers must pass an
     * ArrayList or the cast throws. A negative selectedIndex is accepted here and clamped to 0
     * later in onCreate.
     */
    public static FileViewerFragment newInstance(List<FileItem> items, int selectedIndex, boolean showTag) {
        FileViewerFragment fragment = new FileViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEMS, (ArrayList<FileItem>) items);
        args.putInt(ARG_SELECTED_INDEX, selectedIndex);
        args.putBoolean(ARG_TAG, showTag);
        fragment.setArguments(args);
        return fragment;
    }

    public FileViewerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fields keep their defaults: index 0, no tag and a null item list.
        if (getArguments() != null) {
            mItems = (List<FileItem>) getArguments().getSerializable(ARG_ITEMS);
            mSelectedIndex = getArguments().getInt(ARG_SELECTED_INDEX);
            mShowTag = getArguments().getBoolean(ARG_TAG);
        }
        // Guards against a negative index from the caller, so a value of -3 becomes page 0 and
        // setCurrentItem never gets a negative position.
        if (mSelectedIndex < 0) {
            mSelectedIndex = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        final MyAdapter adapter = new MyAdapter(getChildFragmentManager());

        // On the first view creation, setting the adapter and jumping to the stored page is posted
        // so it runs after the pager is attached. pageSelected is then called by hand, so the
        // title is also set when the start page is 0 and no selection event fires. On later view
        // creations only the adapter is set again.
        if (mIsViewCreatedFirstTime) {
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setAdapter(adapter);
                    mViewPager.setCurrentItem(mSelectedIndex);
                    pageSelected(mSelectedIndex);
                }
            });
        } else {
            mViewPager.setAdapter(adapter);
        }
        return view;
    }

    /**
     * Bounds-checks the page against the list size before reading it, so a position past the end
     * leaves the toolbar title unchanged.
     */
    private void pageSelected(int page) {
        if (page < mItems.size()) {
            FileItem item = mItems.get(page);
            setToolbarTitle(item.getTitle());
        }
    }

    @Nullable
    @Override
    public String getTitle() {
        if (mViewPager != null) {
            int page = mViewPager.getCurrentItem();
            if (page < mItems.size()) {
                FileItem item = mItems.get(page);
                return item.getTitle();
            }
        }
        return super.getTitle();
    }

    /**
     * Creates pages on demand from the shared item list, one RecentUploadFileFragment per item,
     * each given the same tag flag. The state-saving adapter base can release pages that are off
     * screen.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            return RecentUploadFileFragment.newInstance(mItems.get(position), mShowTag);
        }
    }
}
