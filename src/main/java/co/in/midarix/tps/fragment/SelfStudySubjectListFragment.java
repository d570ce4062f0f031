/*
 * Shows the self-study subjects for the current student's class and opens SelfStudyFragment for
 * the subject the user taps. onCreate builds the adapter and takes the class id from the session
 * user when that user is a Student. onCreateView sets the toolbar title and coin count, builds the
 * list and requests the subjects. Each response replaces mItems and the adapter's items, and both
 * the click handler and pull-to-refresh rely on that state. A request is sent on every view
 * creation and on every refresh.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.SelfStudySubjectListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.SelfStudy;
import co.in.midarix.tps.model.Student;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment for school student.
 * <p>
 * Shows list of self-study subjects for the student's class
 */
public class SelfStudySubjectListFragment extends BaseFragment {

    private SelfStudySubjectListAdapter mAdapter;
    private Context mContext;
    /**
     * mItems is replaced wholesale by each response. List positions map one-to-one onto it because
     * this list has no header.
     */
    private List<SelfStudy.SelfStudySubject> mItems;
    private TextView mTxtEmpty;
    private ListView mListView;
    private User mCurrentUser;
    private String mClassId;

    /**
     * Returns an instance of SelfStudySubjectListFragment
     *
     * @param title - not used; the title is always "Choose Your Subject"
     */
    public static SelfStudySubjectListFragment newInstance(String title) {
        SelfStudySubjectListFragment subjectListFragment = new SelfStudySubjectListFragment();
        Bundle args = new Bundle();
        args.putString("title", "Choose Your Subject");
        subjectListFragment.setArguments(args);
        return subjectListFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity saved here is the context used for the adapter and for the error dialogs in
        // the request callbacks.
        mContext = getActivity();
        mAdapter = new SelfStudySubjectListAdapter(mContext);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (mCurrentUser instanceof Student) {
            mClassId = ((Student) mCurrentUser).getClassId();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The toolbar is looked up in the host activity, so that activity's layout must contain
        // R.id.toolbar with a txt_total_points view inside it.
        setToolbarTitle(getTitle());
        String total_points_string;
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // The earned coin count is shown as a plain decimal number, for example 120 shows as
        // "120".
        total_points_string = Integer.toString(PreferenceManager.sharedInstance().getEarnedCoins());
        TextView total_points = toolbar.findViewById(R.id.txt_total_points);
        total_points.setText(total_points_string);
        View view = inflater.inflate(R.layout.fragment_session, container, false);
        final SwipeRefreshLayout mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress dialog shows the request's progress, so the refresh spinner is
                // stopped here.
                mSwipeRefreshLayout.setRefreshing(false);
                getSubjectsForClass(mClassId);
            }
        });

        TextView textView = view.findViewById(R.id.txt_top);
        textView.setText(getString(R.string.text_top_subject_list));
        mTxtEmpty = view.findViewById(android.R.id.empty);
        mListView = view.findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);

        //listener for list item click
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                redirectUser(mItems.get(position));
            }
        });

        // Unlike the knowledge list, this screen requests the subjects every time its view is
        // created, including when it comes back from the back stack.
        getSubjectsForClass(mClassId);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up arrow is handled the same way as the Back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameter shadows the field of the same name, and both callers pass that field, which is
     * null when the user is not a Student.
     */
    private void getSubjectsForClass(String mClassId) {

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        // The subjects are looked up by class id only. The per-subject entries use a longer path
        // that adds the subject id.
        String url = "https://api.study-portal.example/api/search-self-study/" + mClassId;
        JsonObjectRequest sessionRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    // The progress dialog is closed first inside the try block and again in the
                    // catch block, so it closes whether or not parsing succeeds.
                    pDialog.dismiss();
                    String json = response.getString("result");
                    Gson gson = new Gson();

                    Type listType = new TypeToken<List<SelfStudy.SelfStudySubject>>() {
                    }.getType();
                    mItems = gson.fromJson(json, listType);

                    mAdapter.setItems(mItems);
                    mListView.setEmptyView(mTxtEmpty);
                } catch (Exception e) {
                    pDialog.dismiss();
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token comes from the user object loaded in onCreate, not from the session at
                // send time as in the other fragments.
                headers.put("x-auth-token", mCurrentUser.getToken());
                return headers;
            }
        };

        // The timeout is 60 seconds with one retry.
        sessionRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(sessionRequest);
    }

    private void redirectUser(SelfStudy.SelfStudySubject subject) {

        // The subject screen replaces this fragment in the shared container, and the back stack
        // entry lets Back return to the subject list.
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container,
                SelfStudyFragment.newInstance(subject.getSubjectName(), subject.getId()));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
