/*
 * Lists the signed-in account's students in a swipe-to-refresh list and lets the user enter the
 * home screen as one of them. The role data comes from the session cache when present, otherwise
 * from an authenticated GET whose result is cached and passed to chooseScreen. chooseScreen sorts
 * and shows zero or several students; it opens a lone student with a token automatically after a
 * three-second loader, and lists a lone student without one. Tapping an unapproved student (empty
 * token) offers a refetch, while an approved one goes through redirectUser, which stores it in the
 * shared session and replaces this activity with HomeActivity. The options menu handles up
 * navigation, adding a child and logout.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.LoginActivity;
import co.in.midarix.tps.activity.SignUpActivity;
import co.in.midarix.tps.adapter.StudentListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChildrenListFragment extends BaseFragment {

    private Context mContext;
    private StudentListAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Assigned only in chooseScreen and handed to the adapter as well, so list positions in the
     * click listener index the same sorted order the user sees.
     */
    private List<Student> mStudentList;
    /**
     * Captured once in onCreate and may be null, so every use is guarded.
     */
    private ActionBar mActionBar;

    public ChildrenListFragment() {
        // Required empty public constructor
    }

    /**
     * The title travels in the argument bundle so it is still there when the system rebuilds the
     * fragment through the empty constructor.
     */
    public static ChildrenListFragment newInstance(String title) {
        ChildrenListFragment fragment = new ChildrenListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mAdapter = new StudentListAdapter(mContext);
        setHasOptionsMenu(true);
        // The cast assumes the host is an AppCompatActivity; any other host throws
        // ClassCastException here.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mActionBar != null) {
            mActionBar.show();
        }

        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_session, container, false);
        TextView txtTop = (TextView) view.findViewById(R.id.txt_top);

        txtTop.setVisibility(View.VISIBLE);
        txtTop.setText(getString(R.string.text_top_children_list));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe always refetches from the server, bypassing the cached role used on
                // first display.
                getUserRoleFromServer();
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Student student = mStudentList.get(position);
                // An empty or null token marks a student not yet approved; OK on the dialog
                // refetches roles so a fresh approval is picked up.
                if (TextUtils.isEmpty(student.getToken())) {
                    Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name),
                            mContext.getString(R.string.not_approved_msg), R.string.ok, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getUserRoleFromServer();
                                }
                            });
                } else {
                    redirectUser(student);
                }
            }
        });

        // A cached role skips the network call and the loading dialog entirely.
        UserRole userRole = PreferenceManager.sharedInstance().getSession().getUserRole();
        if (userRole != null) {
            chooseScreen(userRole);
        } else {
            getUserRoleFromServer();
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_logout, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {

            case android.R.id.home: {
                getActivity().onBackPressed();
                return true;
            }
            case R.id.action_add_child: {
                startActivity(new Intent(getActivity(), SignUpActivity.class));
                return true;
            }
            case R.id.action_logout: {
                Utils.showConfirmDialog(mContext, getString(R.string.app_name), getString(R.string.message_confirm_logout),
                        R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
                                // A user with a token is logged out through AppController;
                                // otherwise only local preferences are cleared, and finishing the
                                // activity keeps back from returning to this list.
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
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void getUserRoleFromServer() {

        // Non-cancelable, so input stays blocked until one of the two listeners dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait_children_loading));
        pDialog.setCancelable(false);
        pDialog.show();

        // GET using Volley
        String url = "https://api.schoolapp.example/api/user/roles-data";

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // The request may have been started by a swipe, so both listeners stop the refresh
                // spinner as well as closing the dialog.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {

                    // The "result" value is itself a JSON string parsed a second time by Gson; a
                    // missing key, a parse failure or an exception thrown inside chooseScreen all
                    // land in the catch and leave the cached role untouched.
                    String result = response.getString("result");
                    UserRole userRole = new Gson().fromJson(result, UserRole.class);
                    PreferenceManager.sharedInstance().getSession().setUserRole(userRole);
                    chooseScreen(userRole);
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, true, null);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device-type", "android");
                params.put("device-id", FirebaseInstanceId.getInstance().getToken());
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getXAuthToken());
                return params;
            }
        };

        // A 60000 ms timeout with one retry and multiplier 1.0 gives the retry the same 60
        // seconds, so an unreachable server takes about two minutes to reach the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void chooseScreen(UserRole userRole) {

        if (mActionBar != null) {
            // The up arrow appears only when both the students and the teachers lists are present;
            // a null in either hides it.
            if (userRole.getStudents() != null && userRole.getTeachers() != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                mActionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        // The role data leaves the students out when the parent has none left: an empty list.
        mStudentList = userRole.getStudents() != null ? userRole.getStudents() : new ArrayList<Student>();

        // Only a lone student takes the else branch.
        if (mStudentList.size() != 1) {
            // Sorts in place the list getStudents returned, comparing full names without case, so
            // "bob" and "Alice" show as Alice then bob; an empty list sorts as a no-op and leaves
            // the adapter empty.
            Collections.sort(mStudentList, new Comparator<Student>() {
                @Override
                public int compare(Student o1, Student o2) {
                    return Utils.getFullName(o1.getFirstName(), o1.getMiddleName(), o1.getLastName())
                            .compareToIgnoreCase(Utils.getFullName(o2.getFirstName(), o2.getMiddleName(), o2.getLastName()));
                }
            });

            mAdapter.setItems(mStudentList);
        } else {

            Student student = mStudentList.get(0);
            // An unapproved lone student is listed rather than opened, so the user reaches the
            // not-approved dialog by tapping it.
            if (TextUtils.isEmpty(student.getToken())) {
                mAdapter.setItems(mStudentList);
            } else {
                ProgressDialog dialog = new ProgressDialog(mContext);
                dialog.setMessage(getString(R.string.please_wait_child_loading));
                dialog.setCancelable(false);
                dialog.show();

                // 3 * 1000 gives a 3000 ms pause before the student is opened.
                showLoaderForSomeTime(dialog, 3 * 1000);
            }
        }
    }

    protected void showLoaderForSomeTime(final ProgressDialog dialog, long delay) {
        // The Handler binds to the calling thread's looper; chooseScreen is reached from
        // onCreateView or a Volley listener, which delivers on the main thread by default, so the
        // runnable runs there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After a rotation in the wait this fragment is detached; its new instance waits
                // and opens the student itself.
                if (getActivity() == null) {
                    return;
                }
                dialog.dismiss();
                // The student is read when the delay ends, not when it started, so a refresh
                // finishing during the wait changes which student is opened.
                Student student = mStudentList.get(0);
                redirectUser(student);
            }
        }, delay);
    }

    private void redirectUser(Student student) {
        Session session = PreferenceManager.sharedInstance().getSession();
        // The chosen student replaces the current user, and the current class is reset so
        // HomeActivity does not start with a class left over from a previous selection.
        session.setCurrentUser(student);
        session.setCurrentClass(null);

        startActivity(new Intent(getActivity(), HomeActivity.class));
        // Finishing the host keeps back navigation from returning to this list after entering the
        // home screen.
        getActivity().finish();
    }
}
