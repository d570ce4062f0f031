/*
 * Shows a list of daily diary entries for one date, with different behaviour for students and
 * teachers. Students see their own entries, and unread entries that stay visible when scrolling
 * stops are reported back to the server as read. Teachers filter by a student spinner; a school
 * admin may first have to pick a class, which loads that class's students and then the diary. The
 * date comes from the menu's calendar and is kept as display text, then converted back when each
 * request URL is built. Adding an entry replaces this fragment with the add/edit screen on the
 * back stack.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.DailyDiaryListAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Diary;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyDiaryListFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private Context mContext;
    private ListView mListView;
    private TextView mTxtEmpty;
    private DailyDiaryListAdapter mAdapter;
    private Spinner mSpinnerStudents;
    private List<Student> mListStudents;
    /** The spinner position the list was last loaded for. */
    private int mStudentPosition;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Static, so it is shared by every instance; when true, the next spinner selection event
     * forces a reload even if the list already has items.
     */
    public static boolean isAddEdit;
    private User currentUser;
    /**
     * Packs the title into the arguments bundle so it survives fragment re-creation.
     */
    public static DailyDiaryListFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        DailyDiaryListFragment fragment = new DailyDiaryListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public DailyDiaryListFragment() {
        // Required empty public constructor
    }

    //Calendar
    private String mCalendarSelectedDate = null;
    /**
     * Diary ids are checked here before being queued for a read-by request; an id present in the
     * map is skipped, and entries are removed when that request finishes either way.
     */
    private HashMap<String, Boolean> mReadBySyncKeys = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The adapter is created here rather than in onCreateView, so its items outlive view
        // re-creation; that is why the later isEmpty checks avoid refetching when returning from
        // the back stack.
        mAdapter = new DailyDiaryListAdapter(mContext, this);

        Calendar now = Calendar.getInstance();
        // Builds an unpadded year-month-day string from today, e.g. month index 2 and day 5 give
        // "...-3-5", and stores it in the helper's display form; requests always carry a date
        // because this field is set here and is never cleared.
        mCalendarSelectedDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + (now.get(Calendar.DATE)));

        setHasOptionsMenu(true);
    }

    private void resetBadgeCount() {
        PreferenceManager.sharedInstance().resetBadgeCount("daily-diary");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        View rootView = inflater.inflate(R.layout.fragment_diary, container, false);
        mSpinnerStudents = (Spinner) rootView.findViewById(R.id.spinner_student);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh reloads with the current date and student filter.
                        getDiaryData();
                    }
                }
        );
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mTxtEmpty = (TextView) rootView.findViewById(android.R.id.empty);
        mListView.setAdapter(mAdapter);
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager manager = getActivity().getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                DailyDiaryAddEditFragment fragment = DailyDiaryAddEditFragment.newInstance(getString(R.string.title_add_diary), new Diary());
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        // The session user decides the whole layout: a Student gets no spinner, no add button and
        // an immediate load, and every other user is treated as a Teacher below.
        currentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (currentUser instanceof Student) {

            // Sync read status of visible items when scrolling stops
            mListView.setOnScrollListener(this);
            mSpinnerStudents.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            // Loads only when nothing is cached in the adapter, so coming back from the add screen
            // keeps the existing list.
            if (mAdapter.isEmpty())
                getDiaryData();
        } else {
            if (currentUser instanceof Teacher && ((Teacher) currentUser).isSchoolAdmin())
                fab.setVisibility(View.GONE);
            else
                fab.setVisibility(View.VISIBLE);
            mSpinnerStudents.setVisibility(View.VISIBLE);
            // init students
            if (((Teacher) currentUser).isSchoolAdmin()) {
                if (PreferenceManager.sharedInstance().getSession().getCurrentClass().getId().equals("all")) {
                    showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                } else
                    getStudentsForClass();
            } else
                initStudentSpinner();
        }
        resetBadgeCount();
        return rootView;
    }

    /**
     * Position 0 of the spinner is the "all students" entry, so spinner position n maps to
     * mListStudents index n-1; getDiaryData relies on this offset.
     */
    private void initStudentSpinner() {
        List<String> listS = new ArrayList<>();
        String all = getString(R.string.all_students);
        listS.add(all);
        mListStudents = PreferenceManager.sharedInstance().getClassStudents();
        for (Student student : mListStudents)
            listS.add(Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName()));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listS);
        mSpinnerStudents.setAdapter(adapter);
        mSpinnerStudents.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Setting the adapter triggers an initial selection, which starts the first diary
                // load when the list is empty; picking another student reloads too. The flag is
                // cleared before loading so that one set of isAddEdit causes only one reload.
                if (mAdapter.isEmpty() || isAddEdit || i != mStudentPosition) {
                    isAddEdit = false;
                    mStudentPosition = i;
                    getDiaryData();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_daily_diary, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // The switch-class item appears only for a Teacher who is a school admin; students and
        // other teachers never see it.
        if(currentUser instanceof Teacher){
            if(((Teacher) currentUser).isSchoolAdmin())
                menu.findItem(R.id.action_switch_class).setVisible(true);
            else
                menu.findItem(R.id.action_switch_class).setVisible(false);
        }
        else
            menu.findItem(R.id.action_switch_class).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_calendar:

                // The picker opens on the date currently shown, and its result goes to
                // eventDateSetListener.
                showDatePickerDialog(mCalendarSelectedDate, eventDateSetListener);
                return true;

            case R.id.action_switch_class:
                showSwitchClassDialog(onDialogSubmitClickListener, onDialogCancelClickListener);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /* Show Date Picker Dialog */
    private void showDatePickerDialog(String selectedDate, DatePickerDialog.OnDateSetListener dateSetListener) {
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(selectedDate);
        datePickerDialogFragment.setCallBack(dateSetListener);
        datePickerDialogFragment.isShowClearButton = false;
        datePickerDialogFragment.maxDate = -1L;
        // Uses the activity's platform fragment manager, not the support one used for the add
        // screen.
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, so 1 is added for the string. The comparison below
            // uses the raw value because Calendar.MONTH is zero-based too.
            String selectedDateYYYYMMDD = year + "-" + (monthOfYear + 1) + "-" + (dayOfMonth);
            mCalendarSelectedDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(selectedDateYYYYMMDD);

            Calendar now = Calendar.getInstance();
            // The title reads "today" only when all three fields match the current date; any other
            // date shows the formatted date.
            if (now.get(Calendar.YEAR) != year || now.get(Calendar.MONTH) != monthOfYear || now.get(Calendar.DATE) != dayOfMonth) {
                setToolbarTitle(getString(R.string.diary) + "-" + mCalendarSelectedDate);
            } else {
                setToolbarTitle(getString(R.string.diary) + "-" + getString(R.string.today));
            }

            // Reloads the list for the newly chosen date, keeping the current student filter.
            getDiaryData();
        }
    };

    /* Get Diary Data */
    public void getDiaryData() {
        // A non-cancelable progress dialog blocks the screen until the response or error callback
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String url;
        // Teachers query by class, for example
        // "daily-diary/<classId>?student_session_id=<id>&created_date=<date>". Students use
        // "daily-diary?created_date=<date>", and the server decides the student from the token.
        if (PreferenceManager.sharedInstance().getSession().getCurrentUser() instanceof Teacher) {
            String classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
            url = "https://api.school-diary.example/api/" + "daily-diary/" + classId + "?";

            // get student_session_id
            int studentsSpinnerItemSelectedPosition = mSpinnerStudents.getSelectedItemPosition();
            // Position 0 ("all students") adds no student filter. Position 3 picks
            // mListStudents.get(2), and its session detail id ends with "&" so created_date can
            // follow.
            if (studentsSpinnerItemSelectedPosition > 0) {
                Student selectedStudent = mListStudents.get(studentsSpinnerItemSelectedPosition - 1);
                url += "student_session_id=" + selectedStudent.getStudentSessionDetailId() + "&";
            }
        } else
            url = "https://api.school-diary.example/api/" + "daily-diary" + "?";

        if (mCalendarSelectedDate != null) {
            // Converts the stored display date back to the year-month-day form the query expects.
            String createdDateSelected = DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(mCalendarSelectedDate);
            url += "created_date=" + createdDateSelected;
        }

        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The refresh indicator is stopped on both paths, whether or not the load came
                // from a swipe.
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                try {
                    onGetDataAPIServerResponse(response);
                } catch (Exception ex) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read from the session when the request is sent, not when it is
                // built.
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        // 60-second timeout, one retry and no backoff growth, so a slow server can hold the
        // progress dialog for up to about two minutes.
        obreq.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                1.0f));
        VolleyHelper.getInstance().addToRequestQueue(obreq);
    }

    private void onGetDataAPIServerResponse(JSONObject response) throws Exception {
        // The string form of "result" is parsed by Gson into Diary objects. A missing key or bad
        // JSON throws, and the caller's catch shows an error.
        String result = response.getString("result");
        Type listType = new TypeToken<List<Diary>>() {
        }.getType();
        List<Diary> eventLists = new Gson().fromJson(result, listType);
        mAdapter.setItems(eventLists);
        // The empty view is attached only after a load has finished, so the empty message cannot
        // appear while the first request is still pending.
        mListView.setEmptyView(mTxtEmpty);
        // The short delay gives the list a chance to lay out the new items before their visible
        // positions are read. This sync runs for teachers too, though only students get the scroll
        // listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncReadByItemsToServer();
            }
        }, 300);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // making service call for read by, when user stops scrolling
        if (scrollState == SCROLL_STATE_IDLE) {
            syncReadByItemsToServer();
        }
    }

    /**
     * Required by OnScrollListener; read syncing happens only on the idle state.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Reports the currently visible unread diaries as read. It collects their ids into a PUT body
     * and marks the same objects read locally once the server accepts them.
     */
    private void syncReadByItemsToServer() {
        JSONObject jsonBody = new JSONObject();
        final List<Diary> readyByItems = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray();
            int firstVisibleItemIndex = mListView.getFirstVisiblePosition();
            int lastVisibleItemIndex = mListView.getLastVisiblePosition();
            for (int i = firstVisibleItemIndex; i <= lastVisibleItemIndex; i++) {
                Object o = mAdapter.getItem(i);
                // getItem may return null or a non-Diary object for a position, so those are
                // skipped.
                if (o != null && o instanceof Diary) {
                    Diary eventLists = (Diary) o;
                    String diaryId = eventLists.getId();
                    // Items already read, or whose id is still in mReadBySyncKeys, are not sent
                    // again.
                    if (eventLists.isRead() == false && mReadBySyncKeys.get(diaryId) == null) {
                        jsonArray.put(diaryId);
                        readyByItems.add(eventLists);
                        mReadBySyncKeys.put(diaryId, true);
                    }
                }
            }

            // With nothing to report, no request is made.
            if (jsonArray.length() == 0)
                return;
            jsonBody.put("data", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.PUT, "https://api.school-diary.example/api/" + "daily-diary/read-by", jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Marking the objects read means later idle scrolls skip them without another
                // request.
                for (Diary homeWorkExams : readyByItems) {
                    homeWorkExams.setRead(true);
                    mReadBySyncKeys.remove(homeWorkExams.getId());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the items stay unread, so they are sent again the next time they are
                // visible when scrolling stops.
                for (Diary homeWorkExams : readyByItems) {
                    mReadBySyncKeys.remove(homeWorkExams.getId());
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(obreq);
    }

    @Override
    public void clearOrUpdateSubTitle() {
        // Refreshes the subtitle through the base class, which chooses it by user role.
        super.setSubTitleBasedOnUserRole();
    }


    /**
     * Get Student For Class
     */
    private Teacher mTeacher;
    /**
     * Loads the current class's students, saves them to preferences, and builds the spinner from
     * them; the spinner's first selection event then starts the diary load.
     */
    private void getStudentsForClass() {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        String classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();
        // Kept in a field so getHeaders can read this teacher's token when the request is sent.
        mTeacher = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        String url = "https://api.school-diary.example/api/" + "student-for-class" + "/" + classId;

        JsonObjectRequest obreq = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                try {
                    // The subtitle is updated first because the class may have just been switched.
                    clearOrUpdateSubTitle();
                    String result = response.getString("result");
                    // The raw result string is stored, and initStudentSpinner reads the parsed
                    // list back from preferences.
                    PreferenceManager.sharedInstance().setClassStudents(result);
                    if (!(PreferenceManager.sharedInstance().getSession().getCurrentUser() instanceof Student))
                        initStudentSpinner();
                } catch (Exception ex) {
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
                Map<String, String> params = new HashMap<String, String>();
                // This request authenticates with the Teacher object's own token, unlike the diary
                // calls, which read the session's user token.
                params.put("x-auth-token", mTeacher.getToken());
                return params;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(obreq);
    }

    private SwitchClassDialogFragment.OnDialogSubmitClickListener
            onDialogSubmitClickListener = new SwitchClassDialogFragment.OnDialogSubmitClickListener() {
        @Override
        public void onSubmitClick() {
            // Submitting the dialog reloads students for the newly current class, which in turn
            // reloads the diary through the spinner.
            mStudentPosition = -1;
            getStudentsForClass();
        }
    };

    private SwitchClassDialogFragment.OnDialogCancelClickListener
            onDialogCancelClickListener = new SwitchClassDialogFragment.OnDialogCancelClickListener() {
        @Override
        public void onCancelClick() {
        }
    };

    /**
     * Both menu handling and onCreateView open the dialog with the same pair of listeners.
     */
    private void showSwitchClassDialog(SwitchClassDialogFragment.OnDialogSubmitClickListener onSubmit,
                                       SwitchClassDialogFragment.OnDialogCancelClickListener onCancel) {
        SwitchClassDialogFragment switchClassDialogFragment = SwitchClassDialogFragment.newInstance(false);
        switchClassDialogFragment.setCallBacks(onSubmit, onCancel);
        switchClassDialogFragment.show(getFragmentManager(), "switchClassDialog");
    }
}
