/*
 * Shows the class roster fetched from the server and sends row taps and menu actions to other
 * screens. getMyClassListData sends an authenticated GET whose path carries the current class id
 * for a teacher and none otherwise. onServerResponse parses the "result" field into mClassData,
 * gives its students to the adapter and invalidates the options menu. mClassData then decides
 * whether a row tap opens StudentDetailFragment, which extra menu items a student sees, and which
 * message WishDialogFragment starts with. The adapter is made once in onCreate, so a rebuilt view
 * reuses loaded rows instead of fetching again.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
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
import co.in.midarix.tps.adapter.MyClassListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MyClassData;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the adapter's listener so a row's wish-birthday action comes back to
 * onWishBirthdayClick.
 */
public class MyClassListFragment extends BaseFragment implements MyClassListAdapter.AdapterInteractionListener {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private MyClassListAdapter mAdapter;
    private TextView mTxtEmpty;
    /**
     * Read once in onCreate; whether it is a Student or a Teacher picks the options menu and the
     * request path.
     */
    public User mCurrentUser;

    /**
     * Null until the first successful response is parsed; the row-click and menu code check for
     * null before using it.
     */
    private MyClassData mClassData;

    /**
     * Stores the title under the "title" key of the arguments bundle, which Android keeps when it
     * re-creates the fragment.
     */
    public static MyClassListFragment newInstance(String title) {
        MyClassListFragment fragment = new MyClassListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MyClassListAdapter(getActivity(), this);
        // Only students get an options menu, so for a teacher onCreateOptionsMenu is not reached
        // from this fragment.
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (mCurrentUser instanceof Student) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_my_class_list, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMyClassListData();
            }

        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Tapping a row opens details only once data has loaded and the server enabled it.
                // The position indexes mClassData.getStudents() directly, which matches the rows
                // because onServerResponse gives the adapter that same list.
                if (mClassData != null && mClassData.isDetailEnable()) {
                    FragmentManager fragmentManager = MyClassListFragment.this.getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    StudentDetailFragment fragment = StudentDetailFragment.newInstance(getString(R.string.title_student_detail),
                            mClassData.getStudents().get(position).getStudentSessionDetailId());
                    fragmentTransaction.replace(R.id.fragment_container, fragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        // Fetches only when the adapter has no rows. Coming back through Back from a detail screen
        // rebuilds the view but keeps the adapter from onCreate, so no new request is sent. A
        // class with no students also leaves the adapter empty, so it is fetched again each time.
        if (mAdapter.isEmpty()) {
            getMyClassListData();
        }
        // Clears the "my-class" badge every time the view is built, whether or not data has
        // loaded.
        resetBadgeCount();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_my_class, menu);
        // This first runs with mClassData null, so only what the menu resource shows appears.
        // onServerResponse then calls invalidateOptionsMenu and it runs again with the flags.
        // Example: birthday and invite enabled, wish-by-other disabled: both invitation items are
        // shown and the wish list keeps its resource setting. Items are only ever made visible
        // here.
        if (mClassData != null && mClassData.isBirthdayEnable()) {
            if (mClassData.isWishByOtherEnable()) {
                menu.findItem(R.id.action_wish_list).setVisible(true);
            }
            if (mClassData.isInviteEnable()) {
                menu.findItem(R.id.action_invites).setVisible(true);
                menu.findItem(R.id.action_invitation).setVisible(true);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A transaction is begun for every selection but committed only in the three handled
        // cases; other ids go to the superclass.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch (item.getItemId()) {
            case R.id.action_wish_list:
                fragmentTransaction.replace(R.id.fragment_container, WishListFragment.newInstance("Wish list"));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.action_invitation:
                // Both invitation items open the same fragment; the flag is false for the
                // invitation list and true for invites.
                fragmentTransaction.replace(R.id.fragment_container, BirthdayInvitationListFragment.newInstance
                        (getString(R.string.action_invitation), false));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            case R.id.action_invites:
                fragmentTransaction.replace(R.id.fragment_container, BirthdayInvitationListFragment.newInstance
                        (getString(R.string.action_invite), true));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }


    public void getMyClassListData() {
        // The dialog is not cancelable, so it stays up until the success or error listener
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());  //Show Progress Loader
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "";
        // A teacher's request appends the id of the session's current class; any other user's
        // request carries no class id.
        if (mCurrentUser instanceof Teacher) {
            url = "https://api.classroom.example/api/v1/user/my-class/" + PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        } else {
            url = "https://api.classroom.example/api/v1/user/my-class";
        }
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The refresh spinner and loader are cleared before parsing, so a parse failure
                // still leaves the screen usable. Any exception from onServerResponse becomes the
                // generic unknown-error message.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    onServerResponse(response);
                } catch (Exception exception) {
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60 s timeout, one retry, backoff multiplier 1. Volley adds timeout times multiplier
        // before the retry, so the second attempt waits 120 s, about three minutes in the worst
        // case.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    private void onServerResponse(JSONObject response) throws Exception {
        // JSONObject.getString turns a nested object into its JSON text for Gson. A missing field
        // throws JSONException, which the caller turns into the unknown-error message.
        String mStudentListJson = response.getString("result");
        Type type = new TypeToken<MyClassData>() {
        }.getType();
        mClassData = new Gson().fromJson(mStudentListJson, type);
        boolean isWishButtonEnable = mClassData.isWishByOtherEnable();
        // The wish-button flag goes to the adapter with the rows, so each row's wish action
        // follows isWishByOtherEnable.
        mAdapter.setItems(mClassData.getStudents(), isWishButtonEnable);
        // The empty text is attached only after a response has been applied, so it takes effect
        // from the first load on.
        mListView.setEmptyView(mTxtEmpty);
        // Rebuilds the options menu so onCreateOptionsMenu sees the newly loaded flags.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }

    private void resetBadgeCount(){
        PreferenceManager.sharedInstance().resetBadgeCount("my-class");
    }

    @Override
    public void onWishBirthdayClick(Student student) {
        String message = null;
        // The dialog gets the server's default message only when that flag is set, otherwise null.
        // mClassData is not null-checked here: this is called from an adapter row, and rows exist
        // only after onServerResponse has set it.
        if (mClassData.is_default_wish_message()) {
            message = mClassData.getDefault_wish_message();
        }
        WishDialogFragment.newInstance(student.getId(), message).show(getFragmentManager(), "WishDialogFragment");
    }

}
