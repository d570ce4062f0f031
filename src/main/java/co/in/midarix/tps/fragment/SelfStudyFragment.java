package co.in.midarix.tps.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.in.midarix.tps.R;

/**
 * Tab host of one self-study subject: all lessons, shared knowledge, practice, homework and the
 * question forum, one page each. The page order is fixed: the practice tab must stay at index 2,
 * because SelfStudyQuestionsFragment treats tab position 2 as a practice of random questions.
 */
public class SelfStudyFragment extends BaseFragment {

    private static final String ARG_SUBJECT_ID = "ARG_SUBJECT_ID";

    private static final int TAB_ALL_LESSONS = 0;
    private static final int TAB_SHARE_KNOWLEDGE = 1;
    private static final int TAB_PRACTICE = 2;
    private static final int TAB_HOMEWORK = 3;
    private static final int TAB_ASK_QUESTION = 4;
    private static final int TAB_COUNT = 5;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private String mSubjectId;

    public SelfStudyFragment() {
        // Required empty public constructor
    }

    /**
     * @param subjectName shown as the toolbar title
     * @param subjectId   handed to every tab, which loads its content for this subject
     */
    public static SelfStudyFragment newInstance(String subjectName, String subjectId) {
        SelfStudyFragment fragment = new SelfStudyFragment();
        Bundle args = new Bundle();
        args.putString("title", subjectName);
        args.putString(ARG_SUBJECT_ID, subjectId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSubjectId = getArguments().getString(ARG_SUBJECT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_self_study, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabLayout);

        // The pages are children of this fragment, so they keep their loaded data while a lesson
        // or question screen replaces this fragment and come back with it from the back stack.
        mViewPager.setAdapter(new Pager(getChildFragmentManager()));
        mTabLayout.setupWithViewPager(mViewPager);
        return view;
    }

    /**
     * One page per tab, created once and then kept by the child fragment manager.
     */
    public class Pager extends FragmentPagerAdapter {

        public Pager(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_SHARE_KNOWLEDGE:
                    return SelfStudyShareKnowledgeFragment.newInstance(position, mSubjectId);
                case TAB_PRACTICE:
                    return SelfStudyPracticeFragment.newInstance(position, mSubjectId);
                case TAB_HOMEWORK:
                    return SelfStudyHomeworkListFragment.newInstance(position, mSubjectId);
                case TAB_ASK_QUESTION:
                    return SelfStudyAskQuestionFragment.newInstance(position, mSubjectId);
                case TAB_ALL_LESSONS:
                default:
                    return SelfStudyAllLessonListFragment.newInstance(position, mSubjectId);
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_SHARE_KNOWLEDGE:
                    return getString(R.string.self_study_tab_share_knowledge);
                case TAB_PRACTICE:
                    return getString(R.string.self_study_tab_practice);
                case TAB_HOMEWORK:
                    return getString(R.string.self_study_tab_homework);
                case TAB_ASK_QUESTION:
                    return getString(R.string.self_study_tab_ask_question);
                case TAB_ALL_LESSONS:
                default:
                    return getString(R.string.self_study_tab_all_lessons);
            }
        }
    }
}
