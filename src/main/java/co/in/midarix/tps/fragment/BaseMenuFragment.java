/*
 * Loads the menu for the signed-in user from the server and shows it in a list, with
 * pull-to-refresh to load it again. onViewCreated either starts the first fetch or reattaches the
 * adapter it already built, and registers two local broadcast receivers that onDestroyView
 * removes. Each response is saved raw to preferences, then parsed, filtered by user type, sorted
 * by sequence and turned into an adapter through the getAdapter and getListView hooks.
 * Pull-to-refresh does not fetch directly: it sends the broadcast that the fragment's own receiver
 * turns into a fetch that invalidates the cache and reloads user roles first. The host activity
 * must implement OnFragmentInteractionListener.
 */
package co.in.midarix.tps.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BaseMenuFragment extends BaseFragment {
    /**
     * Null until the first successful response. It outlives the view, so onViewCreated uses it to
     * choose between fetching and reattaching, and the error paths use it to show an error only
     * when nothing has been shown yet.
     */
    private BaseAdapter mAdapter;
    AbsListView mListView;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    protected OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);





        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // Refresh goes through the broadcast rather than a direct call, so it follows the same
        // path as any other sender of this action: mMenuChangedBroadcast, then a fetch with a
        // cache invalidation.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Intent intent = new Intent("MENU_ITEM_CHANGED_BROADCAST");
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        if (mAdapter == null) {
            // Posted to the view's queue so the spinner is turned on once the view is attached.
            // The first load passes false, so it neither invalidates the cache nor reloads roles.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getMenuListFromApi(false);
                }
            });
        } else {
            getListView().setAdapter(mAdapter);
        }



        // Registered each time a view is created and paired with the unregister calls in
        // onDestroyView, so the receivers act only while a view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMenuRefreshNotificationReceiver, new IntentFilter("MENU_REFRESH_BROADCAST"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMenuChangedBroadcast, new IntentFilter("MENU_ITEM_CHANGED_BROADCAST"));

    }



    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMenuChangedBroadcast);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMenuRefreshNotificationReceiver);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Hook that returns null here. onViewCreated and the menu response call setAdapter on its
     * result, so it must return the list view whenever either of those runs.
     */
    protected AbsListView getListView() {
        return null;
    }


    /**
     * Hook that turns the filtered, sorted items into the adapter kept in mAdapter.
     */
    protected BaseAdapter getAdapter(List<MenuItem> menuItems) {
        return null;
    }

    private BroadcastReceiver mMenuRefreshNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A menu refresh broadcast only redraws through refreshAdapter and makes no network
            // call.
            refreshAdapter();
        }
    };

    private BroadcastReceiver mMenuChangedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A menu change broadcast refetches with reloadUserRolesFirst true: cache invalidated
            // and roles reloaded.
            getMenuListFromApi(true);
        }
    };

    protected void refreshAdapter() {

    }

    protected void getUserRolesFromServer(boolean reloadUserRolesFirst) {

    }

    private void getMenuListFromApi(boolean reloadUserRolesFirst) {


        // Needs a session with a current user. The same string is also the cache key that the
        // invalidation below uses.
        String url = "https://backend.campus-portal.example/api/school-menus?user_id=" + PreferenceManager.sharedInstance().getSession().getCurrentUser().getId();

        if (reloadUserRolesFirst) {
            if (Utils.isNetworkAvailable(getActivity())) {
                // Volley's invalidate with fullExpire true marks the cached response as expired,
                // so the next request goes to the network. This is done only when online, so an
                // offline refresh can still use the cached copy.
                Cache cache = VolleyHelper.getInstance().getRequestQueue().getCache();
                cache.invalidate(url, true);
            }
            // Queued before the menu request, but the menu fetch does not wait for the roles to
            // arrive.
            getUserRolesFromServer(reloadUserRolesFirst);
        }

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // Stopped before parsing, so the spinner ends even when parsing throws.
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            String result = response.getString("result");

                            // save menu items
                            PreferenceManager.sharedInstance().setHomeMenuItems(result);

                            Gson gson = new Gson();
                            Type typeAllMenuItems = new TypeToken<ArrayList<MenuItem>>() {
                            }.getType();
                            List<MenuItem> menuItems = gson.fromJson(result, typeAllMenuItems);
                            User currentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

                            // School admins keep only the items flagged for admin display.
                            if (currentUser instanceof Teacher && ((Teacher) currentUser).isSchoolAdmin()) {

                                for (int i = 0; i < menuItems.size(); i++) {

                                    if (menuItems.get(i).isShowInMobileAppForAdmin() == false) {
                                        menuItems.remove(menuItems.get(i));
                                        // Stepping back after a removal re-checks the item that
                                        // moved into slot i. For example, with items A, B, C and A
                                        // removed, B shifts to 0 and i goes to -1, then to 0.
                                        i--;
                                    }
                                }

                            }

                            for (int i = 0; i < menuItems.size(); i++) {

                                MenuItem menuItem = menuItems.get(i);
                                // Every teacher, admin or not, loses the item whose slug matches
                                // "self-study" ignoring case. A null slug throws and ends up in
                                // the catch below.
                                if (currentUser instanceof Teacher && menuItem.getSlug().equalsIgnoreCase("self-study")) {

                                    menuItems.remove(menuItem);
                                    i--;
                                }
                            }

                            //sort menu items
                            Collections.sort(menuItems, new Comparator<MenuItem>() {
                                @Override
                                public int compare(MenuItem o1, MenuItem o2) {
                                    // Ascending by sequence: sequences 3, 1, 2 become 1, 2, 3.
                                    // Collections.sort is stable, so items with equal sequence
                                    // keep the server's order.
                                    return Integer.valueOf(o1.getSequence()).compareTo(o2.getSequence());
                                }
                            });

                            mAdapter = getAdapter(menuItems);
                            getListView().setAdapter(mAdapter);
                        } catch (Exception e) {
                            // Once a list has been shown, a failed reload is silent and the old
                            // list stays.
                            if (mAdapter == null) {
                                Utils.showUnknownError(getActivity());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Same rule as the parse failure: a network error is shown only when no
                        // list exists yet.
                        if (mAdapter == null) {
                            Utils.showNetworkError(getActivity(), error, false, null);
                        }
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Volley calls getHeaders when it sends the request, so the token is read from the
                // session at send time.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }

        };
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Implemented by the host activity to receive the menu item the user tapped.
     */
    public interface OnFragmentInteractionListener {
        void onMenuClick(MenuItem menuItem);
    }
}
