/*
 * Robolectric tests that drive the attendance screens through a HomeActivity as a class teacher, a
 * teacher of another class, a parent and a school admin. Each test acts by clicking views and menu
 * items, then reads state back as compact strings (list marks, dashboard rows, coloured calendar
 * days, score-card counts) and compares them with literal expectations. Loading is asynchronous,
 * so most steps take the latest dialog before acting and then wait for a newer progress dialog
 * that has shown and closed. That order matters: taking the dialog after acting could let
 * waitForLoad treat the new load as the old one. Dates are computed relative to today through
 * schoolDay, so the expectations hold on whatever day the tests run.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.model.Attendance;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;

import com.imanoweb.calendarview.DayView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every helper below is static and looks its views up again on each call, so a value read before a
 * reload describes the old screen.
 */
public class AttendanceTest extends AppTestCase {

    @Test
    public void classTeacherMarksTodayAndSeesWhatWasSaved() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openAttendance(home);
        // Before today is saved the date line carries a label after ": ", so only the prefix is
        // checked here; submitFirstTime later waits for the unlabelled form.
        assertTrue(text(home, R.id.txt_date).startsWith(ui(LocalDate.now()) + ": "));
        // Nothing is marked for today yet, so both rows start absent.
        assertEquals("Aarav Kumar absent, Kabir Nair absent", marks(home));

        // Clicking the first row is what turns that student present before the first save.
        clickRow((ListView) home.findViewById(R.id.listView), 0);
        submitFirstTime(home);
        assertEquals("Aarav Kumar present, Kabir Nair absent", marks(home));

        // After clicking cb_selection and submitting again, both rows are expected present once
        // today is reloaded below.
        home.findViewById(R.id.cb_selection).performClick();
        home.findViewById(R.id.btn_submit).performClick();
        // A second save of the same day ends in a message dialog rather than the reload that
        // submitFirstTime waits for.
        waitUntil("the submitted message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Attendance has been submitted.".equals(dialogMessage());
            }
        });
        // Reloading today through the date menu checks what was stored, not just the list as it
        // stood in memory.
        chooseDate(home, LocalDate.now());
        assertEquals("Aarav Kumar present, Kabir Nair present", marks(home));
        // Today keeps its submit button after saving, unlike the past dates in the next test.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_submit).getVisibility());
    }

    @Test
    public void pastDatesAreReadOnlyAndLabelled() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openAttendance(home);

        // Two school days back has marks, is shown as a plain date, and hides both submit and
        // cb_selection.
        chooseDate(home, schoolDay(-2));
        assertEquals(ui(schoolDay(-2)), text(home, R.id.txt_date));
        assertEquals("Aarav Kumar absent, Kabir Nair present", marks(home));
        assertEquals(View.GONE, home.findViewById(R.id.btn_submit).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cb_selection).getVisibility());

        // getValue() runs from 1 for Monday to 7 for Sunday, so subtracting it lands on the
        // previous Sunday: a Wednesday (3) goes back 3 days, and a Sunday (7) goes back a full
        // week.
        LocalDate sunday = LocalDate.now().minusDays(LocalDate.now().getDayOfWeek().getValue());
        chooseDate(home, sunday);
        assertEquals(ui(sunday) + ": Sunday", text(home, R.id.txt_date));
        // Seven school days back lies beyond the six days the expectations mark, so the date line
        // reports that attendance was not taken.
        chooseDate(home, schoolDay(-7));
        assertEquals(ui(schoolDay(-7)) + ": Attendance not taken", text(home, R.id.txt_date));
        assertEquals(View.GONE, home.findViewById(R.id.btn_submit).getVisibility());
    }

    @Test
    public void aTeacherWhoIsNotTheClassTeacherOnlyReads() throws Exception {
        // The three clicks pick entries from the lists the session screen shows in turn; the last
        // picks the second class, which the preference check then confirms as cls7a.
        SessionActivity session = login("9800000003");
        clickRow(waitForList(session, R.id.listView, 2), 0);
        clickRow(waitForList(session, R.id.listView, 1), 0);
        clickRow(waitForList(session, R.id.listViewClass, 2), 1);
        // The intent the session screen started is launched as a HomeActivity so the test carries
        // on there.
        HomeActivity home = launch(HomeActivity.class, waitForStarted(session));
        assertEquals("cls7a", PreferenceManager.sharedInstance().getSession().getCurrentClass().getId());
        openAttendance(home);

        assertEquals("Rohan Iyer absent", marks(home));
        assertEquals(View.GONE, home.findViewById(R.id.btn_submit).getVisibility());
    }

    @Test
    public void parentSeesTheChildsMonthsInColour() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        // The badge is set to 2 before opening so the assertion below can show that opening the
        // screen resets it to 0.
        PreferenceManager.sharedInstance().setBadgeCount("stu1attendance", 2);
        openAttendance(home);
        waitForFragment(home, AttendanceCalendarFragment.class);

        assertEquals(0, PreferenceManager.sharedInstance().getLong("stu1attendance", -1));
        // A parent lands on the calendar directly; the marks string covers school days -1 to -6,
        // and colouredDays also reads the month before in case those days cross a month start.
        assertEquals(expected(home, "+-++++"), colouredDays(home));
    }

    @Test
    public void teacherPicksAStudentForTheCalendar() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openAttendance(home);
        // Taken before the menu click so that waitForLoad only accepts the progress dialog the
        // calendar opens.
        Dialog before = ShadowDialog.getLatestDialog();
        menu(home, R.id.action_calender_view);
        waitForLoad(before);

        Spinner students = (Spinner) home.findViewById(R.id.spinner_student);
        assertEquals("Kabir Nair", students.getAdapter().getItem(1));
        before = ShadowDialog.getLatestDialog();
        // Choosing the second student reloads the calendar; the main looper is idled so the
        // selection's callback runs before the wait.
        students.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        waitForLoad(before);
        assertEquals(expected(home, "-++-++"), colouredDays(home));
    }

    @Test
    public void parentSeesTheChildsScoreCard() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openAttendance(home);
        openScoreCard(home);

        scoreCard(home, schoolDay(-6), LocalDate.now());
        // Five present days out of six gives 5/6 = 83.33%, printed to two decimals.
        assertEquals("Attendance = 83.33% (5/6)", text(home, R.id.txt_percentage));
        // Start and end may be the same day: one present day gives 1/1 and 100.00%.
        scoreCard(home, schoolDay(-1), schoolDay(-1));
        assertEquals("Attendance = 100.00% (1/1)", text(home, R.id.txt_percentage));
    }

    @Test
    public void teachersScoreCardCountsWhatWasMarked() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openAttendance(home);
        // With cb_selection clicked and the day saved, today counts for both students: 5 and 4
        // present days out of the six marked (as in the colour strings above) become 6/7 and 5/7.
        home.findViewById(R.id.cb_selection).performClick();
        submitFirstTime(home);

        openScoreCard(home);
        scoreCard(home, schoolDay(-6), LocalDate.now());
        ListView cards = waitForList(home, R.id.listView, 2);
        assertEquals("Aarav Kumar 6/7, Kabir Nair 5/7", cards(cards));
    }

    @Test
    public void scoreCardAsksForBothDatesInOrder() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openAttendance(home);
        openScoreCard(home);

        // The checks run in order (start date missing, then end date missing, then end before
        // start), and each stops with a toast.
        home.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter the start date", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.txt_start_date).performClick();
        pickDate(home, schoolDay(-1));
        home.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please enter the end date", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.txt_end_date).performClick();
        pickDate(home, schoolDay(-2));
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.btn_submit).performClick();
        assertEquals("The end date should be after the start date", ShadowToast.getTextOfLatestToast());
        // The latest dialog is unchanged, so no progress dialog opened and nothing was loaded for
        // the rejected range.
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void schoolAdminSeesTheSchoolAndMarksAClassFromIt() throws Exception {
        HomeActivity home = adminHome();
        openAttendance(home);
        waitForFragment(home, AttendanceDashboardListFragment.class);
        // Before any marks, every class row shows only the not-taken report and no absent names.
        assertEquals("5 A: Attendance not taken | 5 B: Attendance not taken | 6 A: Attendance not taken"
                + " | 7 A: Attendance not taken", dashboard(home));

        Dialog before = ShadowDialog.getLatestDialog();
        // The button comes from a view the adapter builds for position 2, the third class row.
        row(home, 2).findViewById(R.id.btn_attendance).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForFragment(home, AttendanceListFragment.class);
        waitForLoad(before);
        assertEquals("Diya Kumar absent", marks(home));
        // Submitting with nothing ticked saves the class's single student as absent.
        submitFirstTime(home);

        before = ShadowDialog.getLatestDialog();
        // Going back returns to the dashboard, which loads again; hence the dialog is taken first.
        home.onBackPressed();
        waitForFragment(home, AttendanceDashboardListFragment.class);
        waitForLoad(before);
        // The marked class now reports totals and numbers its absent names, while the other rows
        // are unchanged.
        assertEquals("5 A: Attendance not taken | 5 B: Attendance not taken | 6 A: Total: 1\nPresent: 0\nAbsent: 1"
                + " 1. Diya Kumar | 7 A: Attendance not taken", dashboard(home));

        // The admin chose "All" classes on another screen: the menu asks for a class first.
        PreferenceManager.sharedInstance().getSession().setCurrentClass(SchoolClass.adminInstance());
        // With the placeholder class set, the calendar menu item shows the class-switch dialog
        // instead of opening the calendar.
        menu(home, R.id.action_calender_view);
        Dialog dialog = ((SwitchClassDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("switchClassDialog")).getDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_class)).setSelection(2);
        // Idling after the class choice lets the section spinner refill for that class before a
        // section is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) dialog.findViewById(R.id.spinner_section)).setSelection(1);
        dialog.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForFragment(home, AttendanceCalendarFragment.class);
        final Spinner students = (Spinner) home.findViewById(R.id.spinner_student);
        // The student spinner fills after the calendar loads, so the test polls until its adapter
        // has at least one entry.
        waitUntil("the class's students", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return students.getAdapter() != null && students.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Rohan Iyer", students.getAdapter().getItem(0));
    }

    // ---- steps and readings of the attendance screens

    /** The seed's school day n: n days back from today, Sundays not counted. */
    private static LocalDate schoolDay(int n) {
        // Zero or a positive n returns today unchanged.
        LocalDate day = LocalDate.now();
        for (int i = 0; i < -n; i++) {
            // The step skips Sunday: if yesterday was a Sunday it moves back two days, so from a
            // Monday schoolDay(-1) is the Saturday before.
            day = day.minusDays(day.minusDays(1).getDayOfWeek() == DayOfWeek.SUNDAY ? 2 : 1);
        }
        return day;
    }

    private static String ui(LocalDate date) {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, which the helper turns into the format
        // the screen displays.
        return DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(date.toString());
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Waits until a progress dialog newer than before has shown and closed: the screen has loaded. */
    private static void waitForLoad(final Dialog before) throws Exception {
        waitUntil("the screen to load", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // latest != before rules out a dialog that was already there before the action;
                // requiring it not to be showing means that load has finished.
                return latest != before && latest instanceof ProgressDialog && !latest.isShowing();
            }
        });
    }

    /** Taps the home grid's attendance tile and waits for the screen it opens to load. */
    private static void openAttendance(HomeActivity home) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        openTile(home, "attendance");
        waitForLoad(before);
    }

    private static void menu(HomeActivity home, int id) {
        // Idling the main looper lets whatever the menu item posted run before the caller goes on.
        shadowOf(home).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the open date picker to the date and taps OK. */
    private static void pickDate(HomeActivity home, LocalDate date) {
        // The date picker lives in the framework FragmentManager rather than the support one, so
        // its pending transactions are run there before the tag lookup.
        home.getFragmentManager().executePendingTransactions();
        DatePickerDialog dialog = (DatePickerDialog) ((DatePickerDialogFragment) home.getFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // DatePickerDialog counts months from 0, hence the minus 1.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps submit on a day not taken yet: the first save reloads the list, now dated without a label. */
    private static void submitFirstTime(final HomeActivity home) throws Exception {
        home.findViewById(R.id.btn_submit).performClick();
        waitUntil("the saved list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The date line matches only when it is today's date without the ": " label, which
                // is how a saved day is shown.
                return text(home, R.id.txt_date).equals(ui(LocalDate.now()));
            }
        });
    }

    /** The attendance list's menu: choose date, then the list of that date. */
    private static void chooseDate(HomeActivity home, LocalDate date) throws Exception {
        menu(home, R.id.action_choose_date);
        // Taken after the menu click but before the OK that starts the load.
        Dialog before = ShadowDialog.getLatestDialog();
        pickDate(home, date);
        waitForLoad(before);
    }

    /** The attendance list's rows as "name present|absent". */
    private static String marks(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.listView);
        StringBuilder marks = new StringBuilder();
        // An empty list gives an empty string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Attendance row = (Attendance) list.getAdapter().getItem(i);
            marks.append(i > 0 ? ", " : "").append(row.getStudent().getFirstName()).append(' ')
                    .append(row.getStudent().getLastName()).append(row.isPresent() ? " present" : " absent");
        }
        return marks.toString();
    }

    /** The attendance screen's menu item to the score card. */
    private static void openScoreCard(HomeActivity home) throws Exception {
        menu(home, R.id.action_score_card);
        // Waits for the score card fragment to replace the current screen before its fields are
        // used.
        waitForFragment(home, AttendanceScoreCardFragment.class);
    }

    private static void scoreCard(HomeActivity home, LocalDate start, LocalDate end) throws Exception {
        // The start date is set before the end date, and the dialog is captured just before submit
        // so only the report's load is awaited.
        home.findViewById(R.id.txt_start_date).performClick();
        pickDate(home, start);
        home.findViewById(R.id.txt_end_date).performClick();
        pickDate(home, end);
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.btn_submit).performClick();
        waitForLoad(before);
    }

    private static String cards(ListView list) {
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Attendance.AttendanceCard card = (Attendance.AttendanceCard) list.getAdapter().getItem(i);
            // Each card renders as "first last present/total", for example "6/7".
            cards.append(i > 0 ? ", " : "").append(card.getFirstName()).append(' ').append(card.getLastName())
                    .append(' ').append(card.getPresentDays()).append('/').append(card.getTotalWorkingDays());
        }
        return cards.toString();
    }

    private static View row(HomeActivity home, int position) {
        ListView list = (ListView) home.findViewById(R.id.listView);
        // A null convertView makes the adapter build a fresh row, independent of what the ListView
        // currently has on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The dashboard's rows as "class: report absent names", joined by " | ". */
    private static String dashboard(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.listView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(home, i);
            TextView absent = (TextView) row.findViewById(R.id.txt_absent_students);
            // Absent names are appended only when their view is visible, so a row with no marks
            // ends after its report.
            rows.append(i > 0 ? " | " : "").append(((TextView) row.findViewById(R.id.txt_class_name)).getText())
                    .append(": ").append(((TextView) row.findViewById(R.id.txt_class_report)).getText())
                    .append(absent.getVisibility() == View.VISIBLE ? " " + absent.getText() : "");
        }
        return rows.toString();
    }

    /** The seed's school days -1, -2, ... coloured green (+) or red (-) as the marks say. */
    private static Map<LocalDate, Integer> expected(HomeActivity home, String marks) {
        Map<LocalDate, Integer> days = new TreeMap<>();
        for (int i = 0; i < marks.length(); i++) {
            // Index i maps to schoolDay(-1 - i): in "+-", school day -1 gets the green colour and
            // school day -2 the red one.
            days.put(schoolDay(-1 - i), ContextCompat.getColor(home, marks.charAt(i) == '+' ? R.color.green : R.color.red));
        }
        return days;
    }

    /** The calendar's coloured days of the month shown and, after its "<" button, of the month before. */
    private static Map<LocalDate, Integer> colouredDays(HomeActivity home) throws Exception {
        Map<LocalDate, Integer> days = new TreeMap<>();
        ViewGroup calendar = (ViewGroup) home.findViewById(R.id.calendar_view);
        collectColours(calendar, days);
        Dialog before = ShadowDialog.getLatestDialog();
        ((ViewGroup) calendar.getChildAt(0)).getChildAt(0).performClick();
        waitForLoad(before);
        // Both passes fill one map, so days from either month are compared together with the
        // expected map.
        collectColours(calendar, days);
        return days;
    }

    private static void collectColours(View view, Map<LocalDate, Integer> days) {
        // A DayView is read only when its background is a plain colour; other views are searched
        // recursively if they are groups.
        if (view instanceof DayView && view.getBackground() instanceof ColorDrawable) {
            int colour = ((ColorDrawable) view.getBackground()).getColor();
            // Colour 0 is fully transparent, so such days count as uncoloured and are left out.
            if (colour != 0) {
                // The DayView's Date is turned into a LocalDate in the system zone, the same zone
                // LocalDate.now uses for the expected keys.
                days.put(((DayView) view).getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(), colour);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectColours(((ViewGroup) view).getChildAt(i), days);
            }
        }
    }
}
