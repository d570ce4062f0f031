/*
 * Shows the daily quizzes of one class as a pull-to-refresh list: the recent ones, or the archived
 * ones when the fragment is created with the archive flag. A GET request is built from the user's
 * role and class id and sent through the shared Volley queue. Its JSON "result" array is parsed
 * with Gson, sorted by start date and given to the adapter, and mItems keeps the same order so a
 * row position maps to a quiz. Tapping a row opens that quiz's questions, the floating button
 * opens an empty create form, and the menu opens a second instance of this list in archive mode.
 * Data is fetched when the view is built only if the adapter is empty or isAddEdit is set.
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
import co.in.midarix.tps.adapter.DailyQuizListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.DailyQuiz;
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

public class DailyQuizListFragment extends BaseFragment {
    /**
     * Bundle key for the archive flag, which is read back in onCreate.
     */
    private static final String ARG_HISTORY = "ARG_HISTORY";
    /**
     * Static, so it is shared by every instance; when true, the next onCreateView refetches even
     * if the adapter already holds rows, and then clears it.
     */
    public static boolean isAddEdit = false;
    public boolean mIsArchived = false;
    /**
     * Assigned only in onGetDataAPIServerResponse, in the same sorted order given to the adapter,
     * so onItemClick can index it directly by row position.
     */
    private List<DailyQuiz> mItems;
    private DailyQuizListAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mTxtEmpty;
    private User mCurrentUser;

    /**
     * Title and archive flag go into the arguments bundle, so they are restored if the system
     * recreates the fragment.
     */
    public static DailyQuizListFragment newInstance(String title, boolean isArchived) {
        DailyQuizListFragment mFragment = new DailyQuizListFragment();

        Bundle mBundle = new Bundle();
        mBundle.putString("title", title);
        mBundle.putBoolean(ARG_HISTORY, isArchived);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    /**
     * Clears the stored badge counter kept under "daily-quiz" every time the list view is built.
     */
    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("daily-quiz");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance, so it keeps its rows when only the
        // view is rebuilt on return from the back stack; this is why onCreateView checks isEmpty
        // before fetching.
        mAdapter = new DailyQuizListAdapter(getActivity(), this);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        if (getArguments() != null) {
            mIsArchived = getArguments().getBoolean(ARG_HISTORY);
        }

        // Only the recent list gets the options menu, so the archive screen offers no way to open
        // another archive screen.
        if (!mIsArchived) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());

        View rootView = inflater.inflate(R.layout.fragment_daily_quiz_list, container, false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDailyQuizListData();
            }
        });

        mListView = (ListView) rootView.findViewById(R.id.listView);
        mTxtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The archive flag is passed on so the questions screen opens in the same mode as
                // this list.
                mFragmentTransaction.replace(R.id.fragment_container, DailyQuizQuestionsListFragment.newInstance(getString(R.string.quiz_questions), mItems.get(position).getId(), mIsArchived));
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction mFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // A new, empty DailyQuiz makes the add/edit screen start as a create form.
                mFragmentTransaction.replace(R.id.fragment_container, DailyQuizAddEditFragment.newInstance(getString(R.string.create_daily_quiz), new DailyQuiz()));
                mFragmentTransaction.addToBackStack(null);
                mFragmentTransaction.commit();
            }
        });

        // Students never see the create button, and nobody sees it on the archive list.
        if (mCurrentUser instanceof Student || mIsArchived) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }

        // For example, on return from the create form with isAddEdit set, the list reloads even
        // though the adapter still has the old rows; the flag is cleared first so later rebuilds
        // reuse the cached data.
        if (mAdapter.isEmpty() || isAddEdit) {
            isAddEdit = false;
            getDailyQuizListData();
        }

        resetBadgeCount();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_online_exam, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;

            case R.id.action_archived:
                DailyQuizListFragment historyScreen = DailyQuizListFragment.newInstance(getString(R.string.archive_quiz_list), true);
                FragmentTransaction transaction1 = getFragmentManager().beginTransaction();
                transaction1.replace(R.id.fragment_container, historyScreen);
                transaction1.addToBackStack(null);
                transaction1.commit();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onCreateView and from swipe refresh. It shows a progress dialog the user cannot
     * dismiss, and both the success and error callbacks close it and stop the swipe spinner.
     */
    public void getDailyQuizListData() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String mURL = "https://api.quizapp.example/api/daily-quizzes/";//add class Id
        // Teachers use the session's current class, and any other user is cast to Student and uses
        // its own class id. The path then ends in "/archive" or "/recent", for example class 12 on
        // the recent list gives ".../12/recent".
        if (mCurrentUser instanceof Teacher) {
            mURL = mURL + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        } else {
            Student mCurrentStudent = (Student) mCurrentUser;
            mURL = mURL + mCurrentStudent.getClassId();
        }
        if (mIsArchived) {
            mURL = mURL + "/archive";
        } else {
            mURL = mURL + "/recent";
        }

        JsonObjectRequest mJsonObjectRequest = new JsonObjectRequest(Request.Method.GET, mURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        // Any failure while parsing, such as a missing "result" key, shows a
                        // generic error, and the adapter keeps its previous rows.
                        try {
                            onGetDataAPIServerResponse(response);
                        } catch (Exception e) {
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        Utils.showNetworkError(getActivity(), error, false, null);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String mToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                headers.put("x-auth-token", mToken);
                return headers;
            }
        };

        // Sets a 60000 ms timeout with one retry and a backoff multiplier of 1.0, so the retry
        // also waits 60000 ms.
        mJsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(mJsonObjectRequest);
    }

    /**
     * "result" is read as text and parsed as a list of DailyQuiz; when the value is a JSON array,
     * getString returns the array's JSON text.
     */
    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        String mResultList = response.getString("result");

        Type mType = new TypeToken<List<DailyQuiz>>() {
        }.getType();
        mItems = new Gson().fromJson(mResultList, mType);
        // Start dates are compared as strings, ignoring case, so the order follows time only if
        // the date format sorts lexically. The archive list puts the newest first and the recent
        // list puts the oldest first.
        if (mIsArchived) {
            Collections.sort(mItems, new Comparator<DailyQuiz>() {
                @Override
                public int compare(DailyQuiz s1, DailyQuiz s2) {
                    return s2.getQuizStartDate().compareToIgnoreCase(s1.getQuizStartDate());
                }
            });
        } else {
            Collections.sort(mItems, new Comparator<DailyQuiz>() {
                @Override
                public int compare(DailyQuiz s1, DailyQuiz s2) {
                    return s1.getQuizStartDate().compareToIgnoreCase(s2.getQuizStartDate());
                }
            });
        }
        mAdapter.setData(mItems);
        // The empty view is attached only after the first load, so the empty message stays hidden
        // while the first request is still pending.
        mListView.setEmptyView(mTxtEmpty);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }
}
