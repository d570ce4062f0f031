/*
 * Shows the online exams of the current class, either the recent or the archived list depending on
 * a bundle flag, fetched from a web API with Volley and parsed with Gson. onCreate reads the
 * session user and the archived flag, and onCreateView wires up the list, pull-to-refresh and the
 * add button, then fetches only when the adapter holds no data or the static isAddEdit flag is
 * set. getOnlineExamsListData builds the URL from the flag and the user's role. Its success
 * callback passes the JSON to onGetDataAPIServerResponse, which sorts by exam date and feeds
 * mItems to the adapter. Tapping a row opens the questions, the answer sheet or the rules screen,
 * depending on role, ownership and the archived flag.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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
import co.in.midarix.tps.adapter.OnlineExamListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.OnlineExam;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OnlineExamListFragment extends BaseFragment {

    /**
     * Bundle key for the archived flag, written by newInstance and read back in onCreate.
     */
    private static final String ARG_HISTORY = "ARG_HISTORY";

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListView;
    /**
     * True for the archived list: it hides the options menu and the add button, changes the
     * endpoint and the row targets, and sorts newest first.
     */
    public boolean mIsArchived = false;
    private OnlineExamListAdapter mAdapter;
    /**
     * The same list handed to the adapter, so a clicked row's position indexes it directly; null
     * until the first successful response.
     */
    private List<OnlineExam> mItems;
    private TextView mTxtEmpty;
    /**
     * Captured once in onCreate; the click handler re-reads the session for its role check but
     * casts this field for the id comparison.
     */
    private User mCurrentUser;

    /**
     * Stores the title under "title" and the archived flag under ARG_HISTORY, so both survive
     * fragment re-creation through the arguments bundle.
     */
    public static OnlineExamListFragment newInstance(String title, boolean isArchived) {
        OnlineExamListFragment fragment = new OnlineExamListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putBoolean(ARG_HISTORY, isArchived);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static, so it is shared by every instance; when true at view creation it forces a reload and
     * is then cleared.
     */
    public static boolean isAddEdit = false;

    public OnlineExamListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new OnlineExamListAdapter(getActivity(), OnlineExamListFragment.this);

        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        // With no arguments the flag stays false, so the fragment shows the recent list.
        if (getArguments() != null) {
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
        }

        // Only the recent list gets the menu, which holds the action that opens the archived list.
        if (!mIsArchived) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setToolbarTitle(getTitle());

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exams_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A pull reissues the request; both response callbacks stop the spinner again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOnlineExamsListData();
            }
        });

        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Valid because mItems and the adapter share one list in the same order.
                OnlineExam item = mItems.get(position);
                User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
                // Teachers may open only exams they created, with ids compared ignoring case; on
                // the archived list they get the answer sheet, otherwise the question list.
                if (user instanceof Teacher) {
                    Teacher currentUser = (Teacher) mCurrentUser;
                    if (item.getCreatedBy().getId().equalsIgnoreCase(currentUser.getId())) {
                        String title = "";
                        if (mIsArchived) {
                            title = getString(R.string.title_answer_sheet);
                        } else {
                            title = getString(R.string.title_online_exam_questions);
                        }
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, OnlineExamQuestionListFragment.newInstance(title, mItems.get(position).getId(), mIsArchived));
                        // On the back stack, Back returns to this list; the adapter lives on from
                        // onCreate, so the rows reappear without a refetch.
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        Utils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.message_not_owner_of_exam));
                    }
                } else {
                    // Students open the answer sheet for archived exams; for recent ones a
                    // finished exam gives an alert, otherwise the rules screen gets the exam
                    // itself.
                    if (mIsArchived) {
                        // Student viewing answer sheet of the old exam
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container, OnlineExamQuestionListFragment.newInstance(getString(R.string.title_answer_sheet), mItems.get(position).getId(), mIsArchived));
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    } else {
                        // Student attempting exam
                        if (mItems.get(position).isExamFinished()) {
                            Utils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.exam_finished));
                        } else {
                            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.fragment_container, RuleFragment.newInstance(getString(R.string.title_online_exam_rules), getString(R.string.online_exam), null, mItems.get(position), false));
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                }
            }
        });

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // A new blank OnlineExam is passed, which the add/edit screen receives as the exam
                // to create.
                fragmentTransaction.replace(R.id.fragment_container, OnlineExamAddEditFragment.newInstance(getString(R.string.create_online_exam), new OnlineExam()));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Only non-students on the recent list may create exams.
        if (mCurrentUser instanceof Student || mIsArchived) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        // For example, returning from the back stack with rows already loaded and isAddEdit false
        // skips the request, while a first visit or a set isAddEdit fetches again.
        if (mAdapter.isEmpty() || isAddEdit) {
            isAddEdit = false;
            getOnlineExamsListData();
        }

        // Runs on every view creation and clears the badge stored under "online-exam".
        resetBadgeCount();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_online_exam, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        switch (item.getItemId()) {
            case R.id.action_archived:
                // Pushes a new archived instance with a fixed literal title rather than a string
                // resource.
                fragmentTransaction.replace(R.id.fragment_container, newInstance("Archived Online Exams", true));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                return true;
            // The toolbar's home button behaves like Back.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void getOnlineExamsListData() {
        // A modal dialog that cannot be cancelled blocks input until one of the callbacks
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.exam-app.example/api/online-exams";
        String endPoint = "";
        User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (mIsArchived) {
            endPoint = "/archive/";
        } else {
            endPoint = "/recent/";
        }
        // For example, a teacher on the archived list with current class id 7 requests
        // ".../online-exams/archive/7"; any user who is not a teacher is cast to Student and uses
        // that student's class id.
        if (user instanceof Teacher) {
            url += endPoint + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        } else {
            url += endPoint + ((Student) user).getClassId();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Both callbacks stop the refresh indicator and dismiss the dialog before
                        // anything else, so neither stays on screen after a response or a failure.
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley builds the headers while sending, so the token is read from the session
                // at that moment.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // Sets a 60-second timeout while keeping Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        Type type = new TypeToken<List<OnlineExam>>() {
        }.getType();
        // "result" is read as a JSON array string, and the TypeToken keeps the List element type
        // that Gson needs to build OnlineExam objects.
        mItems = new Gson().fromJson(response.getString("result"), type);
        if (mIsArchived) {
            // Exam dates are compared as strings ignoring case, so the order is the text order of
            // the date values; the archived list puts rhs first to sort descending, and the recent
            // list sorts ascending.
            Collections.sort(mItems, new Comparator<OnlineExam>() {
                @Override
                public int compare(OnlineExam lhs, OnlineExam rhs) {
                    return rhs.getExamDate().compareToIgnoreCase(lhs.getExamDate());
                }
            });
        } else {
            Collections.sort(mItems, new Comparator<OnlineExam>() {
                @Override
                public int compare(OnlineExam lhs, OnlineExam rhs) {
                    return lhs.getExamDate().compareToIgnoreCase(rhs.getExamDate());
                }
            });
        }
        mAdapter.setData(mItems);
        // The empty view is attached only after data arrives, so the empty message does not show
        // while the first request is loading.
        mListView.setEmptyView(mTxtEmpty);
    }

    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("online-exam");
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }
}
