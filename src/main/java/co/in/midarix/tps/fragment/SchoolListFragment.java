/*
 * Lists the schools in which the user is a teacher (or, for the admin route, a school admin): one
 * Teacher object per school, taken from the role data saved in the session. Picking a school opens
 * its class list, where the class (and with it the current user) is chosen.
 */
package co.in.midarix.tps.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SchoolListAdapter;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class SchoolListFragment extends BaseFragment {

    private static final String ARG_IS_SCHOOL_ADMIN = "isSchoolAdmin";
    private Context mContext;
    private SchoolListAdapter mAdapter;
    /**
     * Starting with an empty list means the adapter still gets a list when the session has no role
     * or the chosen role list is null.
     */
    private List<Teacher> mTeacherList = new ArrayList<>();

    public static SchoolListFragment newInstance(String title, boolean isSchoolAdmin) {
        SchoolListFragment fragment = new SchoolListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_IS_SCHOOL_ADMIN, isSchoolAdmin);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mAdapter = new SchoolListAdapter(mContext);
        // The session is read once here, so later role changes show only after the fragment is
        // created again.
        UserRole userRole = PreferenceManager.sharedInstance().getSession().getUserRole();
        if (userRole != null) {
            // With no arguments, the teacher list is used.
            boolean isSchoolAdmin = getArguments() != null && getArguments().getBoolean(ARG_IS_SCHOOL_ADMIN);
            List<Teacher> teachers = isSchoolAdmin ? userRole.getSchoolAdmin() : userRole.getTeachers();
            if (teachers != null) {
                // The adapter and the click handler both index this same list, so a tapped
                // position maps to the Teacher shown in that row.
                mTeacherList = teachers;
            }
        }
        // Without this, onOptionsItemSelected would not receive the Up arrow's android.R.id.home.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            // The Up arrow appears only when there is a back stack entry; pressing it goes back
            // through onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0);
        }
        setToolbarTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_session, container, false);
        TextView txtTop = (TextView) view.findViewById(R.id.txt_top);
        // This screen reuses the fragment_session layout. The top text is hidden, and pull to
        // refresh is turned off because the list comes from the session and has nothing to reload.
        txtTop.setVisibility(View.GONE);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        ListView listView = (ListView) view.findViewById(R.id.listView);
        mAdapter.setItems(mTeacherList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Replacing the fragment and adding the transaction to the back stack means Back
                // returns to this school list. The chosen Teacher is passed on to the class list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, ClassListFragment.newInstance(getString(R.string.title_classes), false, mTeacherList.get(position)))
                        .addToBackStack(null)
                        .commit();
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
