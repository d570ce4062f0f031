/*
 * Drives the parent-consent screens of HomeActivity under Robolectric against a test server, as a
 * parent who answers consents, a teacher who creates, edits and deletes them, and an admin who
 * targets the whole school or chosen classes. Each test logs in through an inherited helper, opens
 * the consent tile, then steps through lists, forms and dialogs with the private helpers here.
 * Each of these helpers runs the main looper after a tap, so the fragment's reaction has finished
 * before the next assertion. The waiting lives in settle and shownList. A list counts as loaded
 * only when its adapter holds the expected rows plus one trailing blank row. A server round-trip
 * counts as over only when no progress dialog is showing. Where two roles meet in one test, logout
 * comes before the next login.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.PreferenceManager;


import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ParentConsentTest extends AppTestCase {

    /** Waits until no progress dialog shows: the server's answer has been handled. */
    private static void settle() throws Exception {
        // Runs pending main-thread work first, so a progress dialog posted by the last tap is
        // already shown when the check runs; otherwise the check could pass before the request has
        // even begun.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Counts as done when the latest dialog is null, is not a ProgressDialog, or is a
                // ProgressDialog no longer showing; an alert shown with the server's answer
                // therefore ends the wait too.
                return !(dialog instanceof ProgressDialog && dialog.isShowing());
            }
        });
    }

    /** The consent list on screen once it has loaded count consents (its adapter adds a blank row). */
    private static ListView shownList(final HomeActivity home, final int count) throws Exception {
        // A one-element array lets the anonymous Callable hand back the ListView it found, since
        // it can capture only effectively final locals.
        final ListView[] list = new ListView[1];
        waitUntil(count + " consents", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The fragment is looked up afresh on every poll instead of being held, so a list
                // fragment that replaces another during the wait is still found.
                Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (!(shown instanceof ParentConsentListFragment) || shown.getView() == null) {
                    return false;
                }
                list[0] = (ListView) shown.getView().findViewById(R.id.listView);
                // Example: shownList(home, 3) waits for an adapter count of 4, the three consents
                // plus the blank row; a list of any other size keeps the wait going.
                return list[0].getAdapter() != null && list[0].getAdapter().getCount() == count + 1;
            }
        });
        // The row count can match while a progress dialog from the same load is still up, so the
        // answer is waited for as well before rows are read.
        settle();
        return list[0];
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Stops one short of the adapter count, so the trailing blank row is not read as a title.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            titles.add(text(row(list, i), R.id.txt_consent));
        }
        return titles;
    }

    /** The row's view as the list shows it, scrolled into sight. */
    private static View row(ListView list, int position) {
        // setSelection brings the position into the laid-out window, and idling lets the layout
        // pass run. getChildAt takes an index among visible children only, hence the subtraction:
        // with the first visible position at 2, position 3 is child 1.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static boolean checked(View view, int id) {
        return ((CompoundButton) view.findViewById(id)).isChecked();
    }

    /** The option views of a parent's row: the radio buttons of a single choice, else the checkboxes. */
    private static ViewGroup options(View row) {
        ViewGroup layout = (ViewGroup) row.findViewById(R.id.layout_options);
        // Either way getChildAt(i) on the result gives option i, so callers need not know which
        // kind of choice the consent uses.
        return layout.getChildAt(0) instanceof RadioGroup ? (ViewGroup) layout.getChildAt(0) : layout;
    }

    private static void clickDialogButton(int which) {
        // which is one of AlertDialog's BUTTON_ constants; the looper is idled so the button's
        // listener and anything it posts have run before the caller continues.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A parent's answer on a row: accept with the option at that index (-1: none) or decline; save, OK. */
    private static void answer(ListView list, int position, boolean accept, int option) throws Exception {
        // The row view is fetched once and reused for every tap, so it must stay the same view
        // while the answer is built up.
        View row = row(list, position);
        tap(row.findViewById(accept ? R.id.radio_accept : R.id.radio_decline));
        if (option >= 0) {
            tap(options(row).getChildAt(option));
        }
        // The terms checkbox is tapped only while visible, so consents without terms pass through
        // the same helper.
        if (row.findViewById(R.id.cb_term_condition).getVisibility() == View.VISIBLE) {
            tap(row.findViewById(R.id.cb_term_condition));
        }
        tap(row.findViewById(R.id.btn_save));
        // Waits for the save request, then expects the success alert before dismissing it.
        settle();
        assertEquals("Response submitted successfully", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Settles again after OK, so any request started by the dismissal has finished before the
        // caller reads the list.
        settle();
    }

    private static ParentConsentAddEditFragment openForm(HomeActivity home, View button) throws Exception {
        tap(button);
        // The form is reached by waiting for its fragment class, because the tap replaces the
        // shown fragment on the main looper.
        return waitForFragment(home, ParentConsentAddEditFragment.class);
    }

    private static void type(Fragment form, int id, String value) {
        ((EditText) form.getView().findViewById(id)).setText(value);
    }

    /** The text of an option row of the form (its field takes a counted id). */
    private static EditText optionField(ViewGroup rows, int index) {
        // Reaches the field by child positions: row, then its first child, then that child's first
        // child. The row layout must keep the EditText there or this cast fails.
        return (EditText) ((ViewGroup) ((ViewGroup) rows.getChildAt(index)).getChildAt(0)).getChildAt(0);
    }

    private static void submit(Fragment form) throws Exception {
        // Taps submit and waits out the request, so validation toasts or the reloaded list are in
        // place on return.
        tap(form.getView().findViewById(R.id.btn_submit));
        settle();
    }

    @Test
    public void parentListsRecentAndArchivedConsentsAndOpeningResetsTheBadge() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        // A pushed message of type parent-consent must show the badge on the consent tile before
        // the screen is opened.
        push("server", "type", "parent-consent", "level", "1", "user_id", "stu1");
        assertEquals(View.VISIBLE, badge(home).getVisibility());

        openTile(home, "parent-consent");
        // Three consents are listed for this parent, newest first, and the parent gets no add
        // button.
        ListView list = shownList(home, 3);
        assertEquals(Arrays.asList("Zoo trip", "Science fair", "Annual day"), titles(list));
        assertEquals(View.GONE, home.findViewById(R.id.fab).getVisibility());
        View zoo = row(list, 0);
        // Zoo trip is a single choice, so its options sit inside a RadioGroup, and neither accept
        // nor decline is set yet.
        assertTrue(options(zoo) instanceof RadioGroup);
        assertEquals("Own transport", ((TextView) options(zoo).getChildAt(1)).getText().toString());
        assertFalse(checked(zoo, R.id.radio_accept) || checked(zoo, R.id.radio_decline));
        assertEquals(3, options(row(list, 1)).getChildCount());

        // The archived menu item replaces the list with one holding the single answered consent.
        shadowOf(home).clickMenuItem(R.id.action_archived);
        ListView archived = shownList(home, 1);
        View sports = row(archived, 0);
        assertEquals("Sports day", text(sports, R.id.txt_consent));
        // An archived consent shows the saved answer but locks it: accept is disabled and no save
        // button is offered.
        assertTrue(checked(sports, R.id.radio_accept));
        assertFalse(sports.findViewById(R.id.radio_accept).isEnabled());
        assertEquals(View.GONE, sports.findViewById(R.id.btn_save).getVisibility());

        // Two back presses leave the archive and then the consent list; the badge must then be
        // INVISIBLE rather than GONE, since the screen has been opened.
        home.onBackPressed();
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, badge(home).getVisibility());
    }

    @Test
    public void teacherCreatesEditsAndDeletesAConsentOfTheClass() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "parent-consent");
        ListView list = shownList(home, 3);
        // Answered consents and the admin's are not the teacher's to change; a tap shows the details.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.btn_edit).getVisibility());
        // Tapping a row the teacher may not edit opens the form read-only: title disabled, no
        // submit, and the two saved options listed.
        clickRow(list, 0);
        ParentConsentAddEditFragment detail = waitForFragment(home, ParentConsentAddEditFragment.class);
        assertEquals("Zoo trip", text(detail.getView(), R.id.et_title));
        assertFalse(detail.getView().findViewById(R.id.et_title).isEnabled());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.btn_submit).getVisibility());
        assertEquals(2, ((ViewGroup) detail.getView().findViewById(R.id.layout_consent_options)).getChildCount());
        home.onBackPressed();
        // The list is waited for again after back, as returning to it reloads it.
        list = shownList(home, 3);

        // The add button is looked up from the root view because it is not inside the list.
        ParentConsentAddEditFragment form = openForm(home, list.getRootView().findViewById(R.id.fab));
        type(form, R.id.et_title, "Museum visit");
        type(form, R.id.et_description, "Bring a packed lunch.");
        type(form, R.id.et_term_condition, "Stay with the group.");
        // Tapping the date field opens a DatePickerDialog, which is taken as the latest dialog.
        tap(form.getView().findViewById(R.id.et_valid_date));
        Calendar day = Calendar.getInstance();
        // Three days ahead keeps the date in the future.
        day.add(Calendar.DATE, 3);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so it is passed on unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        tap(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
        // The expected text uses the same pattern with an English locale: a two-digit day, a
        // three-letter month name and a four-digit year.
        String date = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(day.getTime());
        assertEquals(date, text(form.getView(), R.id.et_valid_date));
        // Checking the limit box must come before typing the limit.
        tap(form.getView().findViewById(R.id.cb_limit));
        type(form, R.id.et_limit, "20");
        // Each tap adds one empty option row, so two taps give rows 0 and 1 for the two option
        // texts.
        tap(form.getView().findViewById(R.id.btn_add_option));
        tap(form.getView().findViewById(R.id.btn_add_option));
        ViewGroup rows = (ViewGroup) form.getView().findViewById(R.id.layout_consent_options);
        optionField(rows, 0).setText("Bus");
        optionField(rows, 1).setText("Walk");
        tap(form.getView().findViewById(R.id.rb_multi_choice));
        submit(form);

        // The new consent heads the list, which now has four rows.
        list = shownList(home, 4);
        View museum = row(list, 0);
        assertEquals("Museum visit", text(museum, R.id.txt_consent));
        assertEquals("Visible up to: " + date, text(museum, R.id.txt_visible_date));
        assertEquals("Choice Multiple choice", text(museum, R.id.txt_option_type));
        // Option lines are numbered from 1, so the second option reads "2. Walk".
        assertEquals("2. Walk", ((TextView) ((ViewGroup) museum.findViewById(R.id.layout_options)).getChildAt(1)).getText().toString());

        // The edit form must read back every saved value, including terms, limit and choice type.
        form = openForm(home, museum.findViewById(R.id.btn_edit));
        assertEquals("Stay with the group.", text(form.getView(), R.id.et_term_condition));
        assertEquals("20", text(form.getView(), R.id.et_limit));
        assertTrue(checked(form.getView(), R.id.rb_multi_choice));
        type(form, R.id.et_title, "Museum visit on Friday");
        rows = (ViewGroup) form.getView().findViewById(R.id.layout_consent_options);
        // The cross on the second option row removes it, so only "Bus" is saved.
        tap(rows.getChildAt(1).findViewById(R.id.img_cross));
        submit(form);
        list = shownList(home, 4);
        assertEquals(Arrays.asList("Museum visit on Friday", "Zoo trip", "Science fair", "Annual day"), titles(list));
        assertEquals(1, ((ViewGroup) row(list, 0).findViewById(R.id.layout_options)).getChildCount());

        // Delete asks for confirmation first; the first OK confirms, and the second closes the
        // success alert.
        tap(row(list, 0).findViewById(R.id.btn_delete));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        settle();
        assertEquals("Parent consent deleted", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        list = shownList(home, 3);
        assertEquals(Arrays.asList("Zoo trip", "Science fair", "Annual day"), titles(list));
    }

    @Test
    public void adminAsksTheWholeSchoolOrChosenClasses() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "parent-consent");
        ListView list = shownList(home, 3);
        // For the admin each title carries its audience in brackets.
        assertEquals(Arrays.asList("Zoo trip (for class)", "Science fair (for class)", "Annual day (for school)"), titles(list));
        // The school-wide annual day, which the teacher could not edit, is editable for the admin.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.btn_edit).getVisibility());

        ParentConsentAddEditFragment form = openForm(home, list.getRootView().findViewById(R.id.fab));
        type(form, R.id.et_title, "Holiday homework");
        // With only a title filled in, the form's default audience is the whole school.
        submit(form);
        list = shownList(home, 4);
        assertEquals("Holiday homework (for school)", text(row(list, 0), R.id.txt_consent));

        form = openForm(home, list.getRootView().findViewById(R.id.fab));
        tap(form.getView().findViewById(R.id.radio_class));
        tap(form.getView().findViewById(R.id.spinner_class));
        // The picker is found by its tag spelled as the fragment's class name.
        MulitSelectFragment picker = (MulitSelectFragment) home.getSupportFragmentManager().findFragmentByTag("MulitSelectFragment");
        ListView classes = (ListView) picker.getView().findViewById(R.id.listView);
        assertEquals(4, classes.getAdapter().getCount());
        // getView with a null convertView builds a fresh row for that position; tapping its root
        // layout toggles that class. Positions 0 and 2 give "5 A, 6 A".
        tap(classes.getAdapter().getView(0, null, classes).findViewById(R.id.rootLayout));
        tap(classes.getAdapter().getView(2, null, classes).findViewById(R.id.rootLayout));
        tap(picker.getView().findViewById(R.id.btn_done));
        assertEquals("5 A, 6 A", text(form.getView(), R.id.spinner_class));
        type(form, R.id.et_title, "Chess club");
        submit(form);
        list = shownList(home, 5);
        assertEquals("Chess club (for classes)", text(row(list, 0), R.id.txt_consent));

        // The edit form reads back the classes the server keeps.
        form = openForm(home, row(list, 0).findViewById(R.id.btn_edit));
        assertTrue(checked(form.getView(), R.id.radio_class));
        assertEquals("5 A, 6 A", text(form.getView(), R.id.spinner_class));

        // A turn of the device while the classes are being picked closes the picker.
        tap(form.getView().findViewById(R.id.spinner_class));
        // rotate hands back the new activity, which replaces the old reference.
        home = rotate(home);
        // After the turn the picker is gone but the form is still shown.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("MulitSelectFragment"));
        waitForFragment(home, ParentConsentAddEditFragment.class);
    }

    @Test
    public void parentAcceptsWithAChoiceOrDeclinesAndTheListShowsTheAnswer() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "parent-consent");
        ListView list = shownList(home, 3);
        // Tapping the terms text opens a read-only terms screen: not focusable and without submit.
        tap(row(list, 0).findViewById(R.id.txt_term_condition));
        TermConditionFragment terms = waitForFragment(home, TermConditionFragment.class);
        assertEquals("Children must follow the teachers' instructions at all times.", text(terms.getView(), R.id.et_term_condition));
        assertFalse(terms.getView().findViewById(R.id.et_term_condition).isFocusable());
        assertEquals(View.GONE, terms.getView().findViewById(R.id.btn_submit).getVisibility());
        home.onBackPressed();

        list = shownList(home, 3);
        // Accepts Zoo trip with option 1, "Own transport", then declines the annual day at
        // position 2 without an option.
        answer(list, 0, true, 1);
        answer(list, 2, false, -1);
        // The reloaded list must show both answers as the server stored them.
        list = shownList(home, 3);
        View zoo = row(list, 0);
        assertTrue(checked(zoo, R.id.radio_accept));
        assertTrue(((CompoundButton) options(zoo).getChildAt(1)).isChecked());
        assertFalse(((CompoundButton) options(zoo).getChildAt(0)).isChecked());
        assertTrue(checked(row(list, 2), R.id.radio_decline));
    }

    @Test
    public void teacherSeesWhoChoseEachOptionAndTheAdminByClass() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "parent-consent");
        // The parent declines Zoo trip before logging out.
        answer(shownList(home, 3), 0, false, -1);

        PreferenceManager.sharedInstance().logout();
        home = teacherHome("9800000002", 0);
        // The teacher sees one line per student under each option, plus a "no one" line for an
        // option nobody chose.
        assertEquals(Arrays.asList("Zoo trip", "Accepted", "School bus", "1. Kabir Nair\n", "Own transport",
                "No one accepted option", "Declined", "1. Aarav Kumar\n"), responses(home));

        PreferenceManager.sharedInstance().logout();
        home = adminHome();
        // The admin sees the same students grouped under their class, each student indented by two
        // tabs.
        assertEquals(Arrays.asList("Zoo trip", "Accepted", "School bus", "5 A\n\t\t1. Kabir Nair\n", "Own transport",
                "No one accepted option", "Declined", "5 A\n\t\t1. Aarav Kumar\n"), responses(home));
    }

    /** Opens the responses of the first consent: the header, then each row's title and students. */
    private static List<String> responses(final HomeActivity home) throws Exception {
        openTile(home, "parent-consent");
        // The response icon on the first row opens that consent's responses.
        tap(row(shownList(home, 3), 0).findViewById(R.id.img_response));
        ParentConsentResponseFragment shown = waitForFragment(home, ParentConsentResponseFragment.class);
        settle();
        ListView list = (ListView) shown.getView().findViewById(R.id.listView);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh through the adapter, so every position is read whatever is on
            // screen.
            View view = list.getAdapter().getView(i, null, list);
            TextView title = (TextView) view.findViewById(R.id.textView);
            // Titles are taken only when present and visible, while a comment view adds its text
            // whenever it exists. This is how the student lines enter the list.
            if (title != null && title.getVisibility() == View.VISIBLE) {
                texts.add(title.getText().toString());
            }
            TextView comment = (TextView) view.findViewById(R.id.commentView);
            if (comment != null) {
                texts.add(comment.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theFormChecksClassesTitleAndLimitAndSendsNothing() throws Exception {
        HomeActivity home = adminHome();
        openTile(home, "parent-consent");
        ParentConsentAddEditFragment form = openForm(home, shownList(home, 3).getRootView().findViewById(R.id.fab));
        // Choosing classes without picking any must be refused with a toast.
        tap(form.getView().findViewById(R.id.radio_class));
        submit(form);
        assertEquals("Please select at least one class", ShadowToast.getTextOfLatestToast());
        // Switching back to the whole school gets past the class check to the required-title
        // error.
        tap(form.getView().findViewById(R.id.radio_school));
        submit(form);
        assertEquals("This field is required", ((EditText) form.getView().findViewById(R.id.et_title)).getError().toString());
        type(form, R.id.et_title, "Exam week");
        tap(form.getView().findViewById(R.id.cb_limit));
        type(form, R.id.et_limit, "0");
        // The toast shadow is reset before each submit, so the assertion sees a toast raised by
        // this submit rather than an earlier one.
        ShadowToast.reset();
        submit(form);
        assertEquals("Please enter the limit", ShadowToast.getTextOfLatestToast());
        // A limit too large for a whole number gets the same message instead of a crash.
        type(form, R.id.et_limit, "99999999999");
        ShadowToast.reset();
        submit(form);
        assertEquals("Please enter the limit", ShadowToast.getTextOfLatestToast());
        // The form stays open after every rejection.
        assertTrue(form.isVisible());
        home.onBackPressed();
        // Back on the list there are still three consents, so nothing was sent.
        assertEquals(3, titles(shownList(home, 3)).size());
    }

    @Test
    public void aParentsAnswerIsCheckedAndTheServerKeepsTheLimit() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        openTile(home, "parent-consent");
        ListView list = shownList(home, 3);
        View zoo = row(list, 0);
        // The save button checks in this order: answer, then terms, then choice. Each tap reveals
        // the next message.
        tap(zoo.findViewById(R.id.btn_save));
        assertEquals("Please accept or decline first.", ShadowToast.getTextOfLatestToast());
        tap(zoo.findViewById(R.id.radio_accept));
        tap(zoo.findViewById(R.id.btn_save));
        assertEquals("Please accept the terms and conditions.", ShadowToast.getTextOfLatestToast());
        tap(zoo.findViewById(R.id.cb_term_condition));
        tap(zoo.findViewById(R.id.btn_save));
        assertEquals("Please select one choice.", ShadowToast.getTextOfLatestToast());

        // The science fair takes one child, and Kabir's parent has accepted already.
        View fair = row(list, 1);
        tap(fair.findViewById(R.id.radio_accept));
        // Picks the first option of the science fair so the answer passes the app's own checks and
        // reaches the server.
        tap(options(fair).getChildAt(0));
        tap(fair.findViewById(R.id.btn_save));
        settle();
        // The server refuses the answer because the fair's limit is already taken, and the refusal
        // is shown in an alert.
        assertEquals("Sorry, no more parents can accept: the limit of 1 has been reached", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // The admin withdraws the annual day meanwhile.
        HttpURLConnection connection = (HttpURLConnection) new URL(mServer.url() + "/api/parent-consent/pc2").openConnection();
        connection.setRequestMethod("DELETE");
        connection.setRequestProperty("x-auth-token", "tok-tch1");
        assertEquals(200, connection.getResponseCode());
        // The row comes from the list loaded before the delete.
        View annual = row(list, 2);
        tap(annual.findViewById(R.id.radio_decline));
        tap(annual.findViewById(R.id.btn_save));
        settle();
        // Declining the withdrawn consent brings the server's error text into the alert.
        assertEquals("No parent consent with id pc2", dialogMessage());
    }

    private static View badge(HomeActivity home) throws Exception {
        GridView grid = waitForGrid(home, 20);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Finds the tile by its slug and builds its view fresh, so the badge visibility read
            // is the adapter's current one.
            if ("parent-consent".equals(((MenuItem) grid.getAdapter().getItem(i)).getSlug())) {
                return grid.getAdapter().getView(i, null, grid).findViewById(R.id.textView);
            }
        }
        // Fails the test when the grid has no consent tile at all.
        throw new AssertionError("no consent tile");
    }
}
