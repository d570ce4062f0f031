/*
 * Robolectric tests that drive the diary screens of the home activity from start to finish.
 * Parents read the notes of a chosen day. Teachers pick students, write, edit and delete notes,
 * and attach pictures, a document and a recording that a parent later opens. A school admin
 * switches classes. The tests share a few helpers. tap clicks a view, then settle waits until no
 * progress dialog shows. diary waits until the list fragment is visible and holds exactly the
 * expected notes, in order, before it returns the ListView. Rows are read through row, which
 * scrolls first. Switching users goes through logout, which lets queued Volley requests finish
 * first.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.RecentUploadActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.Diary;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.FileUtils;
import co.in.midarix.tps.utils.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The note texts below are compared with the rows' txt_note fields in list order, so each expected
 * list must follow the order in which the adapter shows the notes.
 */
public class DailyDiaryTest extends AppTestCase {

    /**
     * Note texts the diary rows must show; the helpers compare them by exact string equality.
     */
    private static final String SPELLING = "Spelling test on Friday: words 1 to 20.";
    private static final String TIMES_TABLE = "Practise the 12 times table.";
    private static final String EXPERIMENT = "Kabir did very well in today's experiment.";
    private static final String NOTEBOOK = "Aarav left his science notebook in class; please send it back tomorrow.";
    private static final String CHAPTER = "Read chapter 4 of the English reader and learn the new words.";

    /** The user has let the app use the camera, the microphone and the storage (the diary form asks). */
    @Before
    public void grantPermissions() {
        // Granted on the application's shadow before each test, so any permission check the diary
        // form makes for these three finds them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The app's logout, once the list's delayed read marks have gone out and every request in
     * flight has been answered: none goes out later with the next user's session.
     */
    private static void logout() throws Exception {
        // A synchronized set, because the listener can be called from threads other than the one
        // that reads the set in the wait below.
        final Set<Request<?>> pending = Collections.synchronizedSet(new HashSet<Request<?>>());
        RequestQueue queue = VolleyHelper.getInstance().getRequestQueue();
        RequestQueue.RequestEventListener listener = new RequestQueue.RequestEventListener() {
            @Override
            public void onRequestEvent(Request<?> request, int event) {
                // A request is tracked from queuing to finishing. One queued before the listener
                // was added is never seen, so only requests started from here on are waited for.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    pending.add(request);
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    pending.remove(request);
                }
            }
        };
        queue.addRequestEventListener(listener);
        // Moves the main looper's clock 300 ms ahead so the list's delayed read marks go out now,
        // while the listener is recording them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The condition holds once every request queued since the listener was added has finished;
        // with none queued it holds at once.
        waitUntil("the requests in flight", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pending.isEmpty();
            }
        });
        // The listener comes off before the session is cleared, so later requests are not tracked
        // into a set nothing reads.
        queue.removeRequestEventListener(listener);
        PreferenceManager.sharedInstance().logout();
        // The screens the last user opened (pickers, viewers) are not the next login's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Takes started activities off the application's queue one at a time, idling between
            // takes, until none is left; a later getNextStartedActivity then sees only starts made
            // after the next login.
            idle();
        }
    }

    /** Waits until no progress dialog shows: the server's answer has been handled. */
    private static void settle() throws Exception {
        // Idling first lets a click's posted work run, so any progress dialog it opens is already
        // the latest dialog when checked.
        idle();
        waitUntil("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the most recent dialog is checked. With no dialog at all, or a non-progress
                // dialog shown last, the wait ends at once.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return !(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
    }

    /**
     * Every tap settles, so callers can read the screen straight after without waiting for the
     * server themselves.
     */
    private static void tap(View view) throws Exception {
        view.performClick();
        settle();
    }

    /** The diary list on screen once it shows these notes (its adapter adds a blank row). */
    private static ListView diary(final HomeActivity home, final String... notes) throws Exception {
        // A one-slot array lets the anonymous Callable hand the found list back to the enclosing
        // method.
        final ListView[] list = new ListView[1];
        waitUntil("the notes " + Arrays.asList(notes), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                // The check fails while another fragment, such as a form or the read-by list,
                // holds the container, or while the diary fragment has no view or is hidden.
                if (!(shown instanceof DailyDiaryListFragment) || shown.getView() == null || !shown.isVisible()) {
                    return false;
                }
                list[0] = (ListView) shown.getView().findViewById(R.id.listView);
                // Passes only on an exact, ordered match. With no notes expected, it passes once
                // the adapter holds only its blank row.
                return list[0].getAdapter() != null && notes(list[0]).equals(Arrays.asList(notes));
            }
        });
        // Settling after the match also waits out a progress dialog the list may still show.
        settle();
        return list[0];
    }

    /**
     * Reads txt_note from every row but the last (the blank row); an adapter count of 3 yields
     * rows 0 and 1. Each row is inflated fresh with a null convertView, so rows off screen are
     * read too.
     */
    private static List<String> notes(ListView list) {
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            notes.add(text(list.getAdapter().getView(i, null, list), R.id.txt_note));
        }
        return notes;
    }

    /** The row's view as the list shows it, scrolled into sight. */
    private static View row(ListView list, int position) {
        // setSelection scrolls the position into sight. A ListView keeps only visible rows as
        // children, so the child index is the position minus the first visible one: position 5
        // with first visible 3 is child 2.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Picks the day so many days from today in the date picker that the view opens. */
    private static void pickDay(HomeActivity home, int days) throws Exception {
        // The picker is a framework DialogFragment tagged datePicker in the activity's framework
        // fragment manager, not the support one, so something must have opened it first (the
        // calendar menu or the form's date field).
        DatePickerDialog picker = (DatePickerDialog) ((android.app.DialogFragment) home.getFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // Today plus days, so -1 is yesterday. Calendar.add rolls month and year over, and its
        // zero-based MONTH is what DatePickerDialog.updateDate expects.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the date, and tap settles for any loading that the choice
        // starts.
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void showDay(HomeActivity home, int days) throws Exception {
        // The toolbar's calendar action opens the date picker that pickDay then looks up by tag;
        // idling lets it show first.
        shadowOf(home).clickMenuItem(R.id.action_calendar);
        idle();
        pickDay(home, days);
    }

    /** The names in the read-by list of the row. */
    private static List<String> readers(HomeActivity home, ListView list, int position) throws Exception {
        // The row's response icon opens ReadByListFragment. Waiting for it and then settling lets
        // its list load.
        tap(row(list, position).findViewById(R.id.img_response));
        ReadByListFragment screen = waitForFragment(home, ReadByListFragment.class);
        settle();
        ListView readers = (ListView) screen.getView().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // Every row is read here, without the blank last row that notes skips.
        for (int i = 0; i < readers.getAdapter().getCount(); i++) {
            names.add(text(readers.getAdapter().getView(i, null, readers), R.id.txt_title));
        }
        // Going back returns to the diary list, so callers call diary again before reading the
        // next row.
        home.onBackPressed();
        idle();
        return names;
    }

    private static View badge(HomeActivity home) throws Exception {
        // Finds the grid tile whose menu item slug is daily-diary and returns its textView, the
        // badge whose visibility the test checks.
        GridView grid = waitForGrid(home, 20);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("daily-diary".equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView);
            }
        }
        // Reaching this line means the grid has no daily-diary tile, which fails the test.
        throw new AssertionError("no diary tile");
    }

    @Test
    public void parentReadsTheChildsNotesOfADayAndTheTeacherSeesWhoReadThem() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        // A daily-diary push for the first child must raise the tile's badge; reading the notes
        // clears it, as checked after going back to the grid.
        push("server", "type", "daily-diary", "level", "1", "user_id", "stu1");
        assertEquals(View.VISIBLE, badge(home).getVisibility());

        openTile(home, "daily-diary");
        // The class's note and Aarav's own; not Kabir's.
        final ListView list = diary(home, CHAPTER, NOTEBOOK);
        // Rows in sight are marked read a moment after the list shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Both rows must carry the read flag in their Diary items, set once the 300 ms delay idled
        // above has passed.
        waitUntil("the notes marked read", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((Diary) list.getAdapter().getItem(0)).isRead() && ((Diary) list.getAdapter().getItem(1)).isRead();
            }
        });
        // For a parent, the class-wide note shows the all-students icon and no edit icon, while
        // the child's own note shows priority and no all icon.
        View chapter = row(list, 0);
        assertEquals("English", text(chapter, R.id.txt_title));
        assertEquals(View.VISIBLE, chapter.findViewById(R.id.img_all).getVisibility());
        assertEquals(View.GONE, chapter.findViewById(R.id.img_edit).getVisibility());
        View notebook = row(list, 1);
        assertEquals("Science", text(notebook, R.id.txt_title));
        assertEquals(View.VISIBLE, notebook.findViewById(R.id.img_priority).getVisibility());
        assertEquals(View.GONE, notebook.findViewById(R.id.img_all).getVisibility());
        // A parent has no add button.
        assertEquals(View.GONE, home.findViewById(R.id.fab).getVisibility());
        // Yesterday lists one note, and tomorrow lists none (only the blank row).
        showDay(home, -1);
        diary(home, SPELLING);
        showDay(home, 1);
        diary(home);

        home.onBackPressed();
        idle();
        // After reading, the badge must be INVISIBLE exactly; GONE would fail this check.
        assertEquals(View.INVISIBLE, badge(home).getVisibility());

        // The other child's diary is the other class's.
        logout();
        // The same login with child index 1 sees only the other class's note.
        home = parentHome("9800000004", 1);
        openTile(home, "daily-diary");
        diary(home, TIMES_TABLE);

        // The class teacher sees whose parents read each note of the day.
        logout();
        home = classTeachersDiary();
        // The list is fetched again for each row because readers ends with a back press, and diary
        // waits until the list shows again.
        assertEquals(Arrays.asList("Aarav Kumar"), readers(home, diary(home, CHAPTER, NOTEBOOK, EXPERIMENT), 0));
        assertEquals(Arrays.asList("Aarav Kumar"), readers(home, diary(home, CHAPTER, NOTEBOOK, EXPERIMENT), 1));
        assertEquals(Arrays.asList("Kabir Nair"), readers(home, diary(home, CHAPTER, NOTEBOOK, EXPERIMENT), 2));
    }

    /**
     * Waits until the latest dialog's message is exactly this text, then presses its positive
     * button. Used both for a question and for the result message that follows it.
     */
    private static void confirm(final String message) throws Exception {
        waitUntil(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(dialogMessage());
            }
        });
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The class teacher of 5 A opens the diary: today's notes of the class. */
    private HomeActivity classTeachersDiary() throws Exception {
        // Teacher login with index 0. The diary must show today's three notes before the test goes
        // on.
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "daily-diary");
        diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);
        return home;
    }

    /**
     * The form opens as a fragment; waiting for it means the tap's transaction has run.
     */
    private static DailyDiaryAddEditFragment openForm(HomeActivity home, View button) throws Exception {
        tap(button);
        return waitForFragment(home, DailyDiaryAddEditFragment.class);
    }

    /** Ticks these rows (0: all students) of the form's student picker. */
    private static void pickStudents(HomeActivity home, Fragment form, int... rows) throws Exception {
        // The student spinner opens MulitSelectFragment, found by that tag. Each listed row is
        // tapped by inflating its view and clicking its rootLayout.
        tap(form.getView().findViewById(R.id.spinner_student));
        MulitSelectFragment picker = (MulitSelectFragment) home.getSupportFragmentManager().findFragmentByTag("MulitSelectFragment");
        ListView students = (ListView) picker.getView().findViewById(R.id.listView);
        // Row 0 is the all-students entry: a note saved with it reopens with the spinner reading
        // All students.
        for (int row : rows) {
            tap(students.getAdapter().getView(row, null, students).findViewById(R.id.rootLayout));
        }
        tap(picker.getView().findViewById(R.id.btn_done));
    }

    /**
     * No tap or settle here: setting text sends no request, and the next tap settles.
     */
    private static void type(Fragment form, int id, String value) {
        ((EditText) form.getView().findViewById(id)).setText(value);
    }

    /** Picks the class and section (-1: none; 0 is the placeholder) in the class dialog once it shows count classes, submits. */
    private static void switchClass(final HomeActivity home, final int count, int classRow, int sectionRow) throws Exception {
        // The wait ends once the switchClassDialog fragment's dialog exists and its class spinner
        // lists exactly count entries; the tests pass 3 or 4.
        final Dialog[] shown = new Dialog[1];
        waitUntil("the classes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("switchClassDialog");
                shown[0] = dialog == null ? null : ((SwitchClassDialogFragment) dialog).getDialog();
                return shown[0] != null && ((Spinner) shown[0].findViewById(R.id.spinner_class)).getAdapter().getCount() == count;
            }
        });
        Dialog dialog = shown[0];
        ((Spinner) dialog.findViewById(R.id.spinner_class)).setSelection(classRow);
        // Idling after choosing the class lets the work that choice posts run before a section is
        // chosen.
        idle();
        // -1 leaves the section spinner untouched.
        if (sectionRow >= 0) {
            ((Spinner) dialog.findViewById(R.id.spinner_section)).setSelection(sectionRow);
        }
        tap(dialog.findViewById(R.id.btn_submit));
    }

    @Test
    public void teacherPicksAStudentAndTheSchoolAdminAClassFirst() throws Exception {
        HomeActivity home = classTeachersDiary();
        ListView list = diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);
        assertEquals("Aarav Kumar", text(row(list, 1), R.id.txt_sub_title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_all).getVisibility());
        // The toolbar spinner holds 3 entries. Row 2 narrows the list to the class note and one
        // student's note, and row 0 brings all three back.
        Spinner students = (Spinner) home.findViewById(R.id.spinner_student);
        assertEquals(3, students.getAdapter().getCount());
        students.setSelection(2);
        list = diary(home, CHAPTER, EXPERIMENT);
        assertEquals("Kabir Nair", text(row(list, 1), R.id.txt_sub_title));
        students.setSelection(0);
        diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);

        logout();
        home = adminHome();
        openTile(home, "daily-diary");
        diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);
        // The admin has no add button either.
        assertEquals(View.GONE, home.findViewById(R.id.fab).getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_switch_class);
        // Class row 1, section row 1 loads the other class, which has a single note.
        switchClass(home, 3, 1, 1);
        diary(home, TIMES_TABLE);

        // With all classes chosen on another screen, the diary asks for one first.
        home.onBackPressed();
        openTile(home, "enquiry");
        waitForFragment(home, EnquiryForAdminFragment.class);
        shadowOf(home).clickMenuItem(R.id.action_switch_class);
        // On the enquiry screen the spinner lists 4 entries, and row 0 is picked with no section.
        switchClass(home, 4, 0, -1);
        home.onBackPressed();
        openTile(home, "daily-diary");
        // Opening the diary now shows the class dialog first; with 3 classes listed, class row 0
        // and section 1 bring back the first class's notes.
        switchClass(home, 3, 0, 1);
        diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);
    }

    @Test
    public void teacherWritesAndEditsNotesThatParentsSeeOnTheirDay() throws Exception {
        HomeActivity home = classTeachersDiary();
        ListView list = diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);

        // Aarav alone, for tomorrow, high priority.
        DailyDiaryAddEditFragment form = openForm(home, home.findViewById(R.id.fab));
        ((Spinner) form.getView().findViewById(R.id.spinner_subject)).setSelection(2);
        // Row 1 ticks one student, who later shows in the note's subtitle.
        pickStudents(home, form, 1);
        type(form, R.id.et_description, "Bring a magnifying glass.");
        // The valid-date field opens the same datePicker tag that pickDay looks up, here set to
        // tomorrow.
        tap(form.getView().findViewById(R.id.et_valid_date));
        pickDay(home, 1);
        tap(form.getView().findViewById(R.id.checkbox_priority));
        tap(form.getView().findViewById(R.id.btn_submit));
        // Today's list is unchanged, because the new note is dated tomorrow.
        diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);

        // The whole class, today (no date chosen).
        form = openForm(home, home.findViewById(R.id.fab));
        pickStudents(home, form, 0);
        type(form, R.id.et_description, "Poem practice at home.");
        tap(form.getView().findViewById(R.id.btn_submit));
        // With no date chosen, the whole-class note is dated today and listed first.
        list = diary(home, "Poem practice at home.", CHAPTER, NOTEBOOK, EXPERIMENT);
        assertEquals("English", text(row(list, 0), R.id.txt_title));

        // The edit icon opens the same form filled in. After the update the note is still first in
        // the list.
        form = openForm(home, row(list, 0).findViewById(R.id.img_edit));
        assertEquals("All students", text(form.getView(), R.id.spinner_student));
        assertEquals("Poem practice at home.", text(form.getView(), R.id.et_description));
        assertEquals("Update", text(form.getView(), R.id.btn_submit));
        type(form, R.id.et_description, "Learn the first two verses of the poem.");
        tap(form.getView().findViewById(R.id.btn_submit));
        diary(home, "Learn the first two verses of the poem.", CHAPTER, NOTEBOOK, EXPERIMENT);
        // Tomorrow shows only the single-student note, with its subject, student and priority.
        showDay(home, 1);
        list = diary(home, "Bring a magnifying glass.");
        assertEquals("Science", text(row(list, 0), R.id.txt_title));
        assertEquals("Aarav Kumar", text(row(list, 0), R.id.txt_sub_title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_priority).getVisibility());

        logout();
        // That student's parent sees the edited class note without the other student's note, and
        // tomorrow's priority note.
        home = parentHome("9800000004", 0);
        openTile(home, "daily-diary");
        diary(home, "Learn the first two verses of the poem.", CHAPTER, NOTEBOOK);
        showDay(home, 1);
        list = diary(home, "Bring a magnifying glass.");
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.img_priority).getVisibility());
    }

    @Test
    public void theFormWantsStudentsAndANoteAndSendsNothingWithout() throws Exception {
        HomeActivity home = classTeachersDiary();
        DailyDiaryAddEditFragment form = openForm(home, home.findViewById(R.id.fab));
        type(form, R.id.et_description, "Sports day kit.");
        // With no student picked, submitting stops at a toast before the note is checked.
        tap(form.getView().findViewById(R.id.btn_submit));
        assertEquals("Please select at least one student", ShadowToast.getTextOfLatestToast());
        pickStudents(home, form, 1);
        // After a student is picked, an empty note sets the required error on the field and the
        // form stays open.
        type(form, R.id.et_description, "");
        tap(form.getView().findViewById(R.id.btn_submit));
        assertEquals("This field is required", String.valueOf(((EditText) form.getView().findViewById(R.id.et_description)).getError()));
        assertTrue(form.isVisible());
        // Back leaves the form without sending. Showing today again confirms the list still holds
        // only the three notes.
        home.onBackPressed();
        showDay(home, 0);
        diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);
    }

    @Test
    public void teacherDeletesANoteAndANoteGoneMeanwhileIsRefused() throws Exception {
        HomeActivity home = classTeachersDiary();
        ListView list = diary(home, CHAPTER, NOTEBOOK, EXPERIMENT);
        // Deleting asks first, then reports success in a second dialog; both are confirmed in
        // turn.
        tap(row(list, 1).findViewById(R.id.img_delete));
        confirm("Are you sure you want to delete this?");
        confirm("Diary Data Successfully Deleted");
        list = diary(home, CHAPTER, EXPERIMENT);

        // The school admin deletes Kabir's note meanwhile.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection)
                new java.net.URL(mServer.url() + "/api/daily-diary/dia3").openConnection();
        // A DELETE sent straight to mServer's diary endpoint for one note's id removes it while
        // the list on screen still shows it.
        connection.setRequestMethod("DELETE");
        connection.setRequestProperty("x-auth-token", "tok-tch1");
        assertEquals(200, connection.getResponseCode());
        // Deleting that row again: after the question, the app shows the server's refusal message
        // instead of the success message.
        tap(row(list, 1).findViewById(R.id.img_delete));
        confirm("Are you sure you want to delete this?");
        // confirm is not used for the answer because it would press the button; settle alone lets
        // the message arrive.
        settle();
        assertEquals("No diary note with id dia3", dialogMessage());
    }

    // ---- pictures, attachments and a recording

    private static File file(String name) throws Exception {
        // Writes an 8 by 8 PNG into the cache directory under the given name, whatever its
        // extension, so a .pdf name still holds PNG bytes.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Taps this option of the form's list (the recent uploads), adds the files from the phone in
     * the picker that opens (from its source option), uploads them, picks them and taps Done.
     */
    private static void pickRecent(HomeActivity home, int option, int source, File... files) throws Exception {
        // Clicks the option at this index in the latest dialog's list, which the caller's tap has
        // just opened; the app then starts an activity for a result.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(option);
        // Robolectric only records started activities, so the recorded intent is launched by hand
        // as RecentUploadActivity.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        final RecentUploadActivity picker = launch(RecentUploadActivity.class, pick);
        addFiles(picker, source, files);
        runUploads();
        // A file counts as uploaded once a visible grid child carries a FileItem with its title
        // and a non-null id; only children on screen are searched.
        for (final File file : files) {
            final View[] cell = new View[1];
            waitUntil(file.getName() + " uploaded", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recyclerView);
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        Object item = grid.getChildAt(i).getTag();
                        if (item instanceof FileItem && file.getName().equals(((FileItem) item).getTitle())
                                && ((FileItem) item).getId() != null) {
                            cell[0] = grid.getChildAt(i);
                        }
                    }
                    return cell[0] != null;
                }
            });
            cell[0].findViewById(R.id.selectBtn).performClick();
        }
        picker.findViewById(R.id.doneBtn).performClick();
        // The picker's result code and intent are handed back to the home activity as the answer
        // to the same intent, so the form receives the chosen files.
        shadowOf(home).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Records for a few seconds (the microphone's part: the recorder's file holds some sound). */
    private static void record(final HomeActivity home, DailyDiaryAddEditFragment form) throws Exception {
        // The record button opens AudioRecordingFragment, which is found by that tag.
        tap(form.getView().findViewById(R.id.recordBtn));
        final AudioRecordingFragment recorder = (AudioRecordingFragment) home.getSupportFragmentManager().findFragmentByTag("AudioRecordingFragment");
        // 2048 bytes are written to the FileUtils path for diary-<today as dd-MMM-yyyy,
        // English>.mp3, so a file of that name holds data.
        String name = "diary-" + new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(new Date()) + ".mp3";
        try (FileOutputStream out = new FileOutputStream(FileUtils.getFilePath(name))) {
            out.write(new byte[2048]);
        }
        // Each check moves the main clock 500 ms ahead, so the duration label leaves 00:00 after a
        // few checks.
        waitUntil("a second of sound", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return !"00:00".equals(text(recorder.getView(), R.id.durationView));
            }
        });
        // Submitting the recorder hands the recording back to the form, whose play layout then
        // shows.
        tap(recorder.getView().findViewById(R.id.btn_submit));
    }

    @Test
    public void teacherAddsPicturesAFileAndARecordingThatTheParentOpens() throws Exception {
        HomeActivity home = classTeachersDiary();
        DailyDiaryAddEditFragment form = openForm(home, home.findViewById(R.id.fab));
        pickStudents(home, form, 0);
        type(form, R.id.et_description, "Photos of the class trip, the route and a message.");
        RecyclerView images = (RecyclerView) form.getView().findViewById(R.id.imgRecyclerView);
        // The image grid's first cell opens the picture choices. Option 2 with source 1 adds two
        // pictures, so the grid holds 3 items: that first cell plus the two pictures.
        tap(images.getChildAt(0));
        pickRecent(home, 2, 1, file("trip.png"), file("bus.png"));
        assertEquals(3, images.getAdapter().getItemCount());
        tap(form.getView().findViewById(R.id.btn_add_document));
        // Option 3 with source 2 of the document button adds the PDF, which is then listed by
        // title in the documents layout.
        pickRecent(home, 3, 2, file("route.pdf"));
        assertEquals("route.pdf", text(form.getView().findViewById(R.id.layout_documents), R.id.txt_title));
        record(home, form);
        assertEquals(View.VISIBLE, form.getView().findViewById(R.id.playLayout).getVisibility());
        // The recording goes up first; the note follows once it is there.
        form.getView().findViewById(R.id.btn_submit).performClick();
        runUploads();
        diary(home, "Photos of the class trip, the route and a message.", CHAPTER, NOTEBOOK, EXPERIMENT);

        logout();
        home = parentHome("9800000004", 0);
        openTile(home, "daily-diary");
        ListView list = diary(home, "Photos of the class trip, the route and a message.", CHAPTER, NOTEBOOK);
        View row = row(list, 0);
        RecyclerView pictures = (RecyclerView) row.findViewById(R.id.imgRecyclerView);
        // The parent's row shows just the two pictures. Tapping the second opens the viewer's
        // pager at index 1 of 2.
        assertEquals(2, pictures.getAdapter().getItemCount());
        tap(pictures.getChildAt(1));
        FileViewerFragment viewer = waitForFragment(home, FileViewerFragment.class);
        ViewPager pager = (ViewPager) viewer.getView().findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        home.onBackPressed();

        // The row is fetched again after each back press, once the list shows again.
        row = row(diary(home, "Photos of the class trip, the route and a message.", CHAPTER, NOTEBOOK), 0);
        // The attachments label counts documents only, and its layout opens the document list,
        // where route.pdf shows.
        assertEquals("1 Attachment", text(row, R.id.text_attachments));
        tap(row.findViewById(R.id.show_attachment_layout));
        ListView documents = (ListView) waitForFragment(home, DocumentListFragment.class).getView().findViewById(R.id.listView);
        assertEquals("route.pdf", text(documents.getAdapter().getView(0, null, documents), R.id.titleView));
        home.onBackPressed();

        row = row(diary(home, "Photos of the class trip, the route and a message.", CHAPTER, NOTEBOOK), 0);
        tap(row.findViewById(R.id.img_play_audio));
        Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/*", player.getType());
        assertTrue(player.getDataString(), player.getDataString().startsWith(mServer.url() + "/uploads/"));
        // A real request to that URL must answer 200, so the recording was stored where the intent
        // points.
        assertEquals(200, ((HttpURLConnection) new URL(player.getDataString()).openConnection()).getResponseCode());
    }
}
