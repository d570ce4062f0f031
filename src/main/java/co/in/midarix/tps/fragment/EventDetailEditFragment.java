/*
 * Shows one event or news item, either read-only or as an editable form that creates a new item or
 * updates an existing one. newInstance packs the arguments, onCreate unpacks them and builds the
 * content adapter, and onCreateView picks the layout, wires the listeners, fetches the full item
 * when only a summary was passed in, and marks unread news as read. Text and image content items
 * come in through dialogs and the base-class callbacks and are kept in the adapter. Submitting
 * validates the form, then postDataOnServer sends everything as one JSON body. Throughout,
 * mShortEvent being null means "new item" and non-null means "existing item".
 */
package co.in.midarix.tps.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.EventItemAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.recyclerhelper.SimpleItemTouchHelperCallback;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;
import co.in.midarix.tps.view.MultiSelectionView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides onAddFileItems, onAddFileItem and onAddOptionClick from the base class to receive
 * picked content, and implements the adapter listener so that taps on content rows reach
 * onItemClick.
 */
public class EventDetailEditFragment extends FileUploadBaseFragment implements EventItemAdapter.EventItemAdapterListener {

    public static final String ARG_EVENT = "ARG_EVENT";
    public static final String ARG_EVENT_TYPE = "ARG_EVENT_TYPE";
    public static final String ARG_IS_EDITABLE = "ARG_IS_EDITABLE";
    /**
     * Summary event from the arguments. Null means a new item. It decides the button label, POST
     * or PUT, whether an id goes into the body, and whether the class selector is locked.
     */
    private Event mShortEvent;
    /**
     * Detailed event: a blank Event for a new item, otherwise filled from the GET response. While
     * it is null for an existing item, onCreateView triggers the fetch.
     */
    private Event mFullEvent;
    /**
     * onCreate overwrites this default with the argument, which may be null. A null or any value
     * other than "event" selects the news endpoint, because "event".equalsIgnoreCase(null) is
     * false. Only the value "news" enables marking as read.
     */
    private String mEventType;
    /**
     * Chooses the layout, puts the adapter in edit mode, and turns on drag support for the content
     * list.
     */
    private boolean mIsEditable = false;
    /**
     * Set only in edit mode when the session user is a Teacher. It is read again on submit and
     * when building the request body.
     */
    private Teacher mTeacher;
    private List<SchoolClass> mAllClasses;  // includes all classes for teacher
    private TextView mTitleView;
    private TextView mVisibleUptoView;
    private MultiSelectionView mSpinnerClass;
    private EventItemAdapter mAdapter;
    /**
     * School-or-class level selector, shown only to school admins.
     */
    private RadioGroup mLevelRadioGroup;

    public EventDetailEditFragment() {
        mEventType = "event";
    }

    /**
     * The event goes in as a Serializable and is read back with a cast in onCreate. The title goes
     * under the plain key "title".
     */
    public static EventDetailEditFragment newInstance(String title, Event event, String eventType, boolean isEditable) {
        Bundle args = new Bundle();
        EventDetailEditFragment fragment = new EventDetailEditFragment();
        args.putString("title", title);
        args.putSerializable(ARG_EVENT, event);
        args.putString(ARG_EVENT_TYPE, eventType);
        args.putBoolean(ARG_IS_EDITABLE, isEditable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mShortEvent = (Event) getArguments().getSerializable(ARG_EVENT);
            mEventType = getArguments().getString(ARG_EVENT_TYPE);
            mIsEditable = getArguments().getBoolean(ARG_IS_EDITABLE);
        }
        // A new item gets a blank Event so that mFullEvent is never null in the create flow.
        if (mShortEvent == null)
            mFullEvent = new Event(null, null);

        int noOfColumn = getResources().getInteger(R.integer.no_of_columns);
        // Integer division of the window width by the column count. For example, 1080 px over 3
        // columns gives 360 px per picture.
        int picWidth =  Utils.getWindowWidth() / noOfColumn;
        mAdapter = new EventItemAdapter(this, mIsEditable, picWidth);
        // May be null. populateClassSpinner returns early in that case, so no choices are shown.
        mAllClasses = PreferenceManager.sharedInstance().getItemsToClass();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        int layoutId = mIsEditable ? R.layout.fragment_event_detail_edit : R.layout.fragment_event_detail;
        final View rootView = inflater.inflate(layoutId, container, false);
        mTitleView = rootView.findViewById(R.id.titleView);
        mVisibleUptoView = rootView.findViewById(R.id.et_visible_date);
        Button btnSubmit = rootView.findViewById(R.id.btn_submit);
        mSpinnerClass = rootView.findViewById(R.id.spinner_class);
        mLevelRadioGroup = rootView.findViewById(R.id.radio_group_select_level);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);
        // Reordering and swiping rows is offered only when editing.
        if (mIsEditable) {
            ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mAdapter);
            new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
        }

        if (mIsEditable) {
            mVisibleUptoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current field text is passed as the picker's starting date.
                    showDatePickerDialog(mVisibleUptoView.getText().toString(), dateSetListener);
                }
            });
            rootView.findViewById(R.id.btn_add_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence[] options = new CharSequence[]{getString(R.string.text),
                            getString(R.string.image_camera), getString(R.string.image_gallery),
                            getString(R.string.recent_upload_recommended)};
                    // Offers four ways to add content. Text is handled in onAddOptionClick, and
                    // files arrive in onAddFileItem or onAddFileItems.
                    showOptionDialog(options, 10, "images", 0);
                }
            });
            btnSubmit.setOnClickListener(submitClickListener);
            if (mShortEvent == null) {
                btnSubmit.setText(getString(R.string.submit));
            } else {
                btnSubmit.setText(getString(R.string.update));
            }

            Session session = PreferenceManager.sharedInstance().getSession();
            // Only a Teacher user gets mTeacher. Among those, only school admins see the level
            // selector and the class list.
            if (session.getCurrentUser() instanceof Teacher) {
                mTeacher = (Teacher) session.getCurrentUser();
                if (mTeacher.isSchoolAdmin()) {
                    mLevelRadioGroup.setVisibility(View.VISIBLE);
                    // New item: choosing the class level shows the class list, and any other
                    // choice hides it.
                    if (mShortEvent == null) {   // new event
                        mLevelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                if (checkedId == R.id.radio_class) {
                                    mSpinnerClass.setVisibility(View.VISIBLE);
                                }
                                else {
                                    mSpinnerClass.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {  // editing old - auto select radio button based on old classes count
                        // Editing: the scope is locked. The class radio is checked only when the
                        // teacher's class count differs from the event's. For example, 5 classes
                        // against 2 targeted checks it and shows the list, while 5 against 5
                        // leaves it as laid out.
                        mSpinnerClass.setEnabled(false);
                        rootView.findViewById(R.id.radio_school).setEnabled(false);
                        rootView.findViewById(R.id.radio_class).setEnabled(false);
                        List<SchoolClass> allClasses = mTeacher.getClasses();
                        if (allClasses != null && allClasses.size() != mShortEvent.getClassIds().size()) {
                            ((RadioButton)rootView.findViewById(R.id.radio_class)).setChecked(true);
                            mSpinnerClass.setVisibility(View.VISIBLE);
                        }
                    }
                    // Filled from the stored class list, not the teacher's own list. Its order
                    // must match mAllClasses, because submit maps the selected indices back into
                    // that list.
                    populateClassSpinner(mAllClasses);
                }
            }
        }
        // For an existing item the title comes from the summary at once. Contents and the date
        // come from the full event, fetched only while it is not yet held.
        if (mShortEvent != null) {
            mTitleView.setText(mShortEvent.getTitle());
            if (mFullEvent == null) {
                getDataFromApi();
            } else {
                // Reached only when mFullEvent is already set. That covers a new event, or an
                // existing one whose view is being rebuilt. The date is read as ISO 8601 here,
                // the same as for a freshly fetched event.
                mVisibleUptoView.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mFullEvent.getVisibleDate()));
            }
            // Runs on every view build for an existing item. marKRead itself returns early unless
            // the item is unread news.
            marKRead(mShortEvent);
        }
        return rootView;
    }

    /**
     * Labels join the class name and section name with no separator, so "10" and "A" give "10A".
     * Pre-selected labels come from the event's class ids, matched case-insensitively in classIds
     * order. An id with no matching class is skipped.
     */
    private void populateClassSpinner(List<SchoolClass> allClasses) {
        if (allClasses == null)
            return;
        List<String> classNameList = new ArrayList<>();
        for (SchoolClass aClass : allClasses) {
            classNameList.add(aClass.getClassName() + aClass.getSectionName());
        }
        mSpinnerClass.clear();
        List<String> selectedClass = new ArrayList<>();
        if (mShortEvent != null) {
            List<String> classIds = mShortEvent.getClassIds();
            if (classIds != null) {
                for (String s : classIds) {
                    for (SchoolClass aClass : allClasses) {
                        if (aClass.getId().equalsIgnoreCase(s)) {
                            selectedClass.add(aClass.getClassName() + aClass.getSectionName());
                            break;
                        }
                    }
                }
            }
        }
        // The positions of classNameList follow allClasses one to one. postDataOnServer relies on
        // this when it turns selected indices back into class ids.
        mSpinnerClass.setItems(false, classNameList, selectedClass);
    }

    @Override
    protected void onAddFileItems(int option, ArrayList<FileItem> receivedItems) {
        ArrayList<Event.Content> list = new ArrayList<>();
        for (FileItem fItem : receivedItems) {
            // Each picked file becomes an "images" item whose description starts as the file path.
            Event.Content content = new Event.Content("images", fItem.getPath(), fItem);
            list.add(content);
        }
        mAdapter.addItems(list);
    }

    @Override
    protected void onAddFileItem(int option, FileItem fItem) {
        Event.Content content = new Event.Content("images", fItem.getPath(), fItem);
        mAdapter.addItem(content);
    }

    @Override
    protected void onAddOptionClick(CharSequence option) {
        // Only the text option is handled here. Choosing it opens an empty editor that adds a new
        // item.
        if (option.equals(getString(R.string.text))) {
            editTextDialog(null);
        }
    }


    /**
     * With null content, a non-blank entry is added as a new "text" item. Otherwise the given item
     * is changed in place and the whole list is redrawn. Blank or whitespace-only input returns
     * early, but a positive button of an AlertDialog still closes it, so nothing is saved.
     */
    private void editTextDialog(final Event.Content content) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.simple_edittext, null);
        builder.setView(view);
        final EditText editText = view.findViewById(R.id.editText);
        if (content != null)
            editText.setText(content.getDescription());
        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString().trim();
                if (TextUtils.isEmpty(text))
                    return;
                if (content == null) {
                    mAdapter.addItem(new Event.Content("text", text, null));
                } else {
                    content.setDescription(text);
                    mAdapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Dates before now cannot be picked, and no clear button is offered, so once set the date can
     * be changed but not removed.
     */
    private void showDatePickerDialog(String date, DatePickerDialog.OnDateSetListener dateSetListener) {
        Utils.hideKeyboard(getActivity());
        DatePickerDialogFragment dialogFragment = DatePickerDialogFragment.newInstance(date);
        dialogFragment.setCallBack(dateSetListener);
        dialogFragment.isShowClearButton = false;
        dialogFragment.minDate = System.currentTimeMillis();
        dialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months start at zero, hence the +1. Parts are not zero-padded, so the 5th
            // of March arrives as month 2 and becomes year-3-5 before reformatting.
            String date = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);
            date = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(date);
            mVisibleUptoView.setText(date);
        }
    };

    /**
     * Shows a progress dialog that cannot be cancelled, then GETs the item by id from the endpoint
     * chosen by mEventType. The first element of the "result" array is parsed with Gson into
     * mFullEvent, then its date and contents are shown. Any failure while parsing, including an
     * empty array, shows the generic error dialog.
     */
    private void getDataFromApi() {

        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "event".equalsIgnoreCase(mEventType) ? "https://api.tps.example/api/event" : "https://api.tps.example/api/news";
        url += "/" + mShortEvent.getId();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    JSONArray jsonArray = response.getJSONArray("result");
                    // The first array element is taken as text so that Gson can parse it into an
                    // Event.
                    String strEvent = jsonArray.getString(0);
                    // get the objects in Result abject
                    Gson gson = new Gson();
                    mFullEvent = gson.fromJson(strEvent, Event.class);
                    mVisibleUptoView.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mFullEvent.getVisibleDate()));
                    // The fetched contents go into the adapter that the list and the submit path
                    // both read from.
                    mAdapter.addItems(mFullEvent.getContents());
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
                Map<String, String> params = new HashMap<String, String>();
                // Every request here sends the session's user token in this header.
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Builds the body: the id only when editing, the title, notification_label, the class_id
     * array, visible_date and the serialized content. Then it POSTs a new item or PUTs an update
     * to the same type-chosen endpoint. A JSONException while building is logged and nothing is
     * sent.
     */
    private void postDataOnServer(String title, String visibleUpTo) {
        final Context context = getContext();
        JSONObject jsonObject = new JSONObject();
        try {
            if (mShortEvent != null) {
                jsonObject.put("id", mShortEvent.getId());
            }
            jsonObject.put("title", title);
            List<String> classIds = new ArrayList<>();
            if (mTeacher.isSchoolAdmin()) {
                List<SchoolClass> allItems = mAllClasses;
                List<Integer> selectedItems;
                // Editing always takes this path, because the radio group is locked then. The
                // label is "school" when every class is selected, so 8 of 8 gives "school" and 3
                // of 8 gives "class". Indices past the class list are skipped.
                if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_class || mShortEvent != null) {
                    selectedItems = mSpinnerClass.getSelectedIndices();
                    jsonObject.put("notification_label", allItems.size() == selectedItems.size() ? "school" : "class");
                    int noOfClasses = allItems.size();
                    for (Integer i : selectedItems) {
                        if (i < noOfClasses) {
                            classIds.add(allItems.get(i).getId());
                        }
                    }
                } else {
                    // School level sends every stored class id.
                    jsonObject.put("notification_label", "school");
                    for (SchoolClass item : allItems) {
                        classIds.add(item.getId());
                    }
                }
            } else {
                // A teacher who is not an admin always targets only the session's current class.
                jsonObject.put("notification_label", "class");
                classIds.add(PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
            }
            jsonObject.put("class_id", new JSONArray(classIds));

            // An empty date defaults to today. Otherwise the displayed format is converted back to
            // year-month-day for the server.
            if (!TextUtils.isEmpty(visibleUpTo)) {
                visibleUpTo = DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(visibleUpTo);
            } else {
                visibleUpTo = DateTimeHelper.getTodayDateInYYYYMMDD();
            }
            jsonObject.put("visible_date", visibleUpTo);
            // Adapter items are serialized with Gson, so the field names of Event.Content decide
            // the JSON keys the server receives.
            String content = new Gson().toJson(mAdapter.getItems());
            jsonObject.put("content", new JSONArray(content));
        } catch (JSONException e) {
            Log.e("exception", e.toString());
            return;
        }
        // Start posting on server
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "event".equalsIgnoreCase(mEventType) ? "https://api.tps.example/api/event" : "https://api.tps.example/api/news";
        // The URL is the same for both methods, so on update the item is identified only by the
        // "id" in the body.
        int method = mShortEvent == null ? Request.Method.POST : Request.Method.PUT;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(method,
                url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // Sets the static flag on EventListFragment before leaving this screen through
                    // back navigation.
                    EventListFragment.isAddEdit = true;
                    getActivity().onBackPressed();
                } catch (Exception e) {
                    Utils.showUnknownError(getActivity());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                String customMessage = null;
                // With a null custom message, the error text comes from the helper's handling of
                // the Volley error.
                Utils.showNetworkError(context, error, false, customMessage);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        // The timeout is 60 seconds. Only a PUT gets one retry, which resends the same body, so a
        // slow reply cannot create the event twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, method == Request.Method.POST ? 0 : 1, 1f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.hideKeyboard(getActivity());
            Context context = getContext();
            // The class list must not be empty only when an admin has chosen the class level.
            // School level and editing skip this check.
            if (mTeacher.isSchoolAdmin() && mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_class) {
                String classStr = mSpinnerClass.getText().toString();
                if (TextUtils.isEmpty(classStr)) {
                    Toast.makeText(context, getString(R.string.error_validation_class_required_multiple), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            mTitleView.setError(null);
            String title = mTitleView.getText().toString().trim();
            String visibleUpto = mVisibleUptoView.getText().toString().trim();

            if (TextUtils.isEmpty(title)) {
                mTitleView.setError(getString(R.string.error_validation_field_required));
                mTitleView.requestFocus();
                return;
            }
            List<Event.Content> allItems = mAdapter.getItems();
            // First pass: a file item that has no description yet takes its file path as the
            // description.
            for (Event.Content content : allItems) {
                if (TextUtils.isEmpty(content.getDescription())) {
                    FileItem fItem = content.getFileItem();
                    if (fItem != null)
                        content.setDescription(fItem.getPath());
                }
            }
            // Second pass: any item still without a description blocks the submit with the
            // pending-upload message.
            for (Event.Content content : allItems) {
                if (TextUtils.isEmpty(content.getDescription())) {
                    Toast.makeText(getActivity(), getString(R.string.error_document_upload_pending), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Without a network connection an alert is shown and nothing is sent.
            if (Utils.isNetworkAvailable(getActivity())) {
                postDataOnServer(title, visibleUpto);
            } else {
                Utils.showAlertDialog(context, context.getResources().getString(R.string.app_name), getString(R.string.error_api_no_internet_connection));
            }
        }
    };

    @Override
    public void onItemClick(Event.Content content) {
        if ("text".equalsIgnoreCase(content.getType())) {
            if (mIsEditable)
                editTextDialog(content);
        } else {
            List<Event.Content> allItems = mAdapter.getItems();
            ArrayList<FileItem> fileItems = new ArrayList<>();
            int onClickedIndex = -1;
            for (Event.Content tmpContent : allItems) {
                if ("images".equalsIgnoreCase(tmpContent.getType())) {
                    fileItems.add(tmpContent.getFileItem());
                    if (onClickedIndex == -1) {
                        if (tmpContent == content) {
                            onClickedIndex = fileItems.size() - 1;
                        }
                    }
                }
            }
            // Send to preview

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, FileViewerFragment.newInstance(fileItems, onClickedIndex, false));
            // Added to the back stack so that back returns to this screen.
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnTeacher();
    }

    /**
     * Runs without a progress dialog. It only acts for news items not yet flagged read. On success
     * it sets the flag on the summary object passed in. Errors are ignored, so the request is sent
     * again the next time the view is built.
     */
    private void marKRead(final Event event) {
        if (event == null || event.isRead() || !"news".equalsIgnoreCase(mEventType))
            return;


        // PUT  {"data": ["<event id>"]}
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(event.getId());
            jsonObject.put("data", jsonArray);
        } catch (JSONException e) {
            // The request below is still sent even if building the body failed.
            e.printStackTrace();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT,
                "https://api.tps.example/api/news/read-by", jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                event.setRead(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }
}
