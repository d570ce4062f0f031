/*
 * Builds the screen for creating, editing or only viewing a school alert: it fills a form from an
 * optional Event passed in the arguments, lets the user pick an audience, a visible date and
 * attachments, and sends the result to the alert endpoint. onCreate reads the signed-in teacher,
 * the class list and the cached class students from PreferenceManager. onCreateView then wires the
 * form in either create mode or an edit mode where the audience is locked. School admins pick a
 * level (school, class, student or teacher) through a radio group, while other teachers only pick
 * students of the current class. The spinner entries follow the order of mAllClasses,
 * mListStudents and mAllTeachers, sometimes shifted by a leading "all" entry, and addAlertData
 * relies on that order to turn selected indices back into ids.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Event;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.FileItemExclusionStrategy;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.DownloadUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;
import co.in.midarix.tps.view.MultiSelectionView;
import co.in.midarix.tps.view.UploadImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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

/**
 * Extends FileUploadBaseFragment, which supplies the add-document option dialog and the rename
 * dialog, and reports picked files back through onAddFileItem and onAddFileItems.
 */
public class AlertAddEditFragment extends FileUploadBaseFragment
{
    private EditText mEtTitle;
    private EditText mEtDescription;
    private EditText mEtValidDate;
    private LinearLayout mDocumentsLayout;
    private View mNoteAttachmentView;
    private Context mContext;
    /**
     * The alert being edited or viewed. When it is null or has an empty id, the screen creates a
     * new alert; the same test decides the mode in onCreateView, populateClassSpinner,
     * addEditAlertData and both fetch callbacks.
     */
    private Event mEvent;

    private RadioGroup mLevelRadioGroup;
    private RadioButton mStudentRadioBtn;
    private Spinner mSingleSpinnerClass;
    private MultiSelectionView mSpinnerStudents;
    private MultiSelectionView mSpinnerClass;
    private MultiSelectionView mSpinnerTeachers;
    /**
     * The session user cast to Teacher. isSchoolAdmin decides which audience controls appear, how
     * the form is validated and how the payload is built.
     */
    private Teacher mTeacher;
    /**
     * Class order matters: both class spinners list these entries in this order, so a spinner
     * position is used directly as an index into this list.
     */
    private List<SchoolClass> mAllClasses;
    /**
     * Students of one class. getStudentsForClass replaces this list on every load, and positions
     * in the student spinner point back into it.
     */
    private List<Student> mListStudents;
    /**
     * Stays null until a getTeachersForSchool response has been parsed; addAlertData checks for
     * null before it reads teacher ids.
     */
    private List<Teacher> mAllTeachers;

    /**
     * Mirrors the rows in mDocumentsLayout. addDocumentLayout adds to it and each row's cross
     * button removes from it. It lives on the fragment instance, so it outlasts a rebuilt view,
     * which onCreateView takes into account.
     */
    private ArrayList<FileItem> mAttachments = new ArrayList<>();
    private static final String ARG_ALERT = "ARG_ALERT";
    private static final String ARG_VIEW_ONLY = "ARG_VIEW_ONLY";

    /**
     * When true, the form shows the alert read-only: the submit and add buttons are hidden and
     * attachment rows cannot be removed or renamed.
     */
    private boolean mIsViewOnly = false;

    public AlertAddEditFragment()
    {
    }

    /**
     * Bundles the toolbar title, the alert (null for a new alert) and the view-only flag; onCreate
     * reads the alert and the flag back.
     */
    public static AlertAddEditFragment newInstance(String title, Event event, boolean isViewOnly)
    {
        AlertAddEditFragment fragment = new AlertAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_ALERT, event);
        args.putSerializable(ARG_VIEW_ONLY, isViewOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // The alert arrives through serialization, so this is a separate copy, not the
            // caller's object.
            mEvent = (Event) getArguments().getSerializable(ARG_ALERT);
            mIsViewOnly = getArguments().getBoolean(ARG_VIEW_ONLY);
        }
        mContext = getActivity();
        // Assumes the session user is a Teacher; any other type would fail this cast.
        mTeacher = (Teacher) PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mAllClasses = PreferenceManager.sharedInstance().getItemsToClass();
        // Starts from whatever student list was last cached; in admin student mode this is
        // replaced once a class is chosen.
        mListStudents = PreferenceManager.sharedInstance().getClassStudents();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        setToolbarTitle(getTitle());
        final View view = inflater.inflate(R.layout.fragment_alert_add_edit, container, false);
        mSpinnerTeachers = (MultiSelectionView) view.findViewById(R.id.spinner_teacher);
        mSpinnerStudents = (MultiSelectionView) view.findViewById(R.id.spinner_student);
        mEtTitle = (EditText) view.findViewById(R.id.et_title);
        mEtDescription = (EditText) view.findViewById(R.id.et_description);
        mEtValidDate = (EditText) view.findViewById(R.id.et_visible_date);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        mEtValidDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the text now shown so the picker can open on the current date value.
                String validDateStr = mEtValidDate.getText().toString().trim();
                showDatePickerDialog(validDateStr, eventDateSetListener);

            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addEditAlertData();
            }
        });

        mNoteAttachmentView = view.findViewById(R.id.note_attachment_txt);
        mDocumentsLayout = (LinearLayout) view.findViewById(R.id.layout_documents);
        View btnAddDocuments = view.findViewById(R.id.btn_add_document);
        btnAddDocuments.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Four source choices are offered: camera, image gallery, document gallery and
                // recent uploads. The base class dialog handles the chosen one and calls back
                // onAddFileItem or onAddFileItems.
                CharSequence options[] = new CharSequence[]{getString(R.string.image_camera), getString(R.string.image_gallery), getString(R.string.document_gallery), getString(R.string.recent_upload_recommended)};
                showOptionDialog(options, 10, null, 0);
            }
        });

        mSingleSpinnerClass = (Spinner) view.findViewById(R.id.spinner_class_single_select);
        mSpinnerClass = (MultiSelectionView) view.findViewById(R.id.spinner_class);
        mLevelRadioGroup = (RadioGroup) view.findViewById(R.id.radio_group_select_level);
        RadioButton rbForClass = (RadioButton) view.findViewById(R.id.radio_class);
        mStudentRadioBtn = (RadioButton) view.findViewById(R.id.radio_student);
        RadioButton rbForTeacher = (RadioButton) view.findViewById(R.id.radio_teacher);

        // Copies the attachments before mAttachments is cleared further down. addDocumentLayout
        // appends every item to mAttachments again while it rebuilds the rows, so iterating
        // mAttachments itself would not work.
        List<FileItem> list = null;
        if (mAttachments != null)
        {
            list = new ArrayList<>(mAttachments);
        }

        // Edit or view of an existing alert.
        if (mEvent != null && !TextUtils.isEmpty(mEvent.getId()))
        {
            List<String> ids = mEvent.getAlertStudentIds();
            // The audience cannot be changed here. This matches updateAlertData, which sends no
            // audience fields.
            mSpinnerStudents.setEnabled(false);
            mSpinnerStudents.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
            if (mTeacher.isSchoolAdmin())
            {
                mLevelRadioGroup.setVisibility(View.VISIBLE);
                view.findViewById(R.id.radio_school).setEnabled(false);
                rbForClass.setEnabled(false);
                mStudentRadioBtn.setEnabled(false);
                rbForTeacher.setEnabled(false);
                mSingleSpinnerClass.setEnabled(false);
                mSpinnerClass.setEnabled(false);
                mSpinnerClass.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                mSpinnerTeachers.setEnabled(false);
                mSpinnerTeachers.setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                // The saved audience decides which level is restored. Student ids mean student
                // level; otherwise class ids mean class level; otherwise teacher level. For
                // example, an alert with no student ids and two class ids checks the class button.
                // The school button is never restored.
                if (ids.size() == 0)
                {
                    if (mEvent.getClassIds().size() == 0)
                    {
                        rbForTeacher.setChecked(true);
                        mSpinnerTeachers.setVisibility(View.VISIBLE);
                        // Passing true preselects the teachers saved on the alert once the list
                        // arrives.
                        getTeachersForSchool(true);
                    }
                    else
                    {
                        rbForClass.setChecked(true);
                        mSpinnerClass.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    mStudentRadioBtn.setChecked(true);
                    mSingleSpinnerClass.setVisibility(View.VISIBLE);
                    mSpinnerStudents.setVisibility(View.VISIBLE);
                }
                // Runs after a radio button is checked, because populateClassSpinner reads
                // mStudentRadioBtn to decide whether to preselect a class and load its students.
                populateClassSpinner();
            }
            else
            {
                // For a non-admin, each saved student id is matched case-insensitively against the
                // cached class students. Ids with no match are skipped. An empty id list is shown
                // as "all students", the value addAlertData sends as an empty array.
                mSpinnerStudents.setVisibility(View.VISIBLE);
                List<String> selectedItems = new ArrayList<>();
                if (ids != null && ids.size() > 0)
                {
                    for (String id : ids)
                    {
                        for (Student student : mListStudents)
                        {
                            if (student.getStudentSessionDetailId().equalsIgnoreCase(id))
                            {
                                String fullName = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
                                selectedItems.add(fullName);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    selectedItems.add(getString(R.string.all_students));
                }

                setValuesInStudentTypeSpinner(selectedItems, true);
                mSpinnerStudents.setClickable(false);
                mSpinnerStudents.setEnabled(false);
            }
            mEtTitle.setText(mEvent.getTitle());
            // Takes the description from the first content entry; the alert must have at least
            // one.
            mEtDescription.setText(mEvent.getContents().get(0).getDescription());
            // Converts the stored ISO 8601 date into the display format that the date picker and
            // the save methods parse back.
            mEtValidDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mEvent.getVisibleDate()));

            btnSubmit.setText(getString(R.string.update));
            // Attachments still held from an earlier view take precedence over the saved alert's
            // list, so files added before the view was rebuilt are kept.
            if (list == null || list.size() == 0)
            {
                list = mEvent.getAttachments();
            }
        }
        else
        {
            if (mTeacher.isSchoolAdmin())
            {
                mLevelRadioGroup.setVisibility(View.VISIBLE);
                // Create mode for admins: each level shows only its own picker.
                mLevelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i)
                    {
                        if (i == R.id.radio_student)
                        {
                            mSingleSpinnerClass.setVisibility(View.VISIBLE);
                            // Choosing a class reloads the students. The position indexes
                            // mAllClasses because the adapter was built from that list in the same
                            // order.
                            mSingleSpinnerClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                            {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l)
                                {
                                    // Clears the old class's students first, so stale names cannot
                                    // stay selected while the request is pending.
                                    mSpinnerStudents.clear();
                                    SchoolClass schoolClass = mAllClasses.get(position);
                                    String classId = schoolClass.getId();
                                    getStudentsForClass(classId, false);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView)
                                {

                                }
                            });
                            mSpinnerStudents.setVisibility(View.VISIBLE);
                            mSpinnerClass.setVisibility(View.GONE);
                            mSpinnerTeachers.setVisibility(View.GONE);

                        }
                        else if (i == R.id.radio_class)
                        {
                            mSpinnerClass.setVisibility(View.VISIBLE);
                            mSpinnerStudents.setVisibility(View.GONE);
                            mSingleSpinnerClass.setVisibility(View.GONE);
                            mSpinnerTeachers.setVisibility(View.GONE);
                        }
                        else if (i == R.id.radio_teacher)
                        {
                            mSpinnerClass.setVisibility(View.GONE);
                            mSpinnerStudents.setVisibility(View.GONE);
                            mSingleSpinnerClass.setVisibility(View.GONE);
                            mSpinnerTeachers.setVisibility(View.VISIBLE);
                            // Fetches the teachers again on every switch to this level, with
                            // nothing preselected.
                            getTeachersForSchool(false);
                        }
                        else
                        {
                            // School level (or no selection) needs no extra picker; addAlertData
                            // then sends every class id.
                            mSpinnerTeachers.setVisibility(View.GONE);
                            mSpinnerStudents.setVisibility(View.GONE);
                            mSpinnerClass.setVisibility(View.GONE);
                            mSingleSpinnerClass.setVisibility(View.GONE);
                        }
                    }
                });
                populateClassSpinner();
            }
            else
            {
                mSpinnerStudents.setVisibility(View.VISIBLE);
                // Non-admin create mode: no preselection, with the "all students" entry placed
                // first.
                setValuesInStudentTypeSpinner(new ArrayList<String>(), true);
            }
        }

        // Edit mode already locks the audience; view-only additionally locks the text fields and
        // hides the actions.
        if (mIsViewOnly)
        {
            btnAddDocuments.setVisibility(View.GONE);
            btnSubmit.setVisibility(View.GONE);

            mEtTitle.setEnabled(false);
            mEtDescription.setEnabled(false);
            mEtValidDate.setEnabled(false);
            int color = ContextCompat.getColor(mContext, android.R.color.darker_gray);
            mEtTitle.setTextColor(color);
            mEtDescription.setTextColor(color);
            mEtValidDate.setTextColor(color);
        }


        // Clears the list before the rows are rebuilt from the copy. Without this,
        // addDocumentLayout would add every item a second time.
        mAttachments.clear();
        if (list != null && list.size() > 0)
        {
            for (FileItem fileItem : list)
            {
                addDocumentLayout(fileItem);
            }
        }
        return view;
    }

    /**
     * Fills the multi-select class spinner and the single-select class spinner from mAllClasses.
     * In edit mode it also marks the saved classes and, at student level, selects the first saved
     * class and loads its students. It returns early when no classes are cached.
     */
    private void populateClassSpinner()
    {
        if (mAllClasses == null)
        {
            return;
        }
        List<String> classes = new ArrayList<>();
        for (SchoolClass schoolClass : mAllClasses)
        {
            // The label joins class and section with no separator; for example, class "5" with
            // section "A" becomes "5A".
            classes.add(schoolClass.getClassName() + schoolClass.getSectionName());
        }
        mSpinnerClass.clear();
        List<String> selectedItems = new ArrayList<>();
        // Stays -1 unless student level is checked and a saved class id is found.
        int studentSelectedPosition = -1;
        if (mEvent != null && !TextUtils.isEmpty(mEvent.getId()))
        {
            List<String> classIds = mEvent.getClassIds();
            if (classIds != null)
            {
                for (String id : classIds)
                {
                    int size = mAllClasses.size();
                    for (int i = 0; i < size; i++)
                    {
                        SchoolClass schoolClass = mAllClasses.get(i);
                        if (schoolClass.getId().equalsIgnoreCase(id))
                        {
                            selectedItems.add(schoolClass.getClassName() + schoolClass.getSectionName());
                            // Only the first matching saved class is kept for the single spinner,
                            // because it can show just one.
                            if (mStudentRadioBtn.isChecked() && studentSelectedPosition == -1)
                            {
                                studentSelectedPosition = i;
                            }
                            break;
                        }
                    }
                }
            }


        }

        // Passing false means there is no "all" entry, so selected indices map straight onto
        // mAllClasses in addAlertData.
        mSpinnerClass.setItems(false, classes, selectedItems);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, classes);
        mSingleSpinnerClass.setAdapter(adapter);
        // The edit path attaches no item-selected listener to mSingleSpinnerClass, so the students
        // are loaded directly here, with true to preselect the saved ones.
        if (mStudentRadioBtn.isChecked() && studentSelectedPosition >= 0)
        {
            mSingleSpinnerClass.setSelection(studentSelectedPosition);
            SchoolClass schoolClass = mAllClasses.get(studentSelectedPosition);
            String classId = schoolClass.getId();
            getStudentsForClass(classId, true);
        }
    }

    /**
     * Opens the date picker without a clear button and with today as the earliest date, so the
     * visible date cannot be set in the past.
     */
    private void showDatePickerDialog(String initDate, DatePickerDialog.OnDateSetListener listener)
    {
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment mFragment = DatePickerDialogFragment.newInstance(initDate);
        mFragment.setCallBack(listener);
        mFragment.isShowClearButton = false;
        // The current time in milliseconds serves as the lower bound, so days before today cannot
        // be picked.
        mFragment.minDate = System.currentTimeMillis();
        mFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    /**
     * Turns the picked date into the display format shown in mEtValidDate.
     */
    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // The picker's month is zero-based, hence the +1. There is no zero padding: the third
            // month's fifth day gives year-3-5 before DateTimeHelper reformats it.
            String yyyymmdd = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            String date = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(yyyymmdd);
            mEtValidDate.setText(date);
        }
    };

    /**
     * Rebuilds the student spinner from mListStudents. With isShowAllOption, position 0 is "all
     * students" and student k sits at position k+1; without it, student k sits at position k.
     * addAlertData undoes the shift only in the non-admin path, which is the only path that builds
     * the spinner with the "all" entry. Selections are passed as display names.
     */
    private void setValuesInStudentTypeSpinner(List<String> selectedItems, boolean isShowAllOption)
    {
        List<String> items = new ArrayList<>();
        if (isShowAllOption)
        {
            items.add(getString(R.string.all_students));
        }


        for (Student student : mListStudents)
        {
            String fullName = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
            items.add(fullName);
        }

        mSpinnerStudents.clear();
        mSpinnerStudents.setItems(isShowAllOption, items, selectedItems);
    }

    /**
     * Validates the form and then dispatches to updateAlertData or addAlertData. Each failure
     * shows a message and stops before any request is made.
     */
    private void addEditAlertData()
    {
        Utils.hideKeyboard(mContext);
        if (mTeacher.isSchoolAdmin())
        {
            // Admins need a class only at class level and a student only at student level; school
            // and teacher levels skip the picker check.
            if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_class)
            {
                if (TextUtils.isEmpty(mSpinnerClass.getText()))
                {
                    Toast toast = Toast.makeText(mContext, getString(R.string.error_validation_class_required_multiple), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            else if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_student)
            {
                if (TextUtils.isEmpty(mSpinnerStudents.getText()))
                {
                    Toast toast = Toast.makeText(mContext, getString(R.string.error_validation_student_required_multiple), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
        }
        else
        {
            if (TextUtils.isEmpty(mSpinnerStudents.getText()))
            {
                Toast toast = Toast.makeText(mContext, getString(R.string.error_validation_student_required_multiple), Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        }

        // Clears old errors first so that only the field that fails now is flagged.
        mEtTitle.setError(null);
        mEtDescription.setError(null);
        // Title is checked before description, so only the first empty field is flagged at a time.
        if (TextUtils.isEmpty(mEtTitle.getText().toString()))
        {
            mEtTitle.setError(getString(R.string.error_validation_field_required));
            mEtTitle.requestFocus();
        }
        else if (TextUtils.isEmpty(mEtDescription.getText().toString()))
        {
            mEtDescription.setError(getString(R.string.error_validation_field_required));
            mEtDescription.requestFocus();
        }
        else
        {
            // An attachment with an empty path has not finished uploading, so saving is blocked
            // until every file has a path.
            for (FileItem fi : mAttachments)
            {
                if (TextUtils.isEmpty(fi.getPath()))
                {
                    Toast toast = Toast.makeText(mContext, getString(R.string.error_document_upload_pending), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            if (Utils.isNetworkAvailable(getActivity()))
            {
                // An existing id means the alert is updated; otherwise a new one is created.
                if (mEvent != null && !TextUtils.isEmpty(mEvent.getId()))
                {
                    updateAlertData(mEvent.getId());
                }
                else
                {
                    addAlertData();
                }
            }
            else
            {
                Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));
            }
        }

    }

    /**
     * Builds the create payload from the chosen level and the form fields, then POSTs it. On
     * success it flags the alert list and leaves the screen.
     */
    private void addAlertData()
    {
        // The dialog cannot be cancelled; only the response or error callback dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JSONObject object = new JSONObject();
        try
        {
            List<String> classIds = new ArrayList<>();
            if (mTeacher.isSchoolAdmin())
            {
                if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_class)
                {
                    // The class spinner has no "all" entry, so each selected index is used
                    // directly on mAllClasses. Indices at or past its size are dropped.
                    List<Integer> ls = mSpinnerClass.getSelectedIndices();
                    object.put("notification_label", "class");
                    object.put("alert_student_id", new JSONArray());
                    int size = mAllClasses.size();
                    for (Integer index : ls)
                    {
                        if (index < size)
                        {
                            classIds.add(mAllClasses.get(index).getId());
                        }
                    }
                }
                else if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_school)
                {
                    // School level sends the id of every cached class.
                    object.put("notification_label", "school");
                    object.put("alert_student_id", new JSONArray());
                    for (SchoolClass schoolClass : mAllClasses)
                    {
                        classIds.add(schoolClass.getId());
                    }
                }
                else if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_teacher)
                {
                    object.put("notification_label", "teacher");
                    object.put("alert_student_id", new JSONArray());
                    // The teacher spinner puts "all teachers" at position 0, so teacher k sits at
                    // k+1. For example, selections [2, 3] send mAllTeachers entries 1 and 2. Any
                    // selection that includes 0 sends every teacher.
                    List<Integer> ls = mSpinnerTeachers.getSelectedIndices();
                    // If the teachers were never loaded or none were picked, alert_teacher_id is
                    // left out of the payload.
                    if (mAllTeachers != null && ls != null && ls.size() > 0)
                    {
                        List<String> teacherIds = new ArrayList<>();
                        if (!ls.contains(0))
                        {
                            //all teacher is not selected
                            for (Integer i : ls)
                            {
                                String id = mAllTeachers.get(i - 1).getId();
                                teacherIds.add(id);
                            }
                        }
                        else
                        {
                            for (Teacher teacher : mAllTeachers)
                            {
                                teacherIds.add(teacher.getId());
                            }
                        }
                        object.put("alert_teacher_id", new JSONArray(teacherIds));
                    }
                }
                else
                {
                    // This branch handles every other checked state, including the student button.
                    // That spinner was filled by getStudentsForClass without an "all" entry, so
                    // index i maps to mListStudents[i] of the class last loaded.
                    object.put("notification_label", "student");

                    List<Integer> ls = mSpinnerStudents.getSelectedIndices();
                    if (ls != null && ls.size() > 0)
                    {
                        List<String> studentIds = new ArrayList<>();
                        for (Integer i : ls)
                        {
                            String id = mListStudents.get(i).getStudentSessionDetailId();
                            studentIds.add(id);
                        }
                        object.put("alert_student_id", new JSONArray(studentIds));
                    }
                    // The class comes from the single-select spinner, whose positions match
                    // mAllClasses.
                    classIds.add(mAllClasses.get(mSingleSpinnerClass.getSelectedItemPosition()).getId());
                }

            }
            else
            {
                // Non-admin teachers always send student level for the session's current class.
                object.put("notification_label", "student");
                List<Integer> ls = mSpinnerStudents.getSelectedIndices();
                if (ls != null && ls.size() > 0)
                {
                    List<String> studentIds = new ArrayList<>();
                    // Because of the leading "all" entry, [1, 4] sends students 0 and 3. Any
                    // selection that includes 0 leaves the list empty, so an empty
                    // alert_student_id array is sent.
                    if (!ls.contains(0))
                    {
                        //all student is not selected
                        for (Integer i : ls)
                        {
                            String id = mListStudents.get(i - 1).getStudentSessionDetailId();
                            studentIds.add(id);
                        }
                    }
                    object.put("alert_student_id", new JSONArray(studentIds));
                }
                classIds.add(PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
            }

            // Teacher level always sends an empty class_id.
            if (mLevelRadioGroup.getCheckedRadioButtonId() == R.id.radio_teacher)
            {
                object.put("class_id", new JSONArray());
            }
            else
            {
                object.put("class_id", new JSONArray(classIds));
            }
            object.put("title", mEtTitle.getText().toString().trim());
            String visibleDate = mEtValidDate.getText().toString().trim();

            // An empty date field is sent as today's date.
            if (!TextUtils.isEmpty(visibleDate))
            {
                visibleDate = DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(visibleDate);
            }
            else
            {
                visibleDate = DateTimeHelper.getTodayDateInYYYYMMDD();
            }
            object.put("visible_date", visibleDate);

            // The description is sent as a single text entry in the content array.
            JSONArray arrContent = new JSONArray();
            JSONObject contentObj = new JSONObject();
            contentObj.put("type", "text");
            contentObj.put("description", mEtDescription.getText().toString().trim());
            arrContent.put(contentObj);
            object.put("content", arrContent);

            // FileItemExclusionStrategy controls which FileItem fields Gson writes. The JSON text
            // is parsed back so it nests as an array rather than a string.
            Gson gson = new GsonBuilder().setExclusionStrategies(new FileItemExclusionStrategy()).create();
            String jsonAttachement = gson.toJson(mAttachments);
            object.put("attachments", new JSONArray(jsonAttachement));

        }
        catch (JSONException e)
        {
            // On a JSONException the request is still sent, carrying only the fields put before
            // the failure.
            e.printStackTrace();
        }
        String url = "https://api.school-portal.example/api/alert";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                pDialog.dismiss();
                // Raises the static isAddEdit flag on AlertListFragment before going back.
                AlertListFragment.isAddEdit = true;
                // Skips navigation if the fragment has been detached while the request was
                // running.
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                // The token is read from the session when Volley asks for the headers.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60 second timeout and no retry, so a slow reply cannot send the POST twice.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends a PUT carrying only id, title, visible date, content and attachments. The audience is
     * not part of the update, which is why edit mode locks those controls.
     */
    private void updateAlertData(String alertId)
    {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JSONObject object = new JSONObject();
        try
        {
            object.put("id", alertId);
            object.put("title", mEtTitle.getText().toString().trim());
            String visibleDate = mEtValidDate.getText().toString().trim();

            if (!TextUtils.isEmpty(visibleDate))
            {
                visibleDate = DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(visibleDate);
            }
            else
            {
                visibleDate = DateTimeHelper.getTodayDateInYYYYMMDD();
            }
            object.put("visible_date", visibleDate);

            JSONArray arrContent = new JSONArray();
            JSONObject contentObj = new JSONObject();
            contentObj.put("type", "text");
            contentObj.put("description", mEtDescription.getText().toString().trim());
            arrContent.put(contentObj);
            object.put("content", arrContent);

            Gson gson = new GsonBuilder().setExclusionStrategies(new FileItemExclusionStrategy()).create();
            String jsonAttachement = gson.toJson(mAttachments);
            object.put("attachments", new JSONArray(jsonAttachement));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        String url = "https://api.school-portal.example/api/alert";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.PUT, url, object, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                pDialog.dismiss();
                AlertListFragment.isAddEdit = true;
                if (getActivity() != null) getActivity().onBackPressed();
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };

        // 60 second timeout, one retry, no backoff growth.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Loads the students of one class and fills the student spinner with no "all" entry. When
     * isShowSelectedStudent is set and an alert is being edited, its saved students are
     * preselected.
     */
    private void getStudentsForClass(String classId, final boolean isShowSelectedStudent)
    {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://api.school-portal.example/api/student-for-class/" + classId;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                pDialog.dismiss();
                try
                {
                    String jsonObject = response.getString("result");
                    // The result is written to preferences and then read back, so the cached class
                    // students are replaced with this class's list and mListStudents follows.
                    PreferenceManager.sharedInstance().setClassStudents(jsonObject);
                    mListStudents = PreferenceManager.sharedInstance().getClassStudents();

                    List<String> selectedItems = new ArrayList<>();
                    // Saved student ids are matched case-insensitively; ids missing from the new
                    // list are skipped.
                    if (isShowSelectedStudent && mEvent != null && !TextUtils.isEmpty(mEvent.getId()))
                    {
                        List<String> ids = mEvent.getAlertStudentIds();
                        for (String id : ids)
                        {
                            for (Student student : mListStudents)
                            {
                                if (student.getStudentSessionDetailId().equalsIgnoreCase(id))
                                {
                                    String fullName = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
                                    selectedItems.add(fullName);
                                    break;
                                }
                            }
                        }
                    }
                    // False keeps student k at position k, which is the mapping addAlertData uses
                    // at admin student level.
                    setValuesInStudentTypeSpinner(selectedItems, false);
                }
                catch (Exception e)
                {
                    // Covers a missing "result" key and any failure while parsing or matching.
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                // This request takes the token from mTeacher, not from the session.
                headers.put("x-auth-token", mTeacher.getToken());
                return headers;
            }
        };

        // No retry policy is set here, so Volley's default one applies.
        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    @Override
    public void clearOrUpdateSubTitle()
    {
        // Delegates the subtitle update to setSubTitleBasedOnTeacher.
        setSubTitleBasedOnTeacher();
    }

    @Override
    protected void onAddFileItem(int type, FileItem fileItem)
    {
        // The source type is ignored; every file gets the same kind of row.
        addDocumentLayout(fileItem);
    }

    @Override
    protected void onAddFileItems(int type, ArrayList<FileItem> list)
    {
        if (list != null && list.size() > 0)
        {
            for (FileItem fileItem : list)
            {
                addDocumentLayout(fileItem);
            }
        }
    }

    /**
     * Adds one row for the file and appends the file to mAttachments. This is the only place items
     * join that list, which keeps list and rows in step. The row's tap opens the file, its cross
     * removes it, and a long press renames it.
     */
    private void addDocumentLayout(final FileItem fileItem)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layoutItem = (LinearLayout) inflater.inflate(R.layout.item_document, mDocumentsLayout, false);
        final TextView txtTitle = (TextView) layoutItem.findViewById(R.id.txt_title);
        txtTitle.setText(fileItem.getTitle());
        layoutItem.findViewById(R.id.rootLayout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Image files open in the in-app viewer over the whole attachment list; other
                // files are opened or downloaded by DownloadUtils.
                if ("images".equalsIgnoreCase(fileItem.getFileType()))
                {
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // The position is looked up at tap time, so files removed earlier are already
                    // accounted for.
                    Fragment fileViewerFragment = FileViewerFragment.newInstance(mAttachments, mAttachments.indexOf(fileItem), false);
                    fragmentTransaction.replace(R.id.fragment_container, fileViewerFragment);
                    fragmentTransaction.addToBackStack(null);

                    // Commit the transaction
                    fragmentTransaction.commit();
                }
                else
                {
                    DownloadUtils.openIfExistsElseDownload(getActivity(), fileItem);
                }
            }
        });
        UploadImageView imgMedia = (UploadImageView) layoutItem.findViewById(R.id.uploadImageView);
        // The two numbers are passed to UploadImageView unchanged.
        imgMedia.setFileItem(fileItem, 0, 1);
        mAttachments.add(fileItem);

        mDocumentsLayout.addView(layoutItem);

        ImageView imgCross = (ImageView) layoutItem.findViewById(R.id.img_cross);
        imgCross.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Removes from both the list and the layout so the payload matches what is on
                // screen.
                mAttachments.remove(fileItem);
                mDocumentsLayout.removeView(layoutItem);
            }
        });
        // View-only rows cannot be removed or renamed.
        if (mIsViewOnly)
        {
            imgCross.setVisibility(View.GONE);
        }
        else
        {
            layoutItem.findViewById(R.id.rootLayout).setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Only files that have a path, which means their upload finished, can be
                    // renamed. Returning true consumes the long press either way.
                    if (!TextUtils.isEmpty(fileItem.getPath()))
                        renameDocument(fileItem, txtTitle);
                    return true;
                }
            });
            // The attachment note becomes visible once any editable row exists and is never hidden
            // again here.
            mNoteAttachmentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the school's teachers, stores them in mAllTeachers and fills the teacher spinner.
     * With isShowSelectedTeacher on an existing alert, the alert's teachers are preselected.
     */
    private void getTeachersForSchool(final boolean isShowSelectedTeacher)
    {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        String url = "https://api.school-portal.example/api/teachers-list?is_reporting=1&is_alert=1";
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
        {

            @Override
            public void onResponse(JSONObject response)
            {
                pDialog.dismiss();
                try
                {
                    String jsonObject = response.getString("result");
                    Type type = new TypeToken<List<Teacher>>()
                    {
                    }.getType();
                    // The TypeToken keeps the generic List<Teacher> type so Gson builds Teacher
                    // objects rather than maps.
                    mAllTeachers = new Gson().fromJson(jsonObject, type);
                    List<String> selectedItems = new ArrayList<>();
                    if (isShowSelectedTeacher && mEvent != null && !TextUtils.isEmpty(mEvent.getId()))
                    {
                        // Saved teacher ids are matched case-insensitively and turned into display
                        // names; ids with no match are skipped.
                        List<String> ids = mEvent.getTeacherIds();
                        for (String id : ids)
                        {
                            for (Teacher teacher : mAllTeachers)
                            {
                                if (teacher.getId().equalsIgnoreCase(id))
                                {
                                    selectedItems.add(teacher.getFullName());
                                    break;
                                }
                            }
                        }
                    }
                    // Runs only after a successful parse, so the spinner and mAllTeachers always
                    // come from the same response.
                    setValuesInTeacherTypeSpinner(mAllTeachers, selectedItems);
                }
                catch (Exception e)
                {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener()
        {

            @Override
            public void onErrorResponse(VolleyError error)
            {
                pDialog.dismiss();
                Utils.showNetworkError(mContext, error, false, null);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("x-auth-token", mTeacher.getToken());
                return headers;
            }
        };

        VolleyHelper.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Puts "all teachers" at position 0, then the teachers in list order. This leading entry is
     * the shift that addAlertData undoes with i - 1.
     */
    private void setValuesInTeacherTypeSpinner(List<Teacher> teacherList, List<String> selectedTeacherName)
    {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.all_teachers));

        for (Teacher teacher : teacherList)
        {
            String fullName = teacher.getFullName();
            items.add(fullName);
        }
        mSpinnerTeachers.clear();
        mSpinnerTeachers.setItems(true, items, selectedTeacherName);
    }
}
