/*
 * Drives the enquiry and leave-management screens through Robolectric as a parent, a teacher, a
 * school admin and an only-child user. The enquiry tests ask, edit and delete questions through
 * alert dialogs and reply through EnquiryReplyDialogFragment. They then log out and reopen the
 * list as another user to check who can read each reply. The leave tests apply for, edit and
 * delete a leave from the applicant's tab 0, and approve or reject from the reporting person's tab
 * 1. Each tab's list is found among LeaveManagementFragment's child fragments. The local text
 * reads a view from a row the adapter builds afresh, and pickDate picks a day counted from today.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.SessionActivity;
import co.in.midarix.tps.utils.PreferenceManager;

import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EnquiryLeaveTest extends AppTestCase {

    /** The app's logout, so that the next user logs in afresh. */
    private static void logout() {
        PreferenceManager.sharedInstance().logout();
    }

    /** The text of a view in the row at this position, as the list's adapter draws it. */
    private static String text(ListView list, int row, int id) {
        // The row is built with no recycled view, so it shows the adapter's current data rather
        // than what is laid out on screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void tap(ListView list, int row, int id) {
        list.getAdapter().getView(row, null, list).findViewById(id).performClick();
        // idle lets the work posted by the click run, such as a dialog opening or a fragment
        // change.
        idle();
    }

    private static void waitForRows(final ListView list, final int count) throws Exception {
        waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list must already have an adapter, as leaves ensures before it calls this;
                // the count includes every row the adapter reports.
                return list.getAdapter().getCount() == count;
            }
        });
    }

    /** Waits for the dialog with this message (a confirmation, a server answer) and taps its positive button. */
    private static void confirm(final String message) throws Exception {
        waitUntil(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(dialogMessage());
            }
        });
        // Deletes call this twice in a row: first for the confirmation, then for the server's
        // answer, which appears only after the first is accepted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the reply dialog of the row, writes the reply and sends it. */
    private static void reply(AppCompatActivity activity, ListView list, int row, String reply, boolean toAll) throws Exception {
        tap(list, row, R.id.img_reply);
        // The reply dialog is found by its "dialog" tag in the support fragment manager, right
        // after the idle in tap has shown it.
        android.app.Dialog dialog = ((EnquiryReplyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) dialog.findViewById(R.id.et_enquiry_reply)).setText(reply);
        ((android.widget.CheckBox) dialog.findViewById(R.id.cb_public_enquiry)).setChecked(toAll);
        dialog.findViewById(R.id.btn_dialog_submit).performClick();
        idle();
    }

    private static ListView enquiries(HomeActivity home, int rows) throws Exception {
        openTile(home, "enquiry");
        return waitForList(home, R.id.listView, rows);
    }

    /** The list of a tab of the leave screen once it holds this many rows. */
    private static ListView leaves(final LeaveManagementFragment screen, final int tab, int rows) throws Exception {
        // A one-element array lets the anonymous callable hand the found list out, since captured
        // locals must be final.
        final ListView[] list = new ListView[1];
        waitUntil("the leave tab " + tab, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Fragment page : screen.getChildFragmentManager().getFragments()) {
                    // Every child page is cast to LeaveManagementListFragment and matched on its
                    // tab; a page without a view yet is skipped and looked at again on the next
                    // poll.
                    if (((LeaveManagementListFragment) page).mTabPosition == tab && page.getView() != null) {
                        list[0] = (ListView) page.getView().findViewById(R.id.listView);
                    }
                }
                // The wait goes on until the tab's page exists and its list has an adapter, so
                // waitForRows below cannot meet a null adapter.
                return list[0] != null && list[0].getAdapter() != null;
            }
        });
        waitForRows(list[0], rows);
        return list[0];
    }

    /** Taps a date field of the leave form and picks the day so many days from today. */
    private static void pickDate(AppCompatActivity activity, int id, int days) {
        activity.findViewById(id).performClick();
        idle();
        // The date picker is a framework DialogFragment, so it is looked up in the framework
        // fragment manager by its "datePicker" tag.
        DatePickerDialog picker = (DatePickerDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        Calendar day = Calendar.getInstance();
        // Adding days rolls over month ends, so 30 January plus 3 becomes 2 February;
        // Calendar.MONTH is zero-based like the picker's month, so it is passed unchanged.
        day.add(Calendar.DAY_OF_MONTH, days);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void waitForSpinner(final AppCompatActivity activity, final int id, final int count) throws Exception {
        waitUntil("the choices", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Spinner spinner = (Spinner) activity.findViewById(id);
                // The spinner has no adapter until its choices load, hence the null check before
                // counting.
                return spinner.getAdapter() != null && spinner.getAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void parentAsksEditsAndDeletesEnquiriesAndReadsAReply() throws Exception {
        HomeActivity home = parentHome("9800000004", 0);
        // Four rows: the child's two questions, another parent's answered one, and one more.
        ListView list = enquiries(home, 4);
        // The child's two questions, then another parent's question answered for the whole class.
        assertEquals("Is there a parent-teacher meeting this month?", text(list, 0, R.id.txt_enquiry));
        assertEquals("On the 20th of next month; parents are welcome.", text(list, 2, R.id.txt_reply));
        assertEquals("Rahul Verma", text(list, 2, R.id.txt_replied_by));

        // An empty question shows the form's message, keeps the form open and sends nothing.
        home.findViewById(R.id.fab).performClick();
        // The floating button opens an AlertDialog form rather than a new fragment.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        EditText question = (EditText) form.findViewById(R.id.et_question);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.error_validation_field_required), String.valueOf(question.getError()));
        // After a failed check the dialog stays open, so the same form can be filled and sent
        // again.
        assertTrue(form.isShowing());
        question.setText("Can Aarav join the art club?");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new question appears at the top of the list, at index 0.
        waitForRows(list, 5);
        assertEquals("Can Aarav join the art club?", text(list, 0, R.id.txt_enquiry));

        tap(list, 0, R.id.btn_edit);
        form = ShadowAlertDialog.getLatestAlertDialog();
        question = (EditText) form.findViewById(R.id.et_question);
        assertEquals("Can Aarav join the art club?", question.getText().toString());
        question.setText("Can Aarav join the art club on Fridays?");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ListView shown = list;
        waitUntil("the edited question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(shown, 0, R.id.txt_enquiry).equals("Can Aarav join the art club on Fridays?");
            }
        });

        // The delete is confirmed and then the server's answer closed, after which the count drops
        // back to four.
        tap(list, 2, R.id.btn_delete);
        confirm(home.getString(R.string.message_confirm_delete));
        confirm("Enquiry Successfully Deleted");
        waitForRows(list, 4);
        assertEquals("Is there a parent-teacher meeting this month?", text(list, 1, R.id.txt_enquiry));
        assertEquals("When is the annual day this year?", text(list, 2, R.id.txt_enquiry));
        // An answered question can no longer be edited or deleted.
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.btn_edit).getVisibility());
    }

    @Test
    public void teacherRepliesToOneParentOrToTheWholeClass() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        // The teacher's list holds five rows.
        ListView list = enquiries(home, 5);

        // An empty reply marks the field and sends nothing.
        tap(list, 0, R.id.img_reply);
        android.app.Dialog dialog = ((EnquiryReplyDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        dialog.findViewById(R.id.btn_dialog_submit).performClick();
        assertEquals(home.getString(R.string.error_validation_field_required),
                String.valueOf(((EditText) dialog.findViewById(R.id.et_enquiry_reply)).getError()));
        // The dialog is dismissed so that the next reply opens a fresh one.
        dialog.dismiss();

        // The first reply goes to the whole class and the second only to the parent who asked.
        reply(home, list, 0, "Yes, on Saturday at ten.", true);
        reply(home, list, 1, "The list is on the notice board.", false);
        final ListView replied = list;
        waitUntil("both replies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second reply is waited for; the first was sent earlier, and the assertions
                // below read both.
                return text(replied, 1, R.id.txt_reply).equals("The list is on the notice board.");
            }
        });

        // The asking parent reads both replies; another parent of the class only the one for all.
        logout();
        list = enquiries(parentHome("9800000004", 0), 4);
        assertEquals("Yes, on Saturday at ten.", text(list, 0, R.id.txt_reply));
        assertEquals("The list is on the notice board.", text(list, 1, R.id.txt_reply));
        logout();
        // This other parent's row 1 is a different question, so the reply sent only to the asker
        // is not in this list.
        list = enquiries(onlyChildHome("9800000005"), 4);
        assertEquals("Is there a parent-teacher meeting this month?", text(list, 0, R.id.txt_enquiry));
        assertEquals("Yes, on Saturday at ten.", text(list, 0, R.id.txt_reply));
        assertEquals("Kabir was unwell last week; may he hand in his project late?", text(list, 1, R.id.txt_enquiry));
    }

    @Test
    public void schoolAdminRepliesOverAllClassesOrOne() throws Exception {
        HomeActivity home = adminHome();
        // Before a class is chosen, the admin sees six rows.
        ListView list = enquiries(home, 6);
        // For an admin, the enquiry screen is EnquiryForAdminFragment.
        waitForFragment(home, EnquiryForAdminFragment.class);

        shadowOf(home).clickMenuItem(R.id.action_switch_class);
        idle();
        final android.app.Dialog dialog = ((SwitchClassDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag("switchClassDialog")).getDialog();
        waitUntil("the classes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The class spinner loads its four choices after the dialog opens.
                return ((Spinner) dialog.findViewById(R.id.spinner_class)).getAdapter().getCount() == 4;
            }
        });
        ((Spinner) dialog.findViewById(R.id.spinner_class)).setSelection(2);
        // idle after choosing the class lets the section choices for that class load before a
        // section is picked.
        idle();
        ((Spinner) dialog.findViewById(R.id.spinner_section)).setSelection(1);
        dialog.findViewById(R.id.btn_submit).performClick();
        // Switching to one class and section narrows the same list to two rows.
        waitForRows(list, 2);
        assertEquals("Does the school bus run on Saturdays?", text(list, 0, R.id.txt_enquiry));

        reply(home, list, 0, "Yes, until noon.", false);
        logout();
        list = enquiries(parentHome("9800000004", 1), 2);
        assertEquals("Yes, until noon.", text(list, 0, R.id.txt_reply));
        // The reply is shown as given by the admin's name.
        assertEquals("Anita Sharma", text(list, 0, R.id.txt_replied_by));
    }

    @Test
    public void teacherAppliesForLeaveEditsAndDeletesIt() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "leave-management");
        LeaveManagementFragment screen = waitForFragment(home, LeaveManagementFragment.class);
        // The applicant's own tab holds two leaves to begin with.
        leaves(screen, 0, 2);

        home.findViewById(R.id.fab).performClick();
        idle();
        waitForFragment(home, LeaveAddEditFragment.class);
        // The active types by name, and the school's reporting persons but the applicant.
        waitForSpinner(home, R.id.spinner_leave_type, 4);
        waitForSpinner(home, R.id.spinner_reporting_to, 2);
        home.findViewById(R.id.btn_submit).performClick();
        // With no type chosen, the check is reported as a toast and not as a field error.
        assertEquals(home.getString(R.string.error_validation_leave_type_required), ShadowToast.getTextOfLatestToast());
        ((Spinner) home.findViewById(R.id.spinner_leave_type)).setSelection(2);
        ((Spinner) home.findViewById(R.id.spinner_reporting_to)).setSelection(1);
        pickDate(home, R.id.txt_start_date, 3);
        // Start three days ahead and end four days ahead give "2 days", so both ends are counted.
        pickDate(home, R.id.txt_end_date, 4);
        home.findViewById(R.id.btn_submit).performClick();
        EditText reason = (EditText) home.findViewById(R.id.et_reason);
        // The reason is checked only after type, person and dates pass.
        assertEquals(home.getString(R.string.error_validation_field_required), String.valueOf(reason.getError()));
        reason.setText("A workshop");
        home.findViewById(R.id.btn_submit).performClick();

        // Saving returns to a new LeaveManagementFragment, so it is looked up again; the new leave
        // is row 0 of three.
        ListView list = leaves(waitForFragment(home, LeaveManagementFragment.class), 0, 3);
        assertEquals("Earned Leave:", text(list, 0, R.id.txt_leave_type));
        assertEquals("2 days", text(list, 0, R.id.txt_days));
        assertEquals(home.getString(R.string.leave_pending), text(list, 0, R.id.txt_status));

        // On the applicant's tab, img_left opens the leave for editing, titled "Update Leave".
        tap(list, 0, R.id.img_left);
        waitForFragment(home, LeaveAddEditFragment.class);
        assertEquals("Update Leave", home.getTitle().toString());
        waitForSpinner(home, R.id.spinner_reporting_to, 2);
        assertEquals("Earned Leave", ((Spinner) home.findViewById(R.id.spinner_leave_type)).getSelectedItem());
        ((Spinner) home.findViewById(R.id.spinner_reporting_to)).setSelection(1);
        // Moving the end to five days ahead makes the range 3 to 5, that is "3 days".
        pickDate(home, R.id.txt_end_date, 5);
        ((EditText) home.findViewById(R.id.et_reason)).setText("A two-day workshop");
        home.findViewById(R.id.btn_submit).performClick();
        final LeaveManagementFragment edited = waitForFragment(home, LeaveManagementFragment.class);
        // leaves is called again on each poll, because the list may be replaced while the tab
        // reloads.
        waitForValue("3 days", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return text(leaves(edited, 0, 3), 0, R.id.txt_days);
            }
        });
        list = leaves(edited, 0, 3);
        assertEquals("A two-day workshop", text(list, 0, R.id.txt_reason_value));

        // On the applicant's tab, img_right deletes the leave.
        tap(list, 1, R.id.img_right);
        confirm(home.getString(R.string.message_confirm_delete));
        confirm("Applied Leave Successfully Deleted");
        waitForRows(list, 2);
        assertEquals("A two-day workshop", text(list, 0, R.id.txt_reason_value));
    }

    @Test
    public void reportingPersonsApproveOrRejectAndTheApplicantSeesIt() throws Exception {
        // The school admin opens leave management from the class list's "Other" row.
        SessionActivity session = login("9800000001");
        clickRow(waitForList(session, R.id.listView, 2), 0);
        clickRow(waitForList(session, R.id.listView, 1), 0);
        // The single row of listViewOther is the "Other" entry that opens leave management.
        clickRow(waitForList(session, R.id.listViewOther, 1), 0);
        LeaveManagementFragment screen = waitForFragment(session, LeaveManagementFragment.class);
        ((TabLayout) screen.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView list = leaves(screen, 1, 3);
        assertEquals("Rahul Verma", text(list, 0, R.id.txt_name));
        // On tab 1, img_left approves the leave after a confirmation.
        tap(list, 0, R.id.img_left);
        confirm(session.getString(R.string.message_confirm_approve));
        waitUntil("the approval", statusIs(list, 0, session.getString(R.string.leave_approved)));
        // The approver's name is shown after "By: ".
        assertEquals("By: Anita Sharma", text(list, 0, R.id.txt_actioned_by));

        // The applicant sees it approved, with nothing left to edit, and rejects a leave reported to him.
        logout();
        HomeActivity home = teacherHome("9800000002", 0);
        openTile(home, "leave-management");
        screen = waitForFragment(home, LeaveManagementFragment.class);
        list = leaves(screen, 0, 2);
        assertEquals(home.getString(R.string.leave_approved), text(list, 0, R.id.txt_status));
        // An approved leave hides its edit button.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.img_left).getVisibility());
        list = leaves(screen, 1, 2);
        assertEquals("Meena Iyer", text(list, 0, R.id.txt_name));
        // On tab 1, img_right rejects the leave after its own confirmation.
        tap(list, 0, R.id.img_right);
        confirm(home.getString(R.string.message_confirm_reject));
        waitUntil("the rejection", statusIs(list, 0, home.getString(R.string.leave_rejected)));
    }

    /**
     * Both the approval and the rejection waits use this check; it rebuilds the row on each poll
     * so it sees the status once it changes.
     */
    private static Callable<Boolean> statusIs(final ListView list, final int row, final String status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(list, row, R.id.txt_status).equals(status);
            }
        };
    }
}
