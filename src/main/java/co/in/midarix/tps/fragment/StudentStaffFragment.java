/*
 * Lists the students and teachers of a class so the user can pick one to tag, and hands the chosen
 * user back to the fragment that opened this one. The list is loaded on creation and again on
 * swipe-to-refresh. The class id comes from the logged-in Student's own class or from a Teacher's
 * current session class. Users already present in the target TagPictureFragment's tag list are
 * left out. The target fragment and request code must be set by the caller, because item clicks
 * report back through getTargetFragment().onActivityResult.
 */
package co.in.midarix.tps.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.TagUserAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Tag;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StudentStaffFragment extends BaseFragment {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TagUserAdapter mAdapter;
    private TextView mEmptyView;
    private SearchView mSearchView;

    public StudentStaffFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getString(R.string.tag_user));
        View view = inflater.inflate(R.layout.fragment_tag_person, container, false);

        mEmptyView = view.findViewById(android.R.id.empty);
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromApi();
            }
        });
        mListView = view.findViewById(R.id.listView);
        mAdapter = new TagUserAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        // The first load is posted to the layout so that the refresh spinner is turned on after
        // the view is attached. Calling setRefreshing directly at this point may not show the
        // spinner.
        if (mAdapter.getCount() == 0) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getDataFromApi();
                }
            });

        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                // The index counts from the top of the adapter, because this list has no header
                // views.
                User user = (User) mAdapter.getItem(index);

                if (user != null) {
                    getActivity().getSupportFragmentManager();
                    // The screen pops back first, and then the picked user is delivered under the
                    // extra key file with result code 0 to the fragment that set itself as target.
                    getActivity().onBackPressed();

                    Intent intent = new Intent();
                    intent.putExtra("file", user);

                    getTargetFragment().onActivityResult(
                            getTargetRequestCode(), 0, intent);

                }
            }
        });
        mSearchView = view.findViewById(R.id.searchView);
        //set a query text change listener on search view so the text
        //can be passed to the filter method
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering happens on every keystroke. Returning false here and on submit lets
                // the SearchView keep its default handling.
                mAdapter.filterITems(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        return view;
    }

    private void getDataFromApi() {

        // Any user type other than Student or Teacher leaves classId null, and it is then appended
        // to the URL as it stands.
        User user = PreferenceManager.sharedInstance().getUser();

        String classId = null;
        if (user instanceof Student) {
            Student student = (Student) user;
            classId = student.getClassId();
        } else if (user instanceof Teacher) {
            classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();

        }

        String url = "https://api.tps.example/api/user/student-teacher-list/" + classId;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The spinner is stopped first on both success and error, so a failed
                        // parse cannot leave it running.
                        mSwipeRefreshLayout.setRefreshing(false);

                        try {
                            String result = response.getString("result");
                            Type listType = new TypeToken<ArrayList<User>>() {
                            }.getType();
                            Gson gson = new Gson();
                            List<User> usersList = gson.fromJson(result, listType);
                            TagPictureFragment tagPictureFragment = (TagPictureFragment) getTargetFragment();
                            List<Tag> tagList;
                            if (tagPictureFragment != null) {
                                // The tags are read from the target at response time, so users
                                // tagged since this screen opened are also left out.
                                tagList = tagPictureFragment.getItems();
                                if (tagList != null) {
                                    // drop users that are already tagged
                                    for (Tag tag : tagList) {
                                        for (User u : usersList) {
                                            // Ids are compared ignoring case. For tags ["a1"] and
                                            // users [A1, b2], only b2 remains.
                                            if (u.getId().equalsIgnoreCase(tag.getUserId())) {
                                                usersList.remove(u);
                                                // Leaving the inner loop straight after remove keeps
                                                // the iteration from going on over a list it has
                                                // just changed. It also means that at most one user
                                                // is dropped per tag.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // The current search text is passed with the new data, so a filter
                            // typed before the refresh is applied again.
                            mAdapter.setItems(usersList, mSearchView.getQuery().toString());
                            // The empty view is attached only after the first response, so "no
                            // users" is not shown while loading.
                            mListView.setEmptyView(mEmptyView);
                        } catch (Exception ex) {
                            Utils.showUnknownError(getActivity());
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // No retry policy is set here, so Volley's default timeout and retry count apply.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Nullable
    @Override
    public String getTitle() {
        // Returns the same string that onCreateView puts in the toolbar.
        return getString(R.string.tag_user);
    }
}
