/*
 * Works out which roles the logged-in user holds, then either goes straight to the screen for the
 * single role or lists the roles for the user to pick. The role data come from the session when a
 * copy is saved and no forced refresh was asked for. Otherwise they come from a GET request on the
 * shared Volley queue, whose "result" string is parsed by Gson into a UserRole and saved in the
 * session. onGetRoleAPIServerResponse turns the non-null student, teacher and admin lists into
 * labels in mRoleList. The adapter shows that list, and the click listener maps a label back to
 * its screen. Pull to refresh always refetches.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.LoginActivity;
import co.in.midarix.tps.adapter.UserRoleListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * This fragment gets the roles of the user from service
 * and lets the user pick one of them
 */
public class UserRoleFragment extends BaseFragment {

    /**
     * Shared by the adapter and the click listener: the clicked position indexes this list, so it
     * must hold exactly what the adapter was last given.
     */
    private List<String> mRoleList = new ArrayList<>();
    private Context mContext;
    private UserRoleListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private boolean mIsForceRefreshed = false;
    public static final String ARG_IS_FORCED_REFRESHED = "isForcedRefresh";

    public static UserRoleFragment newInstance(String title, boolean isForcedRefresh) {
        UserRoleFragment fragment = new UserRoleFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putBoolean(ARG_IS_FORCED_REFRESHED, isForcedRefresh);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once in onCreate and used afterwards for strings, dialogs and the adapter.
        mContext = getActivity();
        mAdapter = new UserRoleListAdapter(mContext);
        Bundle b = getArguments();
        if (b != null)
            mIsForceRefreshed = b.getBoolean(ARG_IS_FORCED_REFRESHED);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View view = inflater.inflate(R.layout.fragment_session, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUserRolesFromServer(true);
            }
        });

        TextView txtTop = (TextView) view.findViewById(R.id.txt_top);
        txtTop.setVisibility(View.VISIBLE);
        txtTop.setText(getString(R.string.text_top_user_role));
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mRoleItemClickListener);

        // get saved role from preference
        UserRole userRole = PreferenceManager.sharedInstance().getSession().getUserRole();
        // The saved roles are reused unless a refresh was forced; with no saved roles, the server
        // is always asked.
        if (userRole != null && !mIsForceRefreshed) {
            try {
                onGetRoleAPIServerResponse(userRole);
            } catch (Exception e) {
                Utils.showUnknownError(mContext);
            }
        } else
            getUserRolesFromServer(true);
        return view;
    }

    private void getUserRolesFromServer(boolean isForceRefreshed) {
        // The dialog cannot be cancelled and is dismissed only by the success or error listener,
        // so the screen stays blocked until the request finishes.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait_role_loading));
        pDialog.setCancelable(false);
        pDialog.show();

        // When a refresh is forced and the device is online, the cached entry for the roles
        // request is fully expired so the queue fetches fresh data. When offline, the cache entry
        // is left untouched.
        if (isForceRefreshed && Utils.isNetworkAvailable(getActivity())) {
            // clean volley cache for this time and get data from server
            VolleyHelper.getInstance().getRequestQueue().getCache().invalidate("https://api.school-transport.example/api/user/roles-data", true);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://api.school-transport.example/api/user/roles-data", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Both listeners stop the pull-to-refresh spinner and close the dialog before
                // handling the result.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    // The roles arrive as a JSON string under "result". A missing key or a parse
                    // failure shows the unknown-error dialog and leaves the session's saved roles
                    // unchanged.
                    String result = response.getString("result");
                    Gson gson = new Gson();
                    UserRole userRole = gson.fromJson(result, UserRole.class);

                    // The roles are saved before routing, so a later visit without a forced
                    // refresh can skip the request.
                    PreferenceManager.sharedInstance().getSession().setUserRole(userRole);

                    onGetRoleAPIServerResponse(userRole);
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device-type", "android");
                params.put("device-id", FirebaseInstanceId.getInstance().getToken());
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getXAuthToken());
                return params;
            }
        };
        // Allows one retry. Volley adds timeout × multiplier on each retry, so the first attempt
        // waits 60 s and the retry waits 120 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, // 60 seconds
                1,
                1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * A null list means the user lacks that role, while an empty but non-null list still counts as
     * holding it. Labels are always added in the order admin, teacher, parent; for example,
     * teacher and admin present with no student gives [school admin, teacher]. A single role
     * replaces this fragment without adding to the back stack, so back does not return to the role
     * screen. With none of the three, mRoleList is cleared and the adapter is given the empty list.
     */
    private void onGetRoleAPIServerResponse(UserRole userRoles) throws Exception {
        mRoleList.clear();
        mAdapter.setData(mRoleList);
        // has student account
        List<Student> studentList = userRoles.getStudents();
        // has teacher account
        List<Teacher> teacherList = userRoles.getTeachers();
        // has admin account
        List<Teacher> adminList = userRoles.getSchoolAdmin();
        /*
         * If user logged in with multiple roles then let him select a role,
         * otherwise take him directly to the screen of his only role
         */
        if (studentList != null && teacherList != null && adminList != null) {
            mRoleList.add(mContext.getString(R.string.school_admin));
            mRoleList.add(mContext.getString(R.string.teacher));
            mRoleList.add(mContext.getString(R.string.parent));
            mAdapter.setData(mRoleList);
        } else if (teacherList != null && adminList != null) {
            mRoleList.add(mContext.getString(R.string.school_admin));
            mRoleList.add(mContext.getString(R.string.teacher));
            mAdapter.setData(mRoleList);
        } else if (studentList != null && adminList != null) {
            mRoleList.add(mContext.getString(R.string.school_admin));
            mRoleList.add(mContext.getString(R.string.parent));
            mAdapter.setData(mRoleList);
        } else if (studentList != null && teacherList != null) {
            mRoleList.add(mContext.getString(R.string.teacher));
            mRoleList.add(mContext.getString(R.string.parent));
            mAdapter.setData(mRoleList);
        } else if (adminList != null) {
            // Admins and teachers both go to the school list; the boolean passed is true only for
            // the admin route.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, SchoolListFragment.newInstance(getString(R.string.title_schools), true));
            transaction.commit();
            return;
        } else if (teacherList != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, SchoolListFragment.newInstance(getString(R.string.title_schools), false));
            transaction.commit();
            return;
        } else if (studentList != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, ChildrenListFragment.newInstance(getString(R.string.title_children)));
            transaction.commit();
            return;
        }
    }

    private AdapterView.OnItemClickListener mRoleItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            // Labels are matched case-insensitively against the same string resources that built
            // the list. Unlike automatic routing, a manual pick is added to the back stack, so
            // back returns to this list.
            String roleName = mRoleList.get(position);
            if (roleName.equalsIgnoreCase(mContext.getString(R.string.school_admin))) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, SchoolListFragment.newInstance(getString(R.string.title_schools), true));
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (roleName.equalsIgnoreCase(mContext.getString(R.string.teacher))) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, SchoolListFragment.newInstance(getString(R.string.title_schools), false));
                transaction.addToBackStack(null);
                transaction.commit();
            } else if (roleName.equalsIgnoreCase(mContext.getString(R.string.parent))) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, ChildrenListFragment.newInstance(getString(R.string.title_children)));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_role, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                // After confirmation, a user with a stored token is logged out through
                // AppController. Otherwise only the local session is cleared, the login screen is
                // started and the current activity is finished.
                Utils.showConfirmDialog(mContext, getString(R.string.app_name), getString(R.string.message_confirm_logout),
                        R.string.yes, R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // check if user has already  accessToken
                                User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
                                if (user != null && user.getToken() != null) {
                                    AppController.sharedInstance().logoutUser(mContext);
                                } else {
                                    PreferenceManager.sharedInstance().logout();
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }
                        });
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
