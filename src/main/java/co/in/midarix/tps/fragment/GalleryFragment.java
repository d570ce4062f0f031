/*
 * Shows one level of a school gallery as a grid of folders and files, fetched page by page from a
 * REST API through Volley and held in a GalleryAdapter. The grid, menu and dialogs all lead to a
 * few request methods: folder creation and file upload (POST), rename (PUT), delete (PUT). Each
 * success reloads page 1 through onGetItemFromApi with a forced refresh. Opening a folder, a file,
 * the cart, a search or "my photos" swaps another fragment into R.id.fragment_container. Editing
 * actions are shown only to a class teacher of the session's current class. Edit mode lives in the
 * adapter and decides both which menu items appear and what a grid tap does.
 */
package co.in.midarix.tps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.RecentUploadActivity;
import co.in.midarix.tps.adapter.GalleryAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.FileItemExclusionStrategy;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends BaseFragment implements GalleryAdapter.ApiInteractionListener{
    /**
     * Rows asked for per request: a page starting at 1 spans 1 to 101 in the URL, the same range
     * getUrlForDirectory uses as a cache key.
     */
    private static final int PAGE_SIZE = 100;
    public static final String ARG_MAX_FILE = "max_file";
    public static final String ARG_DIRECTORY_ID = "ARG_DIRECTORY_ID";
    public static final String ARG_QUERY = "ARG_QUERY";
    /**
     * Static, so it is shared by every instance. When set, the next onCreateView reloads with a
     * forced refresh and then clears it.
     */
    public static boolean IS_ITEM_CHANGED;
    /**
     * Passed on to the adapter and to every child GalleryFragment this one opens.
     */
    private int mMaxFile = 0;
    /**
     * Null or empty means the top level: the list URL has no directory segment, an upload sends an
     * empty parent_id, and "add" offers folders only.
     */
    private String mDirectoryId = null;
    /**
     * Either a "?..." query string built by searchPopup, the literal "my-photo-in-gallery", or
     * empty for normal browsing; it selects both the URL form and which menu items appear.
     */
    private String mQuery;
    private GalleryAdapter mAdapter;
    private View mDeleteBtn;
    private TextView mCartView;
    private TextView mEmptyView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    GridView mGridView;
    private Spinner mSpinner;
    private static final int REQUEST_ADD_FILES = 0;
    private Context mContext;
    /**
     * Set once in onCreate from the session's current class; it gates the add and edit menu items
     * and long-press editing.
     */
    private boolean mIsClassTeacher = false;

    /**
     * The date field the shared date listener writes into; each date-field click points it at the
     * start or end field before the picker opens.
     */
    private EditText mSelectedDateView;
    /**
     * DatePicker months are zero-based, hence month + 1; the year-month-day text is reformatted
     * for display before it is written to the chosen field.
     */
    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String mEventDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(year + "-" + (month + 1) + "-" + day);
            if (mSelectedDateView != null)
                mSelectedDateView.setText(mEventDate);
        }
    };

    /**
     * True for both a search result screen and the "my photos" screen, since each sets a non-empty
     * query.
     */
    public boolean isSearchFragment(){
        return !TextUtils.isEmpty(mQuery);
    }

    /**
     * The title string goes under the key "title"; a null query gives a normal browsing screen,
     * and a null directoryId gives the top level.
     */
    public static GalleryFragment newInstance(String titleResId, String directoryId,int maxFile,String query){
        GalleryFragment fragment = new GalleryFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title",titleResId);
        bundle.putString(ARG_DIRECTORY_ID,directoryId);
        bundle.putInt(ARG_MAX_FILE,maxFile);
        bundle.putString(ARG_QUERY,query);
        fragment.setArguments(bundle);
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDirectoryId = getArguments().getString(ARG_DIRECTORY_ID);
            mMaxFile = getArguments().getInt(ARG_MAX_FILE);
            mQuery = getArguments().getString(ARG_QUERY);
        }
        mContext = getContext();
        // Column count comes from resources, so it can differ by screen configuration. The same
        // value goes to the adapter here and to the grid in onCreateView.
        int noOfColumns = getResources().getInteger(R.integer.no_of_columns);
        this.mAdapter = new GalleryAdapter(getActivity(), this,mMaxFile,noOfColumns);
        SchoolClass currentClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
        if (currentClass != null && currentClass.isClassTeacher())
            mIsClassTeacher = true;
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View fragmentRootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        int maxFile = mMaxFile;
        this.mEmptyView = (TextView) fragmentRootView.findViewById(android.R.id.empty);
        mSpinner= (Spinner) fragmentRootView.findViewById(R.id.spinner);
        // The selection listener is attached only when the posted runnable runs, after the current
        // layout pass, so a selection applied before then does not trigger a fetch. Each later
        // change reloads from page 1 without a forced refresh.
        mSpinner.post(new Runnable() {
            @Override
            public void run() {
                mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        onGetItemFromApi(1, false);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) { }
                });
            }
        });
        mSpinner.setVisibility(TextUtils.isEmpty(mDirectoryId) ? View.GONE : View.VISIBLE);
        // The filter spinner is always hidden
        mSpinner.setVisibility(View.GONE);
        mDeleteBtn = fragmentRootView.findViewById(R.id.deleteBtn);
        // Deletion needs at least one selected item and a confirmation; with nothing selected only
        // an alert is shown.
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdapter.getSelectedCount() > 0) {
                    Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteItems(mAdapter.getSelectedItems());
                        }
                    });
                } else {
                    Utils.showAlertDialog(mContext, getString(R.string.app_name), getString(R.string.select_atleast_one_item));
                }

            }
        });

        mGridView = (GridView) fragmentRootView.findViewById(R.id.gridView);
        // In edit mode a tap opens the rename dialog instead of navigating. Otherwise a folder
        // opens a nested GalleryFragment for that folder id with no query. A file opens the viewer
        // over all non-folder items, starting at that file's index. Both go on the back stack so
        // Back returns here.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FileItem item = (FileItem) mAdapter.getItem(i);
                if (mAdapter.isEditMode()) {
                    addEditDirectoryPopup(item);
                } else {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    if ((item).isDirectory()) {
                        fragmentTransaction.
                                replace(R.id.fragment_container, GalleryFragment.newInstance(item.getTitle(), item.getId(), mMaxFile,null));
                    } else {
                        // The viewer gets only files, so the index is looked up in this filtered
                        // list rather than taken from the grid position, which also counts
                        // folders.
                        List<FileItem> items = mAdapter.getItemsExcludingDirectories();
                        int currentSlidingFileIndex = items.indexOf(item);
                        fragmentTransaction.
                                replace(R.id.fragment_container, FileViewerFragment.newInstance(items, currentSlidingFileIndex, true));
                    }
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            }
        });

        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Returning false for users who are not class teachers leaves the long press
                // unconsumed, so nothing opens.
                if (!mIsClassTeacher)
                    return false;
                final FileItem item = (FileItem) mAdapter.getItem(i);
                addEditDirectoryPopup(item);
                return true;
            }
        });
        int noOfColumns = getResources().getInteger(R.integer.no_of_columns);
        mGridView.setNumColumns(noOfColumns);
        mGridView.setAdapter(mAdapter);
        this.mSwipeRefreshLayout = (SwipeRefreshLayout) fragmentRootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onGetItemFromApi(1, true);
            }
        });
        // Runs on first display, or when the static flag asks for it. The flag is read inside the
        // posted runnable, so it becomes the forceRefresh argument and is then cleared.
        if (mAdapter.getCount() == 0 || IS_ITEM_CHANGED) {
            mSwipeRefreshLayout.post(new Runnable() {
                @Override public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    onGetItemFromApi(1, IS_ITEM_CHANGED);
                    IS_ITEM_CHANGED = false;
                }
            });
        }
        return fragmentRootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_gallery, menu);
        // Show order photo cart
        RelativeLayout cartBar = (RelativeLayout) menu.findItem(R.id.action_cart).getActionView();
        cartBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redirect to order details page
                FragmentTransaction fragmentTransaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container,
                        OrderPhotoListFragment.newInstance(getString(R.string.order_photo)));
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
        mCartView = (TextView) cartBar.findViewById(R.id.textView);
        // mCartView is only assigned here, so onCartItemChanged needs the menu to have been
        // created first.
        mCartView.setText(String.valueOf(PreferenceManager.sharedInstance().getPhotoCartCount()));

        if (mAdapter == null) {
            menu.findItem(R.id.action_cart).setVisible(true);
            menu.findItem(R.id.action_me).setVisible(true);
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_add).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_done).setVisible(false);
            mDeleteBtn.setVisibility(View.GONE);
        } else {
            // Edit mode hides everything but "done" and shows the delete button. Browse mode
            // offers "edit" only when the adapter holds at least one item.
            if (mAdapter.isEditMode()) {
                menu.findItem(R.id.action_cart).setVisible(false);
                menu.findItem(R.id.action_me).setVisible(false);
                menu.findItem(R.id.action_search).setVisible(false);
                menu.findItem(R.id.action_add).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(false);
                menu.findItem(R.id.action_done).setVisible(true);
                mDeleteBtn.setVisibility(View.VISIBLE);
            } else {
                menu.findItem(R.id.action_cart).setVisible(true);
                menu.findItem(R.id.action_me).setVisible(true);
                menu.findItem(R.id.action_search).setVisible(true);
                menu.findItem(R.id.action_add).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(mAdapter.getCount() > 0);
                menu.findItem(R.id.action_done).setVisible(false);
                mDeleteBtn.setVisibility(View.GONE);
            }
        }
        // These two checks run after the branch above and override it: search screens never offer
        // "add", and non-teachers never see "add" or "edit".
        if(!TextUtils.isEmpty(mQuery)){
            menu.findItem(R.id.action_add).setVisible(false);
        }
        if (!mIsClassTeacher) {
            menu.findItem(R.id.action_add).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        switch (item.getItemId()){
            case R.id.action_add:
                // At the top level only folders can be made. Inside a folder the user picks
                // between a new folder and uploading images.
                if(TextUtils.isEmpty(mDirectoryId)){
                    addEditDirectoryPopup(null);
                }else{
                    final CharSequence[] items = {getString(R.string.folder),getString(R.string.images)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.add));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The chosen entry is matched by its label text, compared against the
                            // same string resources used to build the list.
                            if (items[which].equals(getString(R.string.folder))) {
                                addEditDirectoryPopup(null);
                            } else if (items[which].equals(getString(R.string.images))) {
                                Intent intent = new Intent(getActivity(), RecentUploadActivity.class);
                                intent.putExtra("file_type", "images");
                                intent.putExtra("max_file", 100);
                                // Picked files come back through onActivityResult with
                                // REQUEST_ADD_FILES; the limit of 100 is passed to the picker as
                                // max_file.
                                startActivityForResult(intent, REQUEST_ADD_FILES);
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                return true;
            case R.id.action_search:
              searchPopup();
                return true;
            case R.id.action_edit:
                // Changing edit mode only updates the adapter; the menu is rebuilt so
                // onCreateOptionsMenu swaps the visible items and the delete button.
                mAdapter.setEditMode(true);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_done:
                mAdapter.setEditMode(false);
                getActivity().invalidateOptionsMenu();
                return true;
            case R.id.action_me:
                // Clears the whole back stack before showing "my photos", and this replacement is
                // not added to the back stack, so it becomes the new root screen.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container,newInstance(getString(R.string.my_tag_picture),null,mMaxFile,"my-photo-in-gallery"));
                fragmentTransaction.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a missing "files" extra uploads nothing.
        // Otherwise the files go into the current directory with no folder title.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ADD_FILES) {
            ArrayList<FileItem> files = (ArrayList<FileItem>) data.getSerializableExtra("files");
            if (files != null) {
                addFilesOrDirectoryToServer(null, files);
            }
        }
    }

    /**
     * The ids of all selected items, folders and files alike, are sent in one array under
     * "directory_ids".
     */
    private void deleteItems(final List<FileItem> items) {
        JSONObject requestObject = new JSONObject();
        try {
            JSONArray itemsObj = new JSONArray();
            for (FileItem item : items) {
                itemsObj.put(item.getId());
            }
            requestObject.put("directory_ids",itemsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, "https://api.school.example/api/gallery/delete" , requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // Clears the cached first page of each deleted item's parent folder, so other
                // levels reload fresh. The current level is then reloaded from page 1 with a
                // forced refresh.
                for (FileItem item : items) {
                    invalidateCacheForDirectory(item.getParentId());
                }
                onGetItemFromApi(1, true);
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void addEditDirectoryPopup(final FileItem folderItem){
        // Image items get a layout with a reference-number field. The plain layout has no such
        // field, so referenceView is null there and the reference number stays null.
        int layoutId = R.layout.simple_edittext;
        if(folderItem != null && "images".equalsIgnoreCase(folderItem.getFileType())){
            layoutId = R.layout.view_edit_gallery_file;
        }

        View dialogView =
                getActivity().getLayoutInflater().inflate(layoutId,  null);
        final AlertDialog alert = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        final EditText referenceView = (EditText) dialogView.findViewById(R.id.referenceView);
        editText.setHint(getString(R.string.enter_name));
        if (folderItem != null) {
            editText.setText(folderItem.getTitle());
            if(referenceView != null)
                referenceView.setText(folderItem.getReferenceNo());
        }
        // The positive button's listener is replaced once the dialog is shown. A failed validation
        // can then keep the dialog open, where the builder's button would dismiss it on any click.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        editText.setError(null);
                        String name = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(name)) {
                            editText.setError(getString(R.string.error_validation_field_required));
                            editText.requestFocus();
                            return;
                        }
                        String referenceNumber = null;
                        if(referenceView != null)
                            referenceNumber = referenceView.getText().toString().trim();
                        // A null folderItem means "create a folder" in the current directory;
                        // otherwise the item, folder or image, is renamed.
                        if (folderItem == null) {
                            addFilesOrDirectoryToServer(name, null);
                        } else {
                            renameFile(folderItem,name,referenceNumber);
                        }
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Serves two cases: a folder title with null files creates an empty folder, and a null title
     * with a file list uploads files. Either way the current directory is the parent.
     */
    private void addFilesOrDirectoryToServer(final String directoryTitle, final List<FileItem> files){
        final Context context = getContext();
        final JSONObject requestObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(directoryTitle)) {
                requestObject.put("title", directoryTitle);
            }
            // The session must hold a current class; its id is sent as a one-element array under
            // class_id.
            SchoolClass currentClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
            List<String> classIds = new ArrayList<>();
            classIds.add(currentClass.getId());
            requestObject.put("class_id",new JSONArray(classIds));
            requestObject.put("parent_id", TextUtils.isEmpty(mDirectoryId) ? "" : mDirectoryId);
            if(files == null){
                requestObject.put("files",new JSONArray());
            }else {
                // Files are serialized with Gson under FileItemExclusionStrategy and then reparsed
                // into an org.json array, so they can sit inside the org.json request body.
                Gson gsonBuilder = new GsonBuilder().setExclusionStrategies(new FileItemExclusionStrategy()).create();
                String jsonObject = gsonBuilder.toJson(files);
                JSONArray jsonArray = new JSONArray(jsonObject);
                requestObject.put("files", jsonArray);
            }
        } catch (JSONException e) {
            // A build failure returns before the progress dialog is shown, so no request is sent
            // and nothing is left on screen.
            Log.e("exception", e.toString());
            return;
        }
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.school.example/api/gallery" ,
                requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // Any exception from the reload is caught and shown as a generic error; the
                // progress dialog has already been dismissed.
                try {
                    onGetItemFromApi(1, true);
                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                Utils.showNetworkError(context, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // Volley's default timeout with no retry, so a slow reply cannot create the folder twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onItemToggle(FileItem item) {

    }

    @Override
    public void onGetItemFromApi(final int start, boolean forceRefresh) {
        int toIndex = start + PAGE_SIZE;
        String fileType;
        // Spinner positions 1 to 3 pick one media type. Any other position, including 0, means
        // "all", which adds no type parameter.
        switch (mSpinner.getSelectedItemPosition()){
            case 1:fileType="images";
                break;
            case 2:fileType="audio";
                break;
            case 3:fileType="video";
                break;
            default:fileType = "all";
        }
        mSwipeRefreshLayout.setRefreshing(true);
        String url;
        String classId=null;
        // Students use their own class id and teachers the session's current class. Any other user
        // type leaves classId null, and "null" then ends up in the path.
        User user = PreferenceManager.sharedInstance().getUser();
        if (user instanceof Student) {
            classId = ((Student) user).getClassId();
        }else if (user instanceof Teacher){
            classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        }
        if("my-photo-in-gallery".equalsIgnoreCase(mQuery)){
            url = "https://api.school.example/api/gallery/"+mQuery+"/" + start + "/" + toIndex +"?id="+user.getId();
        }else {
            url = "https://api.school.example/api/gallery";
            url += TextUtils.isEmpty(mQuery) ? "" : "/filter";
            url+="/"+ classId;
            url += TextUtils.isEmpty(mDirectoryId)? "" : "/" + mDirectoryId;
            url  += "/" + start + "/" + toIndex;
            if(!TextUtils.isEmpty(mQuery)){
                url  += mQuery;
                url = url.replace(" ","%20");
            }else if (!"all".equalsIgnoreCase(fileType)){
                url += "?type=" + fileType;
            }
        }
        // Invalidation happens only when online, so an offline forced refresh can still fall back
        // to the cached page. Passing false marks the entry for refresh without deleting it.
        if (forceRefresh && Utils.isNetworkAvailable(getActivity())) {
            Cache cache = VolleyHelper.getInstance().getRequestQueue().getCache();
            cache.invalidate(url, false);
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url,null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        try {
                            JSONObject result = response.getJSONObject("result");
                            Type type = new TypeToken<ArrayList<FileItem>>() {}.getType();
                            // The server's total count is stored on the adapter before the items
                            // are parsed from the "files" string.
                            mAdapter.totalItems = result.getInt("total");
                            ArrayList<FileItem> items = new Gson().fromJson(result
                                    .getString("files"), type);
                            if (start == 1) {
                                mAdapter.clear();
                                // An empty first page ends edit mode, and the menu is rebuilt so
                                // "edit" and "done" match the new item count.
                                if(items.size() == 0 && mAdapter.isEditMode()){
                                    mAdapter.setEditMode(false);
                                }
                                getActivity().invalidateOptionsMenu();
                            }
                            // Example: with start 101 on a 150-item list, indices 100 to 149 are
                            // dropped and the new page is appended. The reloaded range therefore
                            // replaces its old copy and is never duplicated.
                            removeItemFromIndex(mAdapter.getItems(),start - 1);
                            mAdapter.addItems(items);
                            mGridView.setEmptyView(mEmptyView);
                        } catch (Exception e) {
                            FragmentActivity activity = getActivity();
                            if (activity != null)
                                Utils.showUnknownError(activity);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                FragmentActivity activity = getActivity();
                if (activity != null)
                    Utils.showNetworkError(activity, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager
                        .sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    // Drops every item from index i to the end of the list
    private void removeItemFromIndex(List<FileItem> items, int i) {
        // The loop walks from the end so removals do not shift indices still to be visited.
        // Example: size 5 and i 2 removes indices 4, 3 and 2. A negative i is raised to 0, which
        // empties the list, and an i at or past the size removes nothing.
        for (int index = items.size() - 1; index >= Math.max(i, 0); index--) {
            items.remove(index);
        }
    }

    /**
     * The reference number is sent only when non-empty. After success the parent folder's cached
     * first page is invalidated and this level reloads from page 1.
     */
    private void renameFile(final FileItem item, final String newTitle,String referenceNumber) {
        JSONObject requestObject  = new JSONObject();
        try {
            requestObject.put("title",newTitle);
            if(!TextUtils.isEmpty(referenceNumber))
                requestObject.put("reference_number",referenceNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String editFileUrl = "https://api.school.example/api/gallery/" + item.getId();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, editFileUrl
                , requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                invalidateCacheForDirectory(item.getParentId());
                onGetItemFromApi(1, true);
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
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void searchPopup(){
        int layoutId = R.layout.view_gallery_search;

        View dialogView =
                getActivity().getLayoutInflater().inflate(layoutId,  null);
        final AlertDialog alert = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .setPositiveButton(R.string.search, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final EditText editTextView = (EditText) dialogView.findViewById(R.id.titleView);

        final EditText startDateView = (EditText) dialogView.findViewById(R.id.txt_start_date);
        final EditText endDateView = (EditText) dialogView.findViewById(R.id.txt_end_date);
        final TextView errorView = (TextView) dialogView.findViewById(R.id.txt_error);

        // Both date fields share one listener. Each click first points mSelectedDateView at its
        // own field, so the picked date lands in the field that was tapped.
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(mContext);
                editTextView.clearFocus();
                mSelectedDateView = startDateView;
                String startDate = startDateView.getText().toString().trim();
                showDatePickerDialog(startDate, eventDateSetListener);
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(mContext);
                editTextView.clearFocus();
                mSelectedDateView = endDateView;
                String startDate = endDateView.getText().toString().trim();
                showDatePickerDialog(startDate, eventDateSetListener);
            }
        });

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        editTextView.setError(null);
                        errorView.setVisibility(View.GONE);
                        String title = editTextView.getText().toString().trim();
                        String startDate = startDateView.getText().toString().trim();
                        String endDate = endDateView.getText().toString().trim();

                        boolean isEmpty = TextUtils.isEmpty(title);
                        boolean isStartDateEmpty = TextUtils.isEmpty(startDate);
                        boolean isEndDateEmpty = TextUtils.isEmpty(endDate);
                        // Rules, in order: at least one of title, start and end; both dates or
                        // neither; and the end not before the start.
                        if(isEmpty && isStartDateEmpty && isEndDateEmpty) {
                            editTextView.setError(getString(R.string.error_validation_field_required));
                            return;
                        }

                        if(isStartDateEmpty && !isEndDateEmpty){
                            errorView.setText(getString(R.string.error_validation_start_date_required));
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        if(isEndDateEmpty && !isStartDateEmpty){
                            errorView.setText(getString(R.string.error_validation_end_date_required));
                            errorView.setVisibility(View.VISIBLE);
                            return;
                        }

                        if(!(isStartDateEmpty && isEndDateEmpty)) {
                            // A negative result from compareDate(end, start) means the end date is
                            // earlier, which is rejected.
                            int dateDiff = DateTimeHelper.compareDate(endDate, startDate);
                            if (dateDiff < 0) {
                                errorView.setText(getString(R.string.error_validation_end_date_should_greater));
                                errorView.setVisibility(View.VISIBLE);
                                return;
                            }
                        }
                        // Each parameter ends with "&", and the last character is then cut. The
                        // validation above ensures at least one parameter, so only a trailing "&"
                        // is removed. Example: title "sports day" gives
                        // "?search_terms=sports%20day".
                        String query = "?";
                        if(!isEmpty)
                            query += "search_terms=" + Uri.encode(title) +"&";
                        if(!isStartDateEmpty){
                            // Both dates are converted from the displayed format to the
                            // year-month-day form; they were checked above to be present together.
                            query += "start_date=" + DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(startDate) +"&";
                            query += "end_date=" + DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(endDate) +"&";
                        }
                        query = query.substring(0,query.length()-1);
                        alert.dismiss();
                        search(query);
                    }
                });
            }
        });
        alert.show();
    }

    private void showDatePickerDialog(String date, DatePickerDialog.OnDateSetListener eventDateSetListener) {
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerFragment = DatePickerDialogFragment.newInstance(date);
        datePickerFragment.setCallBack(eventDateSetListener);
        datePickerFragment.isShowClearButton = false;
        datePickerFragment.maxDate = -1;
        // The picker is shown through the framework fragment manager, not the support one used for
        // the screens.
        android.app.FragmentManager manager = getActivity().getFragmentManager();
        datePickerFragment.show(manager, "datePicker");
    }

    /**
     * Clears the back stack and shows a top-level search screen carrying the query; the
     * onCreateView fetch then runs the "/filter" URL.
     */
    private void search(String query){
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container,newInstance(getString(R.string.search),null,mMaxFile,query));
        fragmentTransaction.commit();
    }

    /**
     * Only the unfiltered first page of that folder is cleared: URLs with a type parameter, a
     * search or later pages keep their cache entries.
     */
    private void invalidateCacheForDirectory(String directoryId) {
        Cache cache = VolleyHelper.getInstance().getRequestQueue().getCache();
        cache.invalidate(getUrlForDirectory(directoryId), false);

    }

    /**
     * Rebuilds the URL onGetItemFromApi would make for page 1 with no query and type "all". The
     * class id follows the same student and teacher rule, and "/1/101" equals start 1 plus
     * PAGE_SIZE.
     */
    private String getUrlForDirectory(String directoryId){
        String urlForDirectory;
        User user = PreferenceManager.sharedInstance().getUser();
        String classId = null;
        if (user instanceof Student) {
            classId = ((Student) user).getClassId();
        }else if (user instanceof Teacher){
            classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        }
        urlForDirectory = "https://api.school.example/api/gallery" + "/" + classId;
            urlForDirectory += (TextUtils.isEmpty(directoryId)? "": "/" + directoryId) + "/1/101";
        return urlForDirectory;
    }

    @Override
    public void onCartItemChanged() {
        mCartView.setText(String.valueOf(PreferenceManager.sharedInstance().getPhotoCartCount()));
        Animation bounce = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
        mCartView.startAnimation(bounce);
        Utils.vibrate(mContext);
    }
}
