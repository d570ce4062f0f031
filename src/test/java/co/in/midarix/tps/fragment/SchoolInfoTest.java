/*
 * Covers the other school-information screens reached from HomeActivity's tiles and drawer: the
 * feedback and suggestion forms, the notification list, notification settings, the school calendar
 * and the time table. Each is driven as a parent, teacher or admin against the test server. The
 * helpers at the end read list rows by building each row fresh through the adapter's getView and
 * joining texts with "|", so a whole row or list is compared as one string. Waits poll until the
 * expected list, tabs or toast has appeared. A form that must send nothing is checked by the
 * latest dialog staying the same object.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

public class SchoolInfoTest extends AppTestCase {

    @Test
    public void feedbackWithoutTitleSendsNothingThenReachesTheSchoolAdmins() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "feedback");
        View form = waitForFragment(home, FeedbackFragment.class).getView();
        EditText title = (EditText) form.findViewById(R.id.et_title);
        ((EditText) form.findViewById(R.id.et_description)).setText("The gate is crowded at 2 pm");
        // The latest dialog is recorded so a later assertSame can show that the submit opened no
        // new dialog.
        Object before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btn_submit).performClick();
        assertEquals(home.getString(R.string.error_validation_field_required), String.valueOf(title.getError()));
        // The same latest dialog shows that validation stopped the submit before any dialog was
        // opened.
        assertSame(before, ShadowDialog.getLatestDialog());

        title.setText("Gate crowd");
        // Marks the feedback anonymous, which the admin later sees as an "Anonymous: " prefix on
        // the description.
        form.findViewById(R.id.cb_anonymous).performClick();
        form.findViewById(R.id.btn_submit).performClick();
        // The success toast comes first, then the app returns to the home screen.
        waitForToast(home.getString(R.string.feedback_submit));
        waitForFragment(home, HomeFragment.class);

        // Logs out so the next login is the admin's, who receives the feedback as a notification.
        PreferenceManager.sharedInstance().logout();
        HomeActivity admin = adminHome();
        openDrawerItem(admin, R.string.notification_list);
        ListView list = waitForRows(waitForFragment(admin, NotificationListFragment.class), R.id.listView, 2);
        // The new feedback heads the admin's list, with its title and description joined by the
        // row helper.
        assertEquals("Feedback: Gate crowd|Anonymous: The gate is crowded at 2 pm", row(list, 0, R.id.txt_title, R.id.txt_description));
        assertEquals("Alert: Water tank cleaning", row(list, 1, R.id.txt_title));
    }

    @Test
    public void teacherSeesTheNotificationsSentToThemNewestFirst() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openDrawerItem(home, R.string.notification_list);
        ListView list = waitForRows(waitForFragment(home, NotificationListFragment.class), R.id.listView, 2);
        // Exactly two notifications, with the newer enquiry first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Enquiry|Kabir Nair's parent asks about the science fair", row(list, 0, R.id.txt_title, R.id.txt_description));
        assertEquals("Leave request", row(list, 1, R.id.txt_title));
        // Only checks that a creation date is shown, since its text depends on when the data was
        // made.
        assertFalse(row(list, 1, R.id.txt_created_date).isEmpty());
    }

    @Test
    public void suggestionNeedsACategoryFromTheHomeMenusOrTheFixedOnes() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "app-feedback");
        View form = waitForFragment(home, SuggestionFragment.class).getView();
        Spinner categories = (Spinner) form.findViewById(R.id.spinner_category);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < categories.getAdapter().getCount(); i++) {
            names.add(String.valueOf(categories.getAdapter().getItem(i)));
        }
        // The spinner starts with a prompt entry and ends with the "other" entry; home menu names
        // sit between them, without the suggestion tile's own "App Feedback".
        assertEquals(home.getString(R.string.select_category), names.get(0));
        assertTrue(names.contains("Time Table"));
        assertFalse(names.contains("App Feedback"));
        assertEquals(home.getString(R.string.other), names.get(names.size() - 1));

        ((EditText) form.findViewById(R.id.et_title)).setText("Dark mode");
        ((EditText) form.findViewById(R.id.et_description)).setText("Please add a dark theme");
        Object before = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.btn_submit).performClick();
        // Title and description alone are refused with a category toast, and no dialog opens, so
        // nothing is sent.
        assertEquals(home.getString(R.string.error_validation_category_required), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        // Picks a fixed category by its position in the names read above.
        categories.setSelection(names.indexOf(home.getString(R.string.future_suggestion)));
        form.findViewById(R.id.btn_submit).performClick();
        waitForToast(home.getString(R.string.suggestion_submit));
        waitForFragment(home, HomeFragment.class);
    }

    @Test
    public void notificationSettingsAreSavedAndShownAgain() throws Exception {
        final HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "notification-settings");
        ListView list = waitForRows(waitForFragment(home, NotificationSettingFragment.class), R.id.listView, 2);
        // Settings rows read as name:checked. On load "All" is off because two settings are off.
        assertEquals("All:false|Attendance:true|Daily Diary:true|Parent Consent:true|Events:true|News:false", switches(list));

        // Turning "All" on switches every other setting on as well.
        toggle(list, 0);
        assertEquals("All:true|Attendance:true|Daily Diary:true|Parent Consent:true|Events:true|News:true", switches(list));
        // Turning Parent Consent off afterwards also turns "All" off again, and that is the state
        // saved.
        toggle(list, 3);
        home.findViewById(R.id.btn_submit).performClick();
        // Saving is confirmed by an alert, whose message is polled for.
        waitUntil("the saved message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getString(R.string.notification_setting_submitted).equals(dialogMessage());
            }
        });

        home.onBackPressed();
        openTile(home, "notification-settings");
        list = waitForRows(waitForFragment(home, NotificationSettingFragment.class), R.id.listView, 2);
        // Reopening the screen reloads the saved states from the server.
        assertEquals("All:false|Attendance:true|Daily Diary:true|Parent Consent:false|Events:true|News:true", switches(list));
    }

    @Test
    public void settingsAreSentOnlyOnceLoadedAndTheirAnswerMayComeAfterATurn() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        // The home grid must have loaded before the server address is changed.
        waitForGrid(home, 1);
        // Without the server the settings do not load, and Submit has nothing to send.
        SchoolServer gone = SchoolServer.start(0);
        gone.stop();
        System.setProperty("tps.server", gone.url());
        openTile(home, "notification-settings");
        final String noInternet = home.getString(R.string.error_api_no_internet_connection);
        waitUntil("the network error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return noInternet.equals(dialogMessage());
            }
        });
        Dialog error = ShadowDialog.getLatestDialog();
        // The working address is restored before Submit, so a request would have succeeded; the
        // unchanged latest dialog shows that Submit sent nothing, since nothing had loaded.
        System.setProperty("tps.server", mServer.url());
        home.findViewById(R.id.btn_submit).performClick();
        idle();
        assertSame(error, ShadowDialog.getLatestDialog());

        home.onBackPressed();
        openTile(home, "notification-settings");
        // After reopening, the settings load from the working server, and Parent Consent is
        // toggled off.
        toggle(waitForRows(waitForFragment(home, NotificationSettingFragment.class), R.id.listView, 2), 3);
        final Dialog saving;
        // The click, the capture of its progress dialog and the rotation all run inside one block
        // synchronized on the server object.
        synchronized (mServer) {
            home.findViewById(R.id.btn_submit).performClick();
            saving = ShadowDialog.getLatestDialog();
            home = rotate(home);
        }
        // Waits on the dialog captured before the turn, until the save's answer closes it.
        waitUntil("the saved answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !saving.isShowing();
            }
        });
        home.onBackPressed();
        openTile(home, "notification-settings");
        ListView list = waitForRows(waitForFragment(home, NotificationSettingFragment.class), R.id.listView, 2);
        // The toggle made before the turn has been saved; News stays off, as it was loaded.
        assertEquals("All:false|Attendance:true|Daily Diary:true|Parent Consent:false|Events:true|News:false", switches(list));
    }

    @Test
    public void schoolCalendarListsEventsByDateUnderTheirMonths() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "calendar");
        ListView list = waitForRows(waitForFragment(home, SchoolCalendarListFragment.class), R.id.listView, 5);
        List<String> events = new ArrayList<>();
        int headers = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without a date view are month headers; they are only counted.
            if (row.findViewById(R.id.txt_date) == null) {
                headers++;
                continue;
            }
            // A visible holiday marker adds " (holiday)" to the event text.
            boolean holiday = row.findViewById(R.id.txt_holiday).getVisibility() == View.VISIBLE;
            events.add(((TextView) row.findViewById(R.id.textView)).getText() + (holiday ? " (holiday)" : ""));
        }
        // The list opens with a month header.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.txt_date) == null);
        // Four events plus the counted headers must fill the whole list, so no other kind of row
        // exists.
        assertEquals(4 + headers, list.getAdapter().getCount());
        assertEquals("[Parent Teacher Meeting, Annual Sports Day, Independence Day (holiday), Autumn Break (holiday)]",
                events.toString());
    }

    @Test
    public void parentSeesTheChildsClassTimeTableADayATab() throws Exception {
        HomeActivity home = parentHome("9800000004", 1);
        openTile(home, "time_table");
        TimeTableFragment timeTable = waitForFragment(home, TimeTableFragment.class);
        // One tab per school day, Monday to Friday.
        assertEquals("Monday|Tuesday|Wednesday|Thursday|Friday", tabs(timeTable, R.id.tabLayout, 5));
        ListView periods = waitForRows(page(timeTable, 0), R.id.listView, 4);
        // Page 0 is Monday; its first period shows the subject and the teacher.
        assertEquals("Period 1|English|Meena Iyer", row(periods, 0, R.id.periodView, R.id.subjectView, R.id.nameView));
        assertEquals("Period 3|Social Studies", row(periods, 2, R.id.periodView, R.id.subjectView));

        ((ViewPager) timeTable.getView().findViewById(R.id.pager)).setCurrentItem(2);
        periods = waitForRows(page(timeTable, 2), R.id.listView, 4);
        assertEquals("Period 3|Mathematics|Anita Sharma", row(periods, 2, R.id.periodView, R.id.subjectView, R.id.nameView));
        // A free period shows no teacher name.
        assertEquals("Period 4|Free period", row(periods, 3, R.id.periodView, R.id.subjectView));
        // A period with its teacher shows its bell time.
        View bell = periods.getAdapter().getView(2, null, periods).findViewById(R.id.bellTimeView);
        assertEquals(View.VISIBLE, bell.getVisibility());
        // The bell time reads as a start and end time joined by " - ".
        assertEquals("09:20 - 10:00", row(periods, 2, R.id.bellTimeView));
    }

    @Test
    public void teacherSeesTheClassTimeTableAndTheirOwnWeek() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "time_table");
        TimeTableFragment timeTable = waitForFragment(home, TimeTableFragment.class);
        // Teachers get an extra tab bar switching between their class and their own week.
        assertEquals("Class 5A|My Schedule", tabs(timeTable, R.id.switchLayout, 2));
        // Waits for the five day tabs as well, so the class pages exist before they are read.
        tabs(timeTable, R.id.tabLayout, 5);
        ListView periods = waitForRows(page(timeTable, 0), R.id.listView, 4);
        assertEquals("English|Rahul Verma", row(periods, 0, R.id.subjectView, R.id.nameView));

        ((TabLayout) timeTable.getView().findViewById(R.id.switchLayout)).getTabAt(1).select();
        // The switch is over only once page 0 has been built with ARG_IS_WEEKLY set to true; until
        // then the pager may still hold the class pages.
        waitUntil("the teacher's week", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewPager) timeTable.getView().findViewById(R.id.pager)).getAdapter().getCount() == 5
                        && page(timeTable, 0) != null && page(timeTable, 0).getArguments().getBoolean("ARG_IS_WEEKLY");
            }
        });
        periods = waitForRows(page(timeTable, 0), R.id.listView, 3);
        // In the teacher's own week each subject is prefixed with its class.
        assertEquals("Period 1|5 A English", row(periods, 0, R.id.periodView, R.id.subjectView));
        assertEquals("Period 2|5 B Science", row(periods, 1, R.id.periodView, R.id.subjectView));
        assertEquals("Period 3|5 A Science", row(periods, 2, R.id.periodView, R.id.subjectView));
    }

    // ---- steps

    /** Taps the drawer's row of that name. */
    private static void openDrawerItem(HomeActivity home, int name) throws Exception {
        final ListView drawer = (ListView) home.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer).getView().findViewById(R.id.listView);
        final String wanted = home.getString(name);
        final int[] position = {-1};
        waitUntil("the drawer row " + wanted, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = drawer.getAdapter();
                // Starts at position 1, so the drawer's first row is never matched. If several
                // rows share the name, the last one wins.
                for (int i = 1; adapter != null && i < adapter.getCount(); i++) {
                    if (wanted.equals(((MenuItem) adapter.getItem(i)).getName())) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        // Clicks the row only once the drawer's adapter has loaded and the wanted name was found.
        clickRow(drawer, position[0]);
    }

    /** Waits until the fragment's list holds at least count rows. */
    private static ListView waitForRows(final Fragment fragment, final int id, final int count) throws Exception {
        waitUntil("a list of " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment's view may not exist yet, which counts as not ready instead of
                // failing.
                ListView list = fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(id);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() >= count;
            }
        });
        // Looked up again from the fragment, as the Callable cannot return the list.
        return (ListView) fragment.getView().findViewById(id);
    }

    /** The texts of the row's views, joined with "|". */
    private static String row(ListView list, int position, int... ids) {
        // A null convertView makes the adapter build a fresh view for the position, so any row can
        // be read without scrolling.
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // The separator goes before every text but the first, giving for example "Period
            // 1|English|Meena Iyer".
            texts.append(texts.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** Each setting row's name and whether its switch is on, joined with "|". */
    private static String switches(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row adds name:checked; for instance "All:false".
            texts.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.textView)).getText())
                    .append(":").append(((Switch) row.findViewById(R.id.toggle)).isChecked());
        }
        return texts.toString();
    }

    private static void toggle(ListView list, int position) {
        // Clicks the switch on a fresh row view; later switches() calls show the change in rebuilt
        // rows, so it reaches more than this one view.
        list.getAdapter().getView(position, null, list).findViewById(R.id.toggle).performClick();
    }

    /** Waits until the tab bar holds count tabs and returns their titles joined with "|". */
    private static String tabs(final TimeTableFragment fragment, final int id, final int count) throws Exception {
        final TabLayout tabs = (TabLayout) fragment.getView().findViewById(id);
        waitUntil(count + " tabs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly count tabs, so the titles read below are complete.
                return tabs.getTabCount() == count;
            }
        });
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < count; i++) {
            titles.append(i > 0 ? "|" : "").append(tabs.getTabAt(i).getText());
        }
        return titles.toString();
    }

    /** The day page at that position of the pager. */
    private static Fragment page(TimeTableFragment fragment, int position) {
        ViewPager pager = (ViewPager) fragment.getView().findViewById(R.id.pager);
        // Asks the pager's adapter for the page object at that position and casts it to a
        // Fragment, which callers then query for its list or arguments.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static void waitForToast(final String text) throws Exception {
        waitUntil("the toast " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares against the latest toast only, so an older toast with the same text
                // would also end the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
