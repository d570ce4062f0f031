/*
 * Shows today's challenge to the signed-in user, lets them accept it, and once it is accepted
 * offers a menu item that opens the responses list. Creating the view fetches the challenge,
 * clears the stored badge count for this feature and wires the accept button, which sends a PUT
 * for the loaded challenge's id. A fetched challenge that is already accepted and a successful
 * accept both disable the button and invalidate the options menu. The menu shows the responses
 * item only while that button is disabled.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.ChallengeItem;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChallengeAnswerFragment extends BaseFragment {
    TextView mTextView;
    Button mAcceptBtn;

    View mEmptyView;

    /**
     * Set by getDataFromServer and null until the first fetch succeeds; the accept button checks
     * it before sending anything.
     */
    ChallengeItem mChallengeItem;


    /**
     * Only the title is passed; the challenge itself is always fetched from the server.
     */
    public static ChallengeAnswerFragment newInstance(String screenTitle) {
        ChallengeAnswerFragment fragment = new ChallengeAnswerFragment();
        Bundle args = new Bundle();
        args.putString("title", screenTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, so that the responses item can appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setToolbarTitle(getTitle());
        final View mView = inflater.inflate(R.layout.fragment_challenge_answer, container, false);

        mEmptyView = mView.findViewById(R.id.txt_empty);
        mTextView = mView.findViewById(R.id.textView);
        mAcceptBtn = mView.findViewById(R.id.btn_accept);

        mAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a challenge with a non-empty id has loaded, so the PUT
                // never goes out without an id.
                if(mChallengeItem != null && !TextUtils.isEmpty(mChallengeItem.getId())) {
                    postDataOnServer();
                }
            }
        });

        getDataFromServer();

        // The badge is cleared as soon as the view is created, whether or not the fetch succeeds.
        resetBadgeCount();
        return mView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_challenge_answer, menu);
        // The button's enabled state stands for whether the challenge is still unanswered: the
        // responses item shows only after acceptance, and invalidateOptionsMenu re-runs this
        // method when that state changes.
        if (mAcceptBtn.isEnabled()) {
            menu.findItem(R.id.action_response).setVisible(false);
        }else {
            menu.findItem(R.id.action_response).setVisible(true);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The transaction is begun for every item but committed only for the responses item.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (item.getItemId() == R.id.action_response) {
            Fragment fragment = ReadByListFragment.newInstance(getString(R.string.challenge_response), mChallengeItem.getId(), 3);
            ft.replace(R.id.fragment_container, fragment);
            ft.addToBackStack(null);
            ft.commit();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void getDataFromServer() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url = "https://api.schoolportal.example/api/v1/challenge-of-the-day/today";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,  new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // The challenge sits under "result"; any exception while reading or showing
                    // it, such as a missing key, ends in the catch and shows the generic error.
                    String itemData = response.getString("result");
                    Gson gson = new Gson();
                    mChallengeItem = gson.fromJson(itemData, ChallengeItem.class);
                    // An empty id means there is no challenge for today: only the empty view is
                    // made visible, and the question and button keep their layout visibility.
                    if (TextUtils.isEmpty(mChallengeItem.getId())) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }else {
                        mTextView.setText(mChallengeItem.getQuestion());
                        // An already accepted challenge shows the button disabled from the start,
                        // which also makes the responses item visible.
                        if (mChallengeItem.isAccepted()) {
                            mAcceptBtn.setText(getString(R.string.accepted));
                            mAcceptBtn.setEnabled(false);
                            getActivity().invalidateOptionsMenu();
                        }
                        mTextView.setVisibility(View.VISIBLE);
                        mAcceptBtn.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void postDataOnServer() {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://api.schoolportal.example/api/v1/challenge-of-the-day/response/"+mChallengeItem.getId();
        // Accepting sends no body; apart from the auth header, the server receives only the
        // challenge id in the path.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // On success the button is locked the same way as for a challenge fetched
                    // already accepted.
                    mAcceptBtn.setText(getString(R.string.accepted));
                    mAcceptBtn.setEnabled(false);
                    getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(getActivity(), error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnUserRole();
    }

    private void resetBadgeCount() {
        // The key names the feature whose unread count is cleared.
        PreferenceManager.sharedInstance().resetBadgeCount("challenge-of-the-day");
    }
}
