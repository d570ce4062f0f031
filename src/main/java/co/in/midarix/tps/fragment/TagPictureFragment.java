/*
 * Lists the people tagged in one gallery item and lets the user add or remove tags, keeping the
 * list in step with the server. The item arrives through newInstance's arguments, and its id forms
 * every request path. onCreateView starts a GET behind the swipe-refresh indicator. Adding goes
 * through StudentStaffFragment as a target fragment, whose chosen user comes back in
 * onActivityResult and is sent as a PUT. The adapter's delete callback asks for confirmation and
 * then sends a DELETE. All three replies go through onApiResponse, which replaces the adapter's
 * items with the tag list the server returns.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.TagPersonAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.Tag;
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

import org.json.JSONException;
import org.json.JSONObject;

public class TagPictureFragment extends BaseFragment implements TagPersonAdapter.ApiInteractionListener {
    /**
     * Bundle key for the serialized FileItem this screen tags.
     */
    private static final String ARG_ITEM = "ARG_ITEM";

    /**
     * Request code given to the picker fragment and matched in onActivityResult.
     */
    private static final int REQUEST_ADD_TAG = 0;

    private TextView mEmptyView;
    private ListView mListView;

    /**
     * Must be set before any request is built, since its id is part of every URL.
     */
    private FileItem mItem;
    private TagPersonAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public TagPictureFragment() {
        // Required empty public constructor
    }

    public static TagPictureFragment newInstance(FileItem item) {
        TagPictureFragment fragment = new TagPictureFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItem = (FileItem) getArguments().getSerializable(ARG_ITEM);
        }
        // Without this the fragment's menu callbacks would not be called, so the add action would
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tag_picture, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                // The transaction hides this fragment instead of replacing it, so the list and
                // adapter stay alive under the picker. Adding it to the back stack lets Back pop
                // the picker and show this list again.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                Fragment fragment = new StudentStaffFragment();
                // The target link lets the picker hand back its chosen user through
                // onActivityResult with REQUEST_ADD_TAG.
                fragment.setTargetFragment(this, REQUEST_ADD_TAG);
                transaction.hide(TagPictureFragment.this);
                transaction.add(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);  // if written, this transaction will be added to backstack
                transaction.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getString(R.string.tags));
        View view = inflater.inflate(R.layout.fragment_tag_picture, container, false);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getDataFromApi();
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mAdapter = new TagPersonAdapter(getActivity(), this);
        mListView.setAdapter(mAdapter);
        // Posting runs after the view is attached, so the refresh indicator set here is shown
        // during the first load.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getDataFromApi();
            }
        });
        return view;
    }

    private void getDataFromApi() {
        // GET on the tags path for this item returns its current tag list.
        String url = "https://api.school-portal.example/api/gallery/tags/" + mItem.getId();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The indicator is stopped on both success and error, so a failed load
                        // does not leave it spinning.
                        mSwipeRefreshLayout.setRefreshing(false);
                        onApiResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Utils.showNetworkError(getActivity(), error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The token is read from the session each time the request is sent.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Expects a reply shaped as result.tags holding an array. getString gives the array's JSON
     * text for Gson to parse. Any missing key or parse failure shows a generic error and leaves
     * the adapter's items as they were.
     */
    private void onApiResponse(JSONObject response) {
        try {
            String result = response.getJSONObject("result").getString("tags");
            Type type = new TypeToken<ArrayList<Tag>>() {
            }.getType();
            List<Tag> items = new Gson().fromJson(result, type);
            mAdapter.setItems(items);
            // The empty view is attached only after a parsed reply, so the empty text does not
            // flash while the first load runs.
            mListView.setEmptyView(mEmptyView);
        } catch (Exception ex) {
            Utils.showUnknownError(getActivity());
        }
    }

    @Nullable
    @Override
    public String getTitle() {
        return getString(R.string.tags);
    }

    /**
     * Expects the picked User under the extra named file; resultCode is not checked, so any return
     * with that request code and a user in the extra adds a tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_TAG) {
            User user = (User) data.getSerializableExtra("file");
            if (user != null)
                addUser(user);
        }
    }

    /**
     * Sends the user's full name and id as the new tag. If building the JSON fails, the trace is
     * printed and the request is still sent with whatever fields were already put.
     */
    private void addUser(User user) {
        JSONObject jsonObject = new JSONObject();
        try {
            String fullName = Utils.getFullName(user.getFirstName(), user.getMiddleName(), user.getLastName());
            jsonObject.put("name", fullName);
            jsonObject.put("user_id", user.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A non-cancelable progress dialog blocks input until the response or error listener
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://api.school-portal.example/api/gallery/tags/" + mItem.getId();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT,
                url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // The PUT reply carries the updated tag list in the same shape, so the
                        // list refreshes without another GET.
                        onApiResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(getContext(), error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Called by the adapter; the tag is deleted only when the user taps the positive button of the
     * confirmation.
     */
    @Override
    public void onDeleteTag(final String tagId) {
        Utils.showConfirmDialog(getContext(), getString(R.string.app_name), getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteTag(tagId);
            }
        });
    }

    private void deleteTag(String tagId) {
        final ProgressDialog pDialog = new ProgressDialog(getContext());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The URL is the item's tags path followed by the tag id.
        String url = "https://api.school-portal.example/api/gallery/tags/" + mItem.getId() + "/" + tagId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // The DELETE reply is also the remaining tag list, which replaces the
                        // adapter's items.
                        onApiResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(getContext(), error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns whatever list the adapter currently holds, which is the last tag list parsed from a
     * server reply.
     */
    public List<Tag> getItems() {
        return mAdapter.getItems();
    }
}
