/*
 * Photo order screen (gallery cart button). The top panel shows the photos in the cart (the
 * PreferenceManager photo cart, OrderPhotoItemsAdapter): "Edit" lets the user tick photos and
 * remove them, "Place order" sends the cart as a new order and empties it. Below, the list shows
 * the current (local) order followed by the orders placed before, loaded page by page
 * (OrderPhotoListAdapter); a pending order can be cancelled, the local one deleted.
 */
package co.in.midarix.tps.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.OrderPhotoItemsAdapter;
import co.in.midarix.tps.adapter.OrderPhotoListAdapter;
import co.in.midarix.tps.api.APIConstant;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.OrderPhoto;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order list adapter calls back into this fragment through ApiInteractionListener:
 * onGetItemFromApi when it needs the first or next page, and onCancelOrder for a row's cancel or
 * delete action.
 */
public class OrderPhotoListFragment extends BaseFragment implements OrderPhotoListAdapter.ApiInteractionListener {

    /**
     * The request asks for rows start to start+PAGE_SIZE. Page 1 asks for /1/101.
     */
    private static final int PAGE_SIZE = 100;

    /**
     * Rows are the cart row, if any, followed by mServerOrders; showOrders rebuilds the whole list
     * each time.
     */
    private OrderPhotoListAdapter mAdapter;
    /**
     * Holds the cart's FileItems and the edit and selection state; the column count comes from the
     * same resource the grid uses.
     */
    private OrderPhotoItemsAdapter mCartAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private TextView mTxtEmpty;
    private View mCartContainer;
    private Button mRemoveBtn;
    private Button mPlaceOrderBtn;

    /**
     * Orders loaded from the server so far, and how many the server has in all.
     */
    private List<OrderPhoto> mServerOrders = new ArrayList<>();
    /**
     * Taken from "total" in the latest page answer and 0 until the first one arrives.
     */
    private int mServerTotal = 0;
    /**
     * The adapter asks for the next page each time it binds the last row; this keeps a second
     * request for the same page from going out while one is running.
     */
    private boolean mIsLoading = false;

    public static OrderPhotoListFragment newInstance(String title) {
        OrderPhotoListFragment fragment = new OrderPhotoListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both adapters are built in onCreate, so they outlive view rebuilds while the cart is
        // reloaded in showCart.
        mAdapter = new OrderPhotoListAdapter(getActivity(), this);
        mCartAdapter = new OrderPhotoItemsAdapter(getActivity(), getResources().getInteger(R.integer.no_of_columns));
        // The menu holds the Edit and Done actions that switch the cart's edit mode.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View view = inflater.inflate(R.layout.fragment_order_photo_list, container, false);
        mCartContainer = view.findViewById(R.id.cartContainer);
        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        gridView.setNumColumns(getResources().getInteger(R.integer.no_of_columns));
        gridView.setAdapter(mCartAdapter);
        mRemoveBtn = (Button) view.findViewById(R.id.removeBtn);
        mRemoveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelectedFromCart();
            }
        });
        mPlaceOrderBtn = (Button) view.findViewById(R.id.placeOrderBtn);
        mPlaceOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart is read at click time; the dialog's count and the order placed use this
                // same snapshot, even if the stored cart changes while the dialog is open.
                final ArrayList<FileItem> cartItems = PreferenceManager.sharedInstance().getPhotoCartItems();
                // Formatting in Locale.ENGLISH keeps the count's digits the same in every device
                // locale.
                String message = String.format(Locale.ENGLISH, getString(R.string.message_confirm_place_order), cartItems.size());
                Utils.showConfirmDialog(getActivity(), getString(R.string.app_name), message, R.string.yes, R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                placeOrder(cartItems);
                            }
                        });
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads from the first page without the blocking dialog, since
                // the spinner already shows progress.
                onGetItemFromApi(1, false);
            }
        });
        mListView = (ListView) view.findViewById(R.id.listView);
        mTxtEmpty = (TextView) view.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);

        // The cart row is drawn at once from local storage, before the first server page answers.
        showCart();
        onGetItemFromApi(1, true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_order_photo, menu);
        // With an empty cart neither action shows; otherwise Edit shows outside edit mode and Done
        // inside it. setCartEditMode and showCart call invalidateOptionsMenu so this runs again.
        boolean hasCart = mCartAdapter.getCount() > 0;
        menu.findItem(R.id.action_edit).setVisible(hasCart && !mCartAdapter.isEditMode());
        menu.findItem(R.id.action_done).setVisible(hasCart && mCartAdapter.isEditMode());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_edit) {
            setCartEditMode(true);
            return true;
        } else if (itemId == R.id.action_done) {
            setCartEditMode(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setCartEditMode(boolean isEditMode) {
        // Remove and Place order swap places: in edit mode only Remove shows, outside it only
        // Place order.
        mCartAdapter.setEditMode(isEditMode);
        mRemoveBtn.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        mPlaceOrderBtn.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Fills the cart panel from the stored cart (hidden when the cart is empty) and rebuilds the
     * order list, whose first row is the cart as the current order.
     */
    private void showCart() {
        ArrayList<FileItem> cartItems = PreferenceManager.sharedInstance().getPhotoCartItems();
        mCartAdapter.setItems(cartItems);
        // Leaves edit mode once the cart is empty, so a later non-empty cart opens in normal mode
        // with Place order visible.
        if (cartItems.isEmpty() && mCartAdapter.isEditMode()) {
            mCartAdapter.setEditMode(false);
        }
        mCartContainer.setVisibility(cartItems.isEmpty() ? View.GONE : View.VISIBLE);
        mRemoveBtn.setVisibility(mCartAdapter.isEditMode() ? View.VISIBLE : View.GONE);
        mPlaceOrderBtn.setVisibility(mCartAdapter.isEditMode() ? View.GONE : View.VISIBLE);
        showOrders();
        getActivity().invalidateOptionsMenu();
    }

    private void showOrders() {
        List<OrderPhoto> rows = new ArrayList<>();
        int cartCount = mCartAdapter.getCount();
        if (cartCount > 0) {
            // A single local row stands for the whole cart and is built from its item count; it
            // always comes first.
            rows.add(new OrderPhoto(true, cartCount));
        }
        rows.addAll(mServerOrders);
        // The local row counts towards the total so the adapter's "loaded < total" paging test
        // compares like with like.
        mAdapter.totalItems = mServerTotal + (cartCount > 0 ? 1 : 0);
        mAdapter.setItems(rows);
    }

    private void removeSelectedFromCart() {
        // Nothing selected only shows an alert and leaves the stored cart as it is.
        if (mCartAdapter.getSelectedCount() == 0) {
            Utils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.select_atleast_one_item));
            return;
        }
        // The stored cart is replaced by the unselected items; showCart then refreshes the grid,
        // the order list and the menu from storage.
        PreferenceManager.sharedInstance().setItemsToPhotoCart(mCartAdapter.getUnSelectedItems());
        showCart();
    }

    @Override
    public void onCancelOrder(final OrderPhoto orderPhoto) {
        // The local order is deleted only on the device by emptying the cart, with no request; a
        // server order is cancelled by a DELETE.
        if (orderPhoto.isLocalOrder()) {
            Utils.showConfirmDialog(getActivity(), getString(R.string.app_name), getString(R.string.message_confirm_delete_current_order),
                    R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.sharedInstance().resetItemsInPhotoCart();
                            showCart();
                        }
                    });
        } else {
            Utils.showConfirmDialog(getActivity(), getString(R.string.app_name), getString(R.string.message_confirm_cancel_order),
                    R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelOrder(orderPhoto);
                        }
                    });
        }
    }

    @Override
    public void onGetItemFromApi(int offset, boolean showProgress) {
        // Returning early drops the call outright; the flag is cleared only in the two response
        // listeners.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        // The adapter's offset counts the local row too; the server pages only its own orders.
        final int start = offset <= 1 ? 1 : mServerOrders.size() + 1;
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        // The dialog is always built but shown only when asked; dismissing a dialog that was never
        // shown does nothing.
        if (showProgress) {
            pDialog.show();
        }

        String url = APIConstant.URL_PHOTO_ORDER + "/" + start + "/" + (start + PAGE_SIZE);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mIsLoading = false;
                        mSwipeRefreshLayout.setRefreshing(false);
                        pDialog.dismiss();
                        try {
                            JSONObject result = response.getJSONObject("result");
                            Type type = new TypeToken<List<OrderPhoto>>() {
                            }.getType();
                            List<OrderPhoto> items = new Gson().fromJson(result.getString("data"), type);
                            // A first-page answer replaces the loaded orders, so refreshes and
                            // reloads do not duplicate rows; later pages append.
                            if (start == 1) {
                                mServerOrders.clear();
                            }
                            mServerOrders.addAll(items);
                            // The total is overwritten by each answer, so orders added or removed
                            // on the server change the paging limit.
                            mServerTotal = result.getInt("total");
                            showOrders();
                            // The empty view is attached only after an answer, so the empty text
                            // never flashes during the first load.
                            mListView.setEmptyView(mTxtEmpty);
                        } catch (Exception e) {
                            // A parse failure keeps the orders loaded so far; mIsLoading is
                            // already cleared, so paging can try again.
                            Utils.showUnknownError(getActivity());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mIsLoading = false;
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
        // Each attempt waits up to 60 s with one retry and no growth in the timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends the cart's files as a new order; on success the cart is emptied and the orders are
     * loaded again, so the new order shows at the top.
     */
    private void placeOrder(List<FileItem> cartItems) {
        JSONObject jsonBody = new JSONObject();
        try {
            JSONArray ids = new JSONArray();
            for (FileItem item : cartItems) {
                // Only the file ids are sent, in cart order.
                ids.put(item.getId());
            }
            jsonBody.put("file_ids", ids);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, APIConstant.URL_PHOTO_ORDER, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // The cart is emptied only after the server accepts the order; on an error
                        // it stays, and the user can try again.
                        PreferenceManager.sharedInstance().resetItemsInPhotoCart();
                        showCart();
                        Utils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.message_order_placed));
                        // Reloads the first page with the dialog; if a page load is still running,
                        // the mIsLoading guard drops this call.
                        onGetItemFromApi(1, true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
        // Zero retries: a timeout goes to the error listener and the order is not posted a second
        // time.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void cancelOrder(OrderPhoto orderPhoto) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // DELETE to the order's own URL with no body; the response body is not read.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.DELETE,
                APIConstant.URL_PHOTO_ORDER + "/" + orderPhoto.getId(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // The first page is loaded again, so the cancelled order shows its new
                        // state.
                        onGetItemFromApi(1, true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
        // No retry policy is set, so this request keeps Volley's default timeout and retry count,
        // unlike the other requests here.
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
