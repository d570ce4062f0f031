/*
 * Runs the form for adding a new daily diary entry or editing an existing one: subject, students,
 * note, visible date, priority, images, document attachments and one audio recording. onCreate
 * reads the Diary argument and the cached class students and subjects. onCreateView builds the
 * form, fills it when the diary has an id, and registers a local receiver for upload results. On
 * submit, addEditDiaryData validates the form; a local recording is uploaded first, and the
 * receiver swaps in the server path before calling addUpdateDiary, which sends a POST for a new
 * entry or a PUT for an existing one. The audio list inside mDiary is shared state that recording,
 * deletion, upload and request building all change.
 */
package co.in.midarix.tps.fragment;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.adapter.DiaryImageAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Diary;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.FileItemExclusionStrategy;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Subject;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.DownloadUtils;
import co.in.midarix.tps.utils.FileUtils;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Image-grid callbacks come from DiaryImageAdapter and finished recordings from
 * AudioRecordingFragment. Picked files come back from FileUploadBaseFragment through onAddFileItem
 * and onAddFileItems, keyed by the request codes below.
 */
public class DailyDiaryAddEditFragment extends FileUploadBaseFragment implements DiaryImageAdapter.OnAdapterInteractionListener,
        AudioRecordingFragment.OnRecordingListener {

    /**
     * Bundle key that newInstance writes the Diary under and onCreate reads it back from.
     */
    private static final String ARG_DIARY = "ARG_DIARY";

    private Spinner mSpinnerSubjects;
    /**
     * Multi-select whose index 0 is the "all students" entry; index i stands for
     * mListStudents.get(i - 1).
     */
    private MultiSelectionView mSpinnerStudents;
    private EditText mEtNotes;
    private EditText mEtValidDate;
    private CheckBox mCBPriority;
    private DiaryImageAdapter mImageAdapter;

    /**
     * Loaded once in onCreate. Subject spinner positions match indices in this list, because the
     * spinner adapter is built from it in the same order.
     */
    private List<Subject> mListSubjects;
    private List<Student> mListStudents;

    private Context mContext;
    /**
     * The diary being created or edited; an empty id means submit posts a new entry. Its audio
     * list holds at most one path from this class: the local recording (equal to mFilePath) or,
     * after upload, the server path.
     */
    private Diary mDiary;

    /**
     * Request codes passed to showOptionDialog and handed back with the picked files, so results
     * go either to the image adapter or to the documents list.
     */
    private static final int REQUEST_IMAGES = 0;
    private static final int REQUEST_ATTACHMENTS = 1;

    private LinearLayout mDocumentsLayout;
    private View mNoteAttachmentView;
    /**
     * Attachments in display order. addDocumentLayout appends to it and each row's cross removes
     * from it; Gson writes it out as the "attachments" array.
     */
    private ArrayList<FileItem> mAttachments = new ArrayList<>();
    /**
     * Local path of the latest recording. It marks audio that is recorded but not yet uploaded,
     * and it picks out this file's broadcast among other upload results.
     */
    private String mFilePath;
    /**
     * "diary-" plus today's date in dd-MMM-yyyy plus ".mp3", so every recording made on the same
     * day gets the same name.
     */
    private String mAudioFileName;

    public static DailyDiaryAddEditFragment newInstance(String title, Diary diary) {
        DailyDiaryAddEditFragment fragment = new DailyDiaryAddEditFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putSerializable(ARG_DIARY, diary);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // mDiary stays null when no arguments were set; the audio, play and submit handlers
            // then do nothing with it.
            mDiary = (Diary) getArguments().getSerializable(ARG_DIARY);
        }
        mContext = getActivity();
        mListStudents = PreferenceManager.sharedInstance().getClassStudents();
        mListSubjects = PreferenceManager.sharedInstance().getClassSubjects();
    }

    private DatePickerDialog.OnDateSetListener eventDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear from the picker is zero-based, hence the + 1: a picked index of 2
            // becomes month 3 before conversion to the display format.
            String strDate = DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
            mEtValidDate.setText(strDate);
        }
    };
    private ProgressDialog mProgressDialog;
    private View mPlayLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setToolbarTitle(getTitle());
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
        String date = format.format(cal.getTime());
        mAudioFileName = "diary-" + date + ".mp3";

        View view = inflater.inflate(R.layout.fragment_diary_add_edit, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.imgRecyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Each thumbnail is the window width divided by the column count from resources; a 1080 px
        // window with 3 columns gives 360 px.
        int noOfColumns = getResources().getInteger(R.integer.no_of_columns);
        int width = Utils.getWindowWidth() / noOfColumns;
        mImageAdapter = new DiaryImageAdapter(true, this, width);
        recyclerView.setAdapter(mImageAdapter);

        mSpinnerStudents = (MultiSelectionView) view.findViewById(R.id.spinner_student);
        mSpinnerSubjects = (Spinner) view.findViewById(R.id.spinner_subject);
        mEtNotes = (EditText) view.findViewById(R.id.et_description);
        mEtValidDate = (EditText) view.findViewById(R.id.et_valid_date);

        mCBPriority = (CheckBox) view.findViewById(R.id.checkbox_priority);
        Button btnSubmit = (Button) view.findViewById(R.id.btn_submit);

        // Subject names are added in mListSubjects order, so the selected spinner position can
        // index that list directly in addDiaryData.
        List<String> studentTypes = new ArrayList<>();
        for (final Subject subject : mListSubjects) {
            studentTypes.add(subject.getSubjectName());
        }
        ArrayAdapter<String> subjectDataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, studentTypes);
        mSpinnerSubjects.setAdapter(subjectDataAdapter);


        mEtValidDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View eventDateView) {
                // The current text is passed so the picker can open on the date already chosen.
                String eventDate = mEtValidDate.getText().toString().trim();
                showDatePickerDialog(eventDate, eventDateSetListener);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEditDiaryData();
            }
        });

        mNoteAttachmentView = view.findViewById(R.id.note_attachment_txt);
        mDocumentsLayout = (LinearLayout) view.findViewById(R.id.layout_documents);
        view.findViewById(R.id.btn_add_document).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CharSequence[] items = {getString(R.string.image_camera), getString(R.string.image_gallery), getString(R.string.document_gallery), getString(R.string.recent_upload_recommended)};

                // REQUEST_ATTACHMENTS makes the picked files arrive in onAddFileItem(s) and become
                // document rows, not images.
                showOptionDialog(items, 10, null, REQUEST_ATTACHMENTS);
            }
        });


        mPlayLayout = view.findViewById(R.id.playLayout);
        view.findViewById(R.id.recordBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only one recording is kept: a visible play layout means one already exists, and
                // it must be deleted before a new one is recorded.
                if (mPlayLayout.getVisibility() == View.VISIBLE) {
                    Toast.makeText(getActivity(), getString(R.string.delete_recording_first), Toast.LENGTH_LONG).show();
                } else {
                    startRecording();
                }
            }
        });


        view.findViewById(R.id.deleteBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the player, deletes each path in the audio list through FileUtils, then
                // empties the list, so the next submit sends an empty audio array.
                mPlayLayout.setVisibility(View.GONE);
                if (mDiary != null) {
                    for (String path : mDiary.getAudio()) {
                        FileUtils.deleteFileAtPath(path);
                    }
                    mDiary.getAudio().clear();
                }
            }
        });

        view.findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String audioFilePath = null;
                if (mDiary != null) {
                    List<String> audioFiles = mDiary.getAudio();
                    if (audioFiles.size() > 0) {
                        audioFilePath = audioFiles.get(0);

                        // A path equal to mFilePath is the local recording that is not yet
                        // uploaded and is opened from disk. Any other path is treated as relative
                        // to the session's image base URL and opened as a link.
                        if (audioFilePath.equalsIgnoreCase(mFilePath)) {
                            Utils.openFile(getActivity(), audioFilePath, "audio/*");
                        } else {
                            String baseUrl = PreferenceManager.sharedInstance().getSession().getImageBaseURL();
                            String audioHttpUrl = baseUrl + audioFilePath;
                            DownloadUtils.openLink(getActivity(), audioHttpUrl, "audio/*");
                        }
                    }
                }
            }
        });


        // Makes sure the audio list is non-null, since later code calls size, clear and add on it
        // without checking.
        if (mDiary != null && mDiary.getAudio() == null) {
            mDiary.setAudio(new ArrayList<String>());
        }

        // Copied because mAttachments is cleared below and refilled by addDocumentLayout; looping
        // over the field itself while it grows would throw ConcurrentModificationException. Items
        // kept in the field from an earlier view of this fragment survive this way.
        List<FileItem> attachments = null;
        if (mAttachments != null) {
            attachments = new ArrayList<>(mAttachments);
        }
        // A non-empty id means edit mode: fields are filled from the diary and the button reads
        // "update".
        if (mDiary != null && !TextUtils.isEmpty(mDiary.getId())) {    // populate the data if it is edit
            if (mDiary.getAudio().size() > 0) {
                mPlayLayout.setVisibility(View.VISIBLE);
            }


            // Edit mode shows only the diary's own student, or "all students" when it has none,
            // and locks the picker. The update request sends no students, so a change here could
            // not be saved.
            List<String> selectedItems = new ArrayList<>();
            Student student = mDiary.getStudent();
            if (student != null && !TextUtils.isEmpty(student.getFirstName())) {
                selectedItems.add(Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName()));
            } else {
                selectedItems.add(getString(R.string.all_students));
            }
            setValuesInStudentTypeSpinner(selectedItems);

            mSpinnerStudents.setEnabled(false);

            // Subject is matched by name, ignoring case, and locked only on a match; with no match
            // the spinner stays at position 0 and editable.
            for (int i = 0; i < mListSubjects.size(); i++) {
                if (mDiary.getSubjectName().equalsIgnoreCase(mListSubjects.get(i).getSubjectName())) {
                    mSpinnerSubjects.setSelection(i);
                    mSpinnerSubjects.setEnabled(false);
                    break;
                }
            }

            mEtNotes.setText(mDiary.getNote());
            mEtValidDate.setText(DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(mDiary.getVisibleDate()));
            mCBPriority.setChecked(mDiary.isHighPriority());
            // Cleared first so that building the view again does not add the diary's images twice.
            mImageAdapter.clearItems();
            mImageAdapter.addItems(mDiary.getImage());

            btnSubmit.setText(getString(R.string.update));

            // Attachments already held in memory win; the diary's saved list is used only when
            // there are none.
            if (attachments == null || attachments.size() == 0) {
                attachments = mDiary.getAttachments();
            }

        } else {
            // New entry: the student picker gets its full list with nothing preselected.
            List<String> items = new ArrayList<>();
            setValuesInStudentTypeSpinner(items);
        }

        // Emptied because addDocumentLayout adds each item back as it builds that item's row.
        mAttachments.clear();
        if (attachments != null && attachments.size() > 0) {
            for (FileItem fileItem : attachments) {
                addDocumentLayout(fileItem);
            }
        }

        // Registered for the life of this view and unregistered in onDestroyView, so upload
        // results that arrive while the view is gone are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadNotificationReceiver,
                new IntentFilter("FILE_UPLOAD_SUCCESS_NOTIFICATION"));

        // Asks for camera, audio and storage permission up front; startRecording checks again
        // before it records.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadNotificationReceiver);
        super.onDestroyView();
    }

    private void showHud() {
        // Any dialog already showing is dismissed first, so repeated calls never stack dialogs. It
        // can't be cancelled, so the form stays blocked until hideHud.
        hideHud();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void hideHud() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Index 0 is always "all students", followed by names in mListStudents order; addDiaryData
     * undoes this offset with index - 1.
     */
    private void setValuesInStudentTypeSpinner(List<String> selectedItems) {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.all_students));
        for (Student student : mListStudents) {
            items.add(Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName()));
        }
        mSpinnerStudents.setItems(true, items, selectedItems);
    }

    private void showDatePickerDialog(String date, DatePickerDialog.OnDateSetListener dateSetListener) {
        Utils.hideKeyboard(mContext);
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment
                .newInstance(date);
        datePickerDialogFragment.setCallBack(dateSetListener);
        datePickerDialogFragment.isShowClearButton = false;
        // The minimum date is now, so no past date can be picked, and with the clear button hidden
        // the field changes only through a pick.
        datePickerDialogFragment.minDate = System.currentTimeMillis();
        datePickerDialogFragment.show(getActivity().getFragmentManager(), "datePicker");
    }

    private void addEditDiaryData() {
        Utils.hideKeyboard(mContext);
        mEtNotes.setError(null);
        // Checks run in order and the first failure shows its message and returns. An image or
        // attachment with an empty path has not finished uploading yet.
        if (TextUtils.isEmpty(mSpinnerStudents.getText())) {
            Toast.makeText(mContext, getString(R.string.error_validation_student_required_multiple), Toast.LENGTH_LONG).show();
            return;
        }

        if (mSpinnerSubjects.getSelectedItemPosition() < 0) {
            Toast.makeText(mContext, getString(R.string.error_validation_subject_required),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(mEtNotes.getText().toString())) {
            mEtNotes.setError(getString(R.string.error_validation_field_required));
            mEtNotes.requestFocus();
            return;
        }

        List<FileItem> images = mImageAdapter.getItems();
        for (FileItem fileItem : images) {
            if (TextUtils.isEmpty(fileItem.getPath())) {
                Toast.makeText(mContext, getString(R.string.error_image_upload_pending), Toast.LENGTH_LONG).show();
                return;
            }
        }

        for (FileItem fileItem : mAttachments) {
            if (TextUtils.isEmpty(fileItem.getPath())) {
                Toast.makeText(mContext, getString(R.string.error_document_upload_pending), Toast.LENGTH_LONG).show();
                return;
            }
        }


        if (Utils.isNetworkAvailable(getActivity())) {
            if (mDiary != null) {

                // If the first audio entry is still the local recording, it is uploaded first with
                // the progress dialog showing; mUploadNotificationReceiver then carries on the
                // submit. Otherwise the diary request goes out at once.
                if (mDiary.getAudio().size() > 0 && mDiary.getAudio().get(0).equalsIgnoreCase(mFilePath)) {
                    showHud();
                    FileUploadService.uploadFile(mContext, mFilePath, "https://api.school-app.example/api/recent-upload", -1L);
                } else {
                    addUpdateDiary();
                }
            }
        } else {
            Utils.showAlertDialog(mContext, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.error_api_no_internet_connection));
        }
    }

    private void addUpdateDiary() {
        // The diary id alone decides whether this is a PUT to that id or a POST of a new entry.
        if (!TextUtils.isEmpty(mDiary.getId())) {
            updateDiaryData(mDiary.getId());
        } else {
            addDiaryData();
        }
    }

    private void addDiaryData() {
        showHud();
        String classId = PreferenceManager.sharedInstance().getSession().getCurrentClass().getId();

        String url = "https://api.school-app.example/api/daily-diary";

        JSONObject jsonBody = new JSONObject();
        // A JSONException is only printed; the request is still sent with whatever fields were put
        // before it.
        try {
            jsonBody.put("class_id", classId);
            jsonBody.put("subject_id", mListSubjects.get(mSpinnerSubjects.getSelectedItemPosition()).getId());

            // Example: indices [2, 3] send the session ids of mListStudents entries 1 and 2. Any
            // selection that includes index 0 ("all students") sends an empty array, and no
            // selection leaves the key out.
            List<Integer> selectedIndices = mSpinnerStudents.getSelectedIndices();
            if (selectedIndices != null && selectedIndices.size() > 0) {
                List<String> studentSessionIds = new ArrayList<>();
                if (!selectedIndices.contains(0)) {
                    for (Integer index : selectedIndices) {
                        studentSessionIds.add(mListStudents.get(index - 1).getStudentSessionDetailId());
                    }
                }
                jsonBody.put("student_session_id", new JSONArray(studentSessionIds));
            }

            jsonBody.put("note", mEtNotes.getText().toString().trim());
            String visibleDate = mEtValidDate.getText().toString().trim();
            // An empty field means today; otherwise the dd-MMM-yyyy display text is converted to
            // yyyy-MM-dd for the server.
            if (TextUtils.isEmpty(visibleDate)) {
                visibleDate = DateTimeHelper.getTodayDateInYYYYMMDD();
            } else {
                visibleDate = DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(visibleDate);
            }
            jsonBody.put("visible_date", visibleDate);
            jsonBody.put("is_high_priority", mCBPriority.isChecked());

            JSONArray jsonImageArr = mImageAdapter.getImagesArray();
            jsonBody.put("image", jsonImageArr);

            JSONArray jsonAudioArr = new JSONArray(mDiary.getAudio());
            jsonBody.put("audio", jsonAudioArr);


            // Fields rejected by FileItemExclusionStrategy are left out. The Gson string is parsed
            // back into a JSONArray so it nests as an array in the body and not as a quoted
            // string.
            Gson gson = new GsonBuilder().setExclusionStrategies(new FileItemExclusionStrategy()).create();
            JSONArray attachmentArr = new JSONArray(gson.toJson(mAttachments));
            jsonBody.put("attachments", attachmentArr);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                hideHud();
                                // The static flag is set on DailyDiaryListFragment before leaving.
                                // The activity check covers a reply that arrives after this
                                // fragment was detached.
                                DailyDiaryListFragment.isAddEdit = true;
                                if (getActivity() != null) getActivity().onBackPressed();
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideHud();
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        String userToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                        headers.put("x-auth-token", userToken);
                        return headers;
                    }

                };
        // The timeout is 60 seconds, with no retry, so a slow reply cannot add the note twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void updateDiaryData(String diaryId) {
        showHud();
        // Only note, date, priority, images, audio and attachments are sent; class, subject and
        // students stay as stored, which is why edit mode locks those pickers.
        String url = "https://api.school-app.example/api/daily-diary/" + diaryId;

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("note", mEtNotes.getText().toString().trim());

            String visibleDate = mEtValidDate.getText().toString().trim();
            if (TextUtils.isEmpty(visibleDate)) {
                visibleDate = DateTimeHelper.getTodayDateInYYYYMMDD();
            } else {
                visibleDate = DateTimeHelper.getYYYYMMDDFromDDMMMYYYY(visibleDate);
            }

            jsonBody.put("visible_date", visibleDate);
            jsonBody.put("is_high_priority", mCBPriority.isChecked());


            JSONArray jsonImageArr = mImageAdapter.getImagesArray();
            jsonBody.put("image", jsonImageArr);

            JSONArray jsonAudioArr = new JSONArray(mDiary.getAudio());
            jsonBody.put("audio", jsonAudioArr);


            Gson gson = new GsonBuilder().setExclusionStrategies(new FileItemExclusionStrategy()).create();
            JSONArray attachmentArr = new JSONArray(gson.toJson(mAttachments));
            jsonBody.put("attachments", attachmentArr);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.PUT, url, jsonBody,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                hideHud();
                                DailyDiaryListFragment.isAddEdit = true;
                                if (getActivity() != null) getActivity().onBackPressed();
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideHud();
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }
                ) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        String userToken = PreferenceManager.sharedInstance().getSession().getUserToken();
                        headers.put("x-auth-token", userToken);
                        return headers;
                    }

                };
        // One retry is allowed; with a backoff multiplier of 1.0, Volley adds 60 s × 1.0 to the
        // timeout, so the retry waits up to 120 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    @Override
    public void onAddImageClick(int position) {
        // Images offer three sources, without the document gallery. The tapped position and the
        // "images" type are passed on so the result fills that slot.
        CharSequence[] items = {getString(R.string.image_camera), getString(R.string.image_gallery), getString(R.string.recent_upload_recommended)};
        showOptionDialog(items, position, "images", REQUEST_IMAGES);
    }

    @Override
    public void onImageClick(DiaryImageAdapter adapter, int position) {

    }


    private BroadcastReceiver mUploadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileItem fileItem = (FileItem) intent.getSerializableExtra("file");
            // Other uploads such as images and attachments send the same broadcast, so only the
            // one whose local path matches the recording is handled. On success the server path
            // replaces the local one, so the submit that follows sees no match with mFilePath and
            // sends the diary.
            if (fileItem != null && fileItem.localFilePath.equalsIgnoreCase(mFilePath)) {
                if (fileItem.status) {
                    mDiary.getAudio().clear();
                    mDiary.getAudio().add(fileItem.getPath());
                    addUpdateDiary();
                } else {
                    // On failure the submit stops there; the toast is shown only while an activity
                    // is attached.
                    hideHud();
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, getString(R.string.failed_to_upload_audio), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    private void startRecording() {

        // When a permission is missing it is requested and recording does not start; the user must
        // tap again after granting it.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
            return;
        }

        // Built from the per-day name, so every recording on the same day gets the same path,
        // which upload broadcasts are matched against.
        mFilePath = FileUtils.getFilePath(mAudioFileName);
        AudioRecordingFragment fragment = AudioRecordingFragment.newInstance(mFilePath, this);
        fragment.show(getActivity().getSupportFragmentManager(), "AudioRecordingFragment");
    }

    @Override
    public void onRecordingStop(String path, long duration) {
        // Replaces any earlier path so the diary holds a single recording; nothing is kept when
        // mDiary is null.
        if (mDiary != null) {
            mDiary.getAudio().clear();
            mDiary.getAudio().add(path);
            mPlayLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onAddFileItem(int requestCode, FileItem fileItem) {
        // REQUEST_ATTACHMENTS becomes a document row; any other code goes to the image adapter,
        // which is null until onCreateView has run.
        if (requestCode == REQUEST_ATTACHMENTS) {
            addDocumentLayout(fileItem);
        } else {
            if (mImageAdapter != null) {
                mImageAdapter.addFileItem(fileItem);
            }
        }
    }

    @Override
    protected void onAddFileItems(int requestCode, ArrayList<FileItem> selectFileItems) {
        if (requestCode == REQUEST_ATTACHMENTS) {
            if (selectFileItems != null && selectFileItems.size() > 0) {
                for (FileItem fileItem : selectFileItems) {
                    addDocumentLayout(fileItem);
                }
            }
        } else {
            if (mImageAdapter != null) {
                mImageAdapter.addFileItems(selectFileItems);
            }
        }
    }

    @Override
    public void clearOrUpdateSubTitle() {
        setSubTitleBasedOnTeacher();
    }

    private void addDocumentLayout(final FileItem fileItem) {
        // Builds one document row. Tapping an "images" file opens FileViewerFragment over the
        // whole attachment list at its index, and any other type is opened or downloaded. A long
        // press renames, but only after upload has given the file a path.
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout documentLayout = (LinearLayout) mInflater.inflate(R.layout.item_document, mDocumentsLayout, false);

        final TextView titleView = (TextView) documentLayout.findViewById(R.id.txt_title);
        titleView.setText(fileItem.getTitle());

        documentLayout.findViewById(R.id.rootLayout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("images".equalsIgnoreCase(fileItem.getFileType())) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, FileViewerFragment.newInstance(mAttachments, mAttachments.indexOf(fileItem), false));
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    DownloadUtils.openIfExistsElseDownload(getActivity(), fileItem);
                }
            }
        });

        documentLayout.findViewById(R.id.rootLayout).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!TextUtils.isEmpty(fileItem.getPath())) {
                    renameDocument(fileItem, titleView);
                }
                return true;
            }
        });
        UploadImageView uploadImageView = (UploadImageView) documentLayout.findViewById(R.id.uploadImageView);
        uploadImageView.setFileItem(fileItem, 0, REQUEST_ATTACHMENTS);

        // Every row has exactly one matching mAttachments entry; the cross below removes both
        // together.
        mAttachments.add(fileItem);

        mDocumentsLayout.addView(documentLayout);

        ImageView delete = (ImageView) documentLayout.findViewById(R.id.img_cross);
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mAttachments.remove(fileItem);
                mDocumentsLayout.removeView(documentLayout);
            }
        });
        // The attachment note shows whenever at least one attachment is listed.
        mNoteAttachmentView.setVisibility(mAttachments.size() > 0 ? View.VISIBLE : View.GONE);
    }
}
